/**
 * Holds layout values for an item grid: min/max pairs in design units, fixed counts and pixel
 * versions of three pairs computed once at class load.
 */
final class ItemLayout {
   static int selected = 0;
   static int topY = 70;
   static int bottomY = 55;
   /**
    * The pixel arrays below are built from these once, so later edits to the ranges do not reach
    * them.
    */
   static int[] widthRange = new int[]{28, 40};
   static int[] gapRange = new int[]{8, 12};
   static int[] heightRange = new int[]{22, 26};
   static int[] distRange = new int[]{45, 60};
   static int[] sizeRange = new int[]{30, 40};
   static int[] centerRange = new int[]{102, 108};
   static int[] halfRange = new int[]{90, 95};
   static int[] offsetRange = new int[]{70, 80};
   static int rowCount = 7;
   static int colCount = 8;
   static int itemCount = 6;
   static int columnsMax = 8;
   static int rowsMax = 8;
   static int stepCount = 9;
   static final int[] widthPx;
   static final int[] gapPx;
   static final int[] heightPx;

   static {
      // Each value is shifted into fixed point and then scaled by 10/36; with scaleShift 8, 28
      // gives 7168 * 10 / 36 = 1991.
      widthPx = new int[]{(widthRange[0] << ScaleConfig.scaleShift) * 10 / 36, (widthRange[1] << ScaleConfig.scaleShift) * 10 / 36};
      gapPx = new int[]{(gapRange[0] << ScaleConfig.scaleShift) * 10 / 36, (gapRange[1] << ScaleConfig.scaleShift) * 10 / 36};
      heightPx = new int[]{(heightRange[0] << ScaleConfig.scaleShift) * 10 / 36, (heightRange[1] << ScaleConfig.scaleShift) * 10 / 36};

   }

}
