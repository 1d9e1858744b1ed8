/*
 * Reads sprite metrics from SoundPlayer's byte stream, or takes a line spacing, and draws text as
 * fixed-width glyphs through FontRenderer. A line's width is its printable char count times
 * advance, which is a fixed fraction of FontRenderer's char height. measureChars stores the widest
 * newline-separated line in the static lastWidth, which is shared by every instance. drawLine
 * moves x by the anchor bits and pulls it back from the right edge before drawing. It then walks
 * the chars and switches palette at each backslash code.
 */
import javax.microedition.lcdui.Graphics;

// Sprites are blank placeholders: they keep their frame sizes and timings and draw nothing.
// Text draws each char through FontRenderer's glyph font.
final class Font {
   private int frameCount;
   private int frameWidth;
   private int frameHeight;
   private int animCount;
   private int animLength;
   private int frameDuration;
   private int palette;
   private int spacing;
   private int savedSpacing;
   private final int baseSpacing;
   private static int lastWidth;

   /**
    * Reads six bytes in this order: frame count, frame width, frame height, animation count,
    * animation length and frame duration, so the stream must be positioned at them.
    */
   Font() {
      this.frameCount = SoundPlayer.readByte();
      this.frameWidth = SoundPlayer.readByte();
      this.frameHeight = SoundPlayer.readByte();
      this.animCount = SoundPlayer.readByte();
      this.animLength = SoundPlayer.readByte();
      this.frameDuration = SoundPlayer.readByte();
      this.baseSpacing = 0;
   }

   /**
    * All three spacing fields start equal, so resetSpacing and restoreSpacing both return here
    * until setSpacing is called.
    */
   Font(int spacing) {
      this.baseSpacing = this.spacing = this.savedSpacing = spacing;
   }

   final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
   }

   final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
   }

   final void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
   }

   final void drawFrameIndex(Graphics g, int frame, int x, int y, int flags) {
   }

   /**
    * Every animation below animCount reports the same length, and any other index reports 0.
    */
   final int getFrameCount(int anim) {
      return anim < this.animCount?this.animLength:0;
   }

   final int getFrameDuration(int anim, int frame) {
      return this.frameDuration;
   }

   final int getFrameWidth(int frame) {
      return frame < this.frameCount?this.frameWidth:0;
   }

   final int getFrameHeight(int frame) {
      return frame < this.frameCount?this.frameHeight:0;
   }

   final void setPalette(int palette) {
      this.palette = palette;
   }

   final int getPaletteIndex() {
      return this.palette;
   }

   final void setPaletteIndex(int palette) {
      this.palette = palette;
   }

   final int height() {
      return FontRenderer.getCharHeight();
   }

   final int halfHeight() {
      return this.height() >> 1;
   }

   final int lineSpacing() {
      return this.spacing;
   }

   /**
    * Only one level is saved, so two calls before restoreSpacing lose the first value.
    */
   final void setSpacing(int spacing) {
      this.savedSpacing = this.spacing;
      this.spacing = spacing;
   }

   final void resetSpacing() {
      this.spacing = this.baseSpacing;
   }

   final void restoreSpacing() {
      this.spacing = this.savedSpacing;
   }

   /**
    * With a char height of 15 this gives 15 * 3 / 5 = 9 pixels per glyph.
    */
   static int advance() {
      return FontRenderer.getCharHeight() * 3 / 5;
   }

   static int lineHeight() {
      return FontRenderer.getCharHeight() + 2;
   }

   static int lastWidth() {
      return lastWidth;
   }

   // width of text[from..to), palette codes ("\" and a digit) and control chars left out
   static int width(char[] text, int from, int to) {
      int count = 0;
      for(int i = from; i < to; ++i) {
         if(text[i] == '\\') {
            // Skips the palette digit too, so "a\3b" counts 2 chars.
            ++i;
         } else if(text[i] >= ' ') {
            ++count;
         }
      }
      return count * advance();
   }

   final void measure(String text) {
      this.measureChars(text.toCharArray());
   }

   final void measureChars(char[] text) {
      lastWidth = 0;
      int start = 0;
      // Runs to i == length so a last line without '\n' is measured, and an empty array leaves
      // lastWidth at 0.
      for(int i = 0; i <= text.length; ++i) {
         if(i == text.length || text[i] == '\n') {
            lastWidth = Math.max(lastWidth, width(text, start, i));
            start = i + 1;
         }
      }
   }

   final void drawLine(char[] text, int from, int to, int x, int y, int anchor) {
      int w = width(text, from, to);
      // Bit 1 centres the text on x and bit 8 right-aligns it; otherwise x is the left edge.
      if((anchor & 1) != 0) {
         x -= w >> 1;
      } else if((anchor & 8) != 0) {
         x -= w;
      }
      // the host drops a glyph whose cell passes the screen's right edge
      x = x >= 240?x:Math.min(x, 240 - w - FontRenderer.getCharHeight() - 1 + advance());

      for(int i = from; i < to; ++i) {
         char ch = text[i];
         if(ch == '\\' && i + 1 < to) {
            // The digit is stored as its offset from '0' and stays in palette for later lines.
            this.palette = text[++i] - '0';
         } else if(ch >= ' ') {
            FontRenderer.setColorScheme(1, this.palette % 6);
            FontRenderer.drawChar(Display2.graphics, ch, x - 1, y - 1, FontRenderer.currentColor);
            x += advance();
         }
      }
   }
}
