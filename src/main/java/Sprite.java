/*
 * Places and animates one image from a SpriteSheet, sharing the sheet's image and offset arrays.
 * Position x,y plus the box fields give the collision rectangle, which is tested against another
 * sprite or against a Layer's non-zero tiles. Frames either cycle through every image or, after
 * setFrames with a sequence, step through the image indices that sequence lists. paint draws
 * whichever frame is current.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
   Image[] images;
   int x;
   int y;
   short[] offsetX;
   short[] offsetY;
   byte[] frames;
   int frameIndex;
   int currentFrame;
   int frameCount;
   boolean sequential;
   short totalWidth;
   short totalHeight;
   short boxX;
   short boxY;
   short boxWidth;
   short boxHeight;
   int tileX;
   int tileY;

   Sprite(SpriteSheet sheet, short width, short height) {
      // Arrays are shared by reference, so clearing the sheet affects this sprite too.
      this.images = sheet.images;
      this.offsetX = sheet.frameX;
      this.offsetY = sheet.frameY;
      this.totalWidth = width;
      this.totalHeight = height;
      this.frameCount = this.images.length;
      // A sheet without images still reports one frame, so the plain cycle stays at 0.
      if (this.frameCount == 0) {
         this.frameCount = 1;
      }

   }

   /**
    * Boxes are in world coordinates: x 10 with boxX 2 and boxWidth 8 spans 12 to 20.
    */
   final boolean collidesWith(Sprite other, boolean unused) {
      int otherLeft = other.x + other.boxX;
      int otherTop = other.y + other.boxY;
      int otherWidth = other.boxWidth;
      int otherHeight = other.boxHeight;
      int left = this.x + this.boxX;
      int top = this.y + this.boxY;
      int width = this.boxWidth;
      int height = this.boxHeight;
      return Game.rectsIntersect(otherLeft, otherTop, otherLeft + otherWidth, otherTop + otherHeight, left, top, left + width, top + height);
   }

   // on a hit, the first solid tile found is stored in tileX and tileY
   final boolean collidesWithTiles(Layer layer, boolean unused) {
      int layerLeft = layer.originX;
      int layerTop = layer.originY;
      int layerRight = layerLeft + layer.width;
      int layerBottom = layerTop + layer.height;
      int tileWidth = layer.tileWidth;
      int tileHeight = layer.tileHeight;
      int left = this.x + this.boxX;
      int top = this.y + this.boxY;
      int right = left + this.boxWidth;
      int bottom = top + this.boxHeight;
      if (!Game.rectsIntersect(layerLeft, layerTop, layerRight, layerBottom, left, top, right, bottom)) {
         return false;
      }

      // Edges outside the layer are clamped to the first or last column and row. With tileWidth
      // 16, left = 40 px past the layer's left edge starts at column 2.
      int firstColumn = left > layerLeft ? (left - layerLeft) / tileWidth : 0;
      int row = top > layerTop ? (top - layerTop) / tileHeight : 0;
      int lastColumn = right >= layerRight ? layer.columns - 1 : (right - layerLeft) / tileWidth;
      int lastRow = bottom >= layerBottom ? layer.rows - 1 : (bottom - layerTop) / tileHeight;
      byte[] tiles = layer.tiles;

      // Tiles are row-major and the scan goes top to bottom and left to right, so the first solid
      // tile in that order is reported. With 20 columns, row 3 column 5 is index 65. On a miss,
      // tileX and tileY keep their old values.
      for(; row <= lastRow; ++row) {
         int rowStart = row * layer.columns;

         for(int column = firstColumn; column <= lastColumn; ++column) {
            if (tiles[rowStart + column] != 0) {
               this.tileX = column;
               this.tileY = row;
               return true;
            }
         }
      }

      return false;
   }

   final void setBox(int left, int top, int width, int height) {
      this.boxX = (short)left;
      this.boxY = (short)top;
      this.boxWidth = (short)width;
      this.boxHeight = (short)height;
   }

   /**
    * Clears only this sprite's references; the sheet keeps its own arrays.
    */
   final void release() {
      this.frames = null;
      this.offsetY = null;
      this.offsetX = null;
      this.images = null;
   }

   final int getFrameCount() {
      // Valid only after setFrames with a non-null sequence.
      return this.frames.length;
   }

   /**
    * With frames {4,5,6} and frameIndex 2, the index wraps to 0 and currentFrame becomes 4.
    */
   final void nextFrame() {
      if (this.sequential) {
         ++this.frameIndex;
         if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
         }

         this.currentFrame = this.frames[this.frameIndex];
      } else {
         ++this.currentFrame;
         if (this.currentFrame >= this.frameCount) {
            this.currentFrame = 0;
         }
      }

   }

   void paint(Graphics g) {
      g.drawImage(this.images[this.currentFrame], this.x + this.offsetX[this.currentFrame], this.y + this.offsetY[this.currentFrame], Graphics.TOP | Graphics.LEFT);
   }

   final void onTick(int time) {
   }

   final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * In sequence mode the argument is a position in frames: with {4,5,6}, setFrame(1) shows image
    * 5. Otherwise it is the image index itself.
    */
   final void setFrame(int frame) throws IndexOutOfBoundsException {
      if (this.sequential) {
         this.frameIndex = frame;
         frame = this.frames[frame];
      }

      this.currentFrame = frame;
   }

   /**
    * Null switches back to cycling all images from image 0.
    */
   final void setFrames(byte[] frames) {
      this.frames = frames;
      this.sequential = true;
      this.frameIndex = 0;
      if (frames == null) {
         this.sequential = false;
         this.currentFrame = 0;
      } else {
         this.currentFrame = this.frames[this.frameIndex];
      }

   }
}
