/*
 * Holds the entries of one menu or text screen, sizes a box to fit them, draws it, and turns key
 * codes into selection moves, scrolling, typed text or commands for its listener. A caller fills
 * it with addItem (or reset and then addItem) and calls layout so width and height match the
 * entries. It then paints it each frame and passes keys to keyPressed. When cursor is set, paint
 * shows only the selected entry on a strip at cy, between animated cursors; otherwise it draws the
 * centred box. Confirm and back keys do nothing themselves: they send OK or BACK to cr, and the
 * entries, flags and text stay in the fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu or text screen. Type 0 is a plain list, 1 a list of options with one flag per entry, 2
 * text pages that scroll, and 3 a text entry whose text is strings[0]. The box's width and height
 * are set by layout; the box is centred across the screen with its top at topY.
 */
class Disposable {
   static final Command OK = new Command("OK", Command.OK, 1);
   static final Command BACK = new Command("Back", Command.BACK, 1);
   int type;
   String[] strings;
   /**
    * Number of entries filled so far; addItem writes at this index.
    */
   int keys;
   int selIndx;
   /**
    * Index of the first entry drawn; paint shows up to rows() entries from here.
    */
   int firstIndex;
   String name;
   /**
    * 2 centres each entry on x 88; any other value draws it 4 px in from the box's left edge.
    */
   int align;
   int topY;
   int width;
   int height;
   /**
    * cx and cy place the left cursor in cursor mode; the right cursor is mirrored about x 88.
    */
   int cx;
   int cy;
   Sprite cursor;
   int bg;
   boolean[] flags;
   CommandListener cr;
   /**
    * Letters for each digit key in text entry, indexed by the digit; repeated presses cycle
    * through one string.
    */
   String[] keyboard;
   Font font;
   int lineHeight;
   // ms between the cursor's frames, or that a multi-tap letter stays open for another press
   int delay;
   long lastTime;
   /**
    * lastKey, lastTime and tap track the open multi-tap letter: its digit key, when that key was
    * last pressed, and which of its letters is showing.
    */
   int lastKey;
   int tap;

   Disposable(int type, int capacity, String name, int delay, Font font, int fontHeight, int spacing, int color, int topY) {
      this.type = type;
      this.strings = new String[capacity];
      // Only type 1 gets flags; paint and keyPressed test flags for null rather than type, so no
      // other type draws check boxes.
      if (type == 1) {
         this.flags = new boolean[capacity];
      }

      this.name = name;
      this.delay = delay;
      this.font = font;
      this.lineHeight = fontHeight + spacing;
      this.bg = color;
      this.topY = topY;
   }

   void addItem(String item) {
      // Writes at keys and then advances it; adding past the capacity given to the constructor or
      // reset throws ArrayIndexOutOfBoundsException.
      this.strings[this.keys++] = item;
   }

   void reset(int capacity) {
      // Empties the list for refilling; flags, name, type and the last width and height are kept,
      // so layout has to run again once the new entries are in.
      this.strings = new String[capacity];
      this.keys = 0;
      this.selIndx = 0;
      this.firstIndex = 0;
   }

   void layout() {
      // Starts from the title's width so that a box with no entries still fits its title.
      int widest = this.font.stringWidth(this.name);

      for(int i = 0; i < this.keys; ++i) {
         // Adds 12 px for the check box drawn at the right edge when flags exist.
         widest = Math.max(widest, this.font.stringWidth(this.strings[i]) + (this.flags != null ? 12 : 0));
      }

      // Adds 8 px of padding, 4 on each side, and caps the result at the 176 px screen width; a 60
      // px title with entries up to 80 px and flags gives 80 + 12 + 8 = 100.
      this.width = Math.min(176, widest + 8);
      // One line per entry plus one for a non-empty title, and 8 px of padding; 3 entries under a
      // title at lineHeight 14 give 4 * 14 + 8 = 64.
      this.height = (this.keys + (this.name.length() > 0 ? 1 : 0)) * this.lineHeight + 8;
   }

   // the number of entries that fit in the box below the title
   int rows() {
      // Inverts layout's height formula: for the 64 px box above, (64 - 8) / 14 - 1 = 3.
      return (this.height - 8) / this.lineHeight - (this.name.length() > 0 ? 1 : 0);
   }

   void paint(Graphics g) {
      g.setFont(this.font);
      if (this.cursor != null) {
         // one entry at a time at cy, between the cursor and its mirrored frames
         int step = (int)(System.currentTimeMillis() / this.delay % (this.cursor.frameCount >> 1));
         g.setColor(this.bg);
         // Fills a full-width strip one line high behind the entry's text.
         g.fillRect(0, this.cy, 176, this.lineHeight);
         g.setColor(16777215);
         g.drawString(this.strings[this.selIndx], 88, this.cy + 1, Graphics.TOP | Graphics.HCENTER);
         this.cursor.setPosition(this.cx, this.cy);
         this.cursor.setFrame(step);
         this.cursor.paint(g);
         // Its right edge sits as far from x 176 as cx is from x 0.
         this.cursor.setPosition(176 - this.cx - this.cursor.totalWidth, this.cy);
         this.cursor.setFrame(step + (this.cursor.frameCount >> 1));
         this.cursor.paint(g);
         return;
      }

      // Subtraction binds before the shift, so this is (176 - width) / 2; a 100 px box starts at x
      // 38.
      int left = 176 - this.width >> 1;
      // Lifts the box when topY would put its bottom below y 220; topY 180 with a height of 64
      // draws it at 156.
      int y = Math.min(this.topY, 220 - this.height);
      g.setColor(this.bg);
      g.fillRect(left, y, this.width, this.height);
      g.setColor(16777215);
      g.drawRect(left, y, this.width - 1, this.height - 1);
      // The 4 px top padding, half of layout's 8.
      y += 4;
      if (this.name.length() > 0) {
         g.drawString(this.name, 88, y, Graphics.TOP | Graphics.HCENTER);
         y += this.lineHeight;
      }

      if (this.type == 3) {
         // Text entry draws only strings[0], with an underscore after it as the caret.
         g.drawString(this.strings[0] + "_", left + 4, y, Graphics.TOP | Graphics.LEFT);
         return;
      }

      // Stops at keys or after rows() entries, whichever comes first.
      for(int i = this.firstIndex; i < this.keys && i < this.firstIndex + this.rows(); ++i) {
         // the selection is yellow; text pages have none
         g.setColor(i == this.selIndx && this.type != 2 ? 16776960 : 16777215);
         if (this.align == 2) {
            g.drawString(this.strings[i], 88, y, Graphics.TOP | Graphics.HCENTER);
         } else {
            g.drawString(this.strings[i], left + 4, y, Graphics.TOP | Graphics.LEFT);
         }

         if (this.flags != null) {
            // A 7 px box inside the 12 px that layout reserved; a set flag fills a 4 px square
            // inside it.
            g.drawRect(left + this.width - 12, y + 2, 7, 7);
            if (this.flags[i]) {
               g.fillRect(left + this.width - 10, y + 4, 4, 4);
            }
         }

         y += this.lineHeight;
      }
   }

   // takes SoundCanvas.mapKeyCode's codes
   void keyPressed(int code) {
      if (this.type == 3) {
         if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // The digit picks its letter string from keyboard.
            String letters = this.keyboard[code - Canvas.KEY_NUM0];
            String text = this.strings[0];
            long now = System.currentTimeMillis();
            // A repeat of the same digit within delay ms replaces the last letter with the next
            // one in the string, wrapping at the end: with three letters, a fourth quick press
            // brings back the first. The length check keeps substring off empty text.
            if (code == this.lastKey && now - this.lastTime < this.delay && text.length() > 0) {
               this.tap = (this.tap + 1) % letters.length();
               text = text.substring(0, text.length() - 1);
            } else {
               // A different key, or a pause longer than delay, starts a new letter with the
               // string's first one.
               this.tap = 0;
            }

            this.strings[0] = text + letters.charAt(this.tap);
            this.lastKey = code;
            this.lastTime = now;
         } else if (code == 2) {
            if (this.strings[0].length() > 0) {
               this.strings[0] = this.strings[0].substring(0, this.strings[0].length() - 1);
            }

            // Clearing lastKey makes the next digit start a new letter, even when pressed quickly.
            this.lastKey = 0;
         } else if (code == 7 || code == 1) {
            // Confirming sends OK to the listener; the text stays in strings[0].
            this.cr.commandAction(OK, null);
         }

         // No other key changes text entry.
         return;
      }

      switch(code) {
      case 1:
      case 7:
         if (this.flags != null) {
            // The flag is toggled before OK is sent, so the listener sees the new value; each
            // press toggles it once.
            this.flags[this.selIndx] = !this.flags[this.selIndx];
         }

         this.cr.commandAction(OK, null);
         return;
      case 2:
         this.cr.commandAction(BACK, null);
         return;
      case 3:
         if (this.type == 2) {
            // Text pages have no selection, so up and down move firstIndex instead.
            this.firstIndex = Math.max(0, this.firstIndex - 1);
         } else if (this.selIndx > 0) {
            --this.selIndx;
         }
         break;
      case 4:
         if (this.type == 2) {
            // Clamped to keys - rows() so the last page stays full, and to 0 when everything fits;
            // with 10 lines and 4 rows, firstIndex stops at 6.
            this.firstIndex = Math.max(0, Math.min(this.keys - this.rows(), this.firstIndex + 1));
         } else if (this.selIndx < this.keys - 1) {
            ++this.selIndx;
         }
      }

      if (this.type != 2) {
         // keeps the selection in view
         this.firstIndex = Math.max(Math.min(this.firstIndex, this.selIndx), this.selIndx - this.rows() + 1);
      }
   }

   void dispose() {
      // Drops the arrays, the cursor and the listener so they can be collected; name and font are
      // kept.
      this.strings = null;
      this.flags = null;
      this.keyboard = null;
      this.cursor = null;
      this.cr = null;
   }
}
