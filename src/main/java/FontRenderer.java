/*
 * Parses a bitmap font blob once into static tables, a sorted character list plus one bitmask per
 * glyph row, then draws single characters. drawChar finds the glyph by binary search, expands its
 * rows into an ARGB buffer in the given color, adds a one-pixel outline in the shadow color
 * through OutlineEffect and draws the result with drawRGB. setColorScheme picks the shadow color,
 * and loadFont must succeed before anything is drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so there is one font and one color scheme for the whole application.
 */
final class FontRenderer {
   private static byte version;
   private static char[] charTable;
   private static boolean isCompact;
   private static byte[] widths;
   private static int fontSize;
   private static short[] pixels16;
   private static int[] pixels32;
   private static boolean use16Bit;
   private static boolean loaded = false;
   private static int[] glyphBuffer;
   private static char lastChar;
   private static int lastIndex;
   public static int currentColor;
   private static int shadowColor;
   /**
    * Foreground and background entries are used as pairs sharing the same index.
    */
   private static int[] foregroundColors = new int[]{-11022096, -547584, -65380, -8421377, -9579552, -65536};
   private static int[] backgroundColors = new int[]{-16750409, -12379118, -11921620, -11250604, -13094544, -11460576};

   /**
    * Layout: version byte, flag byte, 4-byte size, one skipped byte, 4-byte character count, width
    * bytes unless compact, 2-byte character codes, then size rows per glyph stored as 2-byte masks
    * when size is at most 16, 4-byte ones otherwise.
    */
   public static void loadFont(byte[] fontData) {
      ByteReader reader = null;

      try {
         version = (byte)(reader = new ByteReader(fontData)).readUnsignedByte();
         byte flags;
         isCompact = ((flags = (byte)reader.readUnsignedByte()) & 1) != 0;
         use16Bit = (fontSize = reader.readBits(4)) <= 16;
         reader.readUnsignedByte();
         int charCount = reader.readBits(4);
         if(!isCompact) {
            widths = new byte[charCount];

            for(int i = 0; i < charCount; ++i) {
               widths[i] = (byte)reader.readUnsignedByte();
            }
         }
         System.out.println("version=0x" + Integer.toHexString(version) + ",fontSize=" + fontSize + ",charCount=" + charCount);
         // The codes must be stored in ascending order, because drawChar binary-searches this
         // table.
         charTable = new char[charCount];

         int i;
         for(i = 0; i < charCount; ++i) {
            charTable[i] = (char)reader.readBits(2);
         }
         // Glyph i owns rows i * fontSize to i * fontSize + fontSize - 1, and each row is a
         // bitmask with one bit per column.
         int rowCount = charCount * fontSize;
         if(use16Bit) {
            pixels16 = new short[rowCount];
         } else {
            pixels32 = new int[rowCount];
         }

         for(int row = 0; row < rowCount; ++row) {
            if(use16Bit) {
               pixels16[row] = (short)reader.readBits(2);
            } else {
               pixels32[row] = reader.readBits(4);
            }
         }

         glyphBuffer = new int[fontSize * fontSize];
         // Set only after every table is built, so a parse that throws leaves drawChar drawing
         // nothing.
         loaded = true;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         reader.data = null;
      }

   }

   /**
    * Scheme 1 takes the color pair at index; any other scheme gives opaque white text with the
    * first background color as its shadow.
    */
   public static void setColorScheme(int scheme, int index) {
      if(scheme == 1) {
         currentColor = foregroundColors[index];
         shadowColor = backgroundColors[index];
      } else {
         currentColor = -1;
         shadowColor = -16750409;
      }
   }

   public static int getCharHeight() {
      // One extra pixel leaves room for the outline row.
      return fontSize + 1;
   }

   public static void drawChar(Graphics g, char ch, int x, int y, int color) {
      // With these fixed values the fade step is skipped and every glyph gets a four-sided
      // outline.
      int outlineMode = 4;
      int fadeFlags = 0;
      if(loaded) {
         int index;
         search: {
            // The last lookup is cached, so repeating a character, even one that is missing, skips
            // the search.
            if(ch != lastChar) {
               // Binary search in the sorted character table.
               int low = 0;
               int high = charTable.length - 1;
               while(low <= high) {
                  // Addition binds tighter than the shift, so this is (low + high) / 2.
                  int mid = low + high >> 1;
                  char midChar = charTable[mid];
                  if(midChar < ch) {
                     low = mid + 1;
                  } else if(midChar <= ch) {
                     index = mid;
                     break search;
                  } else {
                     high = mid - 1;
                  }
               }
               // A miss gives a negative index, which the check below skips, so unknown characters
               // draw nothing.
               index = -(low + 1);
            } else {
               index = lastIndex;
            }
         }

         lastChar = ch;
         lastIndex = index;
         if(index >= 0) {
            int start = index * fontSize;

            try {
               int rowStart = 0;

               for(int row = start; row < start + fontSize; ++row) {
                  int bits = use16Bit?pixels16[row]:pixels32[row];

                  for(int bit = 0; bit < fontSize; ++bit) {
                     // Bit b of a row becomes column b, so the lowest bit is the leftmost pixel.
                     glyphBuffer[rowStart + bit] = (bits & 1 << bit) != 0?color:0;
                  }
                  rowStart += fontSize;
               }

               int[] output = glyphBuffer;
               int outputSize = fontSize;
               if(fadeFlags > 0) {
                  ColorFader.fadeColors(glyphBuffer, fontSize, fontSize, color, fadeFlags);
               }

               if(outlineMode > -1) {
                  OutlineEffect.drawOutline(glyphBuffer, fontSize, outlineMode, shadowColor);
                  // The outline buffer is two pixels wider, so a size-12 glyph is drawn as 14 by
                  // 14.
                  outputSize = OutlineEffect.bufferWidth;
                  output = OutlineEffect.buffer;
               }

               g.drawRGB(output, 0, outputSize, x, y, outputSize, outputSize, true);
               return;
            } catch (Exception e) {
               return;
            }
         }
      }

   }

}
