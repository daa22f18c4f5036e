/*
 * Starts the game and checks that FIRE on the first screen sets the volume to 5 and moves to
 * screen 1. It then waits for screen 2 and for introTick to pass 31, and checks that track 0 is
 * the current track and that its player has started.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class TitleTest {

   @Test
   public void fireTurnsSoundOnAndTheSplashRunsIntoTheMenuMusic() throws Exception {
      GameScreen screen = GameDriver.start();
      assertEquals(0, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      // The field is read by name through GameDriver.get.
      MenuController sound = (MenuController)GameDriver.get(screen, "sound");
      assertEquals(5, sound.volume);
      assertEquals(1, GameDriver.screenId());
      GameDriver.waitForScreen(2);
      GameDriver.waitUntil(new GameDriver.Check() {
         public boolean ok() throws Exception { return ((Integer)GameDriver.get(GameDriver.screen, "introTick")).intValue() > 31; }
      });
      SoundPlayer[] tracks = (SoundPlayer[])GameDriver.get(sound, "tracks");
      assertEquals(0, sound.currentTrack);
      assertEquals(Player.STARTED, tracks[0].player.getState());
   }
}
