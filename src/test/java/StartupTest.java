/*
 * Checks the state the game reaches after its splash and loading screens. It also checks that
 * Game.readBytes fills a buffer completely from a stream that returns fewer bytes per read than
 * asked for.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StartupTest extends GameTest {
   @Test
   public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
      toMainMenu();
      // progress ends at 174 once loading is done.
      assertEquals(174, GameMain.progress);
      assertEquals(6, GameMain.MN.length);
      // The main menu uses cursor mode, showing one entry between animated cursors.
      assertNotNull(GameMain.MN[0].cursor);
      assertEquals("New game", GameMain.MN[0].strings[GameMain.canContinue ? 1 : 0]);
      assertEquals(8, GameMain.spriteCount);
   }

   @Test
   public void readsAWholeChunkFromAStreamThatHandsItOverInPieces() throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6}) {
         public synchronized int read(byte[] b, int off, int len) {
            // Each read returns at most 2 bytes, so readBytes has to loop: 2 + 2 + 1 gives the 5
            // bytes.
            return super.read(b, off, Math.min(len, 2));
         }
      });
      byte[] buffer = new byte[5];
      Game.readBytes(in, buffer, 0, 5);
      assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, buffer);
      // The sixth byte is still unread, so readBytes took no more than asked.
      assertEquals(6, in.read());
   }
}
