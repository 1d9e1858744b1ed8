/**
 * Holds the shared fixed-point shift taken from GameConfig, plus a fixed-point 0.2 and a volume
 * level.
 */
final class ScaleConfig {
   static final int scaled200 = (200 << ScaleConfig.scaleShift) / 1000;
   static final int scaleShift = GameConfig.fixedShift;
   static int volumeLevel = 16;

}
