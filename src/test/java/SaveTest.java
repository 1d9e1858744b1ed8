/*
 * Checks that progress survives a save and a load: fields are set, saved, overwritten and
 * reloaded, and the reset-progress option in the options menu is shown to be stored as well.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends GameRun {
   @Test
   public void progressIsWrittenAndReadBack() throws Exception {
      GameCanvas.totalPoints = 7;
      GameCanvas.showTimer = true;
      GameCanvas.levelUnlockState[2] = 1;
      GameCanvas.challengeHistory[1][4] = true;
      GameCanvas.highScoreNames[3][2][1] = 'Q';
      GameCanvas.selectedEntries[4] = 2;
      GameCanvas.creditsSeen = true;
      Refresher.saveData(true);
      // Each field gets a different value so that only loadData can restore the saved ones.
      GameCanvas.totalPoints = 0;
      GameCanvas.showTimer = false;
      GameCanvas.levelUnlockState[2] = 2;
      GameCanvas.challengeHistory[1][4] = false;
      GameCanvas.highScoreNames[3][2][1] = 'A';
      GameCanvas.selectedEntries[4] = 0;
      GameCanvas.creditsSeen = false;
      Refresher.loadData();
      assertEquals(7, GameCanvas.totalPoints);
      assertTrue(GameCanvas.showTimer);
      assertEquals(1, GameCanvas.levelUnlockState[2]);
      assertTrue(GameCanvas.challengeHistory[1][4]);
      assertEquals('Q', GameCanvas.highScoreNames[3][2][1]);
      assertEquals(2, GameCanvas.selectedEntries[4]);
      assertTrue(GameCanvas.creditsSeen);
   }

   @Test
   public void resetProgressLocksTheLevelsAndLasts() throws Exception {
      GameCanvas.levelUnlockState[3] = 0;
      GameCanvas.selectedEntries[1] = 2;
      MenuTest.choose(5);
      // The third options item resets progress.
      press(DOWN, DOWN, FIRE);
      // Cleared again after the reset so that the reload must bring back the locked state, 2.
      GameCanvas.levelUnlockState[3] = 0;
      Refresher.loadData();
      assertEquals(2, GameCanvas.levelUnlockState[3]);
      assertEquals(0, GameCanvas.levelUnlockState[0]);
      assertEquals(0, GameCanvas.selectedEntries[1]);
   }
}
