/**
 * Constants fixed when the interface initializes: a fixed-point 0.5, two four-entry size tables
 * and a flag that is always true.
 */
interface LayoutConstants {
   int scaled500 = (500 << ScaleConfig.scaleShift) / 1000;
   int[] frameSizes = defaultFrameSizes();
   int[] tileSizes = new int[]{30, 40, 30, 30};
   boolean ready = mixerReady();

   static int[] defaultFrameSizes() {
      return new int[]{32, 40, 32, 30};
   }

   static boolean mixerReady() {
      return true;
   }

}
