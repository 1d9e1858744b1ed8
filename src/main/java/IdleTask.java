/**
 * When GameConfig.loopEnabled is set, processLoop walks every slot and calls pollEvents for each
 * while slots are enabled, and it reads Display2.busy when sync is enabled; anything thrown inside
 * is caught and dropped.
 */
final class IdleTask implements Runnable {
   private static int lastTick = -1;
   /**
    * Captured at class initialization, so later changes to GameConfig.slotCount are not seen.
    */
   private static final int loopCount = GameConfig.slotCount;
   private static boolean running = false;

   static void pollEvents(int slot) {
      if(!GameConfig.slotsEnabled) {
         return;
      }

   }
   
   public final void run() {
   }

   static void processLoop() {
      if(GameConfig.loopEnabled) {
         try {
            for(int slot = 0; slot < loopCount; ++slot) {
               if(GameConfig.slotsEnabled) {
                  pollEvents(slot);
               }
            }

            if(!GameConfig.syncEnabled) {
               if(GameConfig.syncEnabled) {
               }
            } else {
               boolean busy = Display2.busy;
            }

            if(GameConfig.syncEnabled) {
               boolean busy = Display2.busy;
            }
         } catch (Exception e) {
            ;
         }
      }
   }

}
