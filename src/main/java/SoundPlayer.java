/*
 * Wraps a pack reader provided by Display2 (open, select, skip, close, byte and big- or
 * little-endian integer reads), fixed-point and trigonometry helpers, string and font loading, and
 * playback of seven sound clips read from pack /6 through one Player at a time.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
   static final int sampleShift = GameConfig.precisionShift;
   /**
    * Fixed-point 1.0 at the sample precision; timeScale below is 1.0 at the layout shift.
    */
   static final int sampleScale = 1 << sampleShift;
   static final int timeScale = 1 << ScaleConfig.scaleShift;
   private static Random random;
   private static Player player;
   /**
    * Seven clip slots; slots 0 to 3 play as MIDI and higher ones as AMR.
    */
   private static byte[][] clips;
   static int pendingClip;
   static int currentClip;
   static boolean pausedMusic;
   static boolean introPending;

   
   static void openPack(String path) {
      Display2.openPack(path);
   }

   static void selectEntry(int value) {
      Display2.selectEntry(value);
   }

   static void skipEntry(int value) {
      Display2.skipEntry(value);
   }

   static void closePack() {
      Display2.closePack();
   }

   static int readByte() {
      return Display2.readPackByte() & 255;
   }

   static int readUShortLE() {
      // Java evaluates operands left to right, so the first byte read is the low one: 0x34 then
      // 0x12 gives 0x1234.
      return Display2.readPackByte() & 255 | (Display2.readPackByte() & 255) << 8;
   }

   static int readShortBE() {
      // Shifting up 16 and arithmetically back down sign-extends, so 0xFFFE becomes -2.
      return readUShortBE() << 16 >> 16;
   }

   static int readUShortBE() {
      return (Display2.readPackByte() & 255) << 8 | Display2.readPackByte() & 255;
   }

   static int readIntBE() {
      return (Display2.readPackByte() & 255) << 24 | (Display2.readPackByte() & 255) << 16 | (Display2.readPackByte() & 255) << 8 | Display2.readPackByte() & 255;
   }

   public static int readIntAt(byte[] buffer, int offset) {
      // Big-endian, matching writeIntAt below, so a write followed by a read returns the same int.
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   public static void writeIntAt(byte[] buffer, int offset, int value) {
      buffer[offset + 3] = (byte)value;
      buffer[offset + 2] = (byte)(value >> 8);
      buffer[offset + 1] = (byte)(value >> 16);
      buffer[offset] = (byte)(value >>> 24);
   }

   static void initSession() {
      // Seeds the random generator, so this must run before pickRandomTrack.
      Display2.openPackRange("/1", 0, 1);
      random = new Random(System.currentTimeMillis());
   }

   static int scaleVolume(int value, int unused) {
      // Converts a value with 8 fractional bits to scaleShift bits: shift 10 gives value << 2,
      // shift 6 gives value >> 2. The second argument is ignored.
      return ScaleConfig.scaleShift > 8?value << ScaleConfig.scaleShift - 8:(ScaleConfig.scaleShift < 8?value >> 8 - ScaleConfig.scaleShift:value);
   }

   static int toFixed(int value) {
      return Display2.toFixed(value);
   }

   static int fromFixed(int value) {
      return Display2.fromFixed(value);
   }

   static int fixedMul(int first, int second) {
      return Display2.fixedMul(first, second);
   }

   static int fixedDiv(int first, int second) {
      return Display2.fixedDiv(first, second);
   }

   static boolean testBit(int value, int bit) {
      return Display2.testBit(value, bit);
   }

   static int randomBetween(int first, int second) {
      return Display2.randomBetween(first, second);
   }

   static int lookupAngle(int value) {
      return Display2.lookupAngle(value);
   }

   static int sin(int value) {
      return Display2.sin(value);
   }

   static int sinOfAngle(int value) {
      return Display2.sin(Display2.normalizeAngle(value));
   }

   static int cos(int angle) {
      // Uses cos a = sin(90 - a) in degrees, with the difference normalized first.
      return sinOfAngle(90 - angle);
   }

   private static int curveStep(int low, int high, int position) {
      // A rising curve up to position 256 and a falling distance from high beyond it; from 0,
      // position 128 gives 32768 / (1536 + 108) = 19 and 256 gives 65536 / 1968 = 33.
      return position <= 256?low + (position << 8) / (1536 + 432 * position * position / 65536):high - (position << 8) / (432 + position * position * 6 / 256);
   }

   /**
    * The pan is used unchanged as the curve position: pan 256 gives 33, pan -256 gives 256 - 33 =
    * 223 and pan 0 gives 0.
    */
   static int panToVolume(int unused, int pan) {
      if(pan > 0) {
         return curveStep(0, 64, (pan << 8) / 256);
      } else {
         return pan != 0?256 - curveStep(0, 64, (-pan << 8) / 256):0;
      }
   }

   static void loadStrings(int value) {
      // Both string loaders read from /SC, so a reload simply repeats the load.
      Display2.loadStrings("/SC", value);
   }

   static void reloadStrings(int value) {
      Display2.loadStrings("/SC", value);
   }

   static void resetKeys() {
      Display2.resetKeys();
   }

   static char[] getTextChars(int id) {
      String text = Display2.getString(id);
      return text.toCharArray();
   }

   static String getText(int id) {
      return Display2.getString(id);
   }

   static void loadFont() {
      // The pack is closed before parsing, so only the copied entry 3 bytes are used afterward.
      Display2.openPack("/2");
      Display2.selectEntry(3);
      byte[] fontData = Display2.readEntry(3);
      Display2.closePack();
      FontRenderer.loadFont(fontData);
   }

   static void loadClips() {
      // Slot 0 being filled means every clip is cached, so the pack is read on the first call
      // only.
      if(clips[0] == null) {
         Display2.openPack("/6");

         for(int i = 0; i < clips.length; ++i) {
            clips[i] = Display2.readEntry(i);
         }

         Display2.closePack();
      }
   }

   static void pickRandomTrack() {
      // The remainder keeps the index in 1..length-1, never 0; with five tracks it is 1 to 4. At
      // least two tracks are needed to avoid dividing by zero.
      GameCanvas.currentTrack = 1 + random.nextInt(100) % (GameCanvas.trackList.length - 1);
   }

   static void playClip(int clip) {
      // Nothing plays in state 58 or with sound off.
      if(GameCanvas.gameState != 58) {
         if(!GameCanvas.soundEnabled) {
            return;
         } else {
            if(clip == 6) {
               // Marked before the checks, so an intro blocked by a playing clip stays pending and
               // is cleared only once it starts.
               introPending = true;
            }

            // A running clip is never interrupted, and clips 1 and 2 play only while pausedMusic
            // is set.
            if(player != null && player.getState() == Player.STARTED) {
               return;
            } else if(!pausedMusic && (clip == 1 || clip == 2)) {
               return;
            } else {
               if(pausedMusic && clip > 3 && GameCanvas.gameState == 58) {
                  pausedMusic = false;
               }

               stopPlayer();

               try {
                  ByteArrayInputStream stream = new ByteArrayInputStream(clips[clip]);
                  if(clip > 3) {
                     player = Manager.createPlayer(stream, "audio/amr");
                  } else {
                     player = Manager.createPlayer(stream, "audio/midi");
                  }

                  stream.close();
                  player.realize();
                  player.start();
                  currentClip = clip;
                  if(clip == 6) {
                     introPending = false;
                  }

               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   static void stopClip() {
      if(!GameCanvas.soundEnabled) {
         return;
      } else {
         // Stopping here leaves currentClip set, so replayClip can restart it; when nothing is
         // playing, the clip is forgotten instead.
         if(currentClip != -1 && player != null && player.getState() == Player.STARTED) {
            try {
               player.stop();
               player.close();
               player = null;
            } catch (Exception e) {
               player = null;
            }
         } else {
            currentClip = -1;
         }

      }
   }

   static void replayClip() {
      if(!GameCanvas.soundEnabled) {
         return;
      } else {
         playClip(currentClip);
      }
   }

   static void stopPlayer() {
      // Unlike stopClip, this always clears currentClip and runs even with sound off.
      if(player != null) {
         try {
            player.stop();
            player.close();
            player = null;
            currentClip = -1;
         } catch (Exception e) {
            player = null;
            currentClip = -1;
         }

      }
   }

   static {
      clips = new byte[7][];
      pendingClip = -1;
      currentClip = -1;
   }
}
