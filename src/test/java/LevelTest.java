/*
 * Starts level 0 afresh before each test and follows, through the fields of the player and other
 * creatures, how the level behaves as the game runs. It covers tiles underfoot and overhead,
 * shots, items, specials, enemies, platforms, a lever and gate, a spawner, a checkpoint save and
 * the end of the level. Each test moves the player with place or with keys and then waits for the
 * expected state, so a failure shows as a timeout. actors is indexed by group and groupSize counts
 * each group: shots are in group 0, items in 3, the lever in 4, enemies in 5, and platforms and
 * the gate in 6.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The level: its tile layers, and each job of play on the test ground in lev.pak. */
public class LevelTest extends GameTest {
   Creature player;

   @Before
   public void newLevel() throws Exception {
      startLevel();
      player = GameMain.player;
   }

   @Test
   public void loadsTheLayersAndStandsWalksAndBumpsOnTheGround() throws Exception {
      // 33 tiles of 16 px.
      assertEquals(528, GameMain.lGround.width);
      // the background is 352 px wide: it scrolls at half the camera's speed
      assertEquals(32768, GameMain.tScala);
      // y 149 is standing on the ground, and state 0 is at rest.
      waitFor(() -> player.y == 149 && player.state == 0);
      // walking right stops at the step in column 9
      Game.canvas.keyPressed(RIGHT);
      // The step's left edge is at x 144; the player stops 24 px before it, at 120.
      waitFor(() -> player.posX == 9 * 16 - 24 && player.state == 0);
      Game.canvas.keyReleased(RIGHT);
      // a jump under the block at column 3, row 8 stops with the head below it
      place(player, 40, 149);
      // A one-element array so the lambda can record the lowest y; the condition holds once the
      // player has risen and landed again.
      int[] top = {149};
      press(UP);
      waitFor(() -> (top[0] = Math.min(top[0], player.y)) < 149 && player.y == 149);
      // The block's bottom edge is at 9 * 16 = 144, within 4 px.
      assertEquals(9 * 16, top[0], 4);
      // a layer away from the origin counts its columns and rows from there
      Layer layer = new Layer((short) 4, (short) 2, GameMain.sprdat[0], (byte) 16, (byte) 16);
      layer.originX = 100;
      layer.originY = 50;
      // Cell 5 is row 1, column 1 of a 4-column grid.
      layer.tiles[5] = 1;
      Sprite box = GameMain.sprdat[0].createSprite();
      box.setBox(0, 0, 8, 8);
      box.setPosition(120, 70);
      // The box at (120, 70) is (20, 20) from the origin, which puts it in column 1, row 1, the
      // filled cell.
      assertTrue(box.collidesWithTiles(layer, false));
      assertEquals(1, box.tileX);
      assertEquals(1, box.tileY);
   }

   @Test
   public void jumpsOverTheStep() throws Exception {
      place(player, 100, 149);
      // Holding '3' carries the player from 100 to beyond 160, past the step at 144 that stops a
      // walk.
      Game.canvas.keyPressed('3');
      waitFor(() -> player.posX > 160);
      Game.canvas.keyReleased('3');
      waitFor(() -> player.y == 149);
   }

   @Test
   public void firesAShotThatFlies() throws Exception {
      press(FIRE);
      waitFor(() -> GameMain.groupSize[0] == 1);
      Creature shot = GameMain.actors[0][0];
      // 56 is the ordinary shot; the rain special below makes 55.
      assertEquals(56, shot.typeCode);
      int x = shot.posX;
      waitFor(() -> shot.posX > x + 12);
   }

   @Test
   public void takesEachItemOnlyWhenItChangesSomething() throws Exception {
      Game.canvas.keyPressed(RIGHT);
      waitFor(() -> player.state == 0 && player.posX == 120 && GameMain.groupSize[3] == 4);
      // life, key 1; HP and power are full, so those items stay
      assertEquals(4, GameMain.life);
      assertEquals(1, Creature.collectedKeys);
      player.hp = 10;
      // Lowering HP and power makes the items near x 85 worth taking.
      Creature.power = 0;
      place(player, 85, 149);
      waitFor(() -> GameMain.groupSize[3] == 2);
      // 35 is full HP, the value that later hits are measured against.
      assertEquals(35, player.hp);
      place(player, 165, 149);
      waitFor(() -> GameMain.groupSize[3] == 0);
      // collectedKeys is a bit set: 1 | 2 | 4 = 7.
      assertEquals(7, Creature.collectedKeys);
      assertEquals(6, Creature.score);
   }

   // fires until the random pick starts the special of the one key held and it shows its effect
   void special(int key, java.util.concurrent.Callable<Boolean> effect) throws Exception {
      // mode -1 means that no special is running, so the previous one has ended.
      waitFor(() -> Creature.mode == -1);
      // A single bit leaves the random pick only one special to choose.
      Creature.collectedKeys = (short) key;
      // Up to 40 tries, 300 ms apart, with full power for each shot, stopping as soon as the
      // effect shows.
      for (int i = 0; i < 40 && !effect.call(); i++) {
         Creature.power = 35;
         press(FIRE);
         Thread.sleep(300L);
      }
      assertTrue(effect.call());
   }

   @Test
   public void usesEachSpecial() throws Exception {
      Creature enemy = GameMain.actors[5][0];
      // on the step, the shots fired in between pass over the enemy
      place(player, 140, 130);
      // y 133 is standing on the step.
      waitFor(() -> player.y == 133);
      // 0: a column falls on the nearest enemy ahead and kills it
      special(1, () -> enemy.state == 3);
      // 1: a ground wave runs until it leaves the view
      special(2, () -> Creature.mode == 1);
      // 2: shots rain around the player
      special(4, () -> GameMain.groupSize[0] > 0 && GameMain.actors[0][0].typeCode == 55);
   }

   @Test
   public void killsAnEnemyWithTwoShotsTheFirstStunning() throws Exception {
      Creature enemy = GameMain.actors[5][0];
      // past the key items, whose specials would take the place of shots
      place(player, 186, 149);
      press(FIRE);
      // state 5 is stunned; power is refilled before the second shot.
      waitFor(() -> enemy.state == 5);
      Creature.power = 35;
      press(FIRE);
      // state 3 is dead; defeated counts the kill, and group 1 gains at least one member.
      waitFor(() -> enemy.state == 3);
      assertEquals(1, Creature.defeated);
      assertTrue(GameMain.groupSize[1] > 0);
      waitFor(() -> !enemy.onScreen);
   }

   @Test
   public void ridesTheMovingPlatformsAndBurstsTheLast() throws Exception {
      Creature lift = GameMain.actors[6][0], ferry = GameMain.actors[6][1], burst = GameMain.actors[6][2];
      place(player, lift.posX, lift.y - 50);
      // selected is the platform the player stands on.
      waitFor(() -> Creature.selected == lift);
      int y = lift.y;
      // While riding, the lift moves and the player's y stays 43 above it.
      waitFor(() -> lift.y != y && player.y + 43 == lift.y);
      place(player, ferry.posX, ferry.y - 50);
      waitFor(() -> Creature.selected == ferry);
      int x = ferry.posX, offset = player.posX - x;
      // The ferry moves sideways and carries the player at the same offset.
      waitFor(() -> ferry.posX != x && player.posX - ferry.posX == offset);
      place(player, burst.posX, burst.y - 50);
      waitFor(() -> Creature.selected == burst);
      // The last platform falls to y 224, out of view, and the player drops back to the ground at
      // 149.
      waitFor(() -> !burst.onScreen && burst.y == 224);
      waitFor(() -> player.y == 149);
   }

   @Test
   public void pullsTheLeverThatOpensTheGate() throws Exception {
      Creature lever = GameMain.actors[4][0], gate = GameMain.actors[6][3];
      // the gate closes as the level starts
      waitFor(() -> gate.y == 144 && gate.state == 0);
      place(player, 226, 149);
      press(FIRE);
      // The press enters GS 11 at once, and play returns to GS 3 afterwards.
      assertEquals(11, GameMain.GS);
      waitFor(() -> GameMain.GS == 3);
      assertEquals(0, lever.state);
      // The gate has risen from 144 to 40, and the lever is back in state 0.
      assertEquals(40, gate.y);
   }

   @Test
   public void isHitByTheSpawnersShots() throws Exception {
      place(player, 369, 140);
      // Any hit takes HP below the full 35.
      waitFor(() -> player.hp < 35);
   }

   @Test
   public void savesAtTheCheckpointAndContinuesFromIt() throws Exception {
      GameMain.life = 2;
      // The enemy is killed by hand so that the save records it as dead.
      GameMain.actors[5][0].state = 3;
      place(player, 276, 149);
      waitFor(() -> GameMain.lastProgress == 1);
      // quit, then Continue from the main menu: the save costs a life
      press(SOFT1, UP, FIRE);
      waitFor(() -> GameMain.GS == 2 && GameMain.LOADSG == 1024);
      assertTrue(GameMain.canContinue);
      GameMain.exhib = 1;
      GameMain.MN[0].selIndx = 0;
      press(FIRE);
      waitFor(() -> GameMain.GS == 3);
      assertEquals(1, GameMain.life);
      // The player resumes within 8 px of the checkpoint.
      assertEquals(276, GameMain.player.posX, 8);
      // the enemy killed before the save stays dead
      assertEquals(3, GameMain.actors[5][0].state);
      assertFalse(GameMain.actors[5][0].onScreen);
   }

   @Test
   public void finishesTheLevelToItsResultAndLoadsTheNext() throws Exception {
      place(player, 500, 149);
      waitFor(() -> GameMain.GS == 8);
      // None of the level's 2 enemies was killed here.
      assertEquals("Defeated: 0/2", GameMain.MN[0].strings[2]);
      press(FIRE);
      waitFor(() -> GameMain.GS == 3);
      assertEquals(1, GameMain.lvl);
      // Finishing level 0 records level 1 as reached.
      assertEquals(1, GameMain.lvlrecord);
   }
}
