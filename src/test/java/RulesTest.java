/*
 * Checks game rules directly, without key presses: challenge comparisons and evaluation, unlocks
 * from points, high-score ranking, number and text formatting, anchored text drawing, animation
 * end frames and key mapping. Several tests set shared GameCanvas fields and depend on what
 * earlier tests left in them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest extends GameRun {
   @Test
   public void challengeComparisons() {
      // Comparison 0 passes at or above the target, and comparison 1 at or below it; for 2, 5
      // passes against 5 and 6 fails.
      assertTrue(Challenge.compare(0, 300, 300));
      assertFalse(Challenge.compare(0, 299, 300));
      assertTrue(Challenge.compare(1, 20000L, 30000));
      assertFalse(Challenge.compare(1, 30001L, 30000));
      assertTrue(Challenge.compare(2, 5, 5));
      assertFalse(Challenge.compare(2, 6, 5));
   }

   @Test
   public void challengesEvaluateByKindAndOnlyNewOnesCount() {
      Refresher.loadLevelChallenges(1, false);
      GameCanvas.selectedLevel = GameCanvas.cursor = 1;
      GameCanvas.challenges[0].completed = true;
      // With level 1 loaded, targets are base * 3 / 2: challenge 0 needs 450 points, 3 needs 4
      // rounds, 6 needs at most 45000 ms and 7 at most 36000 ms.
      GameCanvas.score = 500;
      GameCanvas.roundCount = 4;
      GameCanvas.elapsedTime = 40000L;
      MenuScreens.evaluateChallenges();
      assertEquals(450, GameCanvas.challenges[0].target);
      // Challenge 0 is met by 500 points but was already completed, so it does not count as new.
      assertFalse(GameCanvas.challengeCompleted[0]);
      // Challenge 1 needs 1200 points, more than 500.
      assertFalse(GameCanvas.challenges[1].completed);
      assertTrue(GameCanvas.challengeCompleted[3]);
      assertTrue(GameCanvas.challengeCompleted[6]);
      // 40000 ms is within 45000 but over 36000.
      assertFalse(GameCanvas.challengeCompleted[7]);
      assertEquals(45000, GameCanvas.challenges[6].target);
      assertEquals("Finish within 45 s", new String(GameCanvas.challenges[6].description));
      // Put back to 0 for the tests that follow.
      GameCanvas.cursor = 0;
   }

   @Test
   public void unlocksFollowThePoints() {
      // Moving from 0 to 3 points passes two unlocks.
      assertEquals(2, GameCanvas.countUnlocksBetween(0, 3));
      GameCanvas.totalPoints = 3;
      MenuScreens.updateUnlockStates();
      assertEquals(1, GameCanvas.levelUnlockState[1]);
      assertEquals(1, GameCanvas.levelUnlockState[2]);
      // With 3 points, levels 1 and 2 become newly unlocked (1), while level 3 stays locked (2).
      assertEquals(2, GameCanvas.levelUnlockState[3]);
      assertFalse(GameCanvas.canContinue());
   }

   @Test
   public void aScoreEntersTheTableAtItsRank() {
      GameCanvas.finalScore = 700;
      // Step 7 ranks finalScore on the level-0 table: 700 lands at index 2 and pushes the lower
      // entries down one place.
      MenuScreens.setResultStep(7);
      assertEquals(2, GameCanvas.newRankIndex);
      assertEquals(800, GameCanvas.highScores[0][1]);
      assertEquals(700, GameCanvas.highScores[0][2]);
      assertEquals(600, GameCanvas.highScores[0][3]);
      assertEquals(400, GameCanvas.highScores[0][4]);
      GameCanvas.finalScore = 10;
      MenuScreens.setResultStep(7);
      // A score of 10 is below every entry, so no rank is given.
      assertEquals(-1, GameCanvas.newRankIndex);
   }

   @Test
   public void numbersAndTextAreFormatted() {
      assertEquals("1,234,567", GameCanvas.formatNumber(1234567));
      assertEquals("-1,000", GameCanvas.formatNumber(-1000));
      assertEquals("999", GameCanvas.formatNumber(999));
      assertEquals("12.345", MenuScreens.formatDecimal(12345, 1000));
      assertEquals("Version 2", new String(GameCanvas.insertText("Version %".toCharArray(), "2")));
      char[] wrapped = GameCanvas.wrapChars("one two three four five six".toCharArray(), 0, 60);
      // A width of 60 breaks the text into four lines, and each measures no wider than 60.
      assertEquals("one two\nthree\nfour\nfive six", new String(wrapped));
      assertEquals(4, Refresher.countLines(wrapped));
      GameCanvas.fonts[0].measureChars(wrapped);
      assertTrue(Font.lastWidth() <= 60);
   }

   /**
    * Clears a 40-pixel band to black, draws the text at x with the given Graphics anchor, and
    * returns the lit pixel count.
    */
   static int litLine(String text, int x, int anchor) {
      Display2.graphics = screen.getGraphics();
      Display2.graphics.setColor(0);
      Display2.graphics.fillRect(0, 0, 240, 40);
      GameCanvas.fonts[1].drawLine(text.toCharArray(), 0, text.length(), x, 10, anchor);
      return litPixels(0, 40);
   }

   @Test
   public void rightAnchoredTextStaysWholeAndTextPastTheEdgeStaysOff() {
      // TOP|RIGHT at x 238 must light as many pixels as TOP|LEFT at x 10, so none of the glyphs
      // are cut off.
      assertEquals(litLine("1,234", 10, 20), litLine("1,234", 238, 24));
      // Left-anchored at 245, past the 240-pixel width, nothing may be drawn.
      assertEquals(0, litLine("World 1", 245, 20));
   }

   @Test
   public void aNonLoopingAnimationStopsOnItsLastFrame() throws Exception {
      FrameAnimator animator = new FrameAnimator();
      animator.sheet = GameCanvas.sprites[0];
      animator.setAnimation(0);
      // A large frame delta moves animation 0 forward quickly on each update, so ten updates reach
      // its end.
      GameCanvas.frameDelta = 1000;
      for(int i = 0; i < 10; ++i) {
         animator.update();
      }
      // frameNum is private, so reflection reads it.
      java.lang.reflect.Field frame = FrameAnimator.class.getDeclaredField("frameNum");
      frame.setAccessible(true);
      assertEquals(GameCanvas.sprites[0].getFrameCount(0) - 1, frame.getInt(animator));
   }

   @Test
   public void hostKeysMapToGameKeys() {
      assertEquals(13, MenuScreens.mapKeyCode(-6));
      assertEquals(14, MenuScreens.mapKeyCode(-7));
      assertEquals(5, MenuScreens.mapKeyCode(53));
      assertEquals(2, MenuScreens.mapKeyCode(56));
   }
}
