/*
 * Plays rides from the level select through loading, riding, pausing and the results screen in
 * free and challenge mode. startRide and rideToTheEnd carry a run from the level select to the
 * results state 64. Between them, the tests use key presses to do tricks and open the pause menus.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RideTest extends GameRun {
   // from the level select on the first level through loading into the ride, at full speed
   static void startRide() throws InterruptedException {
      press(FIRE);
      // Challenge mode needs one more FIRE before loading starts.
      if(GameCanvas.challengeMode) {
         press(FIRE);
      }
      assertEquals(46, GameCanvas.gameState);
      // 47 frames of loading lead into the ride, which must be playing the chosen track.
      frames(47);
      assertEquals(58, GameCanvas.gameState);
      assertEquals(GameCanvas.currentTrack, SoundPlayer.currentClip);
      press(UP, UP, UP, UP);
   }

   static void rideToTheEnd() throws InterruptedException {
      // Stops when the ride leaves state 58, or after 600 frames.
      for(int i = 0; i < 600 && GameCanvas.gameState == 58; ++i) {
         frames(1);
      }
      assertEquals(64, GameCanvas.gameState);
   }

   @Test
   public void levelSelectRefusesALockedLevelInBothModes() throws Exception {
      for(int mode = 0; mode < 2; ++mode) {
         MenuTest.choose(mode);
         assertEquals(mode == 1, GameCanvas.challengeMode);
         // Six RIGHTs stop at level 5, the last of six.
         press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
         assertEquals(5, GameCanvas.selectedLevel);
         // Level 5 is locked, so firing keeps the level select open.
         press(FIRE, FIRE);
         assertEquals(40, GameCanvas.gameState);
         press(LEFT, LEFT, LEFT, LEFT, LEFT);
         assertEquals(0, GameCanvas.selectedLevel);
      }
      assertEquals(12, GameCanvas.challenges.length);
      // The level 0 challenges are loaded, and level 0 keeps the base target of 300.
      assertEquals(300, GameCanvas.challenges[0].target);
   }

   @Test
   public void freeRideScoresTricksPausesAndEntersTheHighScores() throws Exception {
      MenuTest.choose(0);
      startRide();
      press(FIRE, FIRE, FIRE);
      // Each of the three FIREs counts as one trick and adds to the streak.
      assertEquals(3, GameCanvas.roundCount);
      assertEquals(3, GameCanvas.streakValue);
      int score = GameCanvas.score;
      assertTrue(score > 0);
      GloftMSN2.instance.pauseApp();
      assertEquals(50, GameCanvas.gameState);
      GloftMSN2.game.resume();
      // As at start-up, stops the game's loop so that only frames() steps it.
      GameCanvas.running = false;
      // DOWN then SOFT_RIGHT leaves the pause menu back into the ride, with music and score
      // unchanged.
      press(DOWN, SOFT_RIGHT);
      assertEquals(58, GameCanvas.gameState);
      assertEquals(GameCanvas.currentTrack, SoundPlayer.currentClip);
      assertEquals(score, GameCanvas.score);
      rideToTheEnd();
      assertEquals(6, GameCanvas.resultStep);
      int rank = GameCanvas.newRankIndex;
      assertTrue(rank >= 0);
      // A rank of -1 would mean the score missed the table.
      assertEquals(GameCanvas.finalScore, GameCanvas.highScores[0][rank]);
      press(FIRE, DOWN, FIRE);
      assertEquals(1, GameCanvas.nameEntryDone);
      press(FIRE);
      frames(2);
      assertEquals(38, GameCanvas.gameState);
      // The first letter keeps its starting 'A'.
      assertEquals('A', GameCanvas.highScoreNames[0][rank][0]);
   }

   @Test
   public void challengeRunEarnsPointsUnlocksALevelAndGivesItems() throws Exception {
      MenuTest.choose(1);
      startRide();
      // Four tricks, then the pause menu, then DOWN and FIRE open state 51.
      press(FIRE, FIRE, FIRE, FIRE, SOFT_RIGHT, DOWN, FIRE);
      assertEquals(51, GameCanvas.gameState);
      for(int i = 0; i < 20; ++i) {
         press(RIGHT);
      }
      // The RIGHTs stop at index 14.
      assertEquals(14, GameCanvas.selectedIndex);
      press(SOFT_RIGHT, DOWN, DOWN, FIRE);
      assertEquals(56, GameCanvas.gameState);
      press(DOWN, DOWN);
      assertEquals(2, GameCanvas.pageIndex);
      press(SOFT_RIGHT, UP, UP, FIRE);
      assertEquals(58, GameCanvas.gameState);
      rideToTheEnd();
      // Challenge 3 needs 3 tricks on level 0, and the four FIREs gave four.
      assertTrue(GameCanvas.challenges[3].completed);
      assertTrue(GameCanvas.challengeHistory[0][3]);
      assertTrue(GameCanvas.totalPoints > GameCanvas.previousPoints);
      assertEquals(1, GameCanvas.levelUnlockState[1]);
      // FIRE steps through the results screens, up to 8 times, until the menu opens.
      for(int i = 0; i < 8 && GameCanvas.gameState == 64; ++i) {
         press(FIRE);
         frames(1);
      }
      frames(1);
      assertEquals(38, GameCanvas.gameState);
      // Entry 1 of region 0 now reports state 2.
      assertEquals(2, GameCanvas.getEntryState(0, 1));
   }
}
