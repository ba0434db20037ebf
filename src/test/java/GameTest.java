/*
 * Launches the game once per JVM in MicroEmulator's headless mode with an in-memory record store.
 * Subclasses then drive it by calling the canvas's key handlers and reading GameMain's static
 * state from the test thread. The game keeps running across tests and test classes, so each helper
 * first steers from whatever state the last test left to a known one. toMainMenu reaches the main
 * menu, open picks one of its entries and startLevel starts level 0, while waitFor polls for the
 * game thread's progress instead of assuming timing.
 */
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless device, in this JVM, and drives it with the
 * phone's key codes.
 */
public abstract class GameTest {
   static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

   @BeforeClass
   public static void start() throws Exception {
      // Game.canvas is static, so later test classes reuse the running emulator instead of
      // starting another one.
      if (Game.canvas == null) {
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
      }
      waitFor(() -> Game.canvas != null && (GameMain.GS == 2 || GameMain.GS == 3));
   }

   static void waitFor(Callable<Boolean> condition) throws Exception {
      // Polls every 20 ms for up to 20 s; an exception from the condition ends the wait at once.
      long end = System.currentTimeMillis() + 20000L;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(20L);
      }
   }

   static void press(int... keys) throws Exception {
      for (int key : keys) {
         Game.canvas.keyPressed(key);
         Game.canvas.keyReleased(key);
         // Gives the game time to handle each key before the next one.
         Thread.sleep(60L);
      }
   }

   static void place(Creature c, int x, int y) {
      // Sets the creature's fields and its sprite together, so position and collision checks
      // agree.
      c.sprite.setPosition(c.posX = x, c.y = y);
   }

   // opens the main menu from wherever a previous test left the game
   static void toMainMenu() throws Exception {
      if (GameMain.GS == 3) {
         // During play (GS 3) the left soft key opens the in-game menu.
         press(SOFT1);
      }
      if (GameMain.GS == 4 || GameMain.GS == 7) {
         // Entry 0 of the in-game menu quits to the main menu.
         GameMain.MN[0].selIndx = 0;
         press(FIRE);
      }
      waitFor(() -> GameMain.GS == 2 || GameMain.GS == 6);
      if (GameMain.GS == 6) {
         // GS 6 is the high-score name entry, which FIRE confirms.
         press(FIRE);
      }
      waitFor(() -> GameMain.GS == 2 && GameMain.LOADSG == 1024);
      // exhib 1 is the value seen at the main menu with no submenu open.
      GameMain.exhib = 1;
   }

   // opens main menu entry i, counting Continue, which shows only when a save exists
   static void open(int entry) throws Exception {
      toMainMenu();
      // Without a save there is no Continue, so every later entry moves up one place.
      GameMain.MN[0].selIndx = entry - (GameMain.canContinue ? 0 : 1);
      press(FIRE);
   }

   // starts level 0 from the level select, as a new game
   static void startLevel() throws Exception {
      open(1);
      GameMain.MN[1].selIndx = 0;
      press(FIRE);
      waitFor(() -> GameMain.GS == 3);
      Thread.sleep(500L);
   }
}
