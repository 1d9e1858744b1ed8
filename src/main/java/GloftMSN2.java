/*
 * MIDlet entry point: the first startApp builds and initializes the shared GameCanvas, every
 * startApp resumes it, and pausing or destroying is passed on to Display2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMSN2 extends MIDlet {
   public static GameCanvas game;
   public static GloftMSN2 instance;
   
   public GloftMSN2() {
      instance = this;
   }

   public final void startApp() {
      if(game == null) {
         game = new GameCanvas(this, Display.getDisplay(this));
         game.init();
      }

      game.resume();

   }

   public final void pauseApp() {
      Display2.pause();
   }

   public final void destroyApp(boolean unconditional) {
      if(game != null) {
         Display2.exit();
      }
   }
}
