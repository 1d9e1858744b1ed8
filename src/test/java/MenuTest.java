import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameRun {
   @Test
   public void mainMenuDrawsItsLabelsMovesAndExits() throws Exception {
      toMenu();
      assertEquals(38, GameCanvas.gameState);
      assertTrue(litPixels(90, 14) > 100);
      press(DOWN, DOWN);
      assertEquals(2, GameCanvas.selectedIndex);
      press(UP, UP, UP);
      assertEquals(6, GameCanvas.selectedIndex);
      press(FIRE);
      assertFalse(GameCanvas.running);
   }
}
