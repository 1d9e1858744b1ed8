/**
 * Holds a fixed-point 0.8 derived from ScaleConfig.scaleShift.
 */
interface ViewConstants {
   int scaled800 = (800 << ScaleConfig.scaleShift) / 1000;

}
