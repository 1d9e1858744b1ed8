/*
 * Runs the game as a full-screen canvas. resume starts a thread that repaints about every 66 ms.
 * Each paint measures the frame time, dispatches update on gameState to the menu, options, help,
 * credits, collection, level-select, loading, ride, pause, challenge-page and results handlers,
 * then ages the key states so a press is seen as negative by exactly one update. Key events only
 * write Display2.keyStates and keyHistory. setState keeps previousState and zeroes stateStep,
 * which many states use as their own sub-step counter; the static fields hold session, run and
 * results data that MenuScreens, Refresher and Player2 read and write.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
   static boolean running;
   /**
    * Values handled in update: 13 and 38 main menu, 15 options, 16 and 51 help, 17 credits, 27
    * collection, 40 level select, 46 run start, 47 loading, 50 pause, 56 challenge page, 58 ride,
    * 64 results.
    */
   static int gameState;
   /**
    * Set by setState; the challenge page returns to it when back is pressed.
    */
   static int previousState;
   static int stateStep;
   /**
    * Milliseconds since the previous paint: 66 on the first frame, capped at 200.
    */
   static int frameDelta;
   private static long lastFrame;
   private static MIDlet midlet;
   private static Display display;
   private static FrameAnimator loadingAnimator;

   static Font[] fonts;
   static Font[] sprites;
   static Font overlaySprite;
   static Image backgroundImage;
   /**
    * The last ten mapped keys, oldest first and newest at the end.
    */
   static final int[] keyHistory = new int[10];

   static boolean soundEnabled = true;
   static boolean vibrationEnabled;
   static boolean showTimer;
   /**
    * Text ids of the option rows; the last row is also what back selects.
    */
   static final int[] optionItems = new int[]{15, 16, 17, 18, 19, 3};
   static final int[] trackList = new int[]{23, 24, 25, 26};
   static int trackIndex;
   static int currentTrack = 1;
   private static final int[] menuItems = new int[]{5, 6, 7, 8, 9, 10, 12};
   /**
    * Outside challenge mode only three rows show, and the third takes the label at index 3.
    */
   private static final int[] pauseItems = new int[]{28, 8, 6, 29};
   static int selectedIndex;
   static int menuTimer;

   // levels: length, par time in seconds, unused, theme
   static final int[][] levelInfo = new int[][]{{20, 30, 0, 0}, {30, 40, 0, 1}, {40, 50, 0, 2}, {50, 60, 0, 3}, {60, 70, 0, 4}, {70, 80, 0, 5}};
   /**
    * Per-level thresholds, counted by countUnlocksBetween.
    */
   static final int[] levelCost = new int[]{0, 1, 3, 6, 10, 15};
   static final int[][] levelGoals = new int[12][6];
   static final int[] pageFlags = new int[]{0};
   /**
    * Per level: 2 locked, 1 newly unlocked, 0 unlocked, as isLevelUnlocked and isLevelNew read it.
    */
   static final int[] levelUnlockState = new int[]{0, 2, 2, 2, 2, 2};
   static final boolean[][] challengeHistory = new boolean[6][12];
   /**
    * Challenges finished during the current run, cleared by startRun.
    */
   static final boolean[] challengeCompleted = new boolean[12];
   static Challenge[] challenges;
   static boolean challengeMode;
   static int page;
   static int cursor;
   static int selectedLevel;
   static int renderedLevel = -1;
   static int pageIndex;
   static int firstVisibleChallenge;
   static int blinkTimer;
   static int totalPoints;
   static int previousPoints;
   static int displayedPoints;
   static int lastUnlocked;

   // the collection: each region's entries as [state, level that unlocks it]; 0 locked, 1 owned, 2 new
   static final int[][] collection = new int[][]{{1, 0, 0, 0, 0, 3}, {1, 0, 0, 0, 0, 4}, {1, 0, 0, 1, 0, 5}, {1, 0, 0, 1, 0, 2}, {1, 0, 0, 2, 0, 3}, {1, 0, 0, 4, 0, 5}};
   static final int[] selectedEntries = new int[6];
   static final int[] savedEntries = new int[6];
   static int collectionRegion;
   static int collectionEntry;
   static boolean collectionDirty;
   static boolean collectionRedraw;
   static int newItemCount;
   static final boolean[] newItemRegions = new boolean[6];

   // the run
   static Player2 activePlayer = new Player2();
   static long elapsedTime;
   static int score;
   static int displayedScore;
   static int popupScore;
   static int popupFrame;
   static String popupText;
   static int popupTimer;
   static boolean scorePopupActive;
   static int comboCount;
   static final String[] comboNames = new String[]{"", "", "", ""};
   static int comboTextTimer = -1;
   static int roundCount;
   static int streakValue;
   static int bestValue;
   static int sampleSum;
   static int sampleCount;
   static int goalFlag;
   static boolean showChallengeNotice;
   static boolean bonusVisible;
   static int pendingBonus;
   static int pendingExtraBonus;
   static long timeBonus;
   static int extraBonus;
   static int averageBonus;
   static int finalScore;
   static final int[] records = new int[8];
   static final int[] stats = new int[8];

   // results
   static int resultStep;
   static int resultGroupStart;
   static int resultValue;
   static final char[][] resultLabels = new char[6][];
   static final int[][] resultValues = new int[6][2];
   static int animFrame;
   static int pendingAwards;
   static final int[] effectStartFrames = new int[]{-1, -1, -1};
   static int effectPhase = -1;
   static int effectTimer;
   static int phaseTime;
   static final int[] phaseDurations = new int[]{200, 200, 200};
   static int statsPage;
   /**
    * Rows of [text id, value, ...]; the same row arrays sit inside statPages[0], so a write
    * through either one shows in both.
    */
   static final int[][] scoreBreakdown = new int[][]{{44, 0, -1, 0}, {45, 0, -1, 0}, {46, 0, -1, 0}, {47, 0, -1, 0}};
   /**
    * Rows 1 to 4 of page 1 get their values from finishRun: elapsed ms, trick count, best combo
    * and average speed.
    */
   static final int[][][] statPages = new int[][][]{{{48, 47}, scoreBreakdown[0], scoreBreakdown[1], scoreBreakdown[2], scoreBreakdown[3]}, {{102, 0}, {103, 0, 0, 1000}, {104, 0, -1, 0}, {105, 0, -1, 0}, {106, 0, 1, 100}}};
   static final int[] unitTextIds = new int[]{37, 38};
   /**
    * Five scores per level, filled with defaults by the static block.
    */
   static final int[][] highScores = new int[6][];
   static final byte[][][] highScoreNames = new byte[6][5][];
   static int newRankIndex = -1;
   static final byte[] enteredName = new byte[]{63, 63, 63};
   static int nameCursor;
   static int nameEntryDone;
   static boolean creditsSeen;
   static boolean creditsFromStart;
   static int creditsScrollY;
   static String creditsInsert;

   // help, loading and tips
   static boolean helpHidden;
   static boolean helpReset;
   static int helpPageCount;
   static int helpTimer;
   static String loadingText;
   static boolean loadingDrawn;
   static int loadMode;
   static final int[][] tipIds = new int[][]{{80, 81}, {82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 91}, {92, 93}};
   static final String[][] tips = new String[7][2];
   static final int tipCount = 7;
   static int tipIndex;
   static int nextTipIndex;
   static boolean tipShown;
   static String tipTitle;
   static String tipBody;

   // used only by helpers that nothing calls
   static int activeLayout;
   static int detailLevel;
   static int graphicsMode;
   static int groundLevel;
   static int shakeX;
   static int shakeY;
   static final int[] slotTypes = new int[GameConfig.slotCount];
   static final int[][] backgroundPoints = new int[5][2];
   static final int[] bufferX = new int[ScaleConfig.volumeLevel + 1];
   static final int[] bufferY = new int[ScaleConfig.volumeLevel + 1];
   static final int[] bufferZ = new int[ScaleConfig.volumeLevel + 1];
   static int bufferStart;
   static int bufferEnd;
   static int particlesEnabled;
   static int particleDensity;
   static int particleOffset;
   static int particleMinY;
   static int particleMaxY;
   static final int[] particleX = new int[150];
   static final int[] particleY = new int[150];
   static final byte[] particleSpeed = new byte[150];
   static final byte[] particleState = new byte[150];
   static final byte[] particleFrame = new byte[150];
   static final int[][] particleFrameSets = new int[][]{{0, 1, 2}};
   static int leftPanelState = -1;
   static int leftPanelDirection;
   static int leftPanelOffset;
   static int rightPanelDirection;
   static int rightPanelOffset;
   static int transitionDuration;
   static int transitionFrame;
   static int transitionMode;
   static int transitionPriority;
   static int transitionStep;
   static int transitionTime;

   static {
      // Every level starts with ranks from 1000 down to 200 and the same placeholder name bytes.
      for(int level = 0; level < 6; ++level) {
         highScores[level] = new int[]{1000, 800, 600, 400, 200};
         for(int rank = 0; rank < 5; ++rank) {
            highScoreNames[level][rank] = new byte[]{45, 45, 45};
         }
      }
   }

   GameCanvas() {
   }

   GameCanvas(MIDlet midlet, Display display) {
      GameCanvas.midlet = midlet;
      GameCanvas.display = display;
   }

   final void init() {
      this.setFullScreenMode(true);
      SoundPlayer.initSession();
      // The sprites must exist before loadingAnimator below takes sprites[0].
      sprites = new Font[13];
      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = new Font();
      }
      overlaySprite = new Font();
      Display2.closePack();
      SoundPlayer.loadFont();
      fonts = new Font[]{new Font(2), new Font(2)};
      SoundPlayer.loadClips();
      MenuScreens.loadTips();
      Refresher.loadData();
      // A black 240×320 image, matching the 240×320 layout that the draw calls use.
      backgroundImage = Image.createImage(240, 320);
      Graphics g = backgroundImage.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      loadingAnimator = new FrameAnimator();
      loadingAnimator.sheet = sprites[0];
      loadingAnimator.originX = 120;
      loadingAnimator.originY = 200;
      loadingText = SoundPlayer.getText(30);
      String version = midlet.getAppProperty("MIDlet-Version");
      // Falls back to "1.0" when the application has no MIDlet-Version property.
      creditsInsert = version == null?"1.0":version;
   }

   final void resume() {
      display.setCurrent(this);
      // Only one loop thread runs; a second resume while running just shows the canvas again.
      if(!running) {
         running = true;
         if(SoundPlayer.currentClip >= 0) {
            SoundPlayer.replayClip();
         }
         new Thread(this).start();
      }
   }

   public final void run() {
      while(running) {
         long start = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         // Aims at 66 ms per frame but sleeps at least 5 ms: a 20 ms paint sleeps 46, and an 80 ms
         // one still sleeps 5.
         long wait = 66 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 5?wait:5);
         } catch (InterruptedException e) {
         }
      }
   }

   protected final void keyPressed(int code) {
      int key = MenuScreens.mapKeyCode(code);
      Display2.keyStates[key] = -1;
      // Shifts the history left, dropping the oldest key, and appends the new one.
      System.arraycopy(keyHistory, 1, keyHistory, 0, keyHistory.length - 1);
      keyHistory[keyHistory.length - 1] = key;
   }

   protected final void keyReleased(int code) {
      int key = MenuScreens.mapKeyCode(code);
      // a key pressed and released within one frame still counts as pressed in that frame
      Display2.keyStates[key] = Display2.keyStates[key] == -1?-2:0;
   }

   protected final void paint(Graphics g) {
      long now = System.currentTimeMillis();
      // A long gap, such as after resume, counts as 200 ms, so the ride cannot jump far in one
      // frame; 500 ms since the last paint gives 200.
      frameDelta = lastFrame == 0?66:(int)Math.min(now - lastFrame, 200L);
      lastFrame = now;
      Display2.graphics = g;
      Display2.busy = true;
      update();
      Display2.busy = false;
      // After the update a fresh press (-1) becomes held (1) and a press-and-release (-2) becomes
      // up (0), so negative values mean pressed in this frame only.
      for(int i = 0; i < Display2.keyStates.length; ++i) {
         if(Display2.keyStates[i] < 0) {
            Display2.keyStates[i] = Display2.keyStates[i] == -1?1:0;
         }
      }
      ++Display2.frameCounter;
      IdleTask.processLoop();
   }

   static void setState(int state) {
      previousState = gameState;
      gameState = state;
      // Each state counts its own steps from zero.
      stateStep = 0;
   }

   private static void update() {
      switch(gameState) {
      case 0:
         setState(13);
         break;
      case 13:
         selectedIndex = 0;
         SoundPlayer.playClip(0);
         // Sets gameState directly, leaving previousState alone, and falls through so the menu
         // draws in this same frame.
         gameState = 38;
      case 38:
         updateMainMenu();
         break;
      case 15:
         updateOptions();
         break;
      case 16:
      // 51 is help opened from the pause menu.
      case 51:
         MenuScreens.updateHelp();
         MenuScreens.drawHelp();
         break;
      case 17:
         if(Display2.keyStates[14] < 0) {
            setState(13);
         } else {
            MenuScreens.drawCredits();
         }
         break;
      case 27:
         MenuScreens.updateCollection();
         MenuScreens.drawCollection();
         break;
      case 40:
         MenuScreens.updateLevelSelect();
         MenuScreens.drawLevelSelect();
         break;
      case 46:
         startRun();
         break;
      case 47:
         MenuScreens.clearAll();
         MenuScreens.drawLoadingProgress(240, 320, stateStep, 45);
         // Draws steps 0 to 45 of 45, then starts the chosen music track and the ride: 46 frames
         // in all.
         if(++stateStep > 45) {
            SoundPlayer.pausedMusic = true;
            SoundPlayer.playClip(currentTrack);
            setState(58);
         }
         break;
      case 50:
         updatePause();
         break;
      case 56:
         // Back returns to the state that opened the page, which still draws once this frame.
         if(Display2.keyStates[14] < 0) {
            setState(previousState);
         }
         MenuScreens.updateChallengePageScroll();
         MenuScreens.clearAll();
         MenuScreens.drawChallengePage();
         drawSoftKeys(-1, 2);
         break;
      case 58:
         updateRide();
         break;
      case 64:
         updateResultsState();
         break;
      default:
         break;
      }
   }

   // moves selectedIndex with up and down over count items; true when fire or the left soft key chooses
   private static boolean updateList(int count) {
      if(Display2.keyStates[1] < 0) {
         // Wraps both ways: with 7 items, up from 0 gives (0 + 6) % 7 = 6.
         selectedIndex = (selectedIndex + count - 1) % count;
      }
      if(Display2.keyStates[2] < 0) {
         selectedIndex = (selectedIndex + 1) % count;
      }
      // Key slots 5 and 13 both confirm.
      return Display2.keyStates[5] < 0 || Display2.keyStates[13] < 0;
   }

   private static void drawList(int title, String[] labels, int y) {
      MenuScreens.clearAll();
      fonts[1].setPalette(0);
      // Title at y 30, then one row every 26 px from y, the selected row in palette 1.
      drawTextById(title, 1, 120, 30, 17);
      for(int i = 0; i < labels.length; ++i) {
         fonts[1].setPalette(i == selectedIndex?1:0);
         drawString(labels[i], 1, 120, y + i * 26, 17);
      }
   }

   private static void updateMainMenu() {
      if(updateList(menuItems.length)) {
         switch(selectedIndex) {
         case 0:
         case 1:
            // Items 0 and 1 both open level select; only item 1 loads challenges, for the level
            // under the cursor.
            challengeMode = selectedIndex == 1;
            renderedLevel = -1;
            pageIndex = 0;
            // Six levels a page, so page 1 with cursor 3 gives level 9.
            selectedLevel = page * 6 + cursor;
            if(challengeMode) {
               Refresher.loadLevelChallenges(selectedLevel, false);
            } else {
               challenges = null;
            }
            setState(40);
            break;
         case 2:
            collectionRedraw = true;
            // Reopens the collection at the entry last kept for the current region.
            collectionEntry = savedEntries[collectionRegion];
            setState(27);
            break;
         case 3:
            selectedIndex = 0;
            setState(16);
            break;
         case 4:
            creditsScrollY = 243;
            setState(17);
            break;
         case 5:
            selectedIndex = 0;
            setState(15);
            break;
         default:
            // Item 6, the last, leaves the application.
            Display2.exit();
            return;
         }
         // Returning skips drawing, so the new state draws from the next frame.
         return;
      }
      String[] labels = new String[menuItems.length];
      for(int i = 0; i < labels.length; ++i) {
         labels[i] = SoundPlayer.getText(menuItems[i]);
      }
      drawList(13, labels, 90);
      drawSoftKeys(1, -1);
   }

   private static void updateOptions() {
      if(updateList(optionItems.length)) {
         // Row 2 resets progress; every other row goes to selectOption, as does back below, acting
         // as the last row.
         if(selectedIndex == 2) {
            MenuScreens.resetProgress();
         } else {
            MenuScreens.selectOption(selectedIndex, false);
         }
      } else if(Display2.keyStates[14] < 0) {
         MenuScreens.selectOption(optionItems.length - 1, false);
      }
      // The chosen option may have left this screen, and then nothing is drawn.
      if(gameState != 15) {
         return;
      }
      // Indexed by row; the entries for rows 1 and 2 are never read, since those rows take other
      // labels.
      boolean[] toggles = new boolean[]{soundEnabled, false, false, vibrationEnabled, showTimer};
      String[] labels = new String[optionItems.length];
      for(int i = 0; i < labels.length; ++i) {
         labels[i] = SoundPlayer.getText(optionItems[i]);
         // Row 1 shows the track name, rows 0, 3 and 4 show on or off (text 21 or 22), and rows 2
         // and 5 the bare label.
         if(i == 1) {
            labels[i] += ": " + SoundPlayer.getText(trackList[trackIndex]);
         } else if(i != 2 && i < 5) {
            labels[i] += ": " + SoundPlayer.getText(toggles[i]?21:22);
         }
      }
      drawList(10, labels, 90);
      drawSoftKeys(1, 2);
   }

   private static void updatePause() {
      // Challenge mode adds the challenge-page row, so the menu has 4 rows instead of 3.
      int count = challengeMode?4:3;
      // Clamps an index left over from a longer list.
      if(selectedIndex >= count) {
         selectedIndex = 0;
      }
      if(Display2.keyStates[14] < 0) {
         // Back resumes the ride: it forces row 0 and falls through to the action below.
         selectedIndex = 0;
      } else if(!updateList(count)) {
         String[] labels = new String[count];
         for(int i = 0; i < count; ++i) {
            labels[i] = SoundPlayer.getText(pauseItems[i == 2 && !challengeMode?3:i]);
         }
         drawList(27, labels, 110);
         drawSoftKeys(1, 2);
         return;
      }
      // Maps screen row to action: outside challenge mode row 2 is quit (3), so selectedIndex 2
      // stops the music and returns to the main menu.
      int item = selectedIndex == 2 && !challengeMode?3:selectedIndex;
      if(item == 0) {
         setState(58);
      } else if(item == 1) {
         selectedIndex = 0;
         setState(51);
      } else if(item == 2) {
         pageIndex = 0;
         setState(56);
      } else {
         SoundPlayer.stopPlayer();
         SoundPlayer.pausedMusic = false;
         setState(13);
      }
   }

   private static void startRun() {
      // Clears every per-run counter and flag before the loading screen.
      score = displayedScore = popupScore = popupFrame = comboCount = roundCount = streakValue = 0;
      sampleSum = sampleCount = nameEntryDone = 0;
      comboTextTimer = newRankIndex = -1;
      elapsedTime = 0L;
      scorePopupActive = showChallengeNotice = bonusVisible = false;
      popupText = null;
      for(int i = 0; i < 12; ++i) {
         challengeCompleted[i] = false;
      }
      // Player2.start must run before the ride's first update.
      Player2.start();
      activePlayer.lastState = 0;
      // Stops the menu music; state 47 starts the chosen track once loading ends.
      SoundPlayer.stopPlayer();
      MenuScreens.nextTip();
      setState(47);
   }

   private static void updateRide() {
      // Step 0 is riding; step 1 is the finish hold after the level length is reached.
      if(stateStep == 0) {
         if(Display2.keyStates[14] < 0) {
            selectedIndex = 0;
            setState(50);
            return;
         }
         if(Player2.update()) {
            // Freezes the rider and keeps the HUD and challenge notice for 30 more frames, about 2
            // s at 66 ms, before finishRun.
            Player2.frozen = true;
            showChallengeNotice = true;
            stateStep = 1;
            menuTimer = 0;
         }
      } else if(++menuTimer > 30) {
         finishRun();
         return;
      }
      MenuScreens.clearAll();
      MenuScreens.drawHud();
   }

   private static void finishRun() {
      SoundPlayer.stopPlayer();
      SoundPlayer.pausedMusic = false;
      showChallengeNotice = false;
      statPages[1][1][1] = (int)elapsedTime;
      statPages[1][2][1] = roundCount;
      statPages[1][3][1] = streakValue;
      // Average speed is scaled to hundredths: a mean fixed-point speed of 2 << scaleShift stores
      // 200, and no samples store 0.
      statPages[1][4][1] = sampleCount > 0?(sampleSum / sampleCount) * 100 >> ScaleConfig.scaleShift:0;
      if(challengeMode) {
         MenuScreens.evaluateChallenges();
         // previousPoints and displayedPoints keep the total from before this run's completed
         // challenges are added.
         previousPoints = displayedPoints = totalPoints;
         for(int i = 0; i < 12; ++i) {
            if(challengeCompleted[i]) {
               totalPoints += challenges[i].points;
            }
         }
         MenuScreens.updateUnlockStates();
         MenuScreens.setResultStep(0);
      } else {
         MenuScreens.setResultStep(7);
         // resultStep is then set to 6, the statistics case in updateResultsState.
         resultStep = 6;
      }
      setState(64);
   }

   private static void updateResultsState() {
      MenuScreens.clearAll();
      // stateStep 0 is the results sequence, 1 the credits, and anything higher returns to the
      // main menu.
      if(stateStep == 0) {
         MenuScreens.updateResults();
         switch(resultStep) {
         case 0:
         case 1:
            drawTierResults();
            break;
         case 2:
         case 3:
            MenuScreens.drawResultsScreen();
            break;
         case 4:
            MenuScreens.drawUnlocks();
            break;
         case 5:
            MenuScreens.drawNewItems();
            break;
         case 6:
            MenuScreens.drawStatistics();
            break;
         default:
            MenuScreens.drawHighScoreEntry();
            break;
         }
      } else if(stateStep == 1) {
         // creditsFromStart guards the scroll reset, so it happens only while the flag is still
         // clear.
         if(!creditsFromStart) {
            creditsFromStart = true;
            creditsScrollY = 243;
         }
         MenuScreens.drawCredits();
      } else {
         setState(13);
      }
   }

   // a tier group's result against its three tiers
   private static void drawTierResults() {
      MenuScreens.drawTitle(140, 1, 11, 18, 20, -1, 5);
      fonts[1].setPalette(2);
      // resultGroupStart indexes the first of three consecutive challenges, and the group's title
      // comes from that first one.
      drawChars(challenges[resultGroupStart].title, 1, 120, 70, 17);
      fonts[1].setPalette(1);
      drawString(formatNumber(resultValue), 1, 120, 95, 17);
      int y = 130;
      for(int i = 0; i < 3; ++i) {
         Challenge c = challenges[resultGroupStart + i];
         fonts[0].setPalette(c.completed?1:3);
         // Completed tiers use palette 1, others 3; each description wraps to 180 px, and the next
         // starts below its lines plus 10 px.
         int lines = drawWrapped(c.description, 0, 5, y, 180, 20);
         drawStars(1, c.completed?1:0, 230, y, animFrame);
         y += lines * Font.lineHeight() + 10;
      }
      // animFrame also drives the star and the blinking prompt.
      ++animFrame;
      drawContinuePrompt();
   }

   static boolean canContinue() {
      // True only when no level is in the locked state 2.
      for(int i = 0; i < levelUnlockState.length; ++i) {
         if(!isLevelUnlocked(i)) {
            return false;
         }
      }
      return true;
   }

   static int countUnlocksBetween(int from, int to) {
      int count = 0;
      for(int i = 0; i < levelCost.length; ++i) {
         // Counts costs in (from, to]: from 2 to 10 matches 3, 6 and 10, giving 3.
         if(levelCost[i] > from && levelCost[i] <= to) {
            ++count;
         }
      }
      return count;
   }

   static boolean isLevelUnlocked(int level) {
      return levelUnlockState[level] != 2;
   }

   static boolean isLevelNew(int level) {
      return levelUnlockState[level] == 1;
   }

   static boolean isNewlyCompleted(int index) {
      return challengeCompleted[index];
   }

   static boolean wasCompleted(int index) {
      // Completed in an earlier run but not in this one.
      return challenges[index].completed && !challengeCompleted[index];
   }

   static int getEntryState(int region, int entry) {
      // Entries are stored in pairs, so entry 2's state is at index 4 and its unlocking level at
      // 5.
      return collection[region][entry << 1];
   }

   static void playPreview(int sprite, int region, int entry) {
      sprites[sprite].setPalette(entry);
   }

   static void updateBonuses() {
      // Remaining par time in tenths of a second, never below 0: level 0 has 30 s par, so 25,000
      // ms elapsed gives 5,000 / 100 = 50.
      timeBonus = Math.max(0L, levelInfo[selectedLevel][1] * 1000L - elapsedTime) / 100L;
      extraBonus = streakValue * 100;
   }

   static void startResults() {
      for(int i = 0; i < effectStartFrames.length; ++i) {
         // -1 marks an effect that has not started.
         effectStartFrames[i] = -1;
      }
   }

   static void triggerEffect(int effect, int frame) {
      // Only the first trigger after startResults records its frame.
      if(effectStartFrames[effect] == -1) {
         effectStartFrames[effect] = frame;
      }
   }

   static void applyTransition(int duration) {
      // Counts up one frame per call and holds at duration.
      transitionFrame = Math.min(transitionFrame + 1, duration);
   }

   static int interpolate(int frame, int frames, int from, int to) {
      // Multiplies before dividing so small steps are not lost: frame 5 of 10 from 0 to 200 gives
      // 100; frames of 0 throws.
      return from + (to - from) * frame / frames;
   }

   static String decimalSeparator() {
      return ".";
   }

   static String formatNumber(int value) {
      // The sign is split off so the grouping sees only digits.
      return value < 0?"-" + formatNumberString("" + -value):formatNumberString("" + value);
   }

   static String formatNumberString(String digits) {
      StringBuffer out = new StringBuffer(digits);
      // Inserts a comma every three digits from the right, never at position 0: "1234567" gets
      // commas at 4 then 1, giving "1,234,567", and "123456" gets one at 3.
      for(int i = digits.length() - 3; i > 0; i -= 3) {
         out.insert(i, ',');
      }
      return out.toString();
   }

   // puts insert where the text has '%'
   static char[] insertText(char[] text, String insert) {
      String s = new String(text);
      int at = s.indexOf('%');
      // Only the first '%' is replaced; without one, the same array comes back.
      return at < 0?text:(s.substring(0, at) + insert + s.substring(at + 1)).toCharArray();
   }

   static void prepareBackground() {
      MenuScreens.clearAll();
   }

   static void drawPanel(Graphics g, int x, int y, int width, int height, int shade, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   static void drawStars(int total, int count, int x, int y, int frame) {
      for(int i = 0; i < total; ++i) {
         fonts[1].setPalette(1);
         // Right-aligned with anchor TOP|RIGHT (24), 12 px apart: with 3 stars the first sits at x
         // - 24.
         drawString(i < count?"*":"-", 1, x - (total - 1 - i) * 12, y, 24);
      }
   }

   static void drawLoadingAnimation() {
      loadingAnimator.setAnimation(0);
      loadingAnimator.looping = true;
      loadingAnimator.update();
      loadingAnimator.render(Display2.graphics);
   }

   static void drawTipText() {
      fonts[1].setPalette(2);
      drawString(tipTitle, 1, 120, 120, 17);
      fonts[0].setPalette(1);
      drawWrapped(tipBody.toCharArray(), 0, 120, 145, 210, 17);
   }

   static void drawUnderline(int x, int y, int width) {
      Display2.graphics.setColor(16777215);
      Display2.graphics.drawLine(x, y, x + width, y);
   }

   static void drawSoftKeys(int left, int right) {
      fonts[1].setPalette(0);
      if(left > 0) {
         // The text id is 1 plus the key's value, drawn bottom-left (36) and bottom-right (40);
         // values of 0 or less draw nothing.
         drawTextById(1 + left, 1, 4, 316, 36);
      }
      if(right > 0) {
         drawTextById(1 + right, 1, 236, 316, 40);
      }
   }

   static void drawContinuePrompt() {
      // Visible 12 frames out of every 16.
      if(animFrame % 16 < 12) {
         fonts[1].setPalette(0);
         drawTextById(4, 1, 120, 316, 33);
      }
   }

   static void drawHelpText(int textId, int y, int width) {
      fonts[0].setPalette(1);
      // Anchor 3 centres the block on both axes at (120, y).
      drawWrapped(SoundPlayer.getTextChars(textId), 0, 120, y, width, 3);
   }

   static void drawHelpTextWithIcon(int textId, int y, int width, int icon) {
      // The icon's frame follows selectedIndex and sits 80 px above the text.
      sprites[icon].drawFrame(Display2.graphics, selectedIndex, 120, y - 80, 0);
      drawHelpText(textId, y, width);
   }

   static void drawString(String text, int font, int x, int y, int anchor) {
      drawCharLine(text.toCharArray(), font, x, y, anchor);
   }

   static void drawStringColored(String text, int font, int x, int y, int anchor, int palette) {
      if(palette >= 0) {
         fonts[font].setPalette(palette);
      }
      drawString(text, font, x, y, anchor);
   }

   static void drawChars(char[] text, int font, int x, int y, int anchor) {
      drawCharLine(text, font, x, y, anchor);
   }

   static void drawTextById(int id, int font, int x, int y, int anchor) {
      drawCharLine(SoundPlayer.getTextChars(id), font, x, y, anchor);
   }

   static void drawTextByIdCentered(int id, int font, int x, int y, int anchor) {
      drawTextById(id, font, x, y, anchor | 1);
   }

   static int drawWrappedTextById(int id, int font, int x, int y, int width, int anchor) {
      return drawWrapped(SoundPlayer.getTextChars(id), font, x, y, width, anchor);
   }

   static void drawCharsInBox(char[] text, int font, int x, int y, int anchor, int width, int unused) {
      drawWrapped(text, font, x, y, width, anchor);
   }

   static int drawWrapped(char[] text, int font, int x, int y, int width, int anchor) {
      char[] lines = wrapChars(text, font, width);
      drawCharLine(lines, font, x, y, anchor);
      return Refresher.countLines(lines);
   }

   // breaks the text at spaces so that no line is wider than width
   static char[] wrapChars(char[] text, int font, int width) {
      // Works on a copy, so the caller's array keeps its spaces.
      char[] out = new char[text.length];
      System.arraycopy(text, 0, out, 0, text.length);
      int start = 0;
      int space = -1;
      for(int i = 0; i < out.length; ++i) {
         // An existing newline starts a new line and forgets the last space.
         if(out[i] == '\n') {
            start = i + 1;
            space = -1;
         } else {
            if(out[i] == ' ') {
               space = i;
            }
            // Measures up to and including char i, and breaks only at a space after the line's
            // start, so one word wider than width stays unbroken.
            if(space > start && Font.width(out, start, i + 1) > width) {
               out[space] = '\n';
               start = space + 1;
               space = -1;
            }
         }
      }
      return out;
   }

   // draws each line of the text, anchored as Graphics anchors an image
   static void drawCharLine(char[] text, int font, int x, int y, int anchor) {
      Font f = fonts[font];
      int lineHeight = f.height() + f.lineSpacing();
      // Vertical anchors move the whole block: VCENTER (2) lifts it by half its height, BOTTOM
      // (32) by all of it, so 3 lines of 20 px with BOTTOM start 60 px higher.
      if((anchor & 2) != 0) {
         y -= Refresher.countLines(text) * lineHeight >> 1;
      } else if((anchor & 32) != 0) {
         y -= Refresher.countLines(text) * lineHeight;
      }
      int start = 0;
      // Runs to text.length inclusive, so the last line, which has no trailing newline, is drawn
      // too.
      for(int i = 0; i <= text.length; ++i) {
         if(i == text.length || text[i] == '\n') {
            f.drawLine(text, start, i, x, y, anchor);
            y += lineHeight;
            start = i + 1;
         }
      }
   }
}
