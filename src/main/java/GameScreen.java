/*
 * Runs a whole turn-based game on one full-screen MIDP canvas. A screen id decides how keys are
 * handled and what paint draws, while a background thread counts frames, advances the in-game
 * update and asks for a repaint about every 50 ms. The menu screens are handled here directly.
 * Once a level starts, screen 4 hands off to a phase value that moves between loading, map, city
 * and battle, each delegating to GameConfig or BattleScreen. Key handlers and the frame update
 * share the canvas monitor, so input never lands halfway through an update. Progress and up to
 * three saved games are stored as flat byte records in RecordStores, and loading must read fields
 * in exactly the order saving writes them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Canvas subclass that is also its own Runnable: startThread hands this object to a new Thread,
 * whose run method is the frame loop.
 */
public final class GameScreen
   extends Canvas
   implements Runnable {
   /**
    * Default logical resolution. loadScreenConfig may overwrite both values from the /def resource
    * before UiGraphics is built with them, and layout code centres elements from these values.
    */
   public int screenWidth = 240;
   public int screenHeight = 320;
   /**
    * Target frame period for run. 50 ms gives at most 20 updates a second, and frame counters such
    * as stateTick, introTick and loadPercent are tuned in frames of this length.
    */
   private int frameDelayMs = 50;
   /**
    * Soft key codes, compared in keyPressed only after no game action matched. loadScreenConfig
    * may switch the primary pair to 21/22, and the Alt pair is accepted in every layout.
    */
   private int softLeftKey = -6;
   private int softRightKey = -7;
   private int softLeftKeyAlt = -21;
   private int softRightKeyAlt = -22;
   /**
    * Set to 1 by hideNotify so a second hide does not re-enter the pause screen; it is cleared
    * only when fire is pressed on screen 9.
    */
   public byte paused = 0;
   /**
    * Identity of the one thread allowed to run the frame loop. It is volatile so the loop sees
    * stopThread or a replacement from startThread and exits on its next check.
    */
   private volatile Thread gameThread = null;
   private GTS midlet;
   private TextScroller gameText;
   private UiGraphics sprites;
   private MenuController sound;
   private OptionsData options;
   /**
    * Frame counter for the main-menu intro. run advances it only while screenId is 2, and entering
    * screen 2 resets it; drawMainMenu keys the curtain, title drop, shake and sounds to its
    * values.
    */
   private int introTick = 0;
   /**
    * Frame counter advanced on every loop pass. The splash uses it to step through its three
    * images, and setScreen(0/1/2) and startLevel reset it.
    */
   private int stateTick = 0;
   /**
    * Selected entry of the in-game menu. It is clamped, not wrapped, to 0..gameMenuCount-1, which
    * is 0..4 with the default count of 5.
    */
   private int gameMenuIndex = 0;
   private int gameMenuCount = 5;
   /**
    * Main-menu entry, wrapping through 0..menuMaxIndex. With 5 as the maximum there are six
    * entries, matched by the six cases in handleFire and drawMainMenu.
    */
   private int menuIndex = 0;
   private int menuMaxIndex = 5;
   /**
    * Held-direction flags: 1 while a direction is down, 0 after release. In the map phase with
    * free view, each held flag moves the camera 32 pixels per frame.
    */
   public int dirUp = 0;
   public int dirDown = 0;
   public int dirLeft = 0;
   public int dirRight = 0;
   /**
    * Paints left to show the purchase-failure line. It is set to 40 on a failed payCost, zeroed on
    * success or when a new text page loads, and decremented once per paint of the cost dialog.
    */
   private int smsErrorTimer = 0;
   /**
    * Highlighted row of the six-row item menu on screen 322, kept in 0..5 without wrapping.
    */
   private int itemIndex = 0;
   /**
    * Column of the seven-card picker on screen 310, wrapping through 0..6. It also picks which
    * item description moveLeft and moveRight load.
    */
   private int cardIndex = 0;
   /**
    * Current screen id, which paint, keyPressed and the move and fire handlers all switch on.
    * Screen 4 is the game itself, with its sub-state in phase. Overlays 301..322 are entered by
    * assigning screenId directly, which skips the entry work in setScreen, such as loading a tip.
    */
   private short screenId = 0;
   /**
    * Screen to return to from the pause screen 9. setScreen records it only when leaving a screen
    * other than 9.
    */
   private short previousScreenId = 0;
   /**
    * Sub-state of screen 4: 1 shows the loading bar, 2 the map, 3 a city and 4 a battle.
    * beginTransition sets it to 1 and stores the target in nextPhase, which updateFrame applies
    * once loading reaches 50.
    */
   public short phase = 1;
   public short nextPhase = 2;
   /**
    * Displayed loading progress. It rises by at most 1 per frame toward sprites.loadProgress, and
    * the phase switches when both reach 50, so a transition lasts at least 50 frames, about 2.5 s
    * at 50 ms.
    */
   public int loadPercent = 0;
   public GameConfig gameState;
   public BattleScreen battle;
   public ProgressData progress;
   /**
    * Choices from the new-game and slot screens: map 0..4, player 1..4, difficulty 1..3 and slot
    * 0..2, each bounded in moveUp and moveDown. saveSlot is zero-based, while saveGame and
    * loadGame take it plus one.
    */
   public int mapIndex = 0;
   public int playerIndex = 1;
   public int difficulty = 2;
   public int saveSlot = 0;
   /**
    * Scratch record for the current battle. [0] kind: 0 hero against hero, 1 creature, 2 with a
    * city. [1] and [2] are the two unit ids, 0 for none. [3] creature type. [4] city card. [5]
    * deployStacks value used for experience. [6] the active player's side, 0 first or 1 second.
    * [7] result code from updateBattle.
    */
   public int[] battleParams = new int[10];
   /**
    * Shared by randomInt and randomRange, so every random pick in the game draws from this one
    * sequence.
    */
   public static Random random = new Random();
   /**
    * Store names by index: 0 holds the progress record written by saveProgress, and 1..3 hold full
    * save games, matching the slot numbers that saveGame and loadGame receive.
    */
   public String[] recordStoreNames = new String[]{ "SGHEROS_HEAD", "SGHEROS_SAVE1", "SGHEROS_SAVE2", "SGHEROS_SAVE3" };


   /**
    * Order matters here. The screen config is read before UiGraphics is built with the resulting
    * size. OptionsData exists before loadOptions fills it, and ProgressData before loadProgress; a
    * missing progress store leaves its defaults. The canvas then starts on screen 0, the sound
    * prompt.
    */
   public GameScreen(GTS midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.gameText = new TextScroller();
      this.loadScreenConfig();
      this.options = new OptionsData();
      this.loadOptions();
      this.loadTexts();
      this.sound = new MenuController();
      this.sound.init();
      this.sprites = new UiGraphics(this.screenWidth, this.screenHeight);
      // Scene 0 serves the menus; handleFire and actionDown load it again whenever play returns to
      // screen 2.
      this.sprites.loadScene(0);
      this.progress = new ProgressData();
      this.loadProgress();
      this.setScreen((short)0);
   }

   /**
    * Reads the help and about pages through loadResourceCopy. Each result is copied into its own
    * String field before the next load runs, because both loads go through the same loadedText
    * field.
    */
   private void loadTexts() {
	   
      if(this.gameText == null) {
         return;
      }
      
      this.gameText.loadResourceCopy("/he.pp");
      this.gameText.helpText = String.valueOf(this.gameText.loadedText);
      this.gameText.loadResourceCopy("/ab.pp");
      this.gameText.aboutText = String.valueOf(this.gameText.loadedText);
   }

   /**
    * Reads /def into parts. The suffix of parts[0] selects a key layout and the suffix of parts[1]
    * a resolution; unmatched values keep 240x320 and keys -6/-7. Example: parts[0] ending in MT
    * and parts[1] ending in 176 give keys 21/22 and a 176x204 screen.
    */
   private void loadScreenConfig() {
	   
      if(this.gameText == null) {
         return;
      }
      
      this.gameText.loadResource("/def");
      this.gameText.splitParts(this.gameText.resourceText);
      if(this.gameText.parts[0].endsWith("NK")) { 
         this.softLeftKey = -6;
         this.softRightKey = -7;
         // The checks are independent, but the listed three-character suffixes are all different,
         // so at most one size can apply to a given string.
         if(this.gameText.parts[1].endsWith("640")) {
            this.screenWidth = 640;
            this.screenHeight = 360;
         }

         if(this.gameText.parts[1].endsWith("352")) {
            this.screenWidth = 352;
            this.screenHeight = 416;

         }

         if(this.gameText.parts[1].endsWith("320")) {
            this.screenWidth = 320;
            this.screenHeight = 240;
         }

         if(this.gameText.parts[1].endsWith("240")) {
            this.screenWidth = 240;
            this.screenHeight = 320;
         }

         if(this.gameText.parts[1].endsWith("208")) {
            this.screenWidth = 208;
            this.screenHeight = 208;
         }

         if(this.gameText.parts[1].endsWith("176")) {
            this.screenWidth = 176;
            this.screenHeight = 208;
         }
      }

      if(this.gameText.parts[0].endsWith("SE")) {
         this.softLeftKey = -6;
         this.softRightKey = -7;
         if(this.gameText.parts[1].endsWith("240")) {
            this.screenWidth = 240;
            this.screenHeight = 320;
         }

         if(this.gameText.parts[1].endsWith("176")) {
            this.screenWidth = 176;
            this.screenHeight = 220;
         }
      }

      // Only this layout changes the soft key codes; the other two set the same -6/-7 values the
      // fields start with.
      if(this.gameText.parts[0].endsWith("MT")) {
         this.softLeftKey = 21;
         this.softRightKey = 22;
         if(this.gameText.parts[1].endsWith("240")) {
            this.screenWidth = 240;
            this.screenHeight = 320;
         }

         if(this.gameText.parts[1].endsWith("176")) {
            this.screenWidth = 176;
            this.screenHeight = 204;
         }
      }

   }

   /**
    * Fills OptionsData from /koe.p. parts[0] is skipped, and parts[3] goes to optionB rather than
    * optionC. bonusMode becomes 1 when optionB has at least three characters, and payCost reads it
    * to choose between roll and rollWithBonus.
    */
   private void loadOptions() {
      if(this.gameText == null) {
         return;
      }
      
      this.gameText.loadResource("/koe.p");
      this.gameText.splitParts(this.gameText.resourceText);
      this.options.optionA = String.valueOf(this.gameText.parts[1]);
      this.options.optionC = String.valueOf(this.gameText.parts[2]);
      this.options.optionB = String.valueOf(this.gameText.parts[3]);
      this.options.optionD = String.valueOf(this.gameText.parts[4]);
      int mode;
      if(this.options.optionB.length() < 3) {
         mode = 0;
      } else {
         mode = 1;
      }

      this.options.bonusMode = mode;
   }

   /**
    * Holds the canvas monitor, the same lock run takes around updateFrame, so a key never changes
    * state halfway through a frame update. Game actions are tried first. Only when getGameAction
    * yields none of the five handled actions does the code fall through to the number keys and
    * soft keys.
    */
   public final synchronized void keyPressed(int keyCode) {
      // Code 0 is not a key, and both press and release ignore it.
      if(keyCode == 0) {
         return;
      }

      boolean handled = true;
      // Canvas game action constants: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. On screen 4 they go
      // to the in-game action handlers, which dispatch on phase; on other screens they go to the
      // menu handlers.
      switch(this.getGameAction(keyCode)) {
      case 1:
         this.dirUp = 1;
         if(4 == this.screenId) {
            this.actionUp();
         } else {
            this.moveUp();
         }
         break;
      case 2:
         this.dirLeft = 1;
         if(4 == this.screenId) {
            this.actionLeft();
         } else {
            this.moveLeft();
         }
         break;
      case 5:
         this.dirRight = 1;
         if(4 == this.screenId) {
            this.actionRight();
         } else {
            this.moveRight();
         }
         break;
      case 6:
         this.dirDown = 1;
         if(4 == this.screenId) {
            this.actionDown();
         } else {
            this.moveDown();
         }
         break;
      case 8:
         if(4 == this.screenId) {
            this.confirmAction();
         } else {
            this.handleFire();
         }
         break;
      default:
         handled = false;
      }

      // A handled game action repaints and returns, so the soft key checks below never run for a
      // key that maps to a game action.
      if(handled) {
         this.repaint();
         return;
      }

      // Codes 50, 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8. Here they only set
      // the held-direction flags; only key 5 acts, as fire or confirm.
      switch(keyCode) {
      case 50:
         this.dirUp = 1;
         if(4 == this.screenId) {
            ;
         }
         break;
      case 52:
         this.dirLeft = 1;
         if(4 == this.screenId) {
            ;
         }
         break;
      case 53:
         if(4 == this.screenId) {
            this.confirmAction();
         } else {
            this.handleFire();
         }
         break;
      case 54:
         this.dirRight = 1;
         break;
      case 56:
         this.dirDown = 1;
         if(4 == this.screenId) {
            ;
         }
         break;
      default:
         break;
      }

      // The left soft key opens the in-game menu on screen 4, which setScreen refuses unless the
      // map is idle. On any other screen it acts as fire.
      if(keyCode == this.softLeftKey || keyCode == this.softLeftKeyAlt) {
         if(4 == this.screenId) {
            this.setScreen((short)8);
         } else {
            this.handleFire();
         }
      }

      // The right soft key works as Back, and each case names the screen it returns to. On the
      // sound prompt it lowers the volume by 5 before the splash, the mirror of fire raising it by
      // 5.
      if(keyCode == this.softRightKey || keyCode == this.softRightKeyAlt) {
         switch(this.screenId) {
         case 0:
            this.sound.changeVolume(-5);
            this.setScreen((short)1);
            break;
         case 4:
            this.cancelAction();
            break;
         case 5:
         case 6:
         case 7:
            this.setScreen((short)2);
            break;
         case 8:
         case 81:
         case 82:
            this.setScreen((short)4);
            break;
         case 100:
            this.setScreen((short)2);
            break;
         case 101:
            this.setScreen((short)100);
            break;
         case 102:
            this.setScreen((short)101);
            break;
         case 110:
            this.setScreen((short)2);
            break;
         case 120:
            this.setScreen((short)4);
            break;
         case 133:
            this.setScreen((short)100);
            break;
         // Purchase overlays return to the game by assigning screenId directly, so no new tip is
         // loaded. Declining 301 also clears the pending map action that opened it.
         case 301:
            this.gameState.actionState[0] = 0;
            this.screenId = 4;
            break;
         case 305:
         case 306:
         case 307:
         case 308:
         case 309:
         case 310:
         case 311:
            this.screenId = 4;
            break;
         case 322:
            this.setScreen((short)4);
            break;
         default:
            break;
         }
      }

      // serviceRepaints forces the queued paint to finish before the handler returns.
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Clears the flags keyPressed sets, first by game action and then by number key; key 5 sets no
    * flag, so it has nothing to clear.
    */
   public final void keyReleased(int keyCode) {
      if(keyCode == 0) {
         return;
      }

      switch(this.getGameAction(keyCode)) {
      case 1:
         this.dirUp = 0;
         break;
      case 2:
         this.dirLeft = 0;
         break;
      case 5:
         this.dirRight = 0;
         break;
      case 6:
         this.dirDown = 0;
         break;
      default:
         break;
      }

      switch(keyCode) {
      case 50:
         this.dirUp = 0;
         return;
      case 52:
         this.dirLeft = 0;
         return;
      case 53:
         return;
      case 54:
         this.dirRight = 0;
         break;
      case 56:
         this.dirDown = 0;
         return;
      default:
         break;
      }
   }

   /**
    * Held keys repeat through keyPressed, so holding a direction keeps scrolling lists, stepping
    * the hero or nudging pickers.
    */
   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Central screen switch: it does the entry work for the target screen and then stores it in
    * screenId. Only the in-game menu case can refuse, by returning before the assignment.
    */
   private void setScreen(short screen) {
      switch(screen) {
      case 0:
      case 1:
         this.stateTick = 0;
         break;
      case 2:
         // Entering the main menu stops music and restarts the intro, whose sounds and music
         // drawMainMenu triggers again by tick.
         this.sound.stopMusic();
         this.introTick = 0;
         this.stateTick = 0;
         this.menuIndex = 0;
         break;
      // Entering the game loads a random tip page from tipPath, numbered 0..23 by randomInt(24).
      case 4:
         this.gameText.loadResource(new StringBuffer().append(this.gameText.tipPath).append(String.valueOf(randomInt(24))).toString());
         break;
      case 5:
      case 82:
         this.gameText.invalidate();
         break;
      case 6:
         this.gameText.invalidate();
         break;
      // The in-game menu opens only from the map phase with no action dialog open; otherwise the
      // return below leaves the screen unchanged. Opening resets the menu entry and clears held
      // directions, so the camera stops.
      case 8:
         if(this.phase == 2 && this.gameState != null && this.gameState.actionState[0] == 0) {
            this.gameMenuIndex = 0;
            this.dirLeft = 0;
            this.dirRight = 0;
            this.dirUp = 0;
            this.dirDown = 0;
            break;
         }

         return;
      // Pause records where to resume, except when already on screen 9, so the return target is
      // never the pause screen itself. It also clears held directions and suspends sound.
      case 9:
         if(this.screenId != 9) {
            this.previousScreenId = this.screenId;
         }

         this.dirLeft = 0;
         this.dirRight = 0;
         this.dirUp = 0;
         this.dirDown = 0;
         this.sound.suspend();
         break;
      // The map purchase screen uses text page 234 of /smstr/ as its description.
      case 133:
         this.loadTextPage(234);
         break;
      default:
         break;
      }

      this.screenId = screen;
   }

   /**
    * Loads /smstr/<page> into the text scroller's resource buffer, which drawCostDialog puts
    * before its price line, and clears any failure line left from the previous attempt.
    */
   private void loadTextPage(int page) {
      this.gameText.loadResource(new StringBuffer().append("/smstr/").append(String.valueOf(page)).toString());
      this.smsErrorTimer = 0;
   }

   /**
    * Maps the current purchase screen to the byte passed to the options roll. Screen 133 and any
    * unlisted screen fall through to 31, the same value as 307.
    */
   private byte getCost() {
      int cost = 31;
      switch(this.screenId) {
      case 301:
         cost = 15;
         break;
      case 305:
         cost = 13;
         break;
      case 306:
         cost = 19;
         break;
      case 307:
         cost = 31;
         break;
      case 308:
         cost = 18;
         break;
      case 309:
         cost = 18;
         break;
      case 310:
         cost = 11;
         break;
      case 311:
         cost = 24;
         break;
      default:
         break;
      }

      return (byte)cost;
   }

   /**
    * Attempts the purchase for the current screen; every caller treats 0 as success. rollWithBonus
    * is used only when bonusMode is 1 and flipCounters[0] is odd. Each success advances that
    * counter and wraps 99 to 0, so its parity alternates between successes and also selects the
    * figures drawCostDialog shows.
    */
   private byte payCost() {
      byte result;
      if((result = this.options.bonusMode == 1 && this.progress.flipCounters[0] % 2 != 0?this.options.rollWithBonus(this.getCost()):this.options.roll(this.getCost())) == 0) {
         ++this.progress.flipCounters[0];
         if(this.progress.flipCounters[0] == 100) {
            this.progress.flipCounters[0] = 0;
         }
      }

      return result;
   }

   /**
    * Fire outside screen 4, and the left soft key there, land here. Each screen case either moves
    * on to the next screen or performs its effect. Purchase cases 133 and 301..311 apply their
    * effect only when payCost returns 0, then save progress; a failure starts the 40-paint failure
    * line instead.
    */
   private void handleFire() {
      switch(this.screenId) {
      case 0:
         this.sound.changeVolume(5);
         this.setScreen((short)1);
         return;
      case 2:
         // When the platform name starts with J2, every main-menu entry, exit included, is blocked
         // and only the message appears.
         if(isJ2meDevice() == 1) {
            this.gameText.showMessage("Пожалуйста, запустите на телефоне! ");
            return;
         }
         // Main menu entries: 0 new game, 1 load, 2 volume, 3 help, 4 about, 5 exit; paint draws
         // the matching screen for each id.
         switch(this.menuIndex) {
         case 0:
            this.setScreen((short)100);
            return;
         case 1:
            this.setScreen((short)110);
            return;
         case 2:
            this.setScreen((short)7);
            return;
         case 3:
            this.setScreen((short)5);
            return;
         case 4:
            this.setScreen((short)6);
            return;
         case 5:
            this.midlet.exit();
            break;
         default:
            break;
         }
         return;
      case 6:
         this.setScreen((short)2);
         return;
      case 8:
         // In-game menu entries: 0 resume, 1 volume, 2 help, 3 save (refused with a notice in
         // chapter 0), 4 back to the main menu with the menu scene reloaded.
         switch(this.gameMenuIndex) {
         case 0:
            this.setScreen((short)4);
            return;
         case 1:
            this.setScreen((short)81);
            return;
         case 2:
            this.setScreen((short)82);
            return;
         case 3:
            if(this.gameState.chapter == 0) {
               this.setScreen((short)123);
            } else {
               this.setScreen((short)120);
            }
            return;
         case 4:
            this.sprites.loadScene(0);
            this.setScreen((short)2);
            return;
         default:
            return;
         }
      // Resuming restarts the remembered track and re-enters the saved screen through setScreen,
      // so going back to screen 4 also loads a fresh tip.
      case 9:
         this.paused = 0;
         this.sound.playTrack(this.sound.currentTrack);
         this.setScreen(this.previousScreenId);
         return;
      case 11:
         this.setScreen((short)2);
         return;
      // Map 0 starts at once with the current player and difficulty. Any other map needs its
      // unlock flag at 1, or the purchase screen opens; an unlocked map goes on to the player and
      // then the difficulty choice.
      case 100:
         if(this.mapIndex == 0) {
            this.startLevel(0);
            this.setScreen((short)4);
            return;
         }

         if(this.progress.unlockedCards[this.mapIndex] != 1) {
            this.setScreen((short)133);
            return;
         }

         this.setScreen((short)101);
         return;
      case 101:
         this.setScreen((short)102);
         return;
      case 102:
         this.startLevel(0);
         this.setScreen((short)4);
         return;
      // Column 1 of a slot summary holds the player index, 1..4 for a real save, so 0 marks an
      // empty slot and shows the no-save notice.
      case 110:
         if(this.progress.saveSlotInfo[this.saveSlot][1] == 0) {
            this.setScreen((short)111);
            return;
         }

         this.startLevel(1);
         this.setScreen((short)4);
         return;
      case 111:
         this.setScreen((short)110);
         return;
      // Saving into an empty slot happens at once. An occupied slot asks first on screen 121,
      // where left overwrites and right cancels.
      case 120:
         if(this.progress.saveSlotInfo[this.saveSlot][1] == 0) {
            this.saveGame(this.saveSlot + 1);
            this.setScreen((short)122);
            return;
         }

         this.setScreen((short)121);
         return;
      case 122:
         this.setScreen((short)4);
         return;
      case 123:
         this.setScreen((short)4);
         return;
      // The bought map is unlocked and written to the progress record straight away, then the map
      // list shows again.
      case 133:
         if(this.payCost() == 0) {
            this.progress.unlockedCards[this.mapIndex] = 1;
            this.saveProgress();
            this.setScreen((short)100);
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Reached from the map when the level-finishing action finds card 1 locked. Paying unlocks
      // it and then finishes the level.
      case 301:
         if(this.payCost() == 0) {
            this.progress.unlockedCards[1] = 1;
            this.saveProgress();
            this.gameState.finishLevel();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Adds fixed amounts to the active player's five stats; stats[0] is the value the artifact
      // shop compares with prices and reduces on a purchase.
      case 305:
         if(this.payCost() == 0) {
            this.gameState.players[this.gameState.activePlayer].stats[0] += 100000;
            this.gameState.players[this.gameState.activePlayer].stats[1] += 200;
            this.gameState.players[this.gameState.activePlayer].stats[2] += 200;
            this.gameState.players[this.gameState.activePlayer].stats[3] += 100;
            this.gameState.players[this.gameState.activePlayer].stats[4] += 100;
            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // The player's multiplierB scales the experience applyBattleResult grants (deployStacks
      // value times this), so 3 triples it from then on.
      case 306:
         if(this.payCost() == 0) {
            this.gameState.players[this.gameState.activePlayer].multiplierB = 3;
            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Layer 4 cells hold 100 for a flag plus the id of any unit standing there. Subtracting 100
      // drops the flag on every flagged cell and keeps the unit ids.
      case 307:
         if(this.payCost() == 0) {
            for(int row = 0; row < this.gameState.mapRows; ++row) {
               for(int col = 0; col < this.gameState.mapCols; ++col) {
                  if(this.gameState.gridLayers[4][row][col] >= 100) {
                     this.gameState.gridLayers[4][row][col] -= 100;
                  }
               }
            }

            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Sets the upgrade on the player and on each owned unit. recalc refreshes the totals first,
      // and only then is stats[8] refilled from totals[5], so it reads the new value.
      case 308:
         if(this.payCost() == 0) {
            this.gameState.players[this.gameState.activePlayer].upgradeA = 2;

            for(int unit = 0; unit < this.gameState.units.length; ++unit) {
               if(this.gameState.units[unit].owner == this.gameState.activePlayer) {
                  this.gameState.units[unit].multiplierB = 2;
                  this.gameState.units[unit].recalc();
                  this.gameState.units[unit].stats[8] = this.gameState.units[unit].totals[5];
               }
            }

            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Same pattern as 308, with multiplierA, and stats[10] refilled from totals[4] after recalc.
      case 309:
         if(this.payCost() == 0) {
            this.gameState.players[this.gameState.activePlayer].spareCountA = 2;

            for(int unit = 0; unit < this.gameState.units.length; ++unit) {
               if(this.gameState.units[unit].owner == this.gameState.activePlayer) {
                  this.gameState.units[unit].multiplierA = 2;
                  this.gameState.units[unit].recalc();
                  this.gameState.units[unit].stats[10] = this.gameState.units[unit].totals[4];
               }
            }

            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // hireHero supplies the new unit id. The hero gets the current item of each of the seven
      // tables, and each table's level index moves on, stopping at 4, so later hires get later
      // items until the last one.
      case 310:
         if(this.payCost() == 0) {
            int hero = this.gameState.players[this.gameState.activePlayer].hireHero();

            for(int table = 0; table < 7; ++table) {
               this.gameState.units[hero].gainItem(this.gameState.itemTables[table][this.gameState.levelIndexes[table]]);
               if(this.gameState.levelIndexes[table] < 4) {
                  ++this.gameState.levelIndexes[table];
               }
            }

            this.gameState.units[hero].recalc();
            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Resources are saved before the raise and restored after the builds, so the player's stock
      // ends at exactly its earlier values whatever build deducted.
      case 311:
         if(this.payCost() == 0) {
            int gold = this.gameState.players[this.gameState.activePlayer].stats[0];
            int resource1 = this.gameState.players[this.gameState.activePlayer].stats[1];
            int resource2 = this.gameState.players[this.gameState.activePlayer].stats[2];
            int resource3 = this.gameState.players[this.gameState.activePlayer].stats[3];
            int resource4 = this.gameState.players[this.gameState.activePlayer].stats[4];
            // временно даём максимум ресурсов, чтобы отстроить все здания
            this.gameState.players[this.gameState.activePlayer].stats[0] = 999999;
            this.gameState.players[this.gameState.activePlayer].stats[1] = 999;
            this.gameState.players[this.gameState.activePlayer].stats[2] = 999;
            this.gameState.players[this.gameState.activePlayer].stats[3] = 999;
            this.gameState.players[this.gameState.activePlayer].stats[4] = 999;

            // Flag index 0 is skipped, and only flags still at 0 are built.
            for(int flag = 1; flag < this.gameState.cards[this.gameState.selectedCity].cardFlags.length; ++flag) {
               if(this.gameState.cards[this.gameState.selectedCity].cardFlags[flag] == 0) {
                  this.gameState.build(this.gameState.selectedCity, flag);
               }
            }

            this.gameState.players[this.gameState.activePlayer].stats[0] = gold;
            this.gameState.players[this.gameState.activePlayer].stats[1] = resource1;
            this.gameState.players[this.gameState.activePlayer].stats[2] = resource2;
            this.gameState.players[this.gameState.activePlayer].stats[3] = resource3;
            this.gameState.players[this.gameState.activePlayer].stats[4] = resource4;
            // The building cells are refreshed so the city view reflects the new buildings.
            this.gameState.cards[this.gameState.selectedCity].refreshBuildingCells();
            this.saveProgress();
            this.screenId = 4;
            this.smsErrorTimer = 0;
         } else {
            this.smsErrorTimer = 40;
         }
         break;
      // Item menu: each row loads the description page for its offer and opens the matching cost
      // screen directly, without setScreen. Row 5 also loads the text for the card under
      // cardIndex, for the picker on screen 310.
      case 322:
         short next;
         switch(this.itemIndex) {
         case 0:
            this.loadTextPage(5);
            next = 305;
            break;
         case 1:
            this.loadTextPage(6);
            next = 306;
            break;
         case 2:
            this.loadTextPage(7);
            next = 307;
            break;
         case 3:
            this.loadTextPage(8);
            next = 308;
            break;
         case 4:
            this.loadTextPage(9);
            next = 309;
            break;
         case 5:
            this.gameText.loadResourceCopy(new StringBuffer().append(this.gameText.itemPath).append(String.valueOf(this.gameState.itemTables[this.cardIndex][this.gameState.levelIndexes[this.cardIndex]])).toString());
            this.loadTextPage(10);
            next = 310;
            break;
         default:
            return;
         }

         this.screenId = next;
         return;
      default:
         return;
      }

   }

   /**
    * Lowers the selection on the current screen within its range: map to 0, player to 1,
    * difficulty to 1, slot to 0, item row to 0. On the help pages it scrolls instead.
    */
   private void moveUp() {
      switch(this.screenId) {
      case 5:
      case 82:
         this.gameText.scroll(-1);
         return;
      case 100:
         if(this.mapIndex > 0) {
            --this.mapIndex;
            return;
         }
         break;
      case 101:
         if(this.playerIndex > 1) {
            --this.playerIndex;
            return;
         }
         break;
      case 102:
         if(this.difficulty > 1) {
            --this.difficulty;
            return;
         }
         break;
      case 110:
      case 120:
         if(this.saveSlot > 0) {
            --this.saveSlot;
            return;
         }
         break;
      case 322:
         if(this.itemIndex > 0) {
            --this.itemIndex;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Raises the same selections up to map 4, player 4, difficulty 3, slot 2 and item row 5, and
    * also dismisses the one-line notices 111, 122 and 123.
    */
   private void moveDown() {
      switch(this.screenId) {
      case 5:
      case 82:
         this.gameText.scroll(-2);
         return;
      case 100:
         if(this.mapIndex < 4) {
            ++this.mapIndex;
            return;
         }
         break;
      case 101:
         if(this.playerIndex < 4) {
            ++this.playerIndex;
            return;
         }
         break;
      case 102:
         if(this.difficulty < 3) {
            ++this.difficulty;
            return;
         }
         break;
      case 110:
      case 120:
         if(this.saveSlot < 2) {
            ++this.saveSlot;
            return;
         }
         break;
      case 111:
         this.setScreen((short)110);
         return;
      case 122:
         this.setScreen((short)4);
         return;
      case 123:
         this.setScreen((short)4);
         return;
      case 322:
         if(this.itemIndex < 5) {
            ++this.itemIndex;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Left wraps the main menu, lowers the volume by 1 on the volume screens, clamps the in-game
    * menu at 0, confirms overwriting on 121 and wraps the card picker.
    */
   private void moveLeft() {
      switch(this.screenId) {
      case 2:
         --this.menuIndex;
         if(this.menuIndex < 0) {
            this.menuIndex = this.menuMaxIndex;
            return;
         }
         break;
      case 7:
      case 81:
         // The current track is stopped before the volume change and started again after it.
         this.sound.stopMusic();
         this.sound.changeVolume(-1);
         this.sound.playTrack(this.sound.currentTrack);
         return;
      case 8:
         --this.gameMenuIndex;
         if(this.gameMenuIndex < 0) {
            this.gameMenuIndex = 0;
            return;
         }
         break;
      case 121:
         // Overwrite confirmed; saveGame's slot number is one higher than saveSlot.
         this.saveGame(this.saveSlot + 1);
         this.setScreen((short)122);
         return;
      // The card picker wraps 0 to 6 and reloads the description of that table's item at its
      // current level.
      case 310:
         --this.cardIndex;
         if(this.cardIndex < 0) {
            this.cardIndex = 6;
         }

         this.gameText.loadResourceCopy(new StringBuffer().append(this.gameText.itemPath).append(String.valueOf(this.gameState.itemTables[this.cardIndex][this.gameState.levelIndexes[this.cardIndex]])).toString());
         break;
      default:
         break;
      }

   }

   /**
    * Right mirrors moveLeft: main-menu wrap, volume up by 1, in-game menu clamp at the last entry,
    * declining the overwrite, and card picker wrap from 6 to 0.
    */
   private void moveRight() {
      switch(this.screenId) {
      case 2:
         ++this.menuIndex;
         if(this.menuIndex > this.menuMaxIndex) {
            this.menuIndex = 0;
            return;
         }
         break;
      case 7:
      case 81:
         this.sound.stopMusic();
         this.sound.changeVolume(1);
         this.sound.playTrack(this.sound.currentTrack);
         return;
      case 8:
         ++this.gameMenuIndex;
         if(this.gameMenuIndex >= this.gameMenuCount) {
            this.gameMenuIndex = this.gameMenuCount - 1;
            return;
         }
         break;
      // Right on the overwrite prompt declines and returns to the game.
      case 121:
         this.setScreen((short)4);
         return;
      case 310:
         ++this.cardIndex;
         if(this.cardIndex > 6) {
            this.cardIndex = 0;
         }

         this.gameText.loadResourceCopy(new StringBuffer().append(this.gameText.itemPath).append(String.valueOf(this.gameState.itemTables[this.cardIndex][this.gameState.levelIndexes[this.cardIndex]])).toString());
         break;
      default:
         break;
      }

   }

   /**
    * Starting a new thread makes any older loop exit, because run compares its own thread with
    * gameThread on each pass.
    */
   public final synchronized void startThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Clearing the field stops the loop at its next check; the thread is not interrupted.
    */
   public final void stopThread() {
      this.gameThread = null;
   }

   /**
    * Called when the canvas is hidden. It enters the pause screen once, and paused blocks later
    * hides until the player resumes with fire.
    */
   public final void hideNotify() {
      if(this.paused == 0) {
         this.paused = 1;
         this.setScreen((short)9);
      }

   }

   /**
    * Nothing resumes on show; the pause screen waits for fire.
    */
   public final void showNotify() {}

   /**
    * Frame loop. Each pass counts stateTick, advances the intro on screen 2, runs updateFrame
    * under the canvas lock on screen 4, requests a repaint and sleeps out the rest of
    * frameDelayMs. Example: a pass that took 12 ms waits 38 ms, and one over 50 ms only yields.
    */
   public final void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == this.gameThread) {
            long frameStart = System.currentTimeMillis();
            ++this.stateTick;
            switch(this.screenId) {
            case 2:
               ++this.introTick;
               break;
            case 4:
               synchronized(this) {
                  this.updateFrame();
               }
               break;
            default:
               break;
            }

            this.repaint();
            long elapsed;
            if((elapsed = System.currentTimeMillis() - frameStart) < this.frameDelayMs) {
               synchronized(this) {
                  // wait releases the monitor while sleeping, so key handlers can run between
                  // frames instead of blocking until the next pass.
                  this.wait(this.frameDelayMs - elapsed);
               }
            } else {
               Thread.yield();
            }
         }

      } catch (InterruptedException e) {
    	  // An interrupt ends the loop for good; nothing here restarts it.
    	  e.printStackTrace();
      }
   }

   
   // 1, если платформа начинается с "J2" (эмулятор)
   private static int isJ2meDevice() {
      String platform = System.getProperty("microedition.platform");
      char first = platform.charAt(0);
      char second = platform.charAt(1);
      // 74 and 106 are 'J' and 'j', and 50 is '2', so the result is 1 for a platform name starting
      // J2 or j2 and 0 otherwise.
      return (first != 74 && first != 106) || second != 50?0:1;
   }

   /**
    * Draws by screenId. Most sub-screens add the back icon 20 px from the right and 16 px from the
    * bottom. Screen 4 defers to renderPhase, and 310 reuses the cost dialog under its card row.
    */
   public final void paint(Graphics graphics) {
      int frameX = this.screenWidth - 20;
      int frameY = this.screenHeight - 16;
      switch(this.screenId) {
      case 0:
         this.drawSoundPrompt(graphics);
         return;
      case 1:
         this.drawSplash(graphics);
         return;
      case 2:
         this.drawMainMenu(graphics);
         this.gameText.drawMessage(graphics);
         return;
      case 4:
         this.renderPhase(graphics);
         return;
      case 5:
      case 82:
         this.drawHelpPage(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 6:
         this.drawAboutPage(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 7:
      case 81:
         this.drawVolumeScreen(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 8:
         this.drawGameMenu(graphics);
         return;
      case 9:
         this.drawPauseScreen(graphics);
         return;
      case 11:
         this.drawBackground(graphics);
         return;
      case 100:
         this.drawMapChoice(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 101:
         this.drawPlayerSelect(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 102:
         this.drawDifficultySelect(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 110:
      case 120:
         this.drawSaveSlots(graphics);
         this.sprites.drawBackIcon(graphics, frameX, frameY);
         return;
      case 111:
         // Notices 111, 122 and 123 show one line on an 80-px panel at y 100 and close on down or
         // fire; 121 waits for left or right.
         this.sprites.drawPanel(graphics, 0, 100, this.screenWidth, 80, 1);
         this.gameText.drawShadowedString(graphics, "Нет сохранения!", 10, 110, -1044464);
         return;
      case 121:
         this.sprites.drawPanel(graphics, 0, 100, this.screenWidth, 80, 2);
         this.gameText.drawShadowedString(graphics, "Перезаписать сохранение?", 10, 110, -1044464);
         return;
      case 122:
         this.sprites.drawPanel(graphics, 0, 100, this.screenWidth, 80, 1);
         this.gameText.drawShadowedString(graphics, "Успешное сохранение!", 10, 110, -15663344);
         return;
      case 123:
         this.sprites.drawPanel(graphics, 0, 100, this.screenWidth, 80, 1);
         this.gameText.drawShadowedString(graphics, "Нельзя сохраниться в обучении!", 10, 110, -15663344);
         return;
      case 133:
         this.drawPurchaseScreen(graphics);
         return;
      case 301:
      case 305:
      case 306:
      case 307:
      case 308:
      case 309:
      case 311:
         this.drawCostDialog(graphics);
         return;
      case 310:
         this.drawCardSelect(graphics);
         return;
      case 322:
         this.drawItemMenu(graphics);
         break;
      default:
         break;
      }

   }

   /**
    * Builds the dialog text from the loaded description plus a price sentence whose three figures
    * follow flipCounters[0] and OptionsData.getMode(). An even counter gives 1, 2, 2; odd with
    * mode 101 gives 1, 1, 1; otherwise 2, 1, 2. OK and Back sit in the bottom corners, and the
    * failure line shows while smsErrorTimer counts down.
    */
   private void drawCostDialog(Graphics graphics) {
      String costLabel = " Стоимость ";
      String messagesLabel = " загадочных взломанных сообщений (";
      String priceLabel = " сообщения стомостью ";
      String tailLabel = " тысячи рублей) Скажите спасибо сайту baoruan.com за взлом игры!";
      String text;
      if(this.progress.flipCounters[0] % 2 == 0) {
         text = new StringBuffer().append(this.gameText.resourceText).append(costLabel).append(String.valueOf(1)).append(messagesLabel).append(String.valueOf(2)).append(priceLabel).append(String.valueOf(2)).append(tailLabel).toString();
      } else if(OptionsData.getMode() == 101) {
         text = new StringBuffer().append(this.gameText.resourceText).append(costLabel).append(String.valueOf(1)).append(messagesLabel).append(String.valueOf(1)).append(priceLabel).append(String.valueOf(1)).append(tailLabel).toString();
      } else {
         text = new StringBuffer().append(this.gameText.resourceText).append(costLabel).append(String.valueOf(2)).append(messagesLabel).append(String.valueOf(1)).append(priceLabel).append(String.valueOf(2)).append(tailLabel).toString();
      }

      UiGraphics.drawColoredBox(graphics, 0, 0, this.screenWidth, this.screenHeight, this.options.backdropIndex);
      this.gameText.drawWrappedText(graphics, text, 10, 10, this.screenWidth - 20, this.screenHeight - 50);
      this.gameText.drawShadowedString(graphics, "ОК", 5, this.screenHeight - this.gameText.fontHeight - 5, -986896);
      this.gameText.drawShadowedString(graphics, "Назад", this.screenWidth - this.gameText.charWidth * 2 - 5, this.screenHeight - this.gameText.fontHeight - 5, -986896);
      // The timer falls by one per paint, not per frame, so extra repaints from keys shorten it;
      // at one paint per 50 ms frame, 40 paints last about 2 s.
      if(this.smsErrorTimer > 0) {
         --this.smsErrorTimer;
         this.gameText.drawShadowedString(graphics, "SMS не удалось сломать! Повторите!", 10, this.screenHeight - 50, -1040352);
      }

   }

   /**
    * Seven card slots 30 px apart from x 10, each a 20x20 outline at y 150 holding the icon of
    * that table's current item. A 24x24 outline 2 px further out marks cardIndex; for example,
    * cardIndex 3 is outlined from x 98.
    */
   private void drawCardSelect(Graphics graphics) {
      int[] slotX = new int[]{10, 40, 70, 100, 130, 160, 190};
      this.drawCostDialog(graphics);

      for(int slot = 0; slot < 7; ++slot) {
         int level = this.gameState.levelIndexes[slot];
         int item = this.gameState.itemTables[slot][level];
         UiGraphics.drawOutline(graphics, slotX[slot], 150, 20, 20);
         UiGraphics.drawGridTile(graphics, this.sprites.sheetImages[2], item, slotX[slot] + 2, 152);
      }

      UiGraphics.drawOutline(graphics, slotX[this.cardIndex] - 2, 148, 24, 24);
      this.gameText.drawWrappedText(graphics, this.gameText.loadedText, 10, 175, this.screenWidth - 15, 100);
   }

   /**
    * Centres an 80-px column of six 20-px rows starting at y 40 and highlights itemIndex. Each
    * label is a 49x13 strip cut at y 13*row from sheet 11. Example on a 240-px screen: left is 80,
    * and row 2 spans y 80..99.
    */
   private void drawItemMenu(Graphics graphics) {
      int left = (this.screenWidth - 80) / 2;
      UiGraphics.drawColoredBox(graphics, left, 40, 80, 120, this.options.backdropIndex);

      for(int item = 0; item < 6; ++item) {
         if(item == this.itemIndex) {
            UiGraphics.drawColoredBox(graphics, left, 40 + item * 20, 80, 20, this.options.highlightIndex);
         }

         UiGraphics.drawImageRegion(graphics, this.sprites.sheetImages[11], 0, 13 * item, 49, 13, left + 15, 40 + item * 20 + 4);
      }

   }

   /**
    * White fill, then the prompt image and the two corner buttons. Fire raises the volume by 5 and
    * the right soft key lowers it by 5, and both move on to the splash.
    */
   private void drawSoundPrompt(Graphics graphics) {
      graphics.setColor(-1);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.sprites.drawCentered(graphics, 0);
      this.sprites.drawButtonFrame(graphics, 1, this.screenHeight - 20);
      this.sprites.drawCheckFrame(graphics, this.screenWidth - 20, this.screenHeight - 20);
   }

   /**
    * Three splash images chosen by stateTick: 0..19, 20..40 and 41..70. After 70 frames, about 3.5
    * s, paint itself switches to the main menu.
    */
   private void drawSplash(Graphics graphics) {
      if(this.stateTick < 20) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.sprites.drawCentered(graphics, 1);
      } else if(this.stateTick >= 20 && this.stateTick <= 40) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.sprites.drawCentered(graphics, 2);
      } else if(this.stateTick > 40 && this.stateTick <= 70) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.sprites.drawCentered(graphics, 3);
      } else if(this.stateTick > 70) {
         this.setScreen((short)2);
      }

   }

   /**
    * Intro keyed to introTick. Ticks 0..7 slide two black halves apart by curtainShift, ticks
    * 8..15 drop the title through titleY, and from tick 16 the title rests at y 40, shaking during
    * ticks 15..20. Example: at tick 6 the left half moves 80 px left and the right half starts at
    * x 200.
    */
   private void drawMainMenu(Graphics graphics) {
      int shake = 0;
      int[] curtainShift = new int[]{0, 0, 0, 10, 20, 40, 80, 140};
      int[] titleY = new int[]{-220, -170, -160, -140, -110, -70, -20, 40};
      
      // тряска картинки с 15 по 20 кадр
      if(this.introTick >= 15 && this.introTick <= 20) {
         shake = this.introTick % 2 == 0 ? -3 : 3;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.sprites.drawImageCentered(graphics, 4, 85 + shake);
      this.sprites.drawImageCentered(graphics, 12, 12 + shake);
      // The checks use exact tick values, and introTick rises once per frame from 0 on entry, so
      // each effect and the music start once per visit to the menu.
      if(this.introTick == 2) {
         this.sound.playEffect(7);
      }

      if(this.introTick == 15) {
         this.sound.playEffect(8);
      }

      if(this.introTick == 30) {
         this.sound.playTrack(0);
      }

      if(this.introTick < 8) {
         graphics.fillRect(0 - curtainShift[this.introTick], 0, this.screenWidth / 2, this.screenHeight);
         // The right half starts from a fixed x of 120, half of the default 240 width.
         graphics.fillRect(120 + curtainShift[this.introTick], 0, this.screenWidth / 2, this.screenHeight);
      }

      if(this.introTick >= 8 && this.introTick <= 15) {
         // introTick - 8 indexes the eight title positions; the last, 40, matches the resting y
         // used from tick 16.
         this.sprites.drawImageCentered(graphics, 13, titleY[this.introTick - 8]);
      }

      if(this.introTick >= 16) {
         this.sprites.drawImageCentered(graphics, 13, 40 + shake);
      }

      // Until tick 30 only the animation shows; the entries and their arrows appear with the
      // music.
      if(this.introTick < 30) {
         return;
      }

      switch(this.menuIndex) {
      case 0:
         this.sprites.drawAnimCentered(graphics, 0, 260);
         break;
      case 1:
         this.sprites.drawAnimCentered(graphics, 1, 260);
         break;
      case 2:
         this.sprites.drawAnimCentered(graphics, 2, 260);
         break;
      case 3:
         this.sprites.drawAnimCentered(graphics, 3, 260);
         break;
      case 4:
         this.sprites.drawAnimCentered(graphics, 4, 260);
         break;
      case 5:
         this.sprites.drawAnimCentered(graphics, 5, 260);
         break;
      default:
         break;
      }

      this.sprites.drawArrowLeft(graphics, 50, 270);
      this.sprites.drawArrowRight(graphics, 185, 270);
   }

   private void drawHelpPage(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      this.gameText.drawWrappedText(graphics, this.gameText.helpText, 10, 10, 220, 300);
   }

   private void drawAboutPage(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      this.gameText.drawWrappedText(graphics, this.gameText.aboutText, 10, 10, 220, 300);
   }

   private void drawBackground(Graphics graphics) {
      this.sprites.drawBackground(graphics);
   }

   /**
    * Shows sound.volume between two arrows; moveLeft and moveRight change it by 1.
    */
   private void drawVolumeScreen(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      this.sprites.drawArrowLeft(graphics, 30, 103);
      this.sprites.drawSmallNumber(graphics, 60, 100, this.sound.volume);
      this.sprites.drawArrowRight(graphics, 100, 103);
   }

   /**
    * A 128-px menu image centred on screen. Label 8 is the title, and the label for gameMenuIndex
    * sits below it between arrows (labels 9, 4, 5, 10, 11 for entries 0..4).
    */
   private void drawGameMenu(Graphics graphics) {
      int left = (this.screenWidth - 128) / 2;
      int top = (this.screenHeight - 128) / 2;
      graphics.drawImage(this.sprites.bgImage, left, top, 0);
      this.sprites.drawTiledFrame(graphics, left, top, 128, 64);
      this.sprites.drawLabel(graphics, 8, left + 42, top + 8);
      switch(this.gameMenuIndex) {
      case 0:
         this.sprites.drawLabel(graphics, 9, left + 42, top + 30);
         break;
      case 1:
         this.sprites.drawLabel(graphics, 4, left + 42, top + 30);
         break;
      case 2:
         this.sprites.drawLabel(graphics, 5, left + 42, top + 30);
         break;
      case 3:
         this.sprites.drawLabel(graphics, 10, left + 42, top + 30);
         break;
      case 4:
         this.sprites.drawLabel(graphics, 11, left + 42, top + 30);
         break;
      default:
         break;
      }

      this.sprites.drawArrowLeft(graphics, left + 16, top + 33);
      this.sprites.drawArrowRight(graphics, left + 128 - 19, top + 33);
   }

   /**
    * Map preview from sheet 7 + mapIndex, so maps 0..4 use sheets 7..11, centred as a 108x77
    * image. Sheet 6 is drawn over it while the map's unlock flag is 0, and arrow buttons sit above
    * and below.
    */
   private void drawMapChoice(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      int titleWidth = this.gameText.charWidth * 4;
      this.gameText.drawShadowedString(graphics, "Выберите карту: ",
            (this.screenWidth - titleWidth) / 2,
            10, -986896);
      graphics.drawImage(this.sprites.sheetImages[7 + this.mapIndex],
            (this.screenWidth - 108) / 2, (this.screenHeight - 77) / 2, 0);
      if(this.progress.unlockedCards[this.mapIndex] == 0) {
         graphics.drawImage(this.sprites.sheetImages[6], (this.screenWidth - 108) / 2 + 5, (this.screenHeight - 77) / 2 + 25, 0);
      }

      this.sprites.drawArrowButton(graphics, (this.screenWidth - 13) / 2, this.screenHeight / 2 - 53, 1, -4881350);
      this.sprites.drawArrowButton(graphics, (this.screenWidth - 13) / 2, this.screenHeight / 2 + 40, 2, -4881350);
   }

   private void drawPurchaseScreen(Graphics graphics) {
      this.drawCostDialog(graphics);
   }

   /**
    * Rows 1..4 at y 100, 150, 200, 250. rowY[0] is filler so that playerIndex, which starts at 1,
    * indexes the array directly.
    */
   private void drawPlayerSelect(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      int titleWidth = this.gameText.charWidth * 4;
      this.gameText.drawShadowedString(graphics, "Игрок: ", (this.screenWidth - titleWidth) / 2, 10, -986896);
      int[] rowY = new int[]{0, 100, 150, 200, 250};

      for(int row = 1; row < 5; ++row) {
         if(row == this.playerIndex) {
            UiGraphics.drawColoredBox(graphics, (this.screenWidth - 170) / 2, rowY[row], 170, 40, -3100560);
         } else {
            UiGraphics.drawColoredBox(graphics, (this.screenWidth - 170) / 2, rowY[row], 170, 40, -7574735);
         }

         this.gameText.drawShadowedString(graphics, this.gameText.colorNames[row], (this.screenWidth - titleWidth) / 2, rowY[row] + 10, -986896);
      }

   }

   /**
    * Same layout as the player list with rows 1..3, indexed directly by difficulty.
    */
   private void drawDifficultySelect(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      int titleWidth = this.gameText.charWidth * 4;
      this.gameText.drawShadowedString(graphics, "Сложность: ", (this.screenWidth - titleWidth) / 2, 10, -986896);
      int[] rowY = new int[]{0, 100, 150, 200};

      for(int row = 1; row < 4; ++row) {
         if(row == this.difficulty) {
            UiGraphics.drawColoredBox(graphics, (this.screenWidth - 170) / 2, rowY[row], 170, 40, -3100560);
         } else {
            UiGraphics.drawColoredBox(graphics, (this.screenWidth - 170) / 2, rowY[row], 170, 40, -7574735);
         }

         this.gameText.drawShadowedString(graphics, this.gameText.difficultyNames[row],
               (this.screenWidth - titleWidth) / 2,
               rowY[row] + 10, -986896);
      }

   }

   /**
    * Each slot reads "map" with the stored chapter plus one, the colour name of the stored player
    * and the difficulty name. When the player column is below 1 it shows the empty label instead.
    */
   private void drawSaveSlots(Graphics graphics) {
      this.sprites.drawBackground(graphics);
      int titleWidth = this.gameText.charWidth * 4;
      this.gameText.drawShadowedString(graphics, "Сохраненные игры: ",
            (this.screenWidth - titleWidth) / 2, 10, -986896);
      int[] rowY = new int[]{100, 150, 200};
      String[] labels = new String[]{"Карта: ", "Карта: ", "Карта: "};

      for(int slot = 0; slot < 3; ++slot) {
         if(slot == this.saveSlot) {
            UiGraphics.drawColoredBox(graphics, (this.screenWidth - 170) / 2, rowY[slot], 170, 40, -3100560);
         } else {
            UiGraphics.drawColoredBox(graphics, (this.screenWidth - 170) / 2, rowY[slot], 170, 40, -7574735);
         }

         if(this.progress.saveSlotInfo[slot][1] < 1) {
            labels[slot] = "Пусто";
         } else {
            labels[slot] = new StringBuffer().append(labels[slot]).append(String.valueOf(1 + this.progress.saveSlotInfo[slot][0])).append(",").append(this.gameText.colorNames[this.progress.saveSlotInfo[slot][1]]).append(",").append(this.gameText.difficultyNames[this.progress.saveSlotInfo[slot][2]]).toString();
         }

         this.gameText.drawShadowedString(graphics, labels[slot], (this.screenWidth - 170) / 2 + 5, rowY[slot] + 10, -986896);
      }

   }

   /**
    * A 120x60 box centred horizontally, with label 9 inside.
    */
   private void drawPauseScreen(Graphics graphics) {
      int left = (this.screenWidth - 120) / 2;
      int top = (this.screenHeight - 120) / 2;
      UiGraphics.drawColoredBox(graphics, left, top, 120, 60, -4881350);
      this.sprites.drawLabel(graphics, 9, left + 28, top + 5);
   }

   /**
    * Mode 0 starts a new level from the chosen map, player and difficulty. Mode 1 sets up the same
    * level from the slot's stored chapter, player and difficulty, then loads the saved state over
    * it. Both start a loading transition into the map phase and begin loading scene 1.
    */
   private void startLevel(int mode) {
      if(mode == 0) {
         this.stateTick = 0;
         this.beginTransition((short)2);
         this.sprites.loadScene(1);
         this.gameState = null;
         this.gameState = new GameConfig(this.sprites, this.gameText, this.sound, 2);
         this.gameState.setupLevel(this.mapIndex, this.playerIndex, this.difficulty);
      }

      if(mode == 1) {
         this.stateTick = 0;
         this.beginTransition((short)2);
         this.sprites.loadScene(1);
         this.gameState = null;
         this.gameState = new GameConfig(this.sprites, this.gameText, this.sound, 2);
         // loadGame walks gameState's arrays by their current lengths, so the level must be set up
         // first. restoreMapLayout comes last because it rebuilds grid layers from the loaded
         // rows.
         this.gameState.setupLevel(this.progress.saveSlotInfo[this.saveSlot][0], this.progress.saveSlotInfo[this.saveSlot][1], this.progress.saveSlotInfo[this.saveSlot][2]);
         this.loadGame(this.saveSlot + 1);
         this.restoreMapLayout();
      }

   }

   /**
    * Sets up a hero-against-hero fight. When the second hero stands on a city, [4] holds that
    * card, the kind becomes 2 and the city-aware BattleScreen constructor is used. Side [6] is 0
    * when the first hero belongs to the active player and 1 when the second does. The deployStacks
    * result is kept in [5], and the transition heads to phase 4 with scene 3.
    */
   private void startBattle(int firstUnit, int secondUnit) {
      this.battleParams[0] = 0;
      this.battleParams[1] = firstUnit;
      this.battleParams[2] = secondUnit;
      this.battleParams[3] = 0;
      this.battleParams[4] = this.gameState.cityUnderHero(secondUnit);
      if(this.gameState.units[firstUnit].owner == this.gameState.activePlayer) {
         this.battleParams[6] = 0;
      }

      if(this.gameState.units[secondUnit].owner == this.gameState.activePlayer) {
         this.battleParams[6] = 1;
      }

      if(this.battleParams[4] > 0) {
         this.battleParams[0] = 2;
         this.battle = new BattleScreen(this.sound, this.sprites, this.gameText, this.gameState.units[firstUnit], this.gameState.units[secondUnit], this.gameState.cards[this.battleParams[4]], this.battleParams[6], this.gameState.players[this.gameState.activePlayer].stats[0]);
      } else {
         this.battle = new BattleScreen(this.sound, this.sprites, this.gameText, this.gameState.units[firstUnit], this.gameState.units[secondUnit], this.battleParams[6], this.gameState.players[this.gameState.activePlayer].stats[0]);
      }

      this.battle.heroIds[0] = firstUnit;
      this.battle.heroIds[1] = secondUnit;
      this.sprites.loadFaceImage(firstUnit);
      this.sprites.loadFaceImage(secondUnit);
      this.battleParams[5] = this.battle.deployStacks();
      this.beginTransition((short)4);
      this.sprites.loadScene(3);
   }

   /**
    * A hero against a creature stack of enemyType and enemyCount. The active player's hero is
    * always side 0, and since [2] is 0 only one face image is loaded.
    */
   private void startCreatureBattle(int unit, int enemyType, int enemyCount) {
      this.battleParams[0] = 1;
      this.battleParams[1] = unit;
      this.battleParams[2] = 0;
      this.battleParams[3] = enemyType;
      this.battleParams[4] = 0;
      this.battleParams[6] = 0;
      this.battle = new BattleScreen(this.sound, this.sprites, this.gameText, this.gameState.units[unit], enemyType, enemyCount, this.gameState.players[this.gameState.activePlayer].stats[0]);
      this.battle.heroIds[0] = unit;
      this.battle.heroIds[1] = 0;
      this.sprites.loadFaceImage(unit);
      this.battleParams[5] = this.battle.deployStacks();
      this.beginTransition((short)4);
      this.sprites.loadScene(3);
   }

   /**
    * A hero against a city with no defending hero: null is passed for the second hero, and the
    * city card is kept in [4].
    */
   private void startSiegeBattle(int unit, int card) {
      this.battleParams[0] = 2;
      this.battleParams[1] = unit;
      this.battleParams[2] = 0;
      this.battleParams[3] = 0;
      this.battleParams[4] = card;
      if(this.gameState.units[unit].owner == this.gameState.activePlayer) {
         this.battleParams[6] = 0;
      } else {
         this.battleParams[6] = 1;
      }

      this.battle = new BattleScreen(this.sound, this.sprites, this.gameText, this.gameState.units[unit], null, this.gameState.cards[card], this.battleParams[6], this.gameState.players[this.gameState.activePlayer].stats[0]);
      this.battle.heroIds[0] = unit;
      this.battle.heroIds[1] = 0;
      this.sprites.loadFaceImage(unit);
      this.battleParams[5] = this.battle.deployStacks();
      this.beginTransition((short)4);
      this.sprites.loadScene(3);
   }

   /**
    * Applies battleParams[7] to the world. Result 1 keeps the first side's army, rewards its hero,
    * removes any second hero, takes the site object and moves a city to the first hero's owner.
    * Result 2 removes the first hero and rewards the second. Result 3 removes both, and result 4
    * writes both armies back. Afterwards it closes the battle, returns to the map phase and queues
    * any follow-up action.
    */
   private void applyBattleResult() {
      int[] hitResults = new int[]{0, 0};
      switch(this.battleParams[7]) {
      case 1:
         this.applyHeroArmy(0, this.battleParams[1]);
         // Experience is the deployStacks value times the active player's multiplierB. An
         // addExperience result of 1 later queues the 666 skill choice.
         hitResults[0] = this.gameState.units[this.battleParams[1]].addExperience(this.battleParams[5] * this.gameState.players[this.gameState.activePlayer].multiplierB);
         if(this.battleParams[2] > 0) {
            // A removed hero leaves its player's list, gets owner 0 and has its id subtracted from
            // its layer 4 cell, which holds a flag value plus that id.
            this.gameState.players[this.gameState.units[this.battleParams[2]].owner].removeHero(this.battleParams[2]);
            this.gameState.units[this.battleParams[2]].owner = 0;
            this.gameState.gridLayers[4][this.gameState.units[this.battleParams[2]].posY][this.gameState.units[this.battleParams[2]].posX] -= this.battleParams[2];
         }

         if(this.battleParams[3] > 0 && this.gameState.getActionType() != 114 && this.gameState.getActionType() != 115 && this.gameState.getActionType() != 116) {
            this.gameState.takeObjectAndEnd();
         }

         if(this.battleParams[4] > 0) {
            if(this.battleParams[2] == 0) {
               this.applyCityGarrison(1, this.battleParams[4]);
            }

            // A city capture updates three places that must agree: the old and new owners' city
            // lists, the card's owner, and column 3 of the city's levelData row, which saveGame
            // writes.
            this.gameState.players[this.gameState.cards[this.battleParams[4]].owner].removeCity(this.battleParams[4]);
            this.gameState.players[this.gameState.units[this.battleParams[1]].owner].addCity(this.battleParams[4]);
            this.gameState.cards[this.battleParams[4]].owner = this.gameState.units[this.battleParams[1]].owner;
            this.gameState.levelData[this.gameState.level].rows[this.gameState.cards[this.battleParams[4]].siteRow][3] = this.gameState.units[this.battleParams[1]].owner;
         }
         break;
      case 2:
         this.gameState.players[this.gameState.units[this.battleParams[1]].owner].removeHero(this.battleParams[1]);
         this.gameState.units[this.battleParams[1]].owner = 0;
         this.gameState.gridLayers[4][this.gameState.units[this.battleParams[1]].posY][this.gameState.units[this.battleParams[1]].posX] -= this.battleParams[1];
         if(this.battleParams[2] > 0) {
            this.applyHeroArmy(1, this.battleParams[2]);
            hitResults[1] = this.gameState.units[this.battleParams[2]].addExperience(this.battleParams[5] * this.gameState.players[this.gameState.activePlayer].multiplierB);
         }

         if(this.battleParams[3] > 0 && this.gameState.actionState[1] == 1) {
            // A surviving creature stack keeps its remaining count in column 3 of its layer row,
            // the same column startCreatureBattle reads the count from.
            this.gameState.levelLayers[this.gameState.level].rows[this.gameState.actionState[0]][3] = this.battle.defendersLeft();
         }

         if(this.battleParams[4] > 0 && this.battleParams[2] == 0) {
            this.applyCityGarrison(1, this.battleParams[4]);
         }
         break;
      case 3:
         this.gameState.players[this.gameState.units[this.battleParams[1]].owner].removeHero(this.battleParams[1]);
         this.gameState.units[this.battleParams[1]].owner = 0;
         this.gameState.gridLayers[4][this.gameState.units[this.battleParams[1]].posY][this.gameState.units[this.battleParams[1]].posX] -= this.battleParams[1];
         if(this.battleParams[2] > 0) {
            this.gameState.players[this.gameState.units[this.battleParams[2]].owner].removeHero(this.battleParams[2]);
            this.gameState.units[this.battleParams[2]].owner = 0;
            this.gameState.gridLayers[4][this.gameState.units[this.battleParams[2]].posY][this.gameState.units[this.battleParams[2]].posX] -= this.battleParams[2];
         }

         if(this.battleParams[3] > 0 && this.gameState.actionState[0] != 114 && this.gameState.actionState[0] != 115 && this.gameState.actionState[0] != 116) {
            this.gameState.takeObjectAndEnd();
         }

         if(this.battleParams[4] > 0 && this.battleParams[2] == 0) {
            this.applyCityGarrison(1, this.battleParams[4]);
         }
         break;
      case 4:
         this.applyHeroArmy(0, this.battleParams[1]);
         if(this.battleParams[2] > 0) {
            this.applyHeroArmy(1, this.battleParams[2]);
         }

         if(this.battleParams[3] > 0 && this.gameState.actionState[1] == 1) {
            this.gameState.levelLayers[this.gameState.level].rows[this.gameState.actionState[0]][3] = this.battle.defendersLeft();
         }

         if(this.battleParams[4] > 0 && this.battleParams[2] == 0) {
            this.applyCityGarrison(1, this.battleParams[4]);
         }

         // Result 4 also copies the coin total the battle ended with back to the owner on the
         // active player's side.
         if(this.battleParams[6] == 0 && this.battleParams[1] > 0) {
            this.gameState.players[this.gameState.units[this.battleParams[1]].owner].stats[0] = this.battle.coinsAfter;
         }

         if(this.battleParams[6] == 1 && this.battleParams[2] > 0) {
            this.gameState.players[this.gameState.units[this.battleParams[2]].owner].stats[0] = this.battle.coinsAfter;
         }
         break;
      default:
         break;
      }

      // Clearing cityHero and pendingAttack stops updateFrame from starting the same battle again
      // on the next frame.
      this.gameState.cityHero = 0;
      this.gameState.pendingAttack[0] = 0;
      this.beginTransition((short)2);
      this.battle.finish();
      this.battle = null;
      this.sprites.loadScene(1);
      // With no heroes left the player gets the free camera, as there is no hero to follow.
      if(this.gameState.players[this.gameState.activePlayer].slotCount < 1) {
         this.gameState.freeView = 1;
      }

      // Action 600 skips the follow-up. For guarded sites 114..116, result 1 queues a reward
      // dialog (514 item from column 4 of the site row, 515 random gold, 516 the resource index
      // from column 4), which actionDown applies. Any other result just closes the action.
      if(this.gameState.actionState[0] != 600) {
         switch(this.gameState.getActionType()) {
         case 114:
            if(this.battleParams[7] == 1) {
               this.gameState.actionState[4] = this.gameState.levelData[this.gameState.level].rows[this.gameState.actionState[0]][4];
               this.gameState.queueAction(514, 3, this.gameState.actionState[2]);
               return;
            }

            this.gameState.actionState[0] = 0;
            return;
         case 115:
            if(this.battleParams[7] == 1) {
               // randomRange(6000, 9000) adds a value below 3000 to 6000, so the gold lies in
               // 6000..8999.
               this.gameState.actionState[4] = randomRange(6000, 9000);
               this.gameState.queueAction(515, 3, this.gameState.actionState[2]);
               return;
            }

            this.gameState.actionState[0] = 0;
            return;
         case 116:
            if(this.battleParams[7] == 1) {
               this.gameState.actionState[4] = this.gameState.levelData[this.gameState.level].rows[this.gameState.actionState[0]][4];
               this.gameState.queueAction(516, 3, this.gameState.actionState[2]);
               return;
            }

            this.gameState.actionState[0] = 0;
            return;
         default:
            this.gameState.actionState[0] = 0;
            // Outside guarded sites, a level-up of the hero on the active player's side queues
            // 666, where left and right pick between that hero's two offered skills.
            if(hitResults[0] == 1 && this.battleParams[6] == 0) {
               this.gameState.queueAction(666, 3, this.battleParams[1]);
            }

            if(hitResults[1] == 1 && this.battleParams[6] == 1) {
               this.gameState.queueAction(666, 3, this.battleParams[2]);
            }
            return;
         }
      }
   }

   /**
    * Writes back four army slots from the BattleScreen side data. Values [0] and [1] are kept only
    * when both are at least 1 and [9] is nonzero; otherwise the slot is emptied.
    */
   private void applyHeroArmy(int side, int unit) {
      for(int slot = 0; slot < 4; ++slot) {
         if(this.battle.slotData[side][slot][1] >= 1 && this.battle.slotData[side][slot][0] >= 1 && this.battle.slotData[side][slot][9] != 0) {
            this.gameState.units[unit].entries[slot][0] = this.battle.slotData[side][slot][0];
            this.gameState.units[unit].entries[slot][1] = this.battle.slotData[side][slot][1];
         } else {
            this.gameState.units[unit].entries[slot][0] = 0;
            this.gameState.units[unit].entries[slot][1] = 0;
         }
      }

   }

   /**
    * Same rule as applyHeroArmy, applied to a city garrison, which has five slots.
    */
   private void applyCityGarrison(int side, int card) {
      for(int slot = 0; slot < 5; ++slot) {
         if(this.battle.slotData[side][slot][1] >= 1 && this.battle.slotData[side][slot][0] >= 1 && this.battle.slotData[side][slot][9] != 0) {
            this.gameState.cards[card].itemCounts[slot][0] = this.battle.slotData[side][slot][0];
            this.gameState.cards[card].itemCounts[slot][1] = this.battle.slotData[side][slot][1];
         } else {
            this.gameState.cards[card].itemCounts[slot][0] = 0;
            this.gameState.cards[card].itemCounts[slot][1] = 0;
         }
      }

   }

   /**
    * Starts a loading screen toward next. It resets the bar, picks music by target (track 1 map, 2
    * city, 3 battle), loads a random tip 0..23 and sets phase to 1; updateFrame switches to next
    * later.
    */
   private void beginTransition(short next) {
      this.loadPercent = 0;
      this.nextPhase = next;
      switch(next) {
      case 2:
         this.sound.playTrack(1);
         break;
      case 3:
         this.sound.playTrack(2);
         break;
      case 4:
         this.sound.playTrack(3);
         break;
      default:
         break;
      }

      this.gameText.loadResource(new StringBuffer().append(this.gameText.tipPath).append(String.valueOf(randomInt(24))).toString());
      this.phase = 1;
   }

   private void updateFrame() {
      switch(this.phase) {
      case 1:
         // The bar only rises as far as UiGraphics reports, so a slow load holds it back; from 0
         // it needs 50 frames to reach the threshold.
         if(this.loadPercent < this.sprites.loadProgress) {
            ++this.loadPercent;
         }

         if(this.loadPercent >= 50 && this.sprites.loadProgress >= 50) {
            this.phase = this.nextPhase;
            return;
         }
         break;
      case 2:
      case 3:
         this.sprites.updateSprites();
         this.gameState.updateTurn();
         // A pendingAttack code of 2 starts a siege and 4 a hero battle; applyBattleResult clears
         // it afterwards.
         if(this.gameState.pendingAttack[0] == 2) {
            this.startSiegeBattle(this.gameState.pendingAttack[1], this.gameState.pendingAttack[2]);
         }

         if(this.gameState.pendingAttack[0] == 4) {
            this.startBattle(this.gameState.pendingAttack[1], this.gameState.pendingAttack[2]);
         }

         // With an action dialog open, or while the camera follows a hero, held directions do not
         // move the camera.
         if(this.gameState.actionState[0] != 0) {
            return;
         }

         if(this.gameState.freeView == 0) {
            this.gameState.centerOnHero();
            return;
         }

         // Each held direction shifts the camera 32 px per frame, which is 640 px a second at 50
         // ms frames.
         if(this.dirUp == 1) {
            this.gameState.cameraY -= 32; // перемещение камеры по карте вверх
         }

         if(this.dirDown == 1) {
            this.gameState.cameraY += 32; // перемещение камеры по карте вниз
         }

         if(this.dirLeft == 1) {
            this.gameState.cameraX -= 32; // перемещение камеры по карте влево
         }

         if(this.dirRight == 1) {
            this.gameState.cameraX += 32; // перемещение камеры по карте вправо
         }
         break;
      case 4:
         // A nonzero result ends the battle; applyBattleResult reads it back from battleParams[7].
         this.battleParams[7] = this.battle.updateBattle();
         if(this.battleParams[7] != 0) {
            this.applyBattleResult();
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws screen 4 by phase. Loading shows the tip inset 8 and 10 px inside viewRect and a bar
    * filled loadPercent*2 out of 100, so it is full at the 50 threshold. The other phases draw the
    * map, the city or the battle.
    */
   private void renderPhase(Graphics graphics) {
      switch(this.phase) {
      case 1:
         graphics.setColor(-12566464);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.gameText.drawText(graphics,
               this.gameState.viewRect[0] + 8,
               this.gameState.viewRect[1] + 10,
               this.gameState.viewRect[2] - 16,
               this.gameState.viewRect[3] - 20);
         this.sprites.drawBar(graphics, (this.screenWidth - 100) / 2, 250, 1, this.loadPercent * 2, 100);
         return;
      case 2:
         // A pending full redraw draws the map once and clears the flag. The map is then drawn
         // again when no action is open; otherwise the action overlay is drawn over it.
         if(this.gameState.needsRedraw) {
            this.gameState.drawMapLayer(graphics);
            this.gameState.needsRedraw = false;
         }

         if(this.gameState.getActionType() == 0) {
            this.gameState.drawMapLayer(graphics);
         } else {
            this.gameState.drawOverlay(graphics);
         }

         // The corner icon shows only while following a hero with no dialog open.
         if(this.gameState.getActionType() == 0 && this.gameState.freeView == 0) {
            graphics.drawImage(this.sprites.dd2Image, this.screenWidth - 26, this.screenHeight - 14, 0);
         }
         return;
      case 3:
         if(this.gameState.needsRedraw) {
            this.gameState.drawCityLayer(graphics);
            this.gameState.needsRedraw = false;
         }

         if(this.gameState.getActionType() == 0) {
            this.gameState.drawCityLayer(graphics);
         } else {
            this.gameState.drawOverlay(graphics);
         }

         this.gameText.drawMessage(graphics);
         if(this.gameState.getActionType() == 0) {
            graphics.drawImage(this.sprites.dd3Image, this.screenWidth - 26, this.screenHeight - 34, 0);
         }
         return;
      case 4:
         this.battle.render(graphics);
         return;
      default:
         return;
      }

   }

   /**
    * Up inside the game, by phase and then by open action. On the idle map it steps the selected
    * hero north unless in free view; a step returning 0 sets the walking pose, and meeting another
    * hero opens action 555.
    */
   private void actionUp() {
      switch(this.phase) {
      case 2:
         switch(this.gameState.getActionType()) {
         case 0:
            if(this.gameState.freeView == 1) {
               return;
            }

            // The selected hero is the player's totals entry at choiceA. tryStep directions are 1
            // up, 2 down, 3 left, 4 right, and on success the poses set are 1, 3, 7 and 5.
            if(this.gameState.tryStep(this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA], 1) == 0) {
               this.gameState.heroes[this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]].setPose(1);
            }

            if(this.gameState.blockingHero > 0) {
               this.gameState.queueAction(555, 3, this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]);
               return;
            }
            break;
         case 350:
            // In quantity pickers, up jumps the count [3] to the maximum [2] and recomputes [5] as
            // count times the per-unit value [4].
            if(this.gameState.actionState[3] == 0) {
               this.gameState.picker[3] = this.gameState.picker[2];
               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
               return;
            }
            break;
         case 500:
            if(this.gameState.mapMenuRow > 0) {
               --this.gameState.mapMenuRow;
               this.gameState.mapMenuChoice = 0;
               return;
            }
            break;
         case 501:
            if(this.gameState.heroScreenRow > 0) {
               --this.gameState.heroScreenRow;
               this.gameState.heroScreenSlot = 0;
            }
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(this.gameState.getActionType()) {
         case 0:
            // City menu rows clamp at 0 going up, while buildRow wraps in 0..3, the market index
            // in 0..3 and the artifact index in 0..4.
            --this.gameState.menuRow;
            if(this.gameState.menuRow < 0) {
               this.gameState.menuRow = 0;
            }
            break;
         case 401:
            --this.gameState.buildRow;
            if(this.gameState.buildRow < 0) {
               this.gameState.buildRow = 3;
            }
            break;
         case 412:
            if(this.gameState.actionState[3] == 0) {
               this.gameState.picker[3] = this.gameState.picker[2];
               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
            }
            break;
         case 441:
            --this.gameState.marketIndex;
            if(this.gameState.marketIndex < 0) {
               this.gameState.marketIndex = 3;
            }
            break;
         case 442:
         case 443:
            if(this.gameState.actionState[3] == 0) {
               this.gameState.picker[3] = this.gameState.picker[2];
               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
            }
            break;
         case 451:
            --this.gameState.priceIndex;
            if(this.gameState.priceIndex < 0) {
               this.gameState.priceIndex = 4;
            }

            // Artifact ids are 36 plus priceIndex, so the shop covers items 36..40; the
            // description reloads on each move.
            this.gameText.loadResource(new StringBuffer().append(this.gameText.itemPath).append(String.valueOf(36 + this.gameState.priceIndex)).toString());
            break;
         default:
            break;
         }
         return;
      case 4:
         this.battle.cursorUp();
         return;
      default:
         break;
      }

   }

   /**
    * Down steps the hero south and, in many map dialogs, sets actionState[3] to 1. It also applies
    * the reward dialogs 514..516, closes the notices 601, 602 and 630, and on 644/655 leaves the
    * level for the main menu.
    */
   private void actionDown() {
      switch(this.phase) {
      case 2:
         switch(this.gameState.getActionType()) {
         case 0:
            if(this.gameState.freeView == 1) {
               return;
            }

            if(this.gameState.tryStep(this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA], 2) == 0) {
               this.gameState.heroes[this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]].setPose(3);
            }

            if(this.gameState.blockingHero > 0) {
               this.gameState.queueAction(555, 3, this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]);
               return;
            }
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 124:
         case 127:
         case 200:
         case 201:
         case 202:
         case 222:
         case 301:
         case 302:
         case 303:
         case 304:
         case 305:
         case 306:
         case 307:
         case 314:
         case 315:
            this.gameState.actionState[3] = 1;
            break;
         // Finishing here needs card 1 unlocked. If it is locked, overlay 301 opens with text page
         // 1, and paying there unlocks it and finishes the level.
         case 203:
            if(this.progress.unlockedCards[1] != 1) {
               this.loadTextPage(1);
               this.screenId = 301;
               return;
            }

            this.gameState.finishLevel();
            return;
         case 350:
            if(this.gameState.actionState[3] == 0) {
               this.gameState.actionState[3] = 1;
            }
            break;
         case 500:
            if(this.gameState.mapMenuRow < 5) {
               ++this.gameState.mapMenuRow;
               this.gameState.mapMenuChoice = 0;
               return;
            }
            break;
         case 501:
            if(this.gameState.heroScreenRow < 2) {
               ++this.gameState.heroScreenRow;
               this.gameState.heroScreenSlot = 0;
               return;
            }
            break;
         case 514:
            // Reward dialogs queued by applyBattleResult: the item id, gold amount or resource
            // index was stored in actionState[4].
            this.gameState.units[this.gameState.actionState[2]].gainItem(this.gameState.actionState[4]);
            this.gameState.actionState[0] = 0;
            break;
         case 515:
            this.gameState.players[this.gameState.activePlayer].stats[0] += this.gameState.actionState[4];
            this.gameState.actionState[0] = 0;
            break;
         case 516:
            // For 516, actionState[4] is a stats index, so that one stat gains 50.
            this.gameState.players[this.gameState.activePlayer].stats[this.gameState.actionState[4]] += 50;
            this.gameState.actionState[0] = 0;
            break;
         case 601:
         case 602:
         case 630:
            this.gameState.actionState[0] = 0;
            break;
         case 644:
         case 655:
            this.gameState.actionState[0] = 0;
            this.sprites.loadScene(0);
            this.setScreen((short)2);
            return;
         default:
            break;
         }
         break;
      case 3:
         switch(this.gameState.getActionType()) {
         case 0:
            // With a hero in the city the menu has rows 0..2. Without one, down always lands on
            // row 1, so row 2 is only reachable with a hero.
            ++this.gameState.menuRow;
            if(this.gameState.cityHero > 0) {
               if(this.gameState.menuRow > 2) {
                  this.gameState.menuRow = 2;
               }
               break;
            }

            this.gameState.menuRow = 1;
            break;
         case 307:
         case 308:
         case 309:
         case 431:
            this.gameState.actionState[3] = 1;
            break;
         case 401:
            ++this.gameState.buildRow;
            if(this.gameState.buildRow > 3) {
               this.gameState.buildRow = 0;
            }
            break;
         case 402:
            // When the chosen building's flag is not 1, down returns to the build grid.
            if(this.gameState.buildCells[1][this.gameState.actionState[4]] != 1) {
               this.gameState.queueAction(401, 3, 1);
            }
            break;
         case 411:
            // slotGrid[2] holds the recruits left in the selected dwelling. With none left a
            // notice appears; otherwise a tryRecruit result of 0 opens picker 412.
            if(this.gameState.cards[this.gameState.selectedCity].slotGrid[2][this.gameState.cards[this.gameState.selectedCity].selectedSlot] < 1) {
               this.gameText.showMessage("Пополнение на след. неделе");
               break;
            }

            if(0 == this.gameState.tryRecruit(412, this.gameState.cards[this.gameState.selectedCity].slotGrid[0][this.gameState.cards[this.gameState.selectedCity].selectedSlot], this.gameState.selectedCity,
                  this.gameState.cards[this.gameState.selectedCity].slotGrid[2][this.gameState.cards[this.gameState.selectedCity].selectedSlot])) {
               this.gameState.queueAction(412, 3, 1);
            }
            break;
         case 412:
         case 442:
         case 443:
            if(this.gameState.actionState[3] == 0) {
               this.gameState.actionState[3] = 1;
            }
            break;
         case 441:
            ++this.gameState.marketIndex;
            if(this.gameState.marketIndex > 3) {
               this.gameState.marketIndex = 0;
            }
            break;
         case 451:
            ++this.gameState.priceIndex;
            if(this.gameState.priceIndex > 4) {
               this.gameState.priceIndex = 0;
            }

            this.gameText.loadResource(new StringBuffer().append(this.gameText.itemPath).append(String.valueOf(36 + this.gameState.priceIndex)).toString());
            break;
         default:
            break;
         }
         return;
      case 4:
         this.battle.cursorDown();
         return;
      default:
         break;
      }

   }

   /**
    * Left steps the hero west, takes the first option of most map dialogs (fight, enter, accept,
    * learn) and adjusts pickers and city menus.
    */
   private void actionLeft() {
      switch(this.phase) {
      case 2:
         switch(this.gameState.getActionType()) {
         case 0:
            if(this.gameState.freeView == 1) {
               return;
            }

            if(this.gameState.tryStep(this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA], 3) == 0) {
               this.gameState.heroes[this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]].setPose(7);
            }

            if(this.gameState.blockingHero > 0) {
               this.gameState.queueAction(555, 3, this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]);
               return;
            }
            break;
         case 6:
         case 117:
         case 118:
         case 119:
         case 120:
         case 121:
         case 122:
         case 123:
            this.gameState.actionState[3] = 1;
            return;
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
            // Actions 12..27 are creature stacks whose type is the action minus 11, so 12 gives
            // type 1 and 27 type 16. With actionState[4] at 0, left fights the stack; at 1 the
            // stack is added to the hero and the object is taken.
            if(this.gameState.actionState[4] == 0) {
               this.startCreatureBattle(this.gameState.actionState[2], this.gameState.getActionType() - 11, this.gameState.levelLayers[this.gameState.level].rows[this.gameState.actionState[0]][3]);
            }

            if(this.gameState.actionState[4] == 1) {
               this.gameState.units[this.gameState.actionState[2]].addStack(this.gameState.getActionType() - 11, this.gameState.levelLayers[this.gameState.level].rows[this.gameState.actionState[0]][3]);
               this.gameState.takeObjectAndEnd();
            }
            break;
         // Action 100 is a city site: a city with the arriving hero's owner is entered, and any
         // other city is besieged. A cityAtSite result below 1 means no city, and the dialog just
         // closes.
         case 100:
            this.gameState.selectedCity = this.gameState.cityAtSite(this.gameState.actionState[0]);
            this.gameState.actionState[0] = 0;
            if(this.gameState.selectedCity < 1) {
               return;
            }

            if(this.gameState.units[this.gameState.actionState[2]].owner == this.gameState.cards[this.gameState.selectedCity].owner) {
               this.gameState.cards[this.gameState.selectedCity].refreshBuildingCells();
               this.gameState.cityHero = this.gameState.actionState[2];
               this.gameState.enterCity(this.gameState.selectedCity, this.gameState.cityHero);
               this.beginTransition((short)3);
               this.sprites.loadScene(2);
               return;
            }

            this.startSiegeBattle(this.gameState.actionState[2], this.gameState.selectedCity);
            return;
         case 114:
         case 115:
         case 116:
            // Guarded sites fight the creature type and count held in columns 5 and 6 of their
            // levelData row.
            this.startCreatureBattle(this.gameState.actionState[2], this.gameState.levelData[this.gameState.level].rows[this.gameState.actionState[0]][5], this.gameState.levelData[this.gameState.level].rows[this.gameState.actionState[0]][6]);
            return;
         case 350:
            // In the picker, left lowers the count toward 0; when actionState[3] is 2 it moves on
            // to 3 instead.
            if(this.gameState.actionState[3] == 0) {
               if(this.gameState.picker[3] > 0) {
                  --this.gameState.picker[3];
               }

               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
               return;
            }

            if(this.gameState.actionState[3] == 2) {
               this.gameState.actionState[3] = 3;
               return;
            }
            break;
         case 500:
            // Menu 500 keeps choices within the city count for row 0 and within the hero count for
            // rows 1 and 2.
            if(this.gameState.mapMenuRow == 0 && this.gameState.mapMenuCities > 0 && this.gameState.mapMenuChoice > 0) {
               --this.gameState.mapMenuChoice;
            }

            if(this.gameState.mapMenuRow == 1 && this.gameState.mapMenuHeroes > 0 && this.gameState.mapMenuChoice > 0) {
               --this.gameState.mapMenuChoice;
            }

            if(this.gameState.mapMenuRow == 2 && this.gameState.mapMenuHeroes > 0 && this.gameState.mapMenuChoice > 0) {
               --this.gameState.mapMenuChoice;
               return;
            }
            break;
         case 501:
            if(this.gameState.heroScreenSlot > 0) {
               --this.gameState.heroScreenSlot;
               return;
            }
            break;
         case 555:
            // Action 555 is the meeting with blockingHero: left starts the battle and right
            // dismisses it.
            this.startBattle(this.gameState.actionState[2], this.gameState.blockingHero);
            return;
         case 666:
            this.gameState.units[this.gameState.actionState[2]].learnSkill(this.gameState.units[this.gameState.actionState[2]].choiceA, 1);
            this.gameState.actionState[0] = 0;
            return;
         default:
            break;
         }
         break;
      case 3:
         switch(this.gameState.getActionType()) {
         case 0:
            // City menu row entries wrap: [0] is the current entry and [1] the highest.
            --this.gameState.menuTable[this.gameState.menuRow][0];
            if(this.gameState.menuTable[this.gameState.menuRow][0] < 0) {
               this.gameState.menuTable[this.gameState.menuRow][0] = this.gameState.menuTable[this.gameState.menuRow][1];
            }
            return;
         case 401:
            --this.gameState.buildColumn;
            if(this.gameState.buildColumn < 0) {
               this.gameState.buildColumn = 2;
               break;
            }
            return;
         case 402:
            // Left on a building whose flag is 1 builds it, refreshes the grid and closes the
            // dialog.
            if(this.gameState.buildCells[1][this.gameState.actionState[4]] == 1) {
               this.gameState.build(this.gameState.selectedCity, this.gameState.buildCells[0][this.gameState.actionState[4]]);
               this.gameState.cards[this.gameState.selectedCity].refreshBuildingCells();
               this.gameState.actionState[0] = 0;
            }
            return;
         case 411:
            this.gameState.cycleDwelling(0);
            break;
         case 412:
            if(this.gameState.actionState[3] == 0) {
               if(this.gameState.picker[3] > 0) {
                  --this.gameState.picker[3];
               }

               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
            } else if(this.gameState.actionState[3] == 2) {
               this.gameState.actionState[3] = 3;
            }
            return;
         case 421:
            this.gameState.actionState[3] = 1;
            return;
         case 441:
            // Left selects buying and right selects selling; fire then calls tryBuy or trySell to
            // match.
            this.gameState.marketSell = 0;
            break;
         case 442:
         case 443:
            if(this.gameState.actionState[3] == 0) {
               if(this.gameState.picker[3] > 0) {
                  --this.gameState.picker[3];
               }

               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
            } else if(this.gameState.actionState[3] == 2) {
               this.gameState.actionState[3] = 3;
            }
            return;
         default:
            return;
         }
         break;
      case 4:
         this.battle.cursorLeft();
         return;
      default:
         break;
      }

   }

   /**
    * Right steps the hero east, declines or dismisses map dialogs, raises picker counts up to the
    * maximum and mirrors the city cases of actionLeft.
    */
   private void actionRight() {
      switch(this.phase) {
      case 2:
         switch(this.gameState.getActionType()) {
         case 0:
            if(this.gameState.freeView == 1) {
               return;
            }

            if(this.gameState.tryStep(this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA], 4) == 0) {
               this.gameState.heroes[this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]].setPose(5);
            }

            if(this.gameState.blockingHero > 0) {
               this.gameState.queueAction(555, 3, this.gameState.players[this.gameState.activePlayer].totals[this.gameState.players[this.gameState.activePlayer].choiceA]);
               return;
            }
            break;
         case 6:
         case 114:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
         case 121:
         case 122:
         case 123:
            // These dialogs record the right choice as actionState[3] = 2. Guarded sites 114..116
            // are declined here, while left fights them.
            this.gameState.actionState[3] = 2;
            return;
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
            // Declining a creature stack: with actionState[4] at 0 the dialog simply closes, and
            // with 1 the object is taken anyway.
            if(this.gameState.actionState[4] == 0) {
               this.gameState.actionState[0] = 0;
            }

            if(this.gameState.actionState[4] == 1) {
               this.gameState.takeObjectAndEnd();
            }
            break;
         case 100:
            this.gameState.actionState[0] = 0;
            return;
         case 350:
            if(this.gameState.actionState[3] == 0) {
               if(this.gameState.picker[3] < this.gameState.picker[2]) {
                  ++this.gameState.picker[3];
               }

               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
               return;
            }

            if(this.gameState.actionState[3] == 2) {
               this.gameState.actionState[3] = 0;
               return;
            }
            break;
         case 500:
            if(this.gameState.mapMenuRow == 0 && this.gameState.mapMenuCities > 0 && this.gameState.mapMenuChoice < this.gameState.mapMenuCities - 1) {
               ++this.gameState.mapMenuChoice;
            }

            if(this.gameState.mapMenuRow == 1 && this.gameState.mapMenuHeroes > 0 && this.gameState.mapMenuChoice < this.gameState.mapMenuHeroes - 1) {
               ++this.gameState.mapMenuChoice;
            }

            if(this.gameState.mapMenuRow == 2 && this.gameState.mapMenuHeroes > 0 && this.gameState.mapMenuChoice < this.gameState.mapMenuHeroes - 1) {
               ++this.gameState.mapMenuChoice;
               return;
            }
            break;
         case 501:
            // Hero screen slot limits per row: 0..5, 0..7 and 0..9.
            if(this.gameState.heroScreenRow == 0 && this.gameState.heroScreenSlot < 5) {
               ++this.gameState.heroScreenSlot;
            }

            if(this.gameState.heroScreenRow == 1 && this.gameState.heroScreenSlot < 7) {
               ++this.gameState.heroScreenSlot;
            }

            if(this.gameState.heroScreenRow == 2 && this.gameState.heroScreenSlot < 9) {
               ++this.gameState.heroScreenSlot;
               return;
            }
            break;
         case 555:
            this.gameState.actionState[0] = 0;
            return;
         case 666:
            this.gameState.units[this.gameState.actionState[2]].learnSkill(this.gameState.units[this.gameState.actionState[2]].choiceB, 1);
            this.gameState.actionState[0] = 0;
            return;
         default:
            break;
         }
         break;
      case 3:
         switch(this.gameState.getActionType()) {
         case 0:
            ++this.gameState.menuTable[this.gameState.menuRow][0];
            if(this.gameState.menuTable[this.gameState.menuRow][0] > this.gameState.menuTable[this.gameState.menuRow][1]) {
               this.gameState.menuTable[this.gameState.menuRow][0] = 0;
            }
            return;
         case 401:
            ++this.gameState.buildColumn;
            if(this.gameState.buildColumn > 2) {
               this.gameState.buildColumn = 0;
               break;
            }
            return;
         case 402:
            // Right on a building whose flag is 1 goes back to the grid without building.
            if(this.gameState.buildCells[1][this.gameState.actionState[4]] == 1) {
               this.gameState.queueAction(401, 3, 1);
               break;
            }
            return;
         case 411:
            this.gameState.cycleDwelling(1);
            break;
         case 412:
            if(this.gameState.actionState[3] == 0) {
               if(this.gameState.picker[3] < this.gameState.picker[2]) {
                  ++this.gameState.picker[3];
               }

               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
            } else if(this.gameState.actionState[3] == 2) {
               this.gameState.actionState[3] = 0;
            }
            return;
         case 421:
            this.gameState.actionState[0] = 0;
            return;
         case 441:
            this.gameState.marketSell = 1;
            break;
         case 442:
         case 443:
            if(this.gameState.actionState[3] == 0) {
               if(this.gameState.picker[3] < this.gameState.picker[2]) {
                  ++this.gameState.picker[3];
               }

               this.gameState.picker[5] = this.gameState.picker[3] * this.gameState.picker[4];
            } else if(this.gameState.actionState[3] == 2) {
               this.gameState.actionState[3] = 0;
            }
            return;
         default:
            return;
         }
         break;
      case 4:
         this.battle.cursorRight();
         return;
      default:
         break;
      }

   }

   /**
    * Fire inside the game. On the idle map it opens the map menu, and in menu 500 each row acts on
    * mapMenuChoice. In a city it runs the open dialog's confirm or the chosen city menu entry; in
    * battle it forwards to the BattleScreen.
    */
   private void confirmAction() {
      int actionType = this.gameState.getActionType();
      switch(this.phase) {
      case 2:
         switch(this.gameState.getActionType()) {
         case 0:
            this.gameState.openMenu();
            return;
         case 500:
            switch(this.gameState.mapMenuRow) {
            case 0:
               // The player's choiceB lists city ids, so the chosen entry becomes the selected
               // city, and its resident hero, if any, becomes the city hero.
               this.gameState.selectedCity = this.gameState.players[this.gameState.activePlayer].choiceB[this.gameState.mapMenuChoice];
               this.gameState.cityHero = this.gameState.heroInCity(this.gameState.selectedCity);
               this.gameState.actionState[0] = 0;
               this.gameState.cards[this.gameState.selectedCity].refreshBuildingCells();
               this.beginTransition((short)3);
               this.sprites.loadScene(2);
               return;
            case 1:
               if(this.gameState.players[this.gameState.activePlayer].slotCount < 1) {
                  this.gameState.queueAction(314, 3, 1);
                  return;
               }

               // There is no break: after selecting the hero, control falls into the close-menu
               // step of row 5.
               this.gameState.players[this.gameState.activePlayer].choiceA = this.gameState.mapMenuChoice;
               this.gameState.freeView = 0;
            case 5:
               this.gameState.actionState[0] = 0;
               return;
            case 2:
               if(this.gameState.players[this.gameState.activePlayer].slotCount < 1) {
                  this.gameState.queueAction(314, 3, 1);
                  return;
               }

               this.gameState.queueAction(501, 3, this.gameState.players[this.gameState.activePlayer].totals[this.gameState.mapMenuChoice]);
               return;
            // Row 3 toggles between following a hero and free view; without heroes, following is
            // refused with action 314.
            case 3:
               this.gameState.actionState[0] = 0;
               if(this.gameState.freeView == 0) {
                  this.gameState.freeView = 1;
                  return;
               }

               if(this.gameState.players[this.gameState.activePlayer].slotCount > 0) {
                  this.gameState.freeView = 0;
                  return;
               }

               this.gameState.queueAction(314, 3, 1);
               return;
            case 4:
               this.gameState.queueAction(600, 3, 1);
               return;
            default:
               return;
            }
         case 501:
            this.gameState.moveArtifact(this.gameState.actionState[2]);
            break;
         default:
            break;
         }
         break;
      case 3:
         // Both checks use actionType as read on entry, so a dialog queued in the first block does
         // not also trigger the menu block below.
         if(actionType > 0) {
            switch(actionType) {
            case 401:
               this.gameState.queueAction(402, 3, 1);
               break;
            case 441:
               if(this.gameState.marketSell == 0) {
                  if(this.gameState.tryBuy(442, this.gameState.marketIndex, this.gameState.activePlayer) == 0) {
                     this.gameState.queueAction(442, 3, 1);
                  }
                  break;
               }

               if(this.gameState.trySell(443, this.gameState.marketIndex, this.gameState.activePlayer) == 0) {
                  this.gameState.queueAction(443, 3, 1);
               }
               break;
            case 451:
               if(this.gameState.cityHero < 1) {
                  this.gameText.showMessage("В городе нет героя!");
                  break;
               }

               // The artifact purchase checks for a city hero and enough gold, then deducts the
               // price and gives item 36 + priceIndex to the city hero.
               if(this.gameState.players[this.gameState.activePlayer].stats[0] < this.gameState.prices[this.gameState.priceIndex]) {
                  this.gameText.showMessage("Недостаточно золота");
                  break;
               }

               this.gameState.players[this.gameState.activePlayer].stats[0] -= this.gameState.prices[this.gameState.priceIndex];
               this.gameState.units[this.gameState.cityHero].gainItem(this.gameState.priceIndex + 36);
               this.gameText.showMessage("Артефакт приобретен!");
               this.gameState.actionState[0] = 0;
               break;
            default:
               break;
            }
         }

         if(actionType == 0) {
            switch(this.gameState.menuRow) {
            case 0:
               // unlockFlags[1] marks which city menu entries are available. Locked entries 2..5
               // show a notice naming the missing building, and other locked entries do nothing.
               if(this.gameState.unlockFlags[1][this.gameState.menuTable[0][0]] != 1) {
                  String message;
                  switch(this.gameState.menuTable[0][0]) {
                  case 2:
                     message = "Нет таверны";
                     break;
                  case 3:
                     message = "Нет башни магов";
                     break;
                  case 4:
                     message = "Нет рынка";
                     break;
                  case 5:
                     message = "Нет торговцев артефактами";
                     break;
                  default:
                     return;
                  }

                  this.gameText.showMessage(message);
                  return;
               }

               switch(this.gameState.menuTable[0][0]) {
               case 0:
                  // Each entry opens its dialog; recruiting needs an active dwelling and the
                  // tavern a hireable hero, otherwise nothing happens. Entry 6 leaves the city for
                  // the map.
                  this.gameState.initBuildGrid();
                  this.gameState.queueAction(401, 3, 1);
                  return;
               case 1:
                  if(this.gameState.cards[this.gameState.selectedCity].countActive() > 0) {
                     this.gameState.queueAction(411, 3, 1);
                  }
                  return;
               case 2:
                  if(this.gameState.countHireableHeroes(this.gameState.activePlayer) > 0) {
                     this.gameState.queueAction(421, 3, 1);
                  }
                  return;
               case 3:
                  this.gameState.queueAction(431, 3, 1);
                  return;
               case 4:
                  this.gameState.queueAction(441, 3, 1);
                  return;
               case 5:
                  this.gameText.loadResource(new StringBuffer()
                     .append(this.gameText.itemPath)
                     .append(String.valueOf(this.gameState.priceIndex + 36)).toString());
                  this.gameState.queueAction(451, 3, 1);
                  return;
               case 6:
                  this.gameState.cityHero = 0;
                  this.gameState.leaveCity();
                  this.beginTransition((short)2);
                  this.sprites.loadScene(1);
                  return;
               default:
                  return;
               }
            case 1:
            case 2:
               this.gameState.moveStack();
               return;
            default:
               return;
            }
         }
         break;
      case 4:
         this.battle.confirm();
         return;
      default:
         break;
      }

   }

   /**
    * Right soft key inside the game. On the idle map while following a hero it opens item menu
    * 322, and in a city with no dialog it opens cost page 311. Dialogs close or step back to their
    * parent: 412 to 411, 442/443 to 441.
    */
   private void cancelAction() {
      int actionType = this.gameState.getActionType();
      switch(this.phase) {
      case 2:
         switch(actionType) {
         case 0:
            if(this.gameState.freeView == 0) {
               this.screenId = 322;
            }
            return;
         case 350:
         case 500:
         case 501:
            this.gameState.actionState[0] = 0;
            break;
         default:
            return;
         }
         break;
      case 3:
         switch(actionType) {
         case 0:
            this.loadTextPage(11);
            this.screenId = 311;
            return;
         case 401:
         case 411:
         case 441:
         case 451:
            this.gameState.actionState[0] = 0;
            return;
         case 412:
            this.gameState.actionState[0] = 411;
            return;
         case 442:
         case 443:
            this.gameState.actionState[0] = 441;
            return;
         default:
            return;
         }
      case 4:
         this.battle.cancel();
         return;
      default:
         break;
      }

   }

   /**
    * Value in 0..bound-1 from the shared generator; a negative draw is negated before the
    * remainder. Example: a draw of -7 with bound 5 gives 2.
    */
   public static int randomInt(int bound) {
      int value;
      if((value = random.nextInt()) < 0) {
         value = -value;
      }

      return value % bound;
   }

   /**
    * Value in min..max-1, or min itself when the range is empty or reversed.
    */
   public static int randomRange(int min, int max) {
      if(min >= max) {
         return min;
      } else {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      }
   }

   /**
    * Rebuilds object indexes on the grid from the loaded rows. Each row of layer table 0 writes
    * its row number into layer 1 at column [1], row [2], or clears that cell when [0] is 0. Each
    * levelData row with [0] above 0 is entered in layer 3, and row 0 of both tables is skipped.
    */
   private void restoreMapLayout() {
      int row;
      for(row = 1; row < this.gameState.levelLayers[0].rows.length; ++row) {
         if(this.gameState.levelLayers[0].rows[row][0] == 0) {
            this.gameState.gridLayers[1][this.gameState.levelLayers[0].rows[row][2]][this.gameState.levelLayers[0].rows[row][1]] = 0;
         } else {
            this.gameState.gridLayers[1][this.gameState.levelLayers[0].rows[row][2]][this.gameState.levelLayers[0].rows[row][1]] = (byte)row;
         }
      }

      for(row = 1; row < this.gameState.levelData[0].rows.length; ++row) {
         if(this.gameState.levelData[0].rows[row][0] > 0) {
            this.gameState.gridLayers[3][this.gameState.levelData[0].rows[row][2]][this.gameState.levelData[0].rows[row][1]] = (byte)row;
         }
      }

   }

   /**
    * Serialises the level into one record of slot store 1..3, in a fixed order that loadGame reads
    * back identically. The order is an 8-byte header, levelData rows and flags, layer table rows,
    * bit-packed layer 4 flags, item level indexes, cards, units and players. Wider values are
    * written low byte first. The slot summary is updated only after the store write succeeds.
    */
   private void saveGame(int slot) {
      if(this.gameState != null && slot >= 1) {
         // Fixed buffer of 15360 bytes; offset counts what is filled, and only that many bytes are
         // stored.
         byte[] data = new byte[15360];

         try {
            int offset = 0;
            RecordStore store = RecordStore.openRecordStore(this.recordStoreNames[slot], true);
            // Header bytes 0..7. offset is kept in step with the fixed indexes, so the loops below
            // continue at 8.
            data[0] = (byte)this.gameState.worldId;
            ++offset;
            data[1] = (byte)this.gameState.level;
            ++offset;
            data[2] = (byte)this.gameState.selectedCity;
            ++offset;
            data[3] = (byte)this.gameState.cityHero;
            ++offset;
            data[4] = (byte)this.gameState.turn;
            ++offset;
            data[5] = (byte)this.gameState.weekNumber;
            ++offset;
            data[6] = (byte)this.gameState.cursorIndex;
            ++offset;
            data[7] = (byte)this.gameState.freeView;
            ++offset;

            for(int row = 0; row < this.gameState.levelData[0].rows.length; ++row) {
               for(int col = 0; col < this.gameState.levelData[0].rows[row].length; ++col) {
                  data[offset] = (byte)this.gameState.levelData[0].rows[row][col];
                  ++offset;
               }

               for(int col = 0; col < this.gameState.levelData[0].flags[row].length; ++col) {
                  data[offset] = this.gameState.levelData[0].flags[row][col];
                  ++offset;
               }
            }

            for(int row = 0; row < this.gameState.levelLayers[0].rows.length; ++row) {
               for(int col = 0; col < this.gameState.levelLayers[0].rows[row].length; ++col) {
                  data[offset] = (byte)this.gameState.levelLayers[0].rows[row][col];
                  ++offset;
               }
            }

            // клетки слоя 4 упаковываются по одному биту, по 8 клеток в байт
            int bitCount = 0;
            byte packed = 0;

            // Only the 100 flag of each cell is saved (> 99); loadGame adds unit ids back from
            // unit positions. Each flagged cell adds 1, and the byte shifts left after every cell
            // but the eighth, so the first cell of a group ends in bit 7. Example: flags
            // 1,0,0,0,0,0,0,1 store 0x81.
            for(int row = 0; row < this.gameState.mapRows; ++row) {
               for(int col = 0; col < this.gameState.mapCols; ++col) {
                  if(this.gameState.gridLayers[4][row][col] > 99) {
                     ++packed;
                  }

                  byte nextPacked;
                  if(++bitCount == 8) {
                     data[offset] = packed;
                     ++offset;
                     bitCount = 0;
                     nextPacked = 0;
                  } else {
                     nextPacked = (byte)(packed << 1);
                  }

                  packed = nextPacked;
               }
            }

            for(int index = 0; index < this.gameState.levelIndexes.length; ++index) {
               data[offset] = (byte)this.gameState.levelIndexes[index];
               ++offset;
            }

            for(int card = 0; card < this.gameState.cards.length; ++card) {
               data[offset] = (byte)this.gameState.cards[card].owner;
               ++offset;
               data[offset] = (byte)this.gameState.cards[card].score;
               ++offset;
               data[offset] = (byte)this.gameState.cards[card].lastBuildTurn;
               ++offset;
               data[offset] = (byte)this.gameState.cards[card].siteRow;
               ++offset;
               data[offset] = (byte)this.gameState.cards[card].selectedSlot;
               ++offset;
               data[offset] = (byte)this.gameState.cards[card].multiplier;
               ++offset;

               for(int k = 0; k < this.gameState.cards[card].cardFlags.length; ++k) {
                  data[offset] = this.gameState.cards[card].cardFlags[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.cards[card].cardTimers.length; ++k) {
                  data[offset] = (byte)this.gameState.cards[card].cardTimers[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.cards[card].cardIndexBySlot.length; ++k) {
                  data[offset] = (byte)this.gameState.cards[card].cardIndexBySlot[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.cards[card].slotGrid.length; ++k) {
                  for(int m = 0; m < this.gameState.cards[card].slotGrid[k].length; ++m) {
                     data[offset] = (byte)this.gameState.cards[card].slotGrid[k][m];
                     ++offset;
                  }
               }

               for(int k = 0; k < this.gameState.cards[card].itemCounts.length; ++k) {
                  data[offset] = (byte)this.gameState.cards[card].itemCounts[k][0];
                  ++offset;
                  data[offset] = (byte)this.gameState.cards[card].itemCounts[k][1];
                  ++offset;
                  // Counts take two bytes, low first; loadGame rebuilds them with the high byte
                  // sign-extended.
                  data[offset] = (byte)(this.gameState.cards[card].itemCounts[k][1] >> 8);
                  ++offset;
               }
            }

            for(int unit = 0; unit < this.gameState.units.length; ++unit) {
               data[offset] = this.gameState.units[unit].multiplierA;
               ++offset;
               data[offset] = this.gameState.units[unit].multiplierB;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].owner;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].level;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].choiceA;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].choiceB;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].dueTurns;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].posX;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].posY;
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].hp;
               ++offset;
               // hp and mp take two bytes each, stats[2] and stats[3] four bytes, and the
               // remaining stats one byte each.
               data[offset] = (byte)(this.gameState.units[unit].hp >> 8);
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].mp;
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].mp >> 8);
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].stats[0];
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].stats[1];
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].stats[2];
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].stats[2] >> 8);
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].stats[2] >> 16);
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].stats[2] >> 24);
               ++offset;
               data[offset] = (byte)this.gameState.units[unit].stats[3];
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].stats[3] >> 8);
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].stats[3] >> 16);
               ++offset;
               data[offset] = (byte)(this.gameState.units[unit].stats[3] >> 24);
               ++offset;

               for(int k = 4; k < this.gameState.units[unit].stats.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].stats[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].totals.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].totals[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].slotIds.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].slotIds[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].levels.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].levels[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].abilities.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].abilities[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].traits.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].traits[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].bag.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].bag[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].groupSlots.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].groupSlots[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].entries.length; ++k) {
                  data[offset] = (byte)this.gameState.units[unit].entries[k][0];
                  ++offset;
                  data[offset] = (byte)this.gameState.units[unit].entries[k][1];
                  ++offset;
                  data[offset] = (byte)(this.gameState.units[unit].entries[k][1] >> 8);
                  ++offset;
               }
            }

            for(int player = 0; player < this.gameState.players.length; ++player) {
               data[offset] = this.gameState.players[player].multiplierA;
               ++offset;
               data[offset] = (byte)this.gameState.players[player].slotCount;
               ++offset;
               data[offset] = (byte)this.gameState.players[player].choiceA;
               ++offset;
               data[offset] = (byte)this.gameState.players[player].eliminated;
               ++offset;
               data[offset] = (byte)this.gameState.players[player].dayCount;
               ++offset;
               data[offset] = (byte)this.gameState.players[player].spareBuffer;
               ++offset;
               data[offset] = this.gameState.players[player].multiplierB;
               ++offset;
               data[offset] = this.gameState.players[player].upgradeA;
               ++offset;
               data[offset] = this.gameState.players[player].spareCountA;
               ++offset;

               // Player stats take four bytes each, low byte first. Example: 100000 is stored as
               // A0 86 01 00.
               for(int k = 0; k < this.gameState.players[player].stats.length; ++k) {
                  data[offset] = (byte)this.gameState.players[player].stats[k];
                  ++offset;
                  data[offset] = (byte)(this.gameState.players[player].stats[k] >> 8);
                  ++offset;
                  data[offset] = (byte)(this.gameState.players[player].stats[k] >> 16);
                  ++offset;
                  data[offset] = (byte)(this.gameState.players[player].stats[k] >> 24);
                  ++offset;
               }

               for(int k = 0; k < this.gameState.players[player].totals.length; ++k) {
                  data[offset] = (byte)this.gameState.players[player].totals[k];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.players[player].choiceB.length; ++k) {
                  data[offset] = (byte)this.gameState.players[player].choiceB[k];
                  ++offset;
               }
            }

            // Record 1 is overwritten when it exists and created otherwise, so each store holds a
            // single record.
            if(store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, offset);
            } else {
               store.addRecord(data, 0, offset);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            // Any failure returns before the slot summary changes, so the slot list keeps showing
            // the previous state.
            return;
         }

         // Slot summary columns: [0] chapter, [1] active player, [2] difficulty, which
         // startLevel(1) and drawSaveSlots read back.
         this.progress.saveSlotInfo[slot - 1][0] = (byte)this.gameState.chapter;
         this.progress.saveSlotInfo[slot - 1][1] = (byte)this.gameState.activePlayer;
         this.progress.saveSlotInfo[slot - 1][2] = (byte)this.gameState.difficultyLevel;
         this.saveProgress();
      }
   }

   /**
    * Reads the record saveGame wrote into the already set-up gameState, field by field in the same
    * order. Single bytes are masked to 0..255 and wider values rebuilt low byte first. Errors are
    * swallowed, leaving whatever was read so far, and the active player's hero faces are loaded
    * afterwards either way.
    */
   private void loadGame(int slot) {
      if(slot < 1) {
         return;
      }

      try {
         RecordStore store;
         // Opening with create true makes an empty store for a missing slot, which then loads
         // nothing.
         if((store = RecordStore.openRecordStore(this.recordStoreNames[slot], true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            int offset = 0;
            this.gameState.worldId = record[0] & 255;
            ++offset;
            this.gameState.level = record[1] & 255;
            ++offset;
            this.gameState.selectedCity = record[2] & 255;
            ++offset;
            this.gameState.cityHero = record[3] & 255;
            ++offset;
            this.gameState.turn = record[4] & 255;
            ++offset;
            this.gameState.weekNumber = record[5] & 255;
            ++offset;
            this.gameState.cursorIndex = record[6] & 255;
            ++offset;
            this.gameState.freeView = record[7] & 255;
            ++offset;

            for(int row = 0; row < this.gameState.levelData[0].rows.length; ++row) {
               for(int col = 0; col < this.gameState.levelData[0].rows[row].length; ++col) {
                  this.gameState.levelData[0].rows[row][col] = record[offset] & 255;
                  ++offset;
               }

               for(int col = 0; col < this.gameState.levelData[0].flags[row].length; ++col) {
                  this.gameState.levelData[0].flags[row][col] = record[offset];
                  ++offset;
               }
            }

            for(int row = 0; row < this.gameState.levelLayers[0].rows.length; ++row) {
               for(int col = 0; col < this.gameState.levelLayers[0].rows[row].length; ++col) {
                  this.gameState.levelLayers[0].rows[row][col] = record[offset] & 255;
                  ++offset;
               }
            }

            // распаковка слоя 4: старший бит байта соответствует первой клетке
            int bit = 7;

            // bit counts down from 7, and once bit 0 is used, offset moves to the next byte. Each
            // cell becomes 100 or 0, and the unit loop below adds each owned unit's id back onto
            // its cell.
            for(int row = 0; row < this.gameState.mapRows; ++row) {
               for(int col = 0; col < this.gameState.mapCols; ++col) {
                  byte packed = record[offset];
                  switch(bit) {
                  case 0:
                     this.gameState.gridLayers[4][row][col] = (byte)((packed & 1) * 100);
                     bit = 7;
                     ++offset;
                     break;
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     this.gameState.gridLayers[4][row][col] = (byte)((packed >> bit & 1) * 100);
                     --bit;
                     break;
                  default:
                     break;
                  }
               }
            }

            for(int index = 0; index < this.gameState.levelIndexes.length; ++index) {
               this.gameState.levelIndexes[index] = record[offset] & 255;
               ++offset;
            }

            for(int card = 0; card < this.gameState.cards.length; ++card) {
               this.gameState.cards[card].owner = record[offset] & 255;
               ++offset;
               this.gameState.cards[card].score = record[offset] & 255;
               ++offset;
               this.gameState.cards[card].lastBuildTurn = record[offset] & 255;
               ++offset;
               this.gameState.cards[card].siteRow = record[offset] & 255;
               ++offset;
               this.gameState.cards[card].selectedSlot = record[offset] & 255;
               ++offset;
               this.gameState.cards[card].multiplier = record[offset] & 255;
               ++offset;

               for(int k = 0; k < this.gameState.cards[card].cardFlags.length; ++k) {
                  this.gameState.cards[card].cardFlags[k] = record[offset];
                  ++offset;
               }

               for(int k = 0; k < this.gameState.cards[card].cardTimers.length; ++k) {
                  this.gameState.cards[card].cardTimers[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.cards[card].cardIndexBySlot.length; ++k) {
                  this.gameState.cards[card].cardIndexBySlot[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.cards[card].slotGrid.length; ++k) {
                  for(int m = 0; m < this.gameState.cards[card].slotGrid[k].length; ++m) {
                     this.gameState.cards[card].slotGrid[k][m] = record[offset] & 255;
                     ++offset;
                  }
               }

               for(int k = 0; k < this.gameState.cards[card].itemCounts.length; ++k) {
                  this.gameState.cards[card].itemCounts[k][0] = record[offset] & 255;
                  ++offset;
                  // The high byte is not masked, so it is sign-extended. Example: bytes 0x10 and
                  // 0x27 give 16 + 39*256 = 10000.
                  this.gameState.cards[card].itemCounts[k][1] = (record[offset] & 255) + (record[offset + 1] << 8);
                  offset += 2;
               }
            }

            for(int unit = 0; unit < this.gameState.units.length; ++unit) {
               this.gameState.units[unit].multiplierA = record[offset];
               ++offset;
               this.gameState.units[unit].multiplierB = record[offset];
               ++offset;
               this.gameState.units[unit].owner = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].level = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].choiceA = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].choiceB = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].dueTurns = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].posX = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].posY = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].hp = (record[offset] & 255) + (record[offset + 1] << 8);
               offset += 2;
               this.gameState.units[unit].mp = (record[offset] & 255) + (record[offset + 1] << 8);
               offset += 2;
               // Owned units add their id back onto their layer 4 cell, restoring the flag-plus-id
               // sum that saving split apart.
               if(this.gameState.units[unit].owner > 0) {
                  this.gameState.gridLayers[4][this.gameState.units[unit].posY][this.gameState.units[unit].posX] += unit;
               }

               this.gameState.units[unit].stats[0] = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].stats[1] = record[offset] & 255;
               ++offset;
               this.gameState.units[unit].stats[2] = (record[offset] & 255) + (record[offset + 1] << 8) + (record[offset + 2] << 16) + (record[offset + 3] << 24);
               offset += 4;
               this.gameState.units[unit].stats[3] = (record[offset] & 255) + (record[offset + 1] << 8) + (record[offset + 2] << 16) + (record[offset + 3] << 24);
               offset += 4;

               for(int k = 4; k < this.gameState.units[unit].stats.length; ++k) {
                  this.gameState.units[unit].stats[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].totals.length; ++k) {
                  this.gameState.units[unit].totals[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].slotIds.length; ++k) {
                  this.gameState.units[unit].slotIds[k] = record[offset] & 255;
                  if(this.gameState.units[unit].slotIds[k] > 0) {
                     // slotCount becomes one more than the index of the last nonzero slot id, so
                     // an empty slot earlier in the list is still counted.
                     this.gameState.units[unit].slotCount = k + 1;
                  }
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].levels.length; ++k) {
                  this.gameState.units[unit].levels[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].abilities.length; ++k) {
                  this.gameState.units[unit].abilities[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].traits.length; ++k) {
                  this.gameState.units[unit].traits[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].bag.length; ++k) {
                  this.gameState.units[unit].bag[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].groupSlots.length; ++k) {
                  this.gameState.units[unit].groupSlots[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.units[unit].entries.length; ++k) {
                  this.gameState.units[unit].entries[k][0] = record[offset] & 255;
                  ++offset;
                  this.gameState.units[unit].entries[k][1] = (record[offset] & 255) + (record[offset + 1] << 8);
                  offset += 2;
               }
            }

            for(int player = 0; player < this.gameState.players.length; ++player) {
               this.gameState.players[player].multiplierA = record[offset];
               ++offset;
               this.gameState.players[player].slotCount = record[offset] & 255;
               ++offset;
               this.gameState.players[player].choiceA = record[offset] & 255;
               ++offset;
               this.gameState.players[player].eliminated = record[offset] & 255;
               ++offset;
               this.gameState.players[player].dayCount = record[offset] & 255;
               ++offset;
               this.gameState.players[player].spareBuffer = record[offset] & 255;
               ++offset;
               this.gameState.players[player].multiplierB = record[offset];
               ++offset;
               this.gameState.players[player].upgradeA = record[offset];
               ++offset;
               this.gameState.players[player].spareCountA = record[offset];
               ++offset;

               for(int k = 0; k < this.gameState.players[player].stats.length; ++k) {
                  this.gameState.players[player].stats[k] = (record[offset] & 255) + (record[offset + 1] << 8) + (record[offset + 2] << 16) + (record[offset + 3] << 24);
                  offset += 4;
               }

               for(int k = 0; k < this.gameState.players[player].totals.length; ++k) {
                  this.gameState.players[player].totals[k] = record[offset] & 255;
                  ++offset;
               }

               for(int k = 0; k < this.gameState.players[player].choiceB.length; ++k) {
                  this.gameState.players[player].choiceB[k] = record[offset] & 255;
                  ++offset;
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      // Runs even after a failed read, using whatever slotCount holds at that point.
      for(int index = 0; index < this.gameState.players[this.gameState.activePlayer].slotCount; ++index) {
         this.sprites.loadFaceImage(this.gameState.players[this.gameState.activePlayer].totals[index]);
      }

   }

   /**
    * Writes the 17-byte progress record to record 1 of store 0: nine slot-summary bytes, five map
    * unlock flags and three counters. Returns false on any storage failure; the callers shown
    * ignore the value.
    */
   private boolean saveProgress() {
      byte[] data = new byte[256];

      try {
         RecordStore store = RecordStore.openRecordStore(this.recordStoreNames[0], true);
         int offset = 0;

         for(int slot = 0; slot < 3; ++slot) {
            for(int field = 0; field < 3; ++field) {
               data[offset] = this.progress.saveSlotInfo[slot][field];
               ++offset;
            }
         }

         for(int card = 0; card < 5; ++card) {
            data[offset] = this.progress.unlockedCards[card];
            ++offset;
         }

         for(int counter = 0; counter < 3; ++counter) {
            data[offset] = this.progress.flipCounters[counter];
            ++offset;
         }

         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, offset);
         } else {
            store.addRecord(data, 0, offset);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads the same 17 bytes back. Opening without create fails on a first run, and that failure,
    * like an empty store, returns false and leaves ProgressData at its defaults.
    */
   private boolean loadProgress() {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore(this.recordStoreNames[0], false)).getNumRecords() <= 0) {
            store.closeRecordStore();
            return false;
         } else {
            byte[] record = store.getRecord(1);
            int offset = 0;

            for(int slot = 0; slot < 3; ++slot) {
               for(int field = 0; field < 3; ++field) {
                  this.progress.saveSlotInfo[slot][field] = record[offset];
                  ++offset;
               }
            }

            for(int card = 0; card < 5; ++card) {
               this.progress.unlockedCards[card] = record[offset];
               ++offset;
            }

            for(int counter = 0; counter < 3; ++counter) {
               this.progress.flipCounters[counter] = record[offset];
               ++offset;
            }

            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }
}
