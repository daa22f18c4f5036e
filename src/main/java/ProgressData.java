/**
 * What survives between games: the three save slots {map, colour, difficulty} (colour 0 is an
 * empty slot), which maps are open (map 0 always is), and the purchase counters.
 */
public final class ProgressData {
   public byte[][] saveSlotInfo = new byte[3][3];
   public byte[] unlockedCards = new byte[]{1, 0, 0, 0, 0};
   public byte[] flipCounters = new byte[3];
}
