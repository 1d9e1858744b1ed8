/*
 * Drives the main menu and its screens through key presses and checks the resulting states and
 * shared game fields. choose reopens the menu, whose selection starts at item 0, moves down to the
 * item and fires; other test classes reuse it. Most tests rely on states from the running game,
 * such as 38 for the open menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameRun {
   static void choose(int item) throws InterruptedException {
      toMenu();
      // Works because toMenu leaves the selection at item 0, as the first test shows.
      for(int i = 0; i < item; ++i) {
         press(DOWN);
      }
      press(FIRE);
   }

   @Test
   public void mainMenuDrawsItsLabelsAndItsItemsOpenTheirScreens() throws Exception {
      toMenu();
      assertEquals(38, GameCanvas.gameState);
      // More than 100 lit pixels in the band from y 90 to y 104 shows the labels were drawn.
      assertTrue(litPixels(90, 14) > 100);
      press(DOWN, DOWN);
      assertEquals(2, GameCanvas.selectedIndex);
      // From 2, the UPs go to 1, then 0, then wrap to 6, the last of the seven items.
      press(UP, UP, UP);
      assertEquals(6, GameCanvas.selectedIndex);
      // Expected state for items 0 to 5; items 0 and 1 both open the level select.
      int[] states = new int[]{40, 40, 27, 16, 17, 15};
      for(int item = 0; item < states.length; ++item) {
         choose(item);
         assertEquals(states[item], GameCanvas.gameState);
         // Backing out takes a press plus one more frame before the menu state is reached.
         press(SOFT_RIGHT);
         frames(1);
         assertEquals(38, GameCanvas.gameState);
      }
   }

   @Test
   public void optionsToggleCycleTracksAndReturnToOptionsItem() throws Exception {
      choose(5);
      boolean sound = GameCanvas.soundEnabled;
      press(FIRE);
      assertEquals(!sound, GameCanvas.soundEnabled);
      press(FIRE);
      assertEquals(sound, GameCanvas.soundEnabled);
      // With sound back in its first setting, clip 0 plays if sound is on and no clip (-1) plays
      // if it is off.
      assertEquals(sound?0:-1, SoundPlayer.currentClip);
      press(FIRE);
      assertEquals(-1, SoundPlayer.currentClip);
      // The fourth FIRE restores the sound setting, and DOWN moves to the track item.
      press(FIRE, DOWN);
      // Each press moves the track index to the next value, 1, 2, then 3.
      for(int i = 1; i <= 3; ++i) {
         press(FIRE);
         assertEquals(i, GameCanvas.trackIndex);
      }
      assertTrue(GameCanvas.currentTrack >= 1 && GameCanvas.currentTrack <= 3);
      press(FIRE);
      assertEquals(1, GameCanvas.currentTrack);
      boolean timer = GameCanvas.showTimer;
      // Three more DOWNs reach the timer item, two items below the track item.
      press(DOWN, DOWN, DOWN, FIRE);
      assertEquals(!timer, GameCanvas.showTimer);
      // The last options item returns to the menu with the options item still selected.
      press(DOWN, FIRE);
      assertEquals(38, GameCanvas.gameState);
      assertEquals(5, GameCanvas.selectedIndex);
   }

   @Test
   public void helpPagesStopAtTheEnds() throws Exception {
      choose(3);
      press(LEFT);
      // LEFT on page 0 stays at 0, and 20 RIGHTs stop at page 16.
      assertEquals(0, GameCanvas.selectedIndex);
      for(int i = 0; i < 20; ++i) {
         press(RIGHT);
      }
      assertEquals(16, GameCanvas.selectedIndex);
      assertTrue(litPixels(30, 14) > 50);
      press(SOFT_RIGHT);
      assertEquals(13, GameCanvas.gameState);
   }

   @Test
   public void creditsScrollAndRestartFromTheBottom() throws Exception {
      choose(4);
      int start = GameCanvas.creditsScrollY;
      frames(10);
      // Ten frames move the scroll up by 110 pixels, that is 11 per frame.
      assertEquals(start - 110, GameCanvas.creditsScrollY);
      // Steps until the scroll position rises, which marks the restart, or until 400 frames have
      // passed.
      for(int last = start, i = 0; i < 400 && GameCanvas.creditsScrollY <= last; ++i) {
         last = GameCanvas.creditsScrollY;
         frames(1);
      }
      assertEquals(243, GameCanvas.creditsScrollY);
      assertEquals(17, GameCanvas.gameState);
   }

   @Test
   public void endingCreditsRollOnceEveryLevelIsUnlocked() throws Exception {
      // A value of 0 marks a level as unlocked.
      for(int i = 0; i < 6; ++i) {
         GameCanvas.levelUnlockState[i] = 0;
      }
      GameCanvas.creditsSeen = false;
      GameCanvas.setState(64);
      // Results screen at step 5 with no new items leads into the credits from the start.
      GameCanvas.resultStep = 5;
      GameCanvas.newItemCount = 0;
      frames(2);
      assertTrue(GameCanvas.creditsFromStart);
      // The credits run by themselves until the state leaves 64.
      for(int i = 0; i < 400 && GameCanvas.gameState == 64; ++i) {
         frames(1);
      }
      assertEquals(13, GameCanvas.gameState);
      assertTrue(GameCanvas.creditsSeen);
      assertFalse(GameCanvas.creditsFromStart);
   }

   @Test
   public void collectionChoiceStandsAndLockedEntriesAreRefused() throws Exception {
      // Marks new items so that entry 1 of region 2 can be selected.
      MenuScreens.markNewItems(1);
      choose(2);
      press(RIGHT, RIGHT);
      assertEquals(2, GameCanvas.collectionRegion);
      // Entry 2 is locked, so firing on it leaves the choice at 0.
      press(DOWN, DOWN, FIRE);
      assertEquals(0, GameCanvas.selectedEntries[2]);
      press(UP, FIRE);
      assertEquals(1, GameCanvas.selectedEntries[2]);
      // The chosen entry reports state 1.
      assertEquals(1, GameCanvas.getEntryState(2, 1));
      press(SOFT_RIGHT);
      // Reopening the collection keeps both the region and the choice.
      choose(2);
      assertEquals(2, GameCanvas.collectionRegion);
      assertEquals(1, GameCanvas.selectedEntries[2]);
   }
}
