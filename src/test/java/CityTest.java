/*
 * Drives the city screen of the tutorial game with key presses and checks the state each city
 * action leaves in the game objects. Before each test a new seeded tutorial starts, the hero steps
 * onto the city cell from below and confirms, and the test waits for the city screen, so each test
 * begins in the same city with the same gold. Each test then moves the city's cursor, reads the
 * action type the game opens and compares gold, stocks, garrison and hero fields with the expected
 * costs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The person's city on map 0, entered from the map by its hero. */
public class CityTest {
   static GameScreen screen;
   GameConfig game;
   CardState city;
   PlayerProfile hero;
   Player player;

   @BeforeClass
   public static void start() throws Exception {
      screen = GameDriver.toMainMenu();
   }

   @Before
   public void enterTheCity() throws Exception {
      this.game = GameDriver.newTutorial();
      this.hero = this.game.units[GameDriver.hero()];
      this.player = this.game.players[this.game.activePlayer];
      // stepInto walks to 3, 5 and presses UP; the game answers with action 100 and the hero ends
      // on row 4.
      assertEquals(100, GameDriver.stepInto(3, 4, GameDriver.UP));
      assertEquals(4, this.hero.posY);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 3; } });
      // What the city can open is worked out when the city screen is first drawn.
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return game.unlockFlags[1][0] == 1; } });
      // selectedCity indexes cards, so city is the card entered; cityHero must be the hero that
      // walked in.
      this.city = this.game.cards[this.game.selectedCity];
      assertEquals(GameDriver.hero(), this.game.cityHero);
   }

   @Test
   public void buildingPaysShowsAndWaitsForTheNextDay() throws Exception {
      int gold = this.player.stats[0];
      GameDriver.press(GameDriver.FIRE);
      assertEquals(401, this.game.getActionType());
      assertEquals(3, this.game.buildCells[0][0]);
      // DOWN 3 moves to the fourth entry of the list; FIRE opens action 402 for the entry indexed
      // by actionState[4], which must be building 20.
      GameDriver.press(GameDriver.DOWN, 3);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(402, this.game.getActionType());
      assertEquals(20, this.game.buildCells[0][this.game.actionState[4]]);
      // LEFT confirms: flag 20 is set, city slot 15 shows building 20 and exactly 500 gold leaves
      // the stock.
      GameDriver.press(GameDriver.LEFT);
      assertEquals(1, this.city.cardFlags[20]);
      assertEquals(20, this.city.cardIndexBySlot[15]);
      assertEquals(gold - 500, this.player.stats[0]);
      // A second build on the same day is answered with action 307 instead of a list, and DOWN
      // closes it.
      GameDriver.press(GameDriver.FIRE);
      assertEquals(307, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, this.game.actionState[0]);
   }

   @Test
   public void recruitingPaysAndFillsTheGarrisonUntilNoneAreLeft() throws Exception {
      int gold = this.player.stats[0];
      // RIGHT selects the second entry; FIRE opens recruiting (411) on the selected slot, where
      // slotGrid row 2 is the count on offer and row 0 the creature.
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(411, this.game.getActionType());
      int slot = this.city.selectedSlot;
      int available = this.city.slotGrid[2][slot];
      int creature = this.city.slotGrid[0][slot];
      // DOWN opens the amount picker (412); UP, LEFT, DOWN confirm one below the offer. For
      // example, 5 on offer at 30 gold each buys 4 for 120 gold and leaves 1.
      GameDriver.press(GameDriver.DOWN);
      assertEquals(412, this.game.getActionType());
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(411, this.game.getActionType());
      assertEquals(gold - (available - 1) * GameConfig.unitTable[creature][6], this.player.stats[0]);
      assertEquals(1, this.city.slotGrid[2][slot]);
      assertEquals(creature, this.city.itemCounts[1][0]);
      assertEquals(available - 1, this.city.itemCounts[1][1]);

      // Buying the last creature empties the slot; a further pick stays on 411 and shows the
      // restock message instead.
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(411, this.game.getActionType());
      assertEquals("Пополнение на след. неделе", ((TextScroller)GameDriver.get(screen, "gameText")).message);
      GameDriver.press(GameDriver.LEFT);
      assertTrue(this.city.selectedSlot != slot);

      // With no gold, the pick at the next slot is answered by action 308, which DOWN closes.
      this.player.stats[0] = 0;
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(308, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, this.game.actionState[0]);
   }

   @Test
   public void tavernHiresAHeroAndTheMageTowerTeachesASkill() throws Exception {
      int gold = this.player.stats[0];
      // Third entry, the tavern (421): LEFT hires a second hero for 2500 gold.
      GameDriver.press(GameDriver.RIGHT, 2);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(421, this.game.getActionType());
      GameDriver.press(GameDriver.LEFT);
      assertEquals(2, this.player.slotCount);
      assertEquals(gold - 2500, this.player.stats[0]);
      // totals[1] holds the new hero's unit index; it must stand within one cell of the city on
      // each axis.
      PlayerProfile hired = this.game.units[this.player.totals[1]];
      assertTrue(Math.abs(hired.posX - 3) <= 1 && Math.abs(hired.posY - 4) <= 1);

      int skills = this.hero.slotCount;
      // Fourth entry, the mage tower (431): DOWN learns one skill, and a second visit adds none.
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(431, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      assertEquals(skills + 1, this.hero.slotCount);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(skills + 1, this.hero.slotCount);
   }

   @Test
   public void marketBuysAndSellsAndTheMerchantSellsAnArtifact() throws Exception {
      int gold = this.player.stats[0];
      int wood = this.player.stats[1];
      // Fifth entry, the market (441): FIRE opens buying (442), and RIGHT 3 then DOWN buy 3 wood
      // for 300 gold, 100 each.
      GameDriver.press(GameDriver.RIGHT, 4);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(441, this.game.getActionType());
      GameDriver.press(GameDriver.FIRE);
      assertEquals(442, this.game.getActionType());
      GameDriver.press(GameDriver.RIGHT, 3);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(441, this.game.getActionType());
      assertEquals(wood + 3, this.player.stats[1]);
      assertEquals(gold - 300, this.player.stats[0]);
      GameDriver.press(GameDriver.RIGHT);
      // Selling (443) one wood back returns 50 gold, so gold ends 300 - 50 = 250 below the start
      // and wood 3 - 1 = 2 above it.
      GameDriver.press(GameDriver.FIRE);
      assertEquals(443, this.game.getActionType());
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(wood + 2, this.player.stats[1]);
      assertEquals(gold - 250, this.player.stats[0]);
      GameDriver.press(GameDriver.SOFT_RIGHT);

      // Building 20 is marked built by hand before the merchant entry (451) is opened.
      this.city.cardFlags[20] = 1;
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(451, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      // Artifact 37 goes to the hero's groupSlots[7] and costs 3000 on top of the market's 250.
      GameDriver.press(GameDriver.FIRE);
      assertEquals(37, this.hero.groupSlots[7]);
      assertEquals(gold - 250 - 3000, this.player.stats[0]);
   }

   @Test
   public void stacksMoveBetweenGarrisonAndHeroAndLeavingShowsTheMap() throws Exception {
      int militia = this.city.itemCounts[0][1];
      int heroMilitia = this.hero.entries[0][1];
      // DOWN moves to the garrison; FIRE moves its first stack onto the hero's first stack, adding
      // the counts.
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(0, this.city.itemCounts[0][1]);
      assertEquals(militia + heroMilitia, this.hero.entries[0][1]);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(this.hero.entries[1][1], 0);
      assertTrue(this.city.itemCounts[0][1] > 0);

      // UP 2, LEFT and FIRE leave the city: the map phase 2 is back, selectedCity is 0 and the
      // hero can step down to row 5.
      GameDriver.press(GameDriver.UP, 2);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 2; } });
      assertEquals(0, this.game.selectedCity);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(5, this.hero.posY);
   }

   @Test
   public void paidBuildEverythingIsRefused() throws Exception {
      int gold = this.player.stats[0];
      // SOFT_RIGHT opens paid build-everything (screen 311); its FIRE fails and starts
      // smsErrorTimer, and neither building 20 nor gold changes.
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(311, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertTrue(((Integer)GameDriver.get(screen, "smsErrorTimer")).intValue() > 0);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, GameDriver.screenId());
      assertEquals(0, this.city.cardFlags[20]);
      assertEquals(gold, this.player.stats[0]);
   }
}
