/*
 * Draws a grid of tiles from one sprite sheet placed at originX, originY. It moves one shared
 * sprite to each visible, non-empty cell and sets the sprite's frame from that cell's byte. tiles
 * holds columns * rows bytes, row by row, so cell (column, row) is at row * columns + column.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A tile map over one sprite sheet, read row by row: 0 is an empty cell and n draws frame n - 1.
 * Width and height are in pixels.
 */
class Layer {
   /**
    * Read unsigned in paint, so the values 1 to 255 pick frames 0 to 254.
    */
   byte[] tiles;
   int originX;
   int originY;
   int width;
   int height;
   int columns;
   int rows;
   int tileWidth;
   int tileHeight;
   Sprite sprite;

   Layer(short columns, short rows, SpriteSheet sheet, byte tileWidth, byte tileHeight) {
      this.columns = columns;
      this.rows = rows;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.width = columns * tileWidth;
      this.height = rows * tileHeight;
      this.tiles = new byte[columns * rows];
      // One sprite is made for the whole layer and reused for every cell.
      this.sprite = sheet.createSprite();
   }

   // only the cells inside the clip rectangle are drawn
   void paint(Graphics g) {
      // Clip edges become cell indices relative to the origin, clamped to the grid; with 16 px
      // tiles, originX 0 and a 100 px clip starting at x 40, columns 40 / 16 = 2 to 140 / 16 = 8
      // are drawn.
      int firstColumn = Math.max(0, (g.getClipX() - this.originX) / this.tileWidth);
      int lastColumn = Math.min(this.columns - 1, (g.getClipX() + g.getClipWidth() - this.originX) / this.tileWidth);
      int firstRow = Math.max(0, (g.getClipY() - this.originY) / this.tileHeight);
      int lastRow = Math.min(this.rows - 1, (g.getClipY() + g.getClipHeight() - this.originY) / this.tileHeight);

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int column = firstColumn; column <= lastColumn; ++column) {
            // & 255 undoes Java's signed bytes, so values above 127 are not read as negative.
            int tile = this.tiles[row * this.columns + column] & 255;
            if (tile != 0) {
               this.sprite.currentFrame = tile - 1;
               this.sprite.setPosition(this.originX + column * this.tileWidth, this.originY + row * this.tileHeight);
               this.sprite.paint(g);
            }
         }
      }
   }

   void freeSprites() {
      this.sprite.release();
   }
}
