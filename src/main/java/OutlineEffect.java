/**
 * Copies a square glyph into a shared buffer with a one-pixel border all round, then paints
 * outline pixels in one color next to each opaque pixel: all four neighbours for mode 4, or one
 * diagonal neighbour for modes 0 to 3.
 */
final class OutlineEffect {
   static int[] buffer;
   static int bufferWidth;

   public static void drawOutline(int[] source, int size, int mode, int outlineColor) {
      int index;
      // Allocated from the first call's size only, so every later call relies on that same size.
      if(buffer == null) {
         bufferWidth = index = size + 2;
         buffer = new int[index * index];
      }

      // Cleared on every call, since the previous glyph is still in the buffer.
      for(index = 0; index < buffer.length; ++index) {
         buffer[index] = 0;
      }

      int sourceRow = 0;

      int targetRow;
      int column;
      int target;
      // Writing starts at row 1, column 1 of the padded buffer; a size-8 source gives width 10, so
      // the first pixel goes to index 11.
      for(targetRow = bufferWidth + 1; sourceRow < size * size; targetRow += bufferWidth) {
         for(column = 0; column < size; ++column) {
            if(source[sourceRow + column] != 0) {
               target = targetRow + column;
               buffer[target] = source[sourceRow + column];
               if(mode == 4) {
                  // The border keeps each neighbour index inside the buffer.
                  setIfEmpty(target - 1, outlineColor);
                  setIfEmpty(target + 1, outlineColor);
                  setIfEmpty(target - bufferWidth, outlineColor);
                  setIfEmpty(target + bufferWidth, outlineColor);
               } else if(mode == 0) {
                  // Mode 0 marks below-right, 1 below-left, 2 above-left and 3 above-right.
                  setIfEmpty(target + bufferWidth + 1, outlineColor);
               } else if(mode == 1) {
                  setIfEmpty(target + bufferWidth - 1, outlineColor);
               } else if(mode == 2) {
                  setIfEmpty(target - bufferWidth - 1, outlineColor);
               } else if(mode == 3) {
                  setIfEmpty(target - bufferWidth + 1, outlineColor);
               }
            }
         }

         sourceRow += size;
      }

   }

   private static void setIfEmpty(int index, int color) {
      // Only slots with zero alpha are filled, so an outline never covers a glyph pixel already
      // copied, while a later glyph pixel does overwrite an earlier outline.
      if((buffer[index] & -16777216) == 0) {
         buffer[index] = color;
      }

   }

}
