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

   /**
    * From wherever the game is, goes back to the main menu and starts a new game on map 0 with
    * the random numbers seeded, then closes the tutorial's first hint.
    */
   public static GameConfig newTutorial() throws Exception {
      if(screenId() != 2) {
         quitToMenu();
      }

      GameScreen.random.setSeed(7);
      press(FIRE);
      press(UP, 4);
      press(FIRE);
      waitUntil(new Check() { public boolean ok() { return screen.phase == 2; } });
      press(DOWN);
      waitUntil(new Check() { public boolean ok() { return screen.gameState.actionState[0] == 0; } });
      return screen.gameState;
   }

   /** Through the in-game menu (left soft key), back to the main menu. */
   public static void quitToMenu() throws Exception {
      screen.gameState.actionState[0] = 0;
      screen.phase = 2;
      set(screen, "screenId", Short.valueOf((short)4));
      press(SOFT_LEFT);
      press(RIGHT, 4);
      press(FIRE);
      waitForScreen(2);
   }

   /** The person's selected hero. */
   public static int hero() {
      Player player = screen.gameState.players[screen.gameState.activePlayer];
      return player.totals[player.choiceA];
   }

   /** Walks the selected hero to x, y over free cells by the shortest way, pressing the arrows. */
   public static void walkTo(int x, int y) throws Exception {
      GameConfig game = screen.gameState;
      PlayerProfile unit = game.units[hero()];
      int[][] from = new int[game.mapRows][game.mapCols];
      int[] queue = new int[game.mapRows * game.mapCols];
      int head = 0;
      int tail = 0;
      queue[tail++] = y * game.mapCols + x;
      from[y][x] = -1;
      while(head < tail && from[unit.posY][unit.posX] == 0) {
         int cell = queue[head++];
         for(int dir = 0; dir < 4; ++dir) {
            int nx = cell % game.mapCols + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
            int ny = cell / game.mapCols + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
            boolean free = nx >= 0 && ny >= 0 && nx < game.mapCols && ny < game.mapRows && from[ny][nx] == 0
               && (nx == unit.posX && ny == unit.posY || game.gridLayers[1][ny][nx] == 0 && game.gridLayers[2][ny][nx] == 0
               && game.gridLayers[3][ny][nx] == 0 && game.gridLayers[4][ny][nx] % 100 == 0);
            if(free) {
               from[ny][nx] = cell + 1;
               queue[tail++] = ny * game.mapCols + nx;
            }
         }
      }

      while(unit.posX != x || unit.posY != y) {
         int next = from[unit.posY][unit.posX] - 1;
         if(next < 0) {
            throw new AssertionError("no way to " + x + "," + y);
         }
         int dx = next % game.mapCols - unit.posX;
         int dy = next / game.mapCols - unit.posY;
         press(dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN);
         if(game.actionState[0] != 0 || unit.posX + unit.posY * game.mapCols != next) {
            throw new AssertionError("stopped at " + unit.posX + "," + unit.posY + " by action " + game.getActionType() + " on screen " + screenId() + " phase " + screen.phase);
         }
      }
   }

   /**
    * Fights the open battle by keys until the map is back: on each of the person's turns the
    * acting stack shoots the first living enemy stack (attack), or waits on its own cell. Returns
    * the creatures last seen alive on side 1.
    */
   public static int fight(boolean attack) throws Exception {
      waitUntil(new Check() { public boolean ok() { return screen.phase == 4; } });
      int left = 0;
      for(int i = 0; i < 3000 && screen.phase != 2; ++i) {
         BattleScreen battle = screen.battle;
         if(screen.phase == 4 && battle != null) {
            left = battle.defendersLeft();
            int side = ((Integer)get(battle, "actSide")).intValue();
            int human = ((Integer)get(battle, "humanSide")).intValue();
            if(side == human) {
               int[] target = battle.slotData[side][((Integer)get(battle, "actStack")).intValue()];
               for(int stack = 0; attack && stack < 5; ++stack) {
                  if(battle.slotData[1 - side][stack][9] != 0) {
                     target = battle.slotData[1 - side][stack];
                     break;
                  }
               }
               while(((Integer)get(battle, "cursorX")).intValue() != target[3]) {
                  press(((Integer)get(battle, "cursorX")).intValue() < target[3] ? RIGHT : LEFT);
               }
               while(((Integer)get(battle, "cursorY")).intValue() != target[4]) {
                  press(((Integer)get(battle, "cursorY")).intValue() < target[4] ? DOWN : UP);
               }
               press(FIRE);
            }
         }
         Thread.sleep(20);
      }
      return left;
   }

   /** Walks next to x, y (from the side dir points from) and presses toward it. */
   public static int stepInto(int x, int y, int key) throws Exception {
      walkTo(x - (key == LEFT ? -1 : key == RIGHT ? 1 : 0), y - (key == UP ? -1 : key == DOWN ? 1 : 0));
      press(key);
      return screen.gameState.getActionType();
   }

   /** Presses and releases a key, then lets the game run two frames on it. */
   public static void press(int key) throws Exception {
      screen.keyPressed(key);
      screen.keyReleased(key);
      int tick = ((Integer)get(screen, "stateTick")).intValue();
      for(int i = 0; i < 100 && ((Integer)get(screen, "stateTick")).intValue() - tick < 2 && ((Integer)get(screen, "stateTick")).intValue() >= tick; ++i) {
         Thread.sleep(10);
      }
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
