/*
 * Drives a save-and-load round trip on map 1 through simulated key presses and checks that the
 * reloaded game matches what was saved. The state helper flattens players, units, cards, the first
 * map layers, the grid and the turn into one string, so two games compare equal only when all of
 * those values match. The test moves the hero and saves into the first slot twice, the second time
 * through an extra screen. It then makes one more move, quits, loads the slot and compares.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 1, opened by test code behind the purchase check: saved into slot 1, loaded back. */
public class SaveLoadTest {

   /**
    * Builds a fingerprint in a fixed append order, so equal strings mean equal fields.
    * Arrays.toString and deepToString render contents rather than identity, so a loaded game built
    * from new arrays can still match the saved one.
    */
   private static String state(GameConfig game) {
      StringBuffer out = new StringBuffer();
      for(int p = 0; p < game.players.length; ++p) {
         out.append(java.util.Arrays.toString(game.players[p].stats)).append(java.util.Arrays.toString(game.players[p].totals)).append(java.util.Arrays.toString(game.players[p].choiceB)).append(game.players[p].slotCount);
      }
      for(int h = 0; h < game.units.length; ++h) {
         PlayerProfile unit = game.units[h];
         // The commas keep neighbouring numbers apart: owner 1 at (10, 2) gives "1,10,2" and owner
         // 11 at (0, 2) gives "11,0,2", which do not collide.
         out.append(unit.owner).append(',').append(unit.posX).append(',').append(unit.posY).append(java.util.Arrays.toString(unit.stats)).append(java.util.Arrays.deepToString(unit.entries)).append(java.util.Arrays.toString(unit.groupSlots)).append(unit.slotCount).append(java.util.Arrays.toString(unit.slotIds)).append(java.util.Arrays.toString(unit.levels));
      }
      for(int c = 0; c < game.cards.length; ++c) {
         out.append(game.cards[c].owner).append(java.util.Arrays.toString(game.cards[c].cardFlags)).append(java.util.Arrays.deepToString(game.cards[c].itemCounts));
      }
      // Only index 0 of levelLayers and levelData enters the fingerprint.
      out.append(java.util.Arrays.deepToString(game.levelLayers[0].rows)).append(java.util.Arrays.deepToString(game.levelData[0].rows)).append(java.util.Arrays.deepToString(game.gridLayers)).append(game.turn);
      return out.toString();
   }

   @Test
   public void savedGameLoadsBackTheSameStateAndOverwritingAsks() throws Exception {
      GameScreen screen = GameDriver.toMainMenu();
      // Set before any key press, so card 1 is already unlocked when the menu picks map 1.
      screen.progress.unlockedCards[1] = 1;
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE, 3);
      // The map is not ready when the keys return, so the test polls until phase reaches 2 before
      // reading gameState.
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return GameDriver.screen.phase == 2; } });
      GameConfig game = screen.gameState;
      assertEquals(1, game.chapter);
      PlayerProfile hero = game.units[GameDriver.hero()];
      hero.stats[8] = 400;
      // Read just before the step, so the check below counts only this pickup.
      int wood = game.players[1].stats[1];
      GameDriver.stepInto(10, 2, GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(wood + 6, game.players[1].stats[1]);
      assertEquals(6, GameDriver.stepInto(18, 8, GameDriver.DOWN));
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(666, game.getActionType());
      GameDriver.press(GameDriver.LEFT);
      // slotCount 1 is part of the state that the save must keep.
      assertEquals(1, hero.slotCount);

      // First save: soft-left menu, three RIGHT presses, then FIRE passes through screens 120 and
      // 122.
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.press(GameDriver.RIGHT, 3);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(120, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      assertEquals(122, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      // new byte[]{1, 1, 2}[1] is 1, so only saveSlotInfo[0][1] is checked here; the whole row is
      // checked after loading.
      assertEquals(new byte[]{1, 1, 2}[1], screen.progress.saveSlotInfo[0][1]);

      // Same keys again, but with the slot now filled, screen 121 comes up first and LEFT leads on
      // to 122.
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.press(GameDriver.RIGHT, 3);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(121, GameDriver.screenId());
      GameDriver.press(GameDriver.LEFT);
      assertEquals(122, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      // Snapshot taken right after the second save, before anything else changes.
      String saved = state(game);
      int x = hero.posX;

      GameDriver.press(GameDriver.DOWN);
      // Proves the game really changed after saving, so the equality after loading comes from the
      // slot and not from an untouched game.
      assertTrue(!saved.equals(state(game)));
      GameDriver.quitToMenu();
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(110, GameDriver.screenId());
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitUntil(new GameDriver.Check() { public boolean ok() { return GameDriver.screen.phase == 2 && GameDriver.screen.gameState != null; } });
      // The load must build a new GameConfig, so the compare below is between separate objects.
      assertTrue(screen.gameState != game);
      assertEquals(saved, state(screen.gameState));
      assertArrayEquals(new byte[]{1, 1, 2}, screen.progress.saveSlotInfo[0]);
      // The hero is looked up again by index in the loaded game.
      assertEquals(x, screen.gameState.units[GameDriver.hero()].posX);
   }
}
