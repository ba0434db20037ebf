// Stand-in for the handset maker's full-screen game canvas, which no registry serves: a MIDP 2.0
// GameCanvas that hands every key press and release to KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {
   protected GAMECANVAS(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
   }

   protected void keyPressed(int keyCode) {
      KEYPRESSED(keyCode);
   }

   protected void keyReleased(int keyCode) {
      KEYRELEASED(keyCode);
   }

   protected abstract void KEYPRESSED(int keyCode);

   protected abstract void KEYRELEASED(int keyCode);
}
