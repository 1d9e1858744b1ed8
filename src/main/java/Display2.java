/*
 * Static helpers shared by all screens: the current Graphics, per-key states, resource-pack
 * reading, the string table, fixed-point math scaled by ScaleConfig.scaleShift, random numbers and
 * angles. Pack reading keeps one open stream in shared state. openPack names the folder,
 * selectEntry opens an entry, skipEntry and readPackByte consume it, and closePack releases it.
 * readEntry and loadStrings instead read whole entries through their own streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Display2 {
   static Graphics graphics;
   /**
    * One slot per mapped key: -1 pressed this frame, -2 pressed and released within it, 1 held, 0
    * up, as GameCanvas sets them.
    */
   static final int[] keyStates = new int[15];
   static int frameCounter;
   static boolean busy;
   private static String pack;
   private static InputStream entry;
   private static String[] strings = new String[0];
   private static final Random random = new Random();

   // the ride pauses into its pause menu, where the clip can be replayed
   static void pause() {
      SoundPlayer.stopClip();
      if(GameCanvas.gameState == 58) {
         GameCanvas.selectedIndex = 0;
         GameCanvas.setState(50);
      }
      GameCanvas.running = false;
   }

   static void exit() {
      Refresher.saveData(true);
      SoundPlayer.stopPlayer();
      GameCanvas.running = false;
      GloftMSN2.instance.notifyDestroyed();
   }

   static void resetKeys() {
      for(int i = 0; i < keyStates.length; ++i) {
         keyStates[i] = 0;
      }
   }

   static void fillArea(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   // A pack is the resource folder /<pack>/, its entry i the file /<pack>/<i>.
   static void openPack(String name) {
      pack = name;
   }

   static void openPackRange(String name, int first, int skip) {
      openPack(name);
      selectEntry(first);
      skipEntry(skip);
   }

   static void selectEntry(int index) {
      // Closing first keeps at most one entry stream open; an absent entry yields null, which
      // skipEntry and readPackByte then meet as a swallowed exception.
      closeEntry();
      entry = Display2.class.getResourceAsStream(pack + "/" + index);
   }

   static void skipEntry(int count) {
      try {
         entry.skip(count);
      } catch (Exception e) {
      }
   }

   static byte readPackByte() {
      try {
         return (byte)entry.read();
      } catch (Exception e) {
         return 0;
      }
   }

   static byte[] readEntry(int index) {
      // A missing resource leaves in null, the exception is caught and an empty array comes back;
      // a read error returns the bytes gathered so far.
      InputStream in = Display2.class.getResourceAsStream(pack + "/" + index);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         byte[] buffer = new byte[1024];
         for(int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return out.toByteArray();
   }

   private static void closeEntry() {
      try {
         entry.close();
      } catch (Exception e) {
      }
      entry = null;
   }

   static void closePack() {
      closeEntry();
      pack = null;
   }

   // The string table: UTF-8, one string a line, the line number its id; "\n" in a line breaks it.
   static void loadStrings(String name, int index) {
      // readEntry resolves through pack, so the caller's pack is saved here and restored
      // afterwards, also when loading fails.
      String previous = pack;
      openPack(name);
      try {
         String text = new String(readEntry(index), "UTF-8");
         Vector lines = new Vector();
         int start = 0;
         // Only newline-terminated lines are kept, so any text after the last newline is dropped.
         for(int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(unescape(text.substring(start, end)));
         }
         strings = new String[lines.size()];
         lines.copyInto(strings);
      } catch (Exception e) {
         e.printStackTrace();
      }
      pack = previous;
   }

   private static String unescape(String line) {
      StringBuffer out = new StringBuffer();
      for(int i = 0; i < line.length(); ++i) {
         char ch = line.charAt(i);
         if(ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
            ch = '\n';
            ++i;
         }
         out.append(ch);
      }
      return out.toString();
   }

   static String getString(int id) {
      return id >= 0 && id < strings.length?strings[id]:"";
   }

   static int toFixed(int value) {
      return value << ScaleConfig.scaleShift;
   }

   static int fromFixed(int value) {
      // The arithmetic shift rounds toward negative infinity: fromFixed(-1) is -1, not 0.
      return value >> ScaleConfig.scaleShift;
   }

   static int fixedMul(int a, int b) {
      // The long product cannot overflow before scaling back; with a shift of 8, 512 × 384 (2.0 ×
      // 1.5) gives 768 (3.0).
      return (int)((long)a * b >> ScaleConfig.scaleShift);
   }

   static int fixedDiv(int a, int b) {
      return (int)(((long)a << ScaleConfig.scaleShift) / b);
   }

   static boolean testBit(int value, int bit) {
      return (value & 1 << bit) != 0;
   }

   static int randomBetween(int min, int max) {
      // Both ends are included: 2..5 draws nextInt(4), giving 0..3 plus 2; max below min throws
      // IllegalArgumentException.
      return min + random.nextInt(max - min + 1);
   }

   static int sin(int degrees) {
      return (int)(Math.sin(Math.toRadians(degrees)) * (1 << ScaleConfig.scaleShift));
   }

   static int normalizeAngle(int degrees) {
      return (degrees % 360 + 360) % 360;
   }

   static int lookupAngle(int value) {
      // Inputs beyond ±(1 << scaleShift) make asin NaN, which the int cast turns into 0.
      return (int)Math.toDegrees(Math.asin((double)value / (1 << ScaleConfig.scaleShift)));
   }
}
