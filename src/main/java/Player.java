public final class Player {
   public int[] stats = new int[5];
   public int[] totals = new int[20];
   public int slotCount = 0;
   public int choiceA = 0;
   public int[] choiceB = new int[16];
   public byte multiplierA = 1;
   public byte multiplierB = 1;
   public byte upgradeA = 1;
   public byte spareCountA = 1;
   public int cooldown;
   public int dayCount;
   public int spareBuffer;

   public final void removeCard(int unit) {}
   public final void addToSlot(int city) {}
   public final void isSlotAvailable(int city) {}
   public final int reset() { return 0; }
}
