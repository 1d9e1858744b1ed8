/**
 * Static fixed-point shifts, slot count and feature toggles read across the game.
 */
final class GameConfig {
   static final int fixedShift = 10;
   static final int precisionShift = 8;
   static final int slotCount = 4;
   static boolean slotsEnabled = false;
   static boolean loopEnabled = true;
   static boolean syncEnabled = false;
}
