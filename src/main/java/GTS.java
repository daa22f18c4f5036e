/*
 * MIDlet that shows one GameScreen. The first startApp creates it, every start or resume shows it
 * and starts its thread, and pause, destroy and exit stop that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GTS extends MIDlet {
   private GameScreen screen;

   protected final void startApp() {
      if(this.screen == null) {
         this.screen = new GameScreen(this);
      }

      Display.getDisplay(this).setCurrent(this.screen);
      this.screen.startThread();
   }

   protected final void pauseApp() {
      if(this.screen != null) {
         this.screen.stopThread();
      }
   }

   protected final void destroyApp(boolean unconditional) {
      if(this.screen != null) {
         this.screen.stopThread();
      }
   }

   /**
    * Stops the thread first; notifyDestroyed then tells the platform the MIDlet has ended.
    */
   public final void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
