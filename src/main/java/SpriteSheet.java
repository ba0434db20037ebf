/*
 * Decodes one palette-indexed sprite record into RGB Images, one per frame, adding a mirrored copy
 * of each frame when the id is 1024 or more. The palette and pixel buffers are static, shared by
 * every call and grown on demand, so calls must not overlap; resetBuffers shrinks them again.
 * createSprite wraps the sheet in a Sprite.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

class SpriteSheet {
   short totalWidth;
   short totalHeight;
   short[] frameX;
   short[] frameY;
   Image[] images;
   static byte[] pixelIndices;
   static int[] pixelBuffer;
   static int[] palette;

   static {
      palette = new int[1];
      pixelBuffer = new int[1];
      pixelIndices = new byte[256];
   }

   static void resetBuffers() {
      palette = new int[1];
      pixelBuffer = new int[1];
   }

   // ids from 1024 up also get a horizontally mirrored copy of every frame
   static SpriteSheet readSprite(short id, DataInputStream in) throws Exception {
      // Stream order: pixel count, colour count, RGB bytes per colour, transparency flag, sheet
      // size, frame count, frame headers, then pixel indices. The pixel count must cover the
      // largest frame, because pixelBuffer is sized from it.
      int pixelCount = in.readInt();
      if (pixelCount > pixelBuffer.length) {
         pixelBuffer = new int[pixelCount];
      }

      short colorCount = in.readShort();
      if (colorCount > palette.length) {
         palette = new int[colorCount];
      }

      int i;
      for(i = 0; i < colorCount; ++i) {
         palette[i] = 255 << 24 | in.read() << 16 | in.read() << 8 | in.read();
      }

      // palette index 0 may be transparent
      boolean hasTransparency = in.readBoolean();
      if (hasTransparency) {
         palette[0] &= 16777215;
      }

      SpriteSheet sheet = new SpriteSheet();
      sheet.totalWidth = in.readShort();
      sheet.totalHeight = in.readShort();
      short frameCount = in.readShort();
      int slotCount;
      if (id < 1024) {
         slotCount = frameCount;
      } else {
         slotCount = frameCount << 1;
      }

      sheet.images = new Image[slotCount];
      sheet.frameX = new short[slotCount];
      sheet.frameY = new short[slotCount];
      short[] sizes = new short[frameCount << 1];
      int slot = frameCount;
      i = frameCount << 1;

      // Headers run from the last frame to the first, each as width, height, x and y. Filling
      // sizes from its end puts frame k's height at 2k and its width at 2k+1.
      while(true) {
         --slot;
         if (slot < 0) {
            break;
         }

         --i;
         sizes[i] = in.readShort();
         --i;
         sizes[i] = in.readShort();
         sheet.frameX[slot] = in.readShort();
         sheet.frameY[slot] = in.readShort();
      }

      int sizeIndex = 0;
      byte[] indices = pixelIndices;

      for(int frame = 0; frame < frameCount; ++frame) {
         short height = sizes[sizeIndex++];
         int width = sizes[sizeIndex++];
         int pixel = 0;
         boolean opaque = true;

         int chunk;
         // Indices pass through the 256-byte pixelIndices, so a 20 by 30 frame is read in chunks
         // of 256, 256 and 88.
         for(int remaining = height * width; remaining > 0; remaining -= chunk) {
            chunk = remaining > 256 ? 256 : remaining;
            Game.readBytes(in, indices, 0, chunk);

            for(int k = 0; k < chunk; ++k) {
               pixelBuffer[pixel++] = palette[indices[k] & 255];
            }

            // The scan stops at the first index 0; the image gets per-pixel alpha only when such a
            // pixel was seen.
            if (hasTransparency && opaque) {
               for(int k = 0; k < chunk; ++k) {
                  if (indices[k] == 0) {
                     opaque = false;
                     break;
                  }
               }
            }
         }

         sheet.images[frame] = Image.createRGBImage(pixelBuffer, width, height, !opaque);
         if (id >= 1024) {
            // The copy is placed as a reflection within the sheet width: totalWidth 40, frameX 5
            // and width 10 give 40 - 5 - 10 = 25.
            int mirroredX = sheet.totalWidth - sheet.frameX[frame];
            Image mirrored = Image.createImage(sheet.images[frame], 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
            sheet.images[frameCount + frame] = mirrored;
            sheet.frameX[frameCount + frame] = (short)(mirroredX - mirrored.getWidth());
            sheet.frameY[frameCount + frame] = sheet.frameY[frame];
         }
      }

      return sheet;
   }

   /**
    * Entries are cleared inside the array itself, which sprites from createSprite share, so those
    * sprites can no longer paint.
    */
   void release() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

      this.images = null;
      this.frameY = null;
      this.frameX = null;
   }

   Sprite createSprite() {
      return new Sprite(this, this.totalWidth, this.totalHeight);
   }
}
