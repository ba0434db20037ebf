/*
 * Provides the canvas frame loop and the game's sound players. The constructor turns every record
 * of /snd.pak into a realized, prefetched Player and then unloads the pak; sound numbers are
 * record positions, which also index contentTypes and loopCounts. playSound starts nothing while
 * currentPlayer is set, and stopSound or playerUpdate clear it. run draws and flushes a frame on
 * each pass until stopThread or a new startThread replaces thread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class SoundCanvas extends GameCanvas implements Runnable, PlayerListener {
   static Player currentPlayer;
   static Player[] players;
   /**
    * Sound 0 loops 1000 times; every other sound plays once.
    */
   static int[] loopCounts = new int[]{1000, 1, 1, 1, 1, 1, 1, 1};
   Thread thread;
   static String[] contentTypes;
   static int currentSound;
   static long lastFrameTime;

   abstract void drawFrame(Graphics g);

   /**
    * The argument is ignored; currentPlayer and currentSound are cleared even if stop throws.
    */
   static void stopSound(int unused) {
      try {
         if (currentPlayer != null) {
            currentPlayer.stop();
         }
      } catch (Exception e) {
      }

      currentPlayer = null;
      currentSound = -1;
   }

   static void updateSound() {
      if (!GameMain.soundOn || !GameMain.musicOn) {
         stopSound(0);
      }

      if (GameMain.GS != 3 && GameMain.musicOn) {
         playSound(0);
      }

   }

   static void vibrate() {
      try {
         if (GameMain.vibrationOn) {
            Display.getDisplay(Game.instance).vibrate(300);
         }
      } catch (Exception e) {
      }

   }

   // soft and direction keys become action codes; digit, star and pound keys pass through
   static int mapKeyCode(int keyCode) {
      // For example -5 becomes 7, key 53 stays 53, and any unlisted code gives 0.
      int action = 0;
      switch(keyCode) {
      case -8:
      case -7:
         action = 2;
         break;
      case -6:
         action = 1;
         break;
      case -5:
         action = 7;
         break;
      case -4:
         action = 6;
         break;
      case -3:
         action = 5;
         break;
      case -2:
         action = 4;
         break;
      case -1:
         action = 3;
         break;
      case 35:
      case 42:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
         action = keyCode;
      }

      return action;
   }

   /**
    * Each record's size comes from currentSizes[i], and nextChunk returns the stream still at that
    * record. Any exception is swallowed, leaving later players null.
    */
   SoundCanvas(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
      this.setFullScreenMode(true);

      try {
         Game.loadPak("/snd.pak");
         Game.selectPak("/snd.pak");
         int count = Game.currentIds.length;
         players = new Player[count];
         byte[] data = null;

         for(int i = 0; i < count; ++i) {
            data = new byte[Game.currentSizes[i]];
            Game.readBytes(Game.nextChunk(), data, 0, data.length);
            players[i] = Manager.createPlayer(new ByteArrayInputStream(data), contentTypes[i]);
            players[i].realize();
            players[i].prefetch();
            players[i].addPlayerListener(this);
         }

         Game.closePak();
         Game.unloadPak("/snd.pak");
      } catch (Exception e) {
      }
   }

   /**
    * currentSound is set only after start succeeds; on failure currentPlayer is cleared so a later
    * call can retry.
    */
   static void playSound(int sound) {
      try {
         if (currentPlayer != null) {
            return;
         }

         currentPlayer = players[sound];
         currentPlayer.setLoopCount(loopCounts[sound]);
         currentPlayer.start();
         currentSound = sound;
      } catch (Exception e) {
         currentPlayer = null;
      }

   }

   /**
    * Events are compared by reference with the PlayerListener constants. When sound 0 ends or
    * stops, nothing is cleared, so currentPlayer stays set and other sounds are refused until
    * stopSound runs.
    */
   public void playerUpdate(Player player, String event, Object eventData) {
      if (event != CLOSED && event != STOPPED && event != END_OF_MEDIA && event != DEVICE_UNAVAILABLE) {
         if (event == ERROR) {
            currentSound = -1;
            stopSound(0);
         }
      } else if (currentSound != -1 && player == players[currentSound] && !player.equals(players[0])) {
         currentSound = -1;
         stopSound(0);
      }

   }

   /**
    * Checking the thread on every pass lets stopThread, or a newer startThread, end this loop; any
    * exception also ends it.
    */
   public void run() {
      Thread current = Thread.currentThread();

      try {
         do {
            if (current != this.thread) {
               return;
            }

            lastFrameTime = System.currentTimeMillis();
            this.drawFrame(this.getGraphics());
            this.flushGraphics();
            Thread.sleep(1L);
            Thread.yield();
         } while(true);
      } catch (Exception e) {
      }
   }

   public synchronized void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public synchronized void stopThread() {
      this.thread = null;
   }

   static {
      contentTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
      currentSound = -1;
   }
}
