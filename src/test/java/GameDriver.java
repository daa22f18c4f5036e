import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as its host does, presses keys the way the emulator hands them
 * over, and reads the running objects. Each test class runs in a JVM of its own.
 */
public final class GameDriver {
   public static final int UP = -1;
   public static final int DOWN = -2;
   public static final int LEFT = -3;
   public static final int RIGHT = -4;
   public static final int FIRE = -5;
   public static final int SOFT_LEFT = -6;
   public static final int SOFT_RIGHT = -7;
   public static GTS midlet;
   public static GameScreen screen;

   public static GameScreen start() throws Exception {
      Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "GTS"});
      for(int i = 0; i < 100 && screen == null; ++i) {
         Thread.sleep(100);
         if(!(MIDletBridge.getCurrentMIDlet() instanceof GTS)) {
            continue;
         }
         midlet = (GTS)MIDletBridge.getCurrentMIDlet();
         Displayable current = Display.getDisplay(midlet).getCurrent();
         if(current instanceof GameScreen) {
            screen = (GameScreen)current;
         }
      }

      return screen;
   }

   /** Starts the game, turns the sound off and waits for the main menu. */
   public static GameScreen toMainMenu() throws Exception {
      start();
      press(SOFT_RIGHT);
      waitForScreen(2);
      return screen;
   }

   /** From the main menu, starts a new game on map 0 and waits until the map is shown. */
   public static GameConfig newTutorial() throws Exception {
      press(FIRE);
      press(FIRE);
      waitUntil(new Check() { public boolean ok() { return screen.phase == 2; } });
      return screen.gameState;
   }

   public static void press(int key) throws Exception {
      screen.keyPressed(key);
      screen.keyReleased(key);
      Thread.sleep(60);
   }

   public static void press(int key, int times) throws Exception {
      for(int i = 0; i < times; ++i) {
         press(key);
      }
   }

   public static int screenId() throws Exception {
      return ((Number)get(screen, "screenId")).intValue();
   }

   public static void waitForScreen(final int id) throws Exception {
      waitUntil(new Check() { public boolean ok() throws Exception { return screenId() == id; } });
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void waitUntil(Check check) throws Exception {
      for(int i = 0; i < 300; ++i) {
         if(check.ok()) {
            return;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("the game did not get there in 15 s");
   }

   public static Object get(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   public static void set(Object owner, String name, Object value) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }
}
