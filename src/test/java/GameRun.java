/*
 * Base class for the UI tests. It starts the MIDlet once, stops its own loop, and lets tests step
 * frames into an off-screen image, send key presses, jump to the menu and count lit pixels in a
 * band of the last frame.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

// Starts the real MIDlet headless once a JVM; the tests then step its frames themselves.
public abstract class GameRun {
   static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static Image screen;

   @BeforeClass
   public static void startMidlet() throws Exception {
      // Later test classes find the game already running and reuse it.
      if(GloftMSN2.game != null) {
         return;
      }
      org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GloftMSN2"});
      // Waits until the loop runs and reaches state 38, the state the menu shows once opened.
      while(!GameCanvas.running || GameCanvas.gameState != 38) {
         Thread.sleep(20);
      }
      // Stops the MIDlet's own loop so that only frames() advances the game; the pause gives its
      // thread time to see the flag.
      GameCanvas.running = false;
      Thread.sleep(300);
      screen = Image.createImage(240, 320);
   }

   static void frames(int count) throws InterruptedException {
      for(int i = 0; i < count; ++i) {
         // In state 58, the ride, each frame waits 66 ms of real time; other states barely wait.
         Thread.sleep(GameCanvas.gameState == 58?66:2);
         GloftMSN2.game.paint(screen.getGraphics());
      }
   }

   /**
    * Each code gets a press, a release and one frame, so it is handled before the next code is
    * sent.
    */
   static void press(int... codes) throws InterruptedException {
      for(int code : codes) {
         GloftMSN2.game.keyPressed(code);
         GloftMSN2.game.keyReleased(code);
         frames(1);
      }
   }

   static void toMenu() throws InterruptedException {
      GameCanvas.setState(13);
      frames(1);
   }

   // lit pixels in a band of the last frame
   static int litPixels(int y, int height) {
      int[] rgb = new int[240 * height];
      screen.getRGB(rgb, 0, 240, 0, y, 240, height);
      int lit = 0;
      for(int i = 0; i < rgb.length; ++i) {
         // Masks off alpha, so only black pixels count as unlit.
         if((rgb[i] & 0xFFFFFF) != 0) {
            ++lit;
         }
      }
      return lit;
   }
}
