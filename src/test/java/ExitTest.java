/*
 * Choosing main menu item 6 must stop the game loop and save progress, which a fresh load then
 * proves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameRun {
   @Test
   public void exitSavesAndEndsTheMidlet() throws Exception {
      GameCanvas.totalPoints = 4;
      GameCanvas.running = true;
      MenuTest.choose(6);
      assertFalse(GameCanvas.running);
      // Cleared so that only the reload can restore the value 4.
      GameCanvas.totalPoints = 0;
      Refresher.loadData();
      assertEquals(4, GameCanvas.totalPoints);
   }
}
