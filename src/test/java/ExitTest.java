import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameRun {
   @Test
   public void exitSavesAndEndsTheMidlet() throws Exception {
      MenuTest.choose(6);
      assertFalse(GameCanvas.running);
   }
}
