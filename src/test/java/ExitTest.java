/*
 * Picks the main menu's last entry, reached by LEFT from the first, and expects the running MIDlet
 * to end.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void exitEndsTheMidlet() throws Exception {
      GameDriver.toMainMenu();
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.FIRE);
      assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
