import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The battle rules without the emulator: the rules never draw, and the creature frames load as
 * null images when no display exists.
 */
public class BattleScreenTest {
   private static PlayerProfile hero(int type, int count) {
      PlayerProfile hero = new PlayerProfile();
      hero.stats = new int[15];
      hero.levels = new int[GameConfig.skillCount];
      hero.entries[0][0] = type;
      hero.entries[0][1] = count;
      hero.recalc();
      return hero;
   }

   // The cursor stops at the grid's edges, so it is pushed to the top left corner first.
   private static void aim(BattleScreen battle, int x, int y) {
      for(int i = 0; i < 8; ++i) {
         battle.cursorLeft();
         battle.cursorUp();
      }
      for(int i = 0; i < x; ++i) {
         battle.cursorRight();
      }
      for(int i = 0; i < y; ++i) {
         battle.cursorDown();
      }
   }

   private static void aimAt(BattleScreen battle, int side, int stack) {
      aim(battle, battle.slotData[side][stack][3], battle.slotData[side][stack][4]);
   }

   @Test
   public void strongerAttackerTakesTheCityWhileThePersonOnlyWaits() {
      CardState city = new CardState();
      city.itemCounts[0][0] = 1;
      city.itemCounts[0][1] = 5;
      city.itemCounts[2][0] = 8;
      city.itemCounts[2][1] = 3;
      BattleScreen battle = new BattleScreen(new MenuController(), null, null, hero(13, 20), null, city, 1, 0);
      assertEquals(20 * 300 + 5 * 10 + 3 * 25, battle.deployStacks());
      int result = 0;
      for(int frame = 0; frame < 2000 && result == 0; ++frame) {
         result = battle.updateBattle();
         // On the person's turn the cursor stands on the acting stack: it waits.
         battle.confirm();
      }
      assertEquals(1, result);
      assertEquals(0, battle.defendersLeft());
      for(int stack = 0; stack < 5; ++stack) {
         assertTrue(battle.slotData[1][stack][9] == 0 || battle.slotData[1][stack][1] == 0);
      }
      assertTrue(battle.slotData[0][0][9] != 0 && battle.slotData[0][0][1] > 0);
   }

   @Test
   public void meleeKillsWholeCreaturesAndTheDefenderStrikesBackOnce() {
      BattleScreen battle = new BattleScreen(new MenuController(), null, null, hero(4, 10), hero(8, 10), 0, 0);
      battle.deployStacks();
      int[] mine = battle.slotData[0][0];
      int[] theirs = battle.slotData[1][0];
      battle.updateBattle();
      aim(battle, mine[3] + 4, mine[4]);
      battle.confirm();
      assertEquals(4, mine[3]);
      for(int frame = 0; frame < 100 && mine[1] == 10; ++frame) {
         battle.updateBattle();
      }
      // 10 militia x 1 at attack 2 against defense 3 (95 %) = 9 hp: one bandit of 8 hp dies.
      assertEquals(9, mine[1]);
      assertEquals(7, mine[2]);
      // The answer: 9 bandits x 3 at attack 4 against defense 2 (120 %) = 32 of the militia's 50 hp.
      assertEquals(4, theirs[1]);
      assertEquals(3, theirs[2]);

      int result = 0;
      for(int frame = 0; frame < 200 && result == 0; ++frame) {
         result = battle.updateBattle();
         aimAt(battle, 1, 0);
         battle.confirm();
      }
      assertEquals(1, result);
      assertEquals(0, theirs[9]);
      assertEquals(9, mine[1]);
   }

   @Test
   public void aShotDrawsNoAnswerAndTheResultCountsEveryStackLeft() {
      BattleScreen battle = new BattleScreen(new MenuController(), null, null, hero(3, 10), 1, 30, 0);
      battle.deployStacks();
      battle.updateBattle();
      aimAt(battle, 1, 0);
      battle.confirm();
      // 10 snipers x 2 at attack 3 against defense 1 (120 %) = 24 of the first 10 peasants' 30 hp.
      assertEquals(2, battle.slotData[1][0][1]);
      assertEquals(3, battle.slotData[1][0][2]);
      assertEquals(10, battle.slotData[0][0][1]);
      assertEquals(5, battle.slotData[0][0][2]);
      assertEquals(22, battle.defendersLeft());
   }

   @Test
   public void surrenderIsRefusedWithoutTheGold() {
      BattleScreen battle = new BattleScreen(new MenuController(), null, null, hero(4, 10), 1, 30, 249);
      battle.deployStacks();
      battle.cancel();
      battle.confirm();
      assertEquals(0, battle.updateBattle());
      assertEquals(249, battle.coinsAfter);
   }

   @Test
   public void surrenderPaysHalfTheArmysValueAndBothArmiesStay() {
      BattleScreen battle = new BattleScreen(new MenuController(), null, null, hero(4, 10), 1, 30, 1000);
      battle.deployStacks();
      battle.cancel();
      battle.confirm();
      assertEquals(4, battle.updateBattle());
      assertEquals(750, battle.coinsAfter);
      assertEquals(10, battle.slotData[0][0][1]);
      assertEquals(30, battle.defendersLeft());
   }
}
