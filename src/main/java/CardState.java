/**
 * A city: its owner, its buildings (cardFlags, one per cardTable row), its dwellings (slotGrid) and
 * a garrison of up to 5 (creature, count) stacks.
 */
public final class CardState {

    public int owner = 0;
    public int score;
    public int lastBuildTurn;
    public int siteRow;

    // Ownership flags per card index (1 = owned)
    public byte[] cardFlags = new byte[25];

    public int[] cardTimers = new int[10];

    // Slot grid: rows [0]=card ids, [1]=owned flags, [2]=accumulated values
    public int[][] slotGrid = {{8,9,10,11,12,13,14,15,16},{0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0,0}};

    public int selectedSlot = 0;

    // Inventory: up to 5 (item id, amount) pairs
    public int[][] itemCounts = {{0,0},{0,0},{0,0},{0,0},{0,0}};

    // Card index owned for each target slot
    public int[] cardIndexBySlot = new int[25];

    public int multiplier = 1;

    // static card table
    // 25 cards, 9 columns; column 2 is the value read by getDailyIncome,
    // column 8 is the target slot used by refreshBuildingCells
    public static int[][] cardTable = {
        {0,0, 0,   0,    0, 0, 0, 0, 0},
        {0,1, 500, 0,    0, 0, 0, 0, 12},
        {1,1,1000, 3000, 0, 0, 0, 0, 12},
        {2,1,2000, 6000, 0, 0, 0, 0, 12},
        {3,1,4000, 12000,0, 0, 0, 0, 12},
        {0,2, 20,  500,  0, 5, 0, 0, 24},
        {5,2, 4,   1500, 5, 5, 0, 0, 24},
        {0,3, 8,   800,  0, 10,0, 0, 23},
        {7,3, 6,   1600, 0, 20,5, 0, 23},
        {5,4, 6,   1200, 5, 5, 5, 0, 21},
        {9,4, 4,   2500, 10,10,10,0, 21},
        {18,5,5,   3000, 5, 10,0, 5, 18},
        {11,5,3,   6000, 10,20,0, 10,18},
        {12,6,1,   10000,20,20,10,10,3},
        {0,7, 4,   2000, 5, 5, 0, 0, 1},
        {14,7,3,   3000, 10,10,5, 5, 1},
        {15,7,2,   4000, 15,15,10,10,1},
        {16,7,1,   6000, 20,20,15,15,1},
        {0,8, 0,   800,  10,10,0, 0, 10},
        {0,9, 0,   2000, 10,10,10,10,6},
        {0,10,0,   500,  0, 0, 0, 0, 15},
        {0,11,0,   1000, 5, 5, 5, 5, 22},
        {0,12,1,   1000, 10,10,0, 0, 14},
        {22,12,2,  1000, 20,20,0, 0, 14},
        {23,12,3,  2000, 25,25,0, 0, 14}
    };

    public final void refreshBuildingCells() {
        // Row 0 of cardTable is empty, so the scan starts at 1. Later cards overwrite earlier ones
        // with the same target, so the highest owned index wins: owning cards 2 and 4 (both target
        // 12) leaves cardIndexBySlot[12] at 4. Entries are never cleared for unowned cards.
        for (int slot = 1; slot < 22; slot++) {
            if (cardFlags[slot] == 1) {
                cardIndexBySlot[cardTable[slot][8]] = slot;
            }
        }
        // Cards 22 to 24 fill five fixed slots at once, again with the highest owned card winning.
        for (int slot = 22; slot < 25; slot++) {
            if (cardFlags[slot] == 1) {
                cardIndexBySlot[0] = slot;
                cardIndexBySlot[2] = slot;
                cardIndexBySlot[5] = slot;
                cardIndexBySlot[9] = slot;
                cardIndexBySlot[14] = slot;
            }
        }
    }

    public final int countActive() {
        int count = 0;
        // Cards 5 to 13 map to grid positions 0 to 8. selectedSlot ends on the last owned position
        // and is left unchanged when none is owned.
        for (int pos = 0; pos < 9; pos++) {
            if (cardFlags[5 + pos] == 1) {
                slotGrid[1][pos] = 1;
                count++;
                selectedSlot = pos;
            } else {
                slotGrid[1][pos] = 0;
            }
        }
        return count;
    }

    public final int noRoomFor(int itemId) {
        // Returns 0 when the item fits (already held, or a free entry exists) and 1 when all five
        // entries hold other items. Id 0 marks a free entry.
        for (int i = 0; i < 5; i++) {
            if (itemCounts[i][0] == itemId) return 0;
            if (itemCounts[i][0] == 0) return 0;
        }
        return 1;
    }

    public final void addStack(int itemId, int amount) {
        // Merging is tried across all entries first, so an existing entry wins over an earlier
        // free one. When the inventory is full, the item is dropped without notice.
        for (int i = 0; i < 5; i++) {
            if (itemCounts[i][0] == itemId) {
                itemCounts[i][1] += amount;
                return;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (itemCounts[i][0] == 0) {
                itemCounts[i][0] = itemId;
                itemCounts[i][1] = amount;
                return;
            }
        }
    }

    public final void addWeeklyGrowth() {
        for (int slot = 0; slot < this.slotGrid[0].length; slot++) {
            if (slotGrid[1][slot] != 0) {
                // Reads column 8 (weekly growth) of GameConfig.unitTable for the card id in row 0, so ids 8 to 16
                // must be valid rows there.
                this.slotGrid[2][slot] += GameConfig.unitTable[slotGrid[0][slot]][8];
            }
        }
    }

    public final int getDailyIncome() {
        // Checked from card 4 down so the highest tier wins: 4000, 2000, 1000 or 500, else 0.
        if (this.cardFlags[4] == 1) return this.cardTable[4][2];
        if (this.cardFlags[3] == 1) return this.cardTable[3][2];
        if (this.cardFlags[2] == 1) return this.cardTable[2][2];
        if (this.cardFlags[1] == 1) return this.cardTable[1][2];
        return 0;
    }

    public final int countItemTypes() {
        int count = 0;
        for (int slot = 0; slot < 5; slot++) {
            // An entry counts only with a positive id and a positive amount.
            if (itemCounts[slot][0] > 0 && itemCounts[slot][1] > 0) count++;
        }
        return count;
    }
}
