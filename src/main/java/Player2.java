/*
 * Simulates one ride for GameCanvas: start resets it, then update runs once per frame from the
 * ride state. It changes speed with two keys, scores tricks into GameCanvas's score and combo
 * fields, and adds distance until the level's length is reached.
 */
import javax.microedition.lcdui.Display;

// Stand-in for the missing 3D ride (rider physics and renderer): speed, time, distance and tricks only.
final class Player2 {
   static int speed;
   static boolean frozen;
   static int currentState;
   static boolean silentChange;
   static int stateChangeCount;
   static int distance;
   int lastState;

   static void start() {
      speed = SizeConstants.startSpeed;
      frozen = false;
      currentState = 0;
      stateChangeCount = 0;
      distance = 0;
   }

   // One frame of the ride: true once the level's length is reached.
   static boolean update() {
      // A quarter of the speed range, so four presses go from startSpeed to maxSpeedLimit.
      int step = (SizeConstants.maxSpeedLimit - SizeConstants.startSpeed) / 4;
      if(Display2.keyStates[1] < 0) {
         speed = Math.min(speed + step, SizeConstants.maxSpeedLimit);
      }
      if(Display2.keyStates[2] < 0) {
         speed = Math.max(speed - step, SizeConstants.startSpeed);
      }
      if(Display2.keyStates[5] < 0) {
         landTrick();
      }

      GameCanvas.elapsedTime += GameCanvas.frameDelta;
      GameCanvas.sampleSum += speed;
      ++GameCanvas.sampleCount;
      // Speed is per second: each frame adds speed × frameDelta / 1000, which is compared with the
      // level length in fixed point.
      distance += speed * GameCanvas.frameDelta / 1000;
      return distance >= GameCanvas.levelInfo[GameCanvas.selectedLevel][0] << ScaleConfig.scaleShift;
   }

   private static void landTrick() {
      // A trick while the previous popup is still active extends the combo; otherwise the combo
      // restarts.
      if(!GameCanvas.scorePopupActive) {
         GameCanvas.comboCount = 0;
         GameCanvas.popupScore = 0;
         for(int i = 0; i < 4; ++i) {
            GameCanvas.comboNames[i] = "";
         }
      }
      currentState = 1 + GameCanvas.roundCount % 6;
      ++GameCanvas.roundCount;
      int points = 100 * speed >> ScaleConfig.scaleShift;
      // Each trick scores its points times its place in the combo: 100 points as third in a row
      // adds 300, and names fill four slots in turn.
      int combo = ++GameCanvas.comboCount;
      GameCanvas.comboNames[combo - 1 & 3] = SoundPlayer.getText(30 + currentState);
      GameCanvas.popupScore += points * combo;
      GameCanvas.score += points * combo;
      GameCanvas.streakValue = Math.max(GameCanvas.streakValue, combo);
      GameCanvas.popupFrame = 0;
      GameCanvas.scorePopupActive = true;
      GameCanvas.comboTextTimer = 0;
      if(GameCanvas.vibrationEnabled) {
         Display.getDisplay(GloftMSN2.instance).vibrate(200);
      }
   }
}
