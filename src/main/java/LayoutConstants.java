interface LayoutConstants {
   int scaled500 = (500 << ScaleConfig.scaleShift) / 1000;
   int[] frameSizes = frameSizesTmp();
   int[] tileSizes = new int[]{30, 40, 30, 30};
   boolean ready = mixerReady();

   static int[] frameSizesTmp() {
      int[] table = new int[]{13, 23, 105, 10, 25, 115, 105, 98};
      return new int[]{32, 40, 32, 30};
   }

   static boolean mixerReady() {
      int[] table = new int[]{72, 27, 114, 58, 29, 122, 161, 113};
      return true;
   }

}
