/*
 * Drives the tutorial's adventure map by keys and checks what each map object does to the hero,
 * the player and the map layers. Before each test a new seeded tutorial starts and the hero's step
 * points, stats[8], are raised to 500. Tests walk next to an object with stepInto, read the action
 * type it opens, answer with one key and compare resources, army, equipment and layers; gridLayers
 * is indexed by layer, row y, then column x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The adventure map of the tutorial (map 0), driven by keys. */
public class MapTest {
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

   @Test
   public void heroWalksSpendsStepsLiftsFogAndStopsAtTreesAndTiredness() throws Exception {
      int x = this.hero.posX;
      // Layer 4 marks fog at 100 and above: the cell five right of the hero is fogged before the
      // step, and the cell four right of the start is clear after it.
      assertTrue(this.game.gridLayers[4][5][x + 5] >= 100);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(x + 1, this.hero.posX);
      // One step costs 10 points and turns the hero to pose 5; UP turns it to pose 1.
      assertEquals(490, this.hero.stats[8]);
      assertEquals(5, this.game.heroes[GameDriver.hero()].pose);
      assertTrue(this.game.gridLayers[4][5][x + 4] < 100);
      GameDriver.press(GameDriver.UP);
      assertEquals(1, this.game.heroes[GameDriver.hero()].pose);

      // At 1, 1 the cell above is blocked: UP neither moves the hero nor opens an action.
      GameDriver.walkTo(1, 1);
      GameDriver.press(GameDriver.UP);
      assertEquals(1, this.hero.posY);
      assertEquals(0, this.game.actionState[0]);

      // With 5 points, fewer than a step costs, DOWN opens action 301 instead of moving, and DOWN
      // again closes it.
      this.hero.stats[8] = 5;
      GameDriver.press(GameDriver.DOWN);
      assertEquals(1, this.hero.posY);
      assertEquals(301, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, this.game.actionState[0]);
   }

   @Test
   public void mapViewScrollsTheCameraAndTheHeroModeFollowsTheHero() throws Exception {
      // FIRE opens the map menu (500), whose fourth entry toggles freeView. Holding RIGHT for 300
      // ms moves the camera right; once the entry is chosen again, the camera is back at x 0.
      GameDriver.press(GameDriver.FIRE);
      assertEquals(500, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN, 3);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(1, this.game.freeView);
      screen.keyPressed(GameDriver.RIGHT);
      Thread.sleep(300);
      screen.keyReleased(GameDriver.RIGHT);
      Thread.sleep(100);
      assertTrue(this.game.cameraX > 0);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.DOWN, 3);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(0, this.game.freeView);
      Thread.sleep(200);
      assertEquals(0, this.game.cameraX);
   }

   @Test
   public void resourcesChestAndArtifactArePickedUp() throws Exception {
      int wood = this.player.stats[1];
      // Wood at 6, 5 opens action 2; DOWN adds 5 wood and clears the object from layer 1.
      assertEquals(2, GameDriver.stepInto(6, 5, GameDriver.RIGHT));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(wood + 5, this.player.stats[1]);
      assertEquals(0, this.game.gridLayers[1][5][6]);

      int gold = this.player.stats[0];
      // The chest at 6, 7 (action 6): LEFT takes 1000 gold.
      assertEquals(6, GameDriver.stepInto(6, 7, GameDriver.DOWN));
      GameDriver.press(GameDriver.LEFT);
      assertEquals(gold + 1000, this.player.stats[0]);

      // The artifact at 5, 9 (action 127): DOWN wears item 2 in slot 0, and totals[0] becomes
      // stats[4] + 2.
      assertEquals(127, GameDriver.stepInto(5, 9, GameDriver.DOWN));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(2, this.hero.groupSlots[0]);
      assertEquals(this.hero.stats[4] + 2, this.hero.totals[0]);
   }

   @Test
   public void chestExperienceLevelsUpAndASkillIsTaken() throws Exception {
      // The same chest, answered with RIGHT, gives experience: the hero reaches level 2 (stats[1])
      // and action 666 offers the skill in choiceA, which LEFT learns.
      assertEquals(6, GameDriver.stepInto(6, 7, GameDriver.DOWN));
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(2, this.hero.stats[1]);
      assertEquals(666, this.game.getActionType());
      int skill = this.hero.choiceA;
      GameDriver.press(GameDriver.LEFT);
      assertEquals(1, this.hero.levels[skill]);
      assertEquals(0, this.game.actionState[0]);
   }

   @Test
   public void creaturesJoinFleeAndFight() throws Exception {
      int[][] army = this.hero.entries;
      // The group at 10, 5 opens action 12 with actionState[4] 1; LEFT adds 3 of creature 1 as the
      // hero's third stack and clears the cell.
      assertEquals(12, GameDriver.stepInto(10, 5, GameDriver.RIGHT));
      assertEquals(1, this.game.actionState[4]);
      GameDriver.press(GameDriver.LEFT);
      assertEquals(1, army[2][0]);
      assertEquals(3, army[2][1]);
      assertEquals(0, this.game.gridLayers[1][5][10]);

      // The group at 11, 8 opens action 14 with actionState[4] 0; RIGHT closes it and the hero
      // stays at x 10.
      assertEquals(14, GameDriver.stepInto(11, 8, GameDriver.RIGHT));
      assertEquals(0, this.game.actionState[4]);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(0, this.game.actionState[0]);
      assertEquals(10, this.hero.posX);

      // RIGHT meets it again and LEFT starts the battle, phase 4, whose first enemy stack is
      // creature 3.
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 4; } });
      assertEquals(3, screen.battle.slotData[1][0][0]);
   }

   @Test
   public void mineDwellingShrineAndRevisit() throws Exception {
      // The mine at 13, 4 (action 101): DOWN makes the active player its owner in levelData
      // rows[3][3]; a revisit opens 124.
      assertEquals(101, GameDriver.stepInto(13, 4, GameDriver.RIGHT));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(this.game.activePlayer, this.game.levelData[0].rows[3][3]);
      assertEquals(124, GameDriver.stepInto(13, 4, GameDriver.RIGHT));
      GameDriver.press(GameDriver.DOWN);

      int gold = this.player.stats[0];
      // The dwelling at 13, 9 (action 106): DOWN opens recruiting (350); RIGHT 2 and DOWN buy 2 of
      // creature 1 at unitTable[1][6] each, and rows[8][4] ends at 3.
      assertEquals(106, GameDriver.stepInto(13, 9, GameDriver.DOWN));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(350, this.game.getActionType());
      GameDriver.press(GameDriver.RIGHT, 2);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, this.game.actionState[0]);
      assertEquals(gold - 2 * GameConfig.unitTable[1][6], this.player.stats[0]);
      assertEquals(3, this.game.levelData[0].rows[8][4]);

      gold = this.player.stats[0];
      int attack = this.hero.stats[4];
      // The shrine at 5, 14 (action 117): LEFT pays 1000 gold for one point of stats[4]; a revisit
      // opens 124 and DOWN closes it.
      assertEquals(117, GameDriver.stepInto(5, 14, GameDriver.DOWN));
      GameDriver.press(GameDriver.LEFT);
      assertEquals(attack + 1, this.hero.stats[4]);
      assertEquals(gold - 1000, this.player.stats[0]);
      assertEquals(124, GameDriver.stepInto(5, 14, GameDriver.DOWN));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, this.game.actionState[0]);
   }

   @Test
   public void guardedSiteOpensABattleAndSignsClose() throws Exception {
      // A sign at 2, 6 (action 200) closes with DOWN. The guarded site at 6, 12 (action 114) is
      // declined with RIGHT, then fought with DOWN and LEFT against 5 creatures.
      assertEquals(200, GameDriver.stepInto(2, 6, GameDriver.DOWN));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, this.game.actionState[0]);
      assertEquals(114, GameDriver.stepInto(6, 12, GameDriver.DOWN));
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(0, this.game.actionState[0]);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 4; } });
      assertEquals(5, screen.battle.defendersLeft());
   }

   @Test
   public void goalPurchaseIsRefusedAndTheGameGoesOn() throws Exception {
      // The goal at 10, 17 (action 203): DOWN opens purchase screen 301, whose FIRE fails;
      // SOFT_RIGHT returns to the map with no action open, and the hero can step right to x 11.
      assertEquals(203, GameDriver.stepInto(10, 17, GameDriver.DOWN));
      GameDriver.press(GameDriver.DOWN);
      assertEquals(301, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertTrue(((Integer)GameDriver.get(screen, "smsErrorTimer")).intValue() > 0);
      assertEquals(0, screen.progress.unlockedCards[1]);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, GameDriver.screenId());
      assertEquals(0, this.game.actionState[0]);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(11, this.hero.posX);
   }

   @Test
   public void heroScreenWearsAndTakesOffItems() throws Exception {
      // Puts item 7 in the first bag slot. The hero screen (501) is the map menu's third entry;
      // DOWN 2 and FIRE wear the item in slot 1, adding 2 to totals[1] over stats[5].
      this.hero.bag[0] = 7;
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.DOWN, 2);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(501, this.game.getActionType());
      GameDriver.press(GameDriver.DOWN, 2);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(7, this.hero.groupSlots[1]);
      assertEquals(0, this.hero.bag[0]);
      assertEquals(this.hero.stats[5] + 2, this.hero.totals[1]);
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(0, this.hero.groupSlots[1]);
      assertEquals(7, this.hero.bag[0]);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(0, this.game.actionState[0]);
   }

   @Test
   public void enemyHeroMetOffersAFight() throws Exception {
      // Walking to 18, 15 and pressing RIGHT meets the enemy hero (555); RIGHT declines, RIGHT
      // then LEFT fight, and the first enemy stack is unit 2's first stack.
      GameDriver.walkTo(18, 15);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(555, this.game.getActionType());
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(0, this.game.actionState[0]);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return screen.phase == 4; } });
      assertEquals(this.game.units[2].entries[0][0], screen.battle.slotData[1][0][0]);
   }

   @Test
   public void gameMenuContinuesSetsTheSoundShowsHelpAndQuits() throws Exception {
      // SOFT_LEFT opens the game menu: the first entry continues (4), the second is sound (81),
      // where RIGHT sets volume 1 and track 1, the third help (82) and the fifth quits.
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(4, GameDriver.screenId());
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(81, GameDriver.screenId());
      GameDriver.press(GameDriver.RIGHT);
      MenuController sound = (MenuController)GameDriver.get(screen, "sound");
      assertEquals(1, sound.volume);
      assertEquals(1, sound.currentTrack);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, GameDriver.screenId());
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.press(GameDriver.RIGHT, 2);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(82, GameDriver.screenId());
      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.press(GameDriver.RIGHT, 4);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(2, GameDriver.screenId());
   }

   @Test
   public void tutorialCannotBeSavedAndPaidExtrasAreRefused() throws Exception {
      // The game menu's fourth entry, save, gives 123 in the tutorial, and FIRE returns to the
      // map.
      GameDriver.press(GameDriver.SOFT_LEFT);
      assertEquals(8, GameDriver.screenId());
      GameDriver.press(GameDriver.RIGHT, 3);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(123, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertEquals(4, GameDriver.screenId());

      int gold = this.player.stats[0];
      // SOFT_RIGHT opens the paid extras list (322). Item i opens screen 305 + i and its FIRE
      // fails; one SOFT_RIGHT returns to the map and the next reopens the list, where one DOWN
      // reaches the next item.
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(322, GameDriver.screenId());
      for(int item = 0; item < 6; ++item) {
         GameDriver.press(GameDriver.DOWN, item > 0 ? 1 : 0);
         GameDriver.press(GameDriver.FIRE);
         assertEquals(305 + item, GameDriver.screenId());
         GameDriver.press(GameDriver.FIRE);
         assertTrue(((Integer)GameDriver.get(screen, "smsErrorTimer")).intValue() > 0);
         GameDriver.press(GameDriver.SOFT_RIGHT);
         assertEquals(4, GameDriver.screenId());
         GameDriver.press(GameDriver.SOFT_RIGHT);
      }
      assertEquals(322, GameDriver.screenId());
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, GameDriver.screenId());
      assertEquals(gold, this.player.stats[0]);
      assertEquals(1, this.player.multiplierB);
      assertEquals(1, this.player.slotCount);
   }
}
