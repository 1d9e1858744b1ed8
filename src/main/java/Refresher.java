/*
 * Builds each level's twelve challenges from a fixed table, draws a plain panel in the level's
 * colour and thick line segments, and saves or restores progress through one record store. Saving
 * and loading share a single walk, transfer, which calls sync once per saved value in a fixed
 * order. The static writing flag decides whether sync copies game state into the 1024-byte data
 * buffer or reads it back, and offset tracks the position in that buffer. saveData sets writing
 * before the walk and stores the first offset bytes as record 1. loadData copies record 1 into
 * data first and then walks with writing cleared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class Refresher {
   // each level's four groups of three challenges: kind (index into kinds), comparison, the three targets
   private static final int[][] challengeGroups = new int[][]{{2, 0, 300, 800, 1500}, {0, 0, 3, 6, 10}, {1, 1, 30000, 24000, 18000}, {3, 0, 600, 1200, 2000}};
   private static final int[] kinds = new int[]{1, 2, 3, 26};
   /**
    * Shared buffer for both directions; a save fills it from the start and a load reads it from
    * the start.
    */
   private static final byte[] data = new byte[1024];
   /**
    * Next byte position in data; after a save it holds the record length.
    */
   private static int offset;
   /**
    * Chosen before each transfer: true copies fields into data, false copies data back into the
    * fields.
    */
   private static boolean writing;

   /**
    * Counts newline characters plus one, so an empty array or text with no newline gives 1.
    */
   static int countLines(char[] text) {
      int lines = 1;
      for(int i = 0; i < text.length; ++i) {
         if(text[i] == '\n') {
            ++lines;
         }
      }
      return lines;
   }

   // Targets grow with the level; a time target is in milliseconds, its text in seconds.
   static void loadLevelChallenges(int level, boolean unused) {
      GameCanvas.challenges = new Challenge[12];
      for(int i = 0; i < 12; ++i) {
         // i / 3 picks the group and i % 3 picks one of its three targets, so challenges 0-2 come
         // from group 0, 3-5 from group 1, and so on.
         int[] group = challengeGroups[i / 3];
         Challenge c = GameCanvas.challenges[i] = new Challenge();
         c.kind = kinds[group[0]];
         c.comparison = group[1];
         // Base times (level + 2) / 2 in integer maths: level 0 keeps the base, level 1 gives 300
         // * 3 / 2 = 450, and group 1's base 3 becomes 4.
         c.target = group[2 + i % 3] * (level + 2) / 2;
         // Completion comes from the saved history, so reloading a level keeps earlier successes.
         c.completed = GameCanvas.challengeHistory[level][i];
         // Title and description text ids come in pairs per kind: 94 + 2k for the title and 95 +
         // 2k for the description.
         c.title = SoundPlayer.getTextChars(94 + group[0] * 2);
         c.description = c.hint = c.formatText(95 + group[0] * 2, c.kind == 2?c.target / 1000:c.target);
      }
      // Stores the targets of challenges 2, 1 and 0 in that order, so the highest of the first
      // group's targets comes first.
      GameCanvas.levelGoals[level << 1] = new int[]{3, 0, 0, GameCanvas.challenges[2].target, GameCanvas.challenges[1].target, GameCanvas.challenges[0].target};
   }

   // Stand-in for the missing scene renderer: a plain panel in the level's colour.
   static void drawBackground(int x, int y) {
      Graphics g = Display2.graphics;
      // Colour is entry 0 of the palette whose index sits in column 3 of the selected level's
      // info.
      g.setColor(PaletteTable.palettes[1][GameCanvas.levelInfo[GameCanvas.selectedLevel][3]][0]);
      g.fillRect(x, y + 100, 240, 180);
   }

   /**
    * Draws width parallel lines, each one pixel lower than the last, to make a thick segment; a
    * width of 0 draws nothing.
    */
   static void drawSegment(int x, int y, int x1, int y1, int width, int color) {
      Display2.graphics.setColor(color);
      for(int i = 0; i < width; ++i) {
         Display2.graphics.drawLine(x, y + i, x1, y1 + i);
      }
   }

   static void saveData(boolean unused) {
      // Must be set before transfer, which reads this flag on every sync call.
      writing = true;
      transfer();
      try {
         RecordStore store = RecordStore.openRecordStore("GloftMSN2", true);
         // The first save adds the record, which gets id 1 in an empty store; later saves
         // overwrite record 1.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, offset);
         } else {
            store.setRecord(1, data, 0, offset);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static void loadData() {
      try {
         // Opening with create set to true makes an empty store on first use; with no records,
         // nothing is loaded and the fields keep their values.
         RecordStore store = RecordStore.openRecordStore("GloftMSN2", true);
         if(store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            // The record is copied into the front of data so that transfer reads from offset 0.
            System.arraycopy(record, 0, data, 0, record.length);
            writing = false;
            transfer();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Every call uses and advances the shared offset by 4 bytes, so the order of calls fixes the
    * record layout. Adding, removing or reordering calls in transfer shifts every later value in
    * existing saves.
    */
   private static int sync(int value) {
      if(writing) {
         SoundPlayer.writeIntAt(data, offset, value);
      } else {
         value = SoundPlayer.readIntAt(data, offset);
      }
      offset += 4;
      return value;
   }

   private static boolean sync(boolean value) {
      // Stored as an int of 1 or 0; on reading, any nonzero value becomes true.
      return sync(value?1:0) != 0;
   }

   // one walk over everything saved, writing it to data or reading it back
   private static void transfer() {
      // Reset so both saving and loading start at the first byte.
      offset = 0;
      GameCanvas.soundEnabled = sync(GameCanvas.soundEnabled);
      GameCanvas.vibrationEnabled = sync(GameCanvas.vibrationEnabled);
      GameCanvas.showTimer = sync(GameCanvas.showTimer);
      GameCanvas.creditsSeen = sync(GameCanvas.creditsSeen);
      GameCanvas.trackIndex = sync(GameCanvas.trackIndex);
      GameCanvas.currentTrack = sync(GameCanvas.currentTrack);
      GameCanvas.totalPoints = sync(GameCanvas.totalPoints);
      for(int level = 0; level < 6; ++level) {
         GameCanvas.levelUnlockState[level] = sync(GameCanvas.levelUnlockState[level]);
         for(int i = 0; i < 12; ++i) {
            GameCanvas.challengeHistory[level][i] = sync(GameCanvas.challengeHistory[level][i]);
         }
         for(int rank = 0; rank < 5; ++rank) {
            GameCanvas.highScores[level][rank] = sync(GameCanvas.highScores[level][rank]);
            for(int i = 0; i < 3; ++i) {
               // Name letters pass through as ints but are cast back to byte.
               GameCanvas.highScoreNames[level][rank][i] = (byte)sync(GameCanvas.highScoreNames[level][rank][i]);
            }
         }
      }
      for(int region = 0; region < 6; ++region) {
         GameCanvas.selectedEntries[region] = sync(GameCanvas.selectedEntries[region]);
         // Only even-indexed collection entries are stored.
         for(int i = 0; i < GameCanvas.collection[region].length; i += 2) {
            GameCanvas.collection[region][i] = sync(GameCanvas.collection[region][i]);
         }
      }
   }
}
