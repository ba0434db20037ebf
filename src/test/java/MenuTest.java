/*
 * Steers the running game's menus with key presses and checks the menu state in GameMain. It
 * covers the option toggles and whether they are kept, the help and high-score texts, level
 * select, the in-game menu, typed names for a new high score, and an overlay bit in exhib. Each
 * test opens its menu through GameTest's helpers, so it does not depend on where the previous test
 * stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menus, as a player works them with the phone's keys. */
public class MenuTest extends GameTest {
   @Test
   public void optionsToggleOncePerPressAndAreKept() throws Exception {
      open(2);
      // exhib is 4 while the options show and 1 back at the main menu.
      assertEquals(4, GameMain.exhib);
      boolean sound = GameMain.soundOn;
      // Entry 1 is sound; FIRE toggles it once, and SOFT2 closes the menu.
      press(DOWN, FIRE, SOFT2);
      assertEquals(1, GameMain.exhib);
      assertEquals(!sound, GameMain.soundOn);
      open(2);
      // Reopening shows the toggled flag, so the change was kept.
      assertEquals(!sound, GameMain.MN[2].flags[1]);
      press(FIRE, SOFT2);
      assertEquals(sound, GameMain.soundOn);
   }

   @Test
   public void helpAndHighScoresShowTheirTextUntilAKey() throws Exception {
      open(3);
      assertEquals("Arrows or 4 6: walk", GameMain.MN[3].strings[0]);
      press(SOFT2);
      assertEquals(1, GameMain.exhib);
      open(4);
      // High-score lines read name, " - ", score.
      assertEquals(GameMain.hiname[0] + " - " + GameMain.hiscore[0], GameMain.MN[4].strings[0]);
      press(FIRE);
      assertEquals(1, GameMain.exhib);
   }

   @Test
   public void levelSelectListsTheLevelsReachedAndStartsOne() throws Exception {
      open(1);
      // One entry per level up to lvlrecord, plus one more.
      assertEquals(GameMain.lvlrecord + 2, GameMain.MN[1].keys);
      GameMain.MN[1].selIndx = 0;
      press(FIRE);
      waitFor(() -> GameMain.GS == 3);
      assertEquals(0, GameMain.lvl);
   }

   @Test
   public void inGameMenuResumesRestartsAndQuits() throws Exception {
      startLevel();
      press(SOFT1);
      assertEquals(4, GameMain.GS);
      assertEquals(3, GameMain.MN[0].keys);
      // From the in-game menu's first selection, DOWN then FIRE resumes play, FIRE alone restarts,
      // and UP then FIRE quits.
      press(DOWN, FIRE);
      assertEquals(3, GameMain.GS);
      GameMain.life = 1;
      press(SOFT1, FIRE);
      waitFor(() -> GameMain.GS == 3);
      // Restarting restores 3 lives.
      assertEquals(3, GameMain.life);
      press(SOFT1, UP, FIRE);
      waitFor(() -> GameMain.GS == 2 && GameMain.LOADSG == 1024);
   }

   @Test
   public void aNewHighScoreTakesATypedName() throws Exception {
      startLevel();
      Creature.score = 20;
      press(SOFT1, UP, FIRE);
      // Quitting with this score opens name entry (GS 6).
      assertEquals(6, GameMain.GS);
      // multi-tap: 5 5 is k, then 2 is a; 3 is d, which the right soft key deletes
      press('5', '5');
      // The pause outlasts the multi-tap window, so the next digit starts a new letter; the 60 ms
      // between the two 5s keeps it open.
      Thread.sleep(500L);
      press('2');
      Thread.sleep(500L);
      // SOFT2 deletes the d, and FIRE confirms the name.
      press('3', SOFT2, FIRE);
      assertEquals("ka", GameMain.hiname[0]);
      assertEquals(140, GameMain.hiscore[0]);
      waitFor(() -> GameMain.GS == 2 && GameMain.LOADSG == 1024);
      assertEquals("ka - 140", GameMain.MN[4].strings[0]);
   }

   @Test
   public void theFirstKeyCodeShowsTheOverlay() throws Exception {
      toMainMenu();
      // This six-key sequence sets bit 0x40 of exhib, and FIRE clears it.
      press('1', '3', '0', '1', '3', '0');
      assertEquals(0x40, GameMain.exhib & 0x40);
      press(FIRE);
      assertEquals(0, GameMain.exhib & 0x40);
   }
}
