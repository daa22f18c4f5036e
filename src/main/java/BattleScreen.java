import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
   public int[] picked = new int[2];
   public int[][][] slotData = new int[2][5][10];
   public int coinsAfter;

   public BattleScreen(MenuController menu, UiGraphics sprites, TextScroller text, PlayerProfile first, PlayerProfile second, CardState city, int humanSide, int gold) {}
   public BattleScreen(MenuController menu, UiGraphics sprites, TextScroller text, PlayerProfile first, PlayerProfile second, int humanSide, int gold) {}
   public BattleScreen(MenuController menu, UiGraphics sprites, TextScroller text, PlayerProfile first, int creatureType, int count, int gold) {}
   public final int resolve() { return 0; }
   public final int updateBattle() { return 0; }
   public final int getResult() { return 0; }
   public final void render(Graphics g) {}
   public final void cursorUp() {}
   public final void cursorDown() {}
   public final void cursorLeft() {}
   public final void cursorRight() {}
   public final void confirm() {}
   public final void cancel() {}
   public final void finish() {}
}
