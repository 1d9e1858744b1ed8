/**
 * baseStep is one unit at ScaleConfig's scale shift, a power of two.
 */
final class MotionScale {
   static final int baseStep = 1 << ScaleConfig.scaleShift;
}
