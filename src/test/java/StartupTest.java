import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest extends GameTest {
   @Test
   public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
      toMainMenu();
      assertEquals(174, GameMain.progress);
      assertEquals(6, GameMain.MN.length);
      assertNotNull(GameMain.MN[0].cur);
      assertEquals("New game", GameMain.MN[0].strings[GameMain.AUDIO_EN ? 1 : 0]);
      assertEquals(8, GameMain.spriteCount);
   }
}
