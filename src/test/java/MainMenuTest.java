/*
 * Drives the main menu and its sub-screens by keys and reads private fields by reflection to check
 * the menu index, screen ids, volume and text scrolling. The emulator is started once for the
 * class, so the tests share one screen and most return to screen 2 with SOFT_RIGHT before ending.
 * The last tests build sound and text objects directly and need no menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
   static GameScreen screen;

   @BeforeClass
   public static void toMenu() throws Exception {
      screen = GameDriver.toMainMenu();
   }

   private static int menuIndex() throws Exception {
      return ((Integer)GameDriver.get(screen, "menuIndex")).intValue();
   }

   /**
    * toMainMenu's SOFT_RIGHT left the volume at 0. LEFT from entry 0 wraps to 5, six RIGHTs go
    * round to 5 again and a seventh wraps to 0, so the menu has six entries.
    */
   @Test
   public void softRightTurnsSoundOffAndArrowsWalkSixEntries() throws Exception {
      assertEquals(0, ((MenuController)GameDriver.get(screen, "sound")).volume);
      GameDriver.press(GameDriver.LEFT);
      assertEquals(5, menuIndex());
      GameDriver.press(GameDriver.RIGHT, 6);
      assertEquals(5, menuIndex());
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(0, menuIndex());
   }

   @Test
   public void newGamePickersAndLockedMapPurchaseFails() throws Exception {
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitForScreen(100);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(1, screen.mapIndex);
      // Map 1 is locked, so FIRE opens the purchase screen 133; its FIRE fails, setting
      // smsErrorTimer above 30 and leaving the map locked.
      GameDriver.press(GameDriver.FIRE);
      assertEquals(133, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertTrue(((Integer)GameDriver.get(screen, "smsErrorTimer")).intValue() > 30);
      assertEquals(0, screen.progress.unlockedCards[1]);
      assertEquals(133, GameDriver.screenId());
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(100, GameDriver.screenId());

      // Unlocked by hand, map 1 leads to the player picker 101 and the difficulty picker 102;
      // three SOFT_RIGHTs step back to the menu.
      screen.progress.unlockedCards[1] = 1;
      GameDriver.press(GameDriver.FIRE);
      assertEquals(101, GameDriver.screenId());
      GameDriver.press(GameDriver.DOWN);
      assertEquals(2, screen.playerIndex);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(102, GameDriver.screenId());
      GameDriver.press(GameDriver.UP);
      assertEquals(1, screen.difficulty);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(2, GameDriver.screenId());
      // Locks map 1 again for the tests that follow on the shared screen.
      screen.progress.unlockedCards[1] = 0;
   }

   @Test
   public void loadOfAnEmptySlotSaysSo() throws Exception {
      // Second entry: screen 110, whose FIRE gives 111 for the empty slot.
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(110, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertEquals(111, GameDriver.screenId());
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(2, GameDriver.screenId());
   }

   @Test
   public void soundScreenChangesTheVolumeAndTheMusicFollows() throws Exception {
      MenuController sound = (MenuController)GameDriver.get(screen, "sound");
      // Third entry, screen 7: RIGHT 2 raises the volume from 0 to 2 and starts the current track.
      GameDriver.press(GameDriver.RIGHT, 2);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(7, GameDriver.screenId());
      GameDriver.press(GameDriver.RIGHT, 2);
      assertEquals(2, sound.volume);
      SoundPlayer[] tracks = (SoundPlayer[])GameDriver.get(sound, "tracks");
      assertEquals(javax.microedition.media.Player.STARTED, tracks[sound.currentTrack].player.getState());
      // Three LEFTs from 2 end at 0, not below, and the track is no longer started.
      GameDriver.press(GameDriver.LEFT, 3);
      assertEquals(0, sound.volume);
      assertTrue(tracks[sound.currentTrack].player.getState() != javax.microedition.media.Player.STARTED);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(2, GameDriver.screenId());
   }

   @Test
   public void helpScrollsAndAboutReturns() throws Exception {
      // Fourth entry, help screen 5; each DOWN or UP moves scrollOffset by one line.
      GameDriver.press(GameDriver.RIGHT, 3);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(5, GameDriver.screenId());
      Thread.sleep(200);
      TextScroller text = (TextScroller)GameDriver.get(screen, "gameText");
      GameDriver.press(GameDriver.DOWN, 2);
      assertEquals(2, ((Integer)GameDriver.get(text, "scrollOffset")).intValue());
      GameDriver.press(GameDriver.UP);
      assertEquals(1, ((Integer)GameDriver.get(text, "scrollOffset")).intValue());
      GameDriver.press(GameDriver.SOFT_RIGHT);
      // RIGHT 4 reaches the about screen 6, whose FIRE returns to the menu.
      GameDriver.press(GameDriver.RIGHT, 4);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(6, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertEquals(2, GameDriver.screenId());
   }

   @Test
   public void hiddenScreenPausesAndFireResumes() throws Exception {
      GameDriver.press(GameDriver.RIGHT, 3);
      GameDriver.press(GameDriver.FIRE);
      // hideNotify switches to the pause screen 9; FIRE goes back to the screen that was hidden.
      screen.hideNotify();
      assertEquals(9, GameDriver.screenId());
      assertEquals(1, screen.paused);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(5, GameDriver.screenId());
      GameDriver.press(GameDriver.SOFT_RIGHT);
   }

   @Test
   public void aMissingTrackIsSilentInsteadOfACrash() throws Exception {
      // A path with no resource behind it: play must leave player null and not throw.
      SoundPlayer track = new SoundPlayer("/snd/none.mid", 0, true);
      track.setVolume(100);
      track.play();
      assertEquals(null, track.player);
   }

   @Test
   public void textBoxesPutBackTheClipTheyAreDrawnUnder() throws Exception {
      // A mutable image gives an off-screen Graphics. After drawing under a 120 x 80 clip, the
      // clip must still be 120 wide and 80 high, so both text drawers put back the clip they
      // found.
      Graphics g = Image.createImage(240, 320).getGraphics();
      TextScroller text = new TextScroller();
      text.drawWrappedText(g, "abc", 10, 10, 200, 100);
      g.setClip(0, 0, 120, 80);
      text.drawWrappedText(g, "abc", 10, 10, 200, 100);
      assertEquals(120, g.getClipWidth());
      new ScrollableText().drawText(g, 10, 10, 200, 100);
      assertEquals(80, g.getClipHeight());
   }

   @Test
   public void theCursorFollowsTypedTextDownTheWrappedLines() throws Exception {
      Graphics g = Image.createImage(240, 320).getGraphics();
      ScrollableText text = new ScrollableText();
      String typed = "";
      while(text.drawWrapped(g, typed += "w", 10, 10, 60, 30) < 4) {
      }
      assertEquals(3, ((Integer)GameDriver.get(text, "cursorLine")).intValue());
      assertTrue(((Integer)GameDriver.get(text, "scrollOffset")).intValue() > 0);
   }
}
