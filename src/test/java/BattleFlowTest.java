/*
 * Plays the tutorial through GameDriver key presses and checks the state each battle leaves on the
 * map, hero and player. The main menu is reached once for the class; each test then starts a new
 * tutorial, takes the active player and its hero, gives the hero an army and walks it into a
 * target. Pressing LEFT after the step starts the battle, and GameDriver.fight or a phase wait
 * lets it finish before the asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battles opened from the tutorial map and fought by keys; their outcome written back to the map. */
public class BattleFlowTest {
   /**
    * Static because it is set once in start and read by the phase waits in every test.
    */
   static GameScreen screen;
   GameConfig game;
   PlayerProfile hero;
   Player player;

   @BeforeClass
   public static void start() throws Exception {
      screen = GameDriver.toMainMenu();
   }

   @Before
   public void newGame() throws Exception {
      this.game = GameDriver.newTutorial();
      this.hero = this.game.units[GameDriver.hero()];
      this.player = this.game.players[this.game.activePlayer];
      this.hero.stats[8] = 500;
   }

   private void army(int creature, int count) {
      // Replaces all four army entries, so the hero fights with this one stack only.
      this.hero.entries = new int[][]{{creature, count}, {0, 0}, {0, 0}, {0, 0}};
   }

   @Test
   public void wonFightTakesTheStackOffTheMapAndGivesExperience() throws Exception {
      this.army(10, 15);
      assertEquals(14, GameDriver.stepInto(11, 8, GameDriver.RIGHT));
      GameDriver.press(GameDriver.LEFT);
      assertEquals(0, GameDriver.fight(true));
      assertEquals(0, this.game.gridLayers[1][8][11]);
      // A lower bound, so a larger experience gain still passes.
      assertTrue(this.hero.stats[2] >= GameConfig.unitTable[3][7] * 6);
      assertEquals(1, this.player.slotCount);
      assertEquals(10, this.hero.entries[0][0]);
   }

   @Test
   public void lostFightTakesTheHeroOffTheMapAndTheStackKeepsWhatIsLeft() throws Exception {
      this.army(8, 3);
      int hero = GameDriver.hero();
      assertEquals(14, GameDriver.stepInto(11, 8, GameDriver.RIGHT));
      // Read before the battle so the later checks look at the row of the stack that was fought.
      int row = this.game.actionState[0];
      GameDriver.press(GameDriver.LEFT);
      int left = GameDriver.fight(false);
      assertEquals(0, this.hero.owner);
      assertEquals(0, this.player.slotCount);
      assertEquals(0, this.game.gridLayers[4][8][10] % 100);
      assertEquals(14, this.game.levelLayers[0].rows[row][0]);
      // The count that fight(false) returns must be the one stored in column 3 of that row.
      assertEquals(left, this.game.levelLayers[0].rows[row][3]);
      assertTrue(hero > 0 && this.game.freeView == 1);
   }

   @Test
   public void surrenderCostsGoldAndKeepsBothArmies() throws Exception {
      this.army(8, 3);
      assertEquals(14, GameDriver.stepInto(11, 8, GameDriver.RIGHT));
      int row = this.game.actionState[0];
      int gold = this.player.stats[0];
      GameDriver.press(GameDriver.LEFT);
      // The surrender keys are pressed only once the screen has reached phase 4; phase 2 marks the
      // return to the map.
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 4; } });
      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 2; } });
      // Integer division: with a table value of 25 the cost is 3 * 25 / 2 = 37.
      assertEquals(gold - 3 * GameConfig.unitTable[8][7] / 2, this.player.stats[0]);
      assertEquals(1, this.player.slotCount);
      assertEquals(3, this.hero.entries[0][1]);
      assertEquals(14, this.game.levelLayers[0].rows[row][0]);
      assertEquals(6, this.game.levelLayers[0].rows[row][3]);
   }

   @Test
   public void wonGuardGivesItsTreasureAndTheSiteIsGone() throws Exception {
      this.army(10, 15);
      assertEquals(114, GameDriver.stepInto(6, 12, GameDriver.DOWN));
      GameDriver.press(GameDriver.LEFT);
      GameDriver.fight(true);
      // The treasure value is checked only after the action type has become 514.
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.gameState.getActionType() == 514; } });
      assertEquals(3, this.game.actionState[4]);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(3, this.hero.groupSlots[0]);
      assertEquals(0, this.game.gridLayers[3][12][6]);
      GameDriver.press(GameDriver.DOWN);
      // The second DOWN moves the hero onto the cleared guard cell in row 12.
      assertEquals(12, this.hero.posY);
   }

   @Test
   public void besiegedEnemyCityIsTaken() throws Exception {
      this.army(10, 60);
      assertEquals(100, GameDriver.stepInto(20, 15, GameDriver.DOWN));
      GameDriver.press(GameDriver.LEFT);
      GameDriver.fight(true);
      // The city is found from the site value stored in layer 3 at the besieged cell.
      int city = this.game.cityAtSite(this.game.gridLayers[3][15][20]);
      assertEquals(this.game.activePlayer, this.game.cards[city].owner);
      assertEquals(this.game.activePlayer, this.game.levelData[0].rows[this.game.cards[city].siteRow][3]);
      assertEquals(2, this.player.cityCount());
      assertEquals(0, this.game.players[2].cityCount());
   }
}
