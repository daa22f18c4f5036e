import javax.microedition.lcdui.Graphics;

public final class GameConfig {
   public static int cardCount = 15;
   public static int skillCount = 15;
   // Creatures 1 to 17: attack, defense, hp, damage, speed, ranged, cost, value, weekly growth.
   public static int[][] unitTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 3, 1, 3, 0, 10, 10, 12}, {2, 1, 4, 2, 5, 0, 20, 20, 10}, {3, 2, 5, 2, 4, 1, 40, 40, 8}, {4, 3, 8, 3, 5, 0, 50, 50, 8}, {5, 4, 10, 3, 6, 1, 80, 80, 6}, {6, 5, 14, 4, 5, 1, 120, 120, 5}, {8, 6, 20, 6, 5, 0, 180, 180, 4}, {2, 2, 5, 1, 4, 0, 25, 25, 20}, {4, 4, 10, 2, 4, 0, 50, 50, 4}, {5, 3, 8, 2, 5, 1, 70, 70, 8}, {6, 4, 10, 3, 6, 1, 100, 100, 6}, {8, 7, 25, 5, 8, 0, 200, 200, 6}, {10, 10, 35, 7, 7, 0, 300, 300, 4}, {9, 5, 18, 5, 5, 1, 250, 250, 5}, {12, 8, 25, 8, 6, 1, 400, 400, 3}, {15, 14, 50, 10, 7, 0, 700, 700, 1}, {10, 5, 40, 12, 2, 1, 500, 500, 1}};
   // Artifacts 1 to 40: attack, defense, luck, speed, mana.
   public static int[][] groupStats = new int[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 3, 0, 0, 0}, {0, 4, 0, 0, 0}, {0, 5, 0, 0, 0}, {1, 1, 0, 0, 0}, {2, 2, 0, 0, 0}, {3, 3, 0, 0, 0}, {4, 4, 0, 0, 0}, {5, 5, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 4, 0, 0, 0}, {0, 6, 0, 0, 0}, {0, 8, 0, 0, 0}, {0, 10, 0, 0, 0}, {0, 0, 0, 1, 0}, {0, 0, 0, 2, 0}, {0, 0, 0, 3, 0}, {0, 0, 0, 4, 0}, {0, 0, 0, 5, 0}, {0, 0, 1, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 3, 0, 0}, {0, 0, 4, 0, 0}, {0, 0, 5, 0, 0}, {0, 0, 0, 0, 5}, {0, 0, 0, 0, 10}, {0, 0, 0, 0, 15}, {0, 0, 0, 0, 20}, {0, 0, 0, 0, 25}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   // Skills 1 to 14 by level 1 to 3: a percentage for 2, 3, 11 and 12, else an amount.
   public static int[][] bonusTable = new int[][]{{0, 0, 0, 0}, {0, 1, 2, 3}, {0, 10, 20, 30}, {0, 10, 20, 30}, {0, 1, 2, 3}, {0, 5, 10, 15}, {0, 5, 10, 15}, {0, 5, 10, 15}, {0, 1, 2, 3}, {0, 5, 10, 20}, {0, 20, 40, 60}, {0, 10, 20, 30}, {0, 10, 20, 30}, {0, 5, 10, 15}, {0, 50, 100, 150}};
   public int[] actionState = new int[5];
   public int activePlayer, altCursor, altIndex, cameraX, cameraY, chapter, cursorIndex, level, mapCols, mapRows, marketIndex, menuColumn, menuLocked, menuRow, optionCountA, optionCountB, pendingCost, priceIndex, purchaseRow, selectedCard, selectedTarget, selectedUnit, stageCount, subCursor, subFlag, subSelect, turn, worldId;
   public CardState[] cards;
   public byte[][][] gridLayers;
   public Unit[] heroes;
   public int[][] itemTables = new int[7][5];
   public IntGrid[] levelData;
   public IntGrid[] levelLayers;
   public int[] levelIndexes = new int[7];
   public int[][] menuFlags = new int[2][12];
   public int[][] menuTable = new int[3][2];
   public boolean needsRedraw;
   public int[] pendingAction = new int[3];
   public Player[] players;
   public int[] prices = new int[5];
   public int[] statBar = new int[6];
   public PlayerProfile[] units;
   public int[][] unlockFlags = new int[2][7];
   public int[] viewRect = new int[4];

   public GameConfig(UiGraphics sprites, TextScroller text, MenuController menu, int levelCount) {}
   public final void assignCard(int city, int hero) {}
   public final void cancelSelection() {}
   public final void confirmHeroOption(int hero) {}
   public final int countItemTypes(int player) { return 0; }
   public final void drawCityLayer(Graphics g) {}
   public final void drawMapLayer(Graphics g) {}
   public final void drawOverlay(Graphics g) {}
   public final void endAction() {}
   public final int findCardSlot(int hero) { return 0; }
   public final void finishLevel() {}
   public final int getActionType() { return 0; }
   public final int indexOfCard(int row) { return 0; }
   public final void initPurchase() {}
   public final void openMenu() {}
   public final void processTurn() {}
   public final void queueAction(int code, int kind, int param) {}
   public final void setupLevel(int map, int colour, int difficulty) {}
   public final void showMenuEntry(int dir) {}
   public final void showSubMenu() {}
   public final int tryBuy(int code, int resource, int player) { return 1; }
   public final int tryBuyB(int code, int resource, int player) { return 1; }
   public final int tryRecruit(int code, int creature, int city, int available) { return 1; }
   public final int tryUseItem(int hero, int dir) { return 1; }
   public final void unassignCard(int city, int building) {}
   public final int unitAtCard(int city) { return 0; }
   public final void updateTurn() {}
}
