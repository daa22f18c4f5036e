/*
 * Tests the end of turn: moves by the other colours, daily and weekly income and growth, battles
 * they start, and how a map is won or lost. All tests share one static screen, opened once in
 * start. Each test opens its own map through newTutorial or newMap1, but the progress flags stay
 * shared, so unlockedCards[1] is reset where a test changes it. endTurn presses the map menu keys
 * and then polls the action code and phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** End of turn: the other colours, days and weeks, victory and defeat. */
public class TurnTest {
   /**
    * Shared by every test in the class; set only in start.
    */
   static GameScreen screen;

   @BeforeClass
   public static void start() throws Exception {
      screen = GameDriver.toMainMenu();
   }

   /**
    * Ends the person's turn from the map menu and waits for the next message; battles the other
    * colours open on the way are fought by keys (attack or wait).
    */
   static int endTurn(boolean attack) throws Exception {
      GameConfig game = screen.gameState;
      // If the game already shows 655, nothing is pressed, so the defeat loop can call again
      // safely.
      if(game.getActionType() == 655) {
         return 655;
      }
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.DOWN, 4);
      GameDriver.press(GameDriver.FIRE);
      // Up to 600 polls of 50 ms each, about 30 seconds, before failing with the current action,
      // phase and screen.
      for(int i = 0; i < 600; ++i) {
         int code = game.getActionType();
         // Phase 4 battles are fought by keys. In phase 2, codes 600 and 0 keep the loop waiting,
         // and any other code is returned.
         if(screen.phase == 4) {
            GameDriver.fight(attack);
         } else if(screen.phase == 2 && code != 600 && code != 0) {
            return code;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("the turn did not end: action " + game.getActionType() + " phase " + screen.phase + " screen " + GameDriver.screenId());
   }

   static GameConfig newMap1() throws Exception {
      // Quits first unless the menu, screen 2, is already showing.
      if(GameDriver.screenId() != 2) {
         GameDriver.quitToMenu();
      }
      screen.progress.unlockedCards[1] = 1;
      // A fixed seed makes the random choices repeat the same way on every run.
      GameScreen.random.setSeed(3);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.UP, 4);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE, 3);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 2; } });
      return screen.gameState;
   }

   @Test
   public void otherHeroTakesThingsAndDaysAndAWeekBringIncomeAndGrowth() throws Exception {
      GameConfig game = GameDriver.newTutorial();
      Player person = game.players[1];
      CardState city = game.cards[1];
      int gold = person.stats[0];
      // Saved to measure the weekly growth checked at the end.
      int dwelling = game.levelData[0].rows[8][4];
      game.levelData[0].rows[3][3] = 1;
      int x = game.units[2].posX;
      int y = game.units[2].posY;
      // Snapshot of both map layers; the week change must alter it.
      String sites = java.util.Arrays.deepToString(game.levelData[0].rows) + java.util.Arrays.deepToString(game.levelLayers[0].rows);
      int wood = person.stats[1];
      assertEquals(601, endTurn(true));
      assertEquals(2, game.turn);
      assertTrue(game.units[2].posX != x || game.units[2].posY != y);
      // After the first end of turn, gold rises by the city's daily income plus 1000, while wood
      // stays the same.
      assertEquals(gold + city.getDailyIncome() + 1000, person.stats[0]);
      assertEquals(wood, person.stats[1]);

      // Militia count before the week turns, compared with unitTable[8][8] later.
      int militia = city.slotGrid[2][0];
      // Five more ends each return 601; the sixth, below, returns 602 and weekNumber becomes 2.
      for(int day = 3; day < 8; ++day) {
         GameDriver.press(GameDriver.DOWN);
         assertEquals(601, endTurn(true));
      }
      GameDriver.press(GameDriver.DOWN);
      assertEquals(602, endTurn(true));
      assertEquals(2, game.weekNumber);
      assertTrue(!sites.equals(java.util.Arrays.deepToString(game.levelData[0].rows) + java.util.Arrays.deepToString(game.levelLayers[0].rows)));
      assertEquals(militia + GameConfig.unitTable[8][8], city.slotGrid[2][0]);
      assertEquals(dwelling + GameConfig.unitTable[1][8], game.levelData[0].rows[8][4]);
      GameDriver.press(GameDriver.DOWN);
   }

   @Test
   public void otherColourAttacksAndTheBattleOpens() throws Exception {
      GameConfig game = newMap1();
      game.units[2].entries = new int[][]{{12, 40}, {0, 0}, {0, 0}, {0, 0}};
      // At most six days, stopping as soon as a battle opens in phase 4.
      for(int day = 0; day < 6 && screen.phase != 4; ++day) {
         GameDriver.press(GameDriver.FIRE);
         GameDriver.press(GameDriver.DOWN, 4);
         GameDriver.press(GameDriver.FIRE);
         GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 4 || screen.gameState.getActionType() == 601; } });
         if(screen.phase != 4) {
            GameDriver.press(GameDriver.DOWN);
         }
      }
      // While the battle is open, actionState[0] stays 600, unit 2 leads side 0 and the person is
      // side 1.
      assertEquals(600, game.actionState[0]);
      assertEquals(2, screen.battle.heroIds[0]);
      assertEquals(1, ((Integer)GameDriver.get(screen.battle, "humanSide")).intValue());
      GameDriver.fight(false);
      // After waiting out the battle, either the next day message or another battle may come.
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.gameState.getActionType() == 601 || screen.phase == 4; } });
   }

   @Test
   public void takingTheLastEnemyCityAndHeroWins() throws Exception {
      GameConfig game = GameDriver.newTutorial();
      PlayerProfile hero = game.units[GameDriver.hero()];
      hero.stats[8] = 500;
      hero.entries = new int[][]{{10, 60}, {0, 0}, {0, 0}, {0, 0}};
      GameDriver.walkTo(18, 15);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(555, game.getActionType());
      GameDriver.press(GameDriver.LEFT);
      GameDriver.fight(true);
      // Winning the battle leaves unit 2 with owner 0.
      assertEquals(0, game.units[2].owner);
      // 666 may or may not follow a battle, so LEFT is pressed only when it shows.
      if(game.getActionType() == 666) {
         GameDriver.press(GameDriver.LEFT);
      }
      assertEquals(100, GameDriver.stepInto(20, 15, GameDriver.RIGHT));
      GameDriver.press(GameDriver.LEFT);
      GameDriver.fight(true);
      Thread.sleep(200);
      if(game.getActionType() == 666) {
         GameDriver.press(GameDriver.LEFT);
      }
      // 630 and then 644 must appear in order, each passed with DOWN, ending on the menu.
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.gameState.getActionType() == 630; } });
      GameDriver.press(GameDriver.DOWN);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.gameState.getActionType() == 644; } });
      GameDriver.press(GameDriver.DOWN);
      assertEquals(2, GameDriver.screenId());
   }

   @Test
   public void goalReachedWithTheFullVersionFinishesTheMap() throws Exception {
      GameConfig game = GameDriver.newTutorial();
      game.units[GameDriver.hero()].stats[8] = 500;
      // Reset at the end because the progress flags are shared with the other tests.
      screen.progress.unlockedCards[1] = 1;
      assertEquals(203, GameDriver.stepInto(10, 17, GameDriver.DOWN));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(644, game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      assertEquals(2, GameDriver.screenId());
      screen.progress.unlockedCards[1] = 0;
   }

   @Test
   public void losingTheLastHeroAndCityIsDefeat() throws Exception {
      GameConfig game = newMap1();
      // The other side gets {13, 60}, while the person's hero and city each keep one {8, 1} entry.
      game.units[2].entries = new int[][]{{13, 60}, {0, 0}, {0, 0}, {0, 0}};
      game.units[1].entries = new int[][]{{8, 1}, {0, 0}, {0, 0}, {0, 0}};
      game.cards[1].itemCounts = new int[][]{{8, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      // Up to ten turns, fought with wait keys, until 655 appears.
      for(int day = 0; day < 10 && game.getActionType() != 655; ++day) {
         if(endTurn(false) != 655) {
            GameDriver.press(GameDriver.DOWN);
            Thread.sleep(200);
         }
      }
      assertEquals(655, game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      // Defeat leaves player 1 with no slots and no cities.
      assertEquals(0, game.players[1].slotCount);
      assertEquals(0, game.players[1].cityCount());
      GameDriver.waitForScreen(2);
   }
}
