import javax.microedition.lcdui.Graphics;

public final class GameConfig {
   public static int cardCount = 15;
   public static int skillCount = 15;
   public static int[][] unitTable = new int[18][9];
   public static int[][] groupStats = new int[41][5];
   public static int[][] bonusTable = new int[15][4];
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
