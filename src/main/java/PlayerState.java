/**
 * Holds a player's coins, stats, owned-item flags, equipment slots and up to five buffs, and
 * derives values from the static item table. Ownership flags index rows of itemTable:
 * mapSlotsToTargets and getWeaponPower read them against table columns. refreshEquipFlags copies a
 * range of them into the equipment flags, which accumulateSlots then uses to add per-unit amounts
 * from GameConfig.unitTable.
 */
public final class PlayerState {
  public int coins = 0;
  public int health;
  public int mana;
  public int rank;
  public byte[] ownedFlags = new byte[25];
  public int[] slotItems = new int[10];
  public int[][] equipSlots;
  public int selectedSlot = 0;
  /**
   * Each buff is a {type, amount} pair, and type 0 marks an empty slot.
   */
  public int[][] buffs = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
  public int[] slotByTarget = new int[25];
  public int multiplier = 1;
  /**
   * Twenty-five rows of nine columns. Column 2 is read as weapon power for rows 1 to 4, and column
   * 8 as an index into slotByTarget.
   */
  public static int[][] itemTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 500, 0, 0, 0, 0, 0, 12}, {1, 1, 1000, 3000, 0, 0, 0, 0, 12}, {2, 1, 2000, 6000, 0, 0, 0, 0, 12}, {3, 1, 4000, 12000, 0, 0, 0, 0, 12}, {0, 2, 20, 500, 0, 5, 0, 0, 24}, {5, 2, 4, 1500, 5, 5, 0, 0, 24}, {0, 3, 8, 800, 0, 10, 0, 0, 23}, {7, 3, 6, 1600, 0, 20, 5, 0, 23}, {5, 4, 6, 1200, 5, 5, 5, 0, 21}, {9, 4, 4, 2500, 10, 10, 10, 0, 21}, {18, 5, 5, 3000, 5, 10, 0, 5, 18}, {11, 5, 3, 6000, 10, 20, 0, 10, 18}, {12, 6, 1, 10000, 20, 20, 10, 10, 3}, {0, 7, 4, 2000, 5, 5, 0, 0, 1}, {14, 7, 3, 3000, 10, 10, 5, 5, 1}, {15, 7, 2, 4000, 15, 15, 10, 10, 1}, {16, 7, 1, 6000, 20, 20, 15, 15, 1}, {0, 8, 0, 800, 10, 10, 0, 0, 10}, {0, 9, 0, 2000, 10, 10, 10, 10, 6}, {0, 10, 0, 500, 0, 0, 0, 0, 15}, {0, 11, 0, 1000, 5, 5, 5, 5, 22}, {0, 12, 1, 1000, 10, 10, 0, 0, 14}, {22, 12, 2, 1000, 20, 20, 0, 0, 14}, {23, 12, 3, 2000, 25, 25, 0, 0, 14}};

  public PlayerState() {
    // Row 0 holds unit ids into GameConfig.unitTable, row 1 holds on/off flags, and row 2 holds
    // running totals.
    this.equipSlots = new int[][]{{8, 9, 10, 11, 12, 13, 14, 15, 16}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
  }

  public final void mapSlotsToTargets() {
    for(int i = 1; i < 22; ++i) {
      if(this.ownedFlags[i] == 1) {
        this.slotByTarget[itemTable[i][8]] = i;
      }
    }

    // Rows 22 to 24 each claim the same five targets, so the highest owned of them wins those
    // entries and overwrites anything the first loop set there.
    for(int i = 22; i < 25; ++i) {
      if(this.ownedFlags[i] == 1) {
        this.slotByTarget[0] = i;
        this.slotByTarget[2] = i;
        this.slotByTarget[5] = i;
        this.slotByTarget[9] = i;
        this.slotByTarget[14] = i;
      }
    }

  }

  public final int refreshEquipFlags() {
    int count = 0;

    for(int i = 0; i < 9; ++i) {
      // Owned items 5 to 13 set the flags in row 1. selectedSlot ends on the last owned one and
      // stays unchanged when none is owned.
      if(this.ownedFlags[5 + i] == 1) {
        this.equipSlots[1][i] = 1;
        ++count;
        this.selectedSlot = i;
      } else {
        this.equipSlots[1][i] = 0;
      }
    }

    return count;
  }

  // Returns 0 when the type is already listed or a slot is empty, 1 when all slots hold other types.
  public final int hasFreeBuffSlot(int type) {
    for(int i = 0; i < 5; ++i) {
      if(this.buffs[i][0] == type) {
        return 0;
      }

      if(this.buffs[i][0] == 0) {
        return 0;
      }
    }

    return 1;
  }

  /**
   * Stacks the amount onto an existing entry of the same type, otherwise takes the first empty
   * slot; when all five slots hold other types, the buff is dropped.
   */
  public final void addBuff(int type, int amount) {
    int i;
    for(i = 0; i < 5; ++i) {
      if(this.buffs[i][0] == type) {
        this.buffs[i][1] += amount;
        return;
      }
    }

    for(i = 0; i < 5; ++i) {
      if(this.buffs[i][0] == 0) {
        this.buffs[i][0] = type;
        this.buffs[i][1] = amount;
        return;
      }
    }

  }

  public final void accumulateSlots() {
    for(int i = 0; i < this.equipSlots[0].length; ++i) {
      if(this.equipSlots[1][i] != 0) {
        this.equipSlots[2][i] += GameConfig.unitTable[this.equipSlots[0][i]][8];
      }
    }

  }

  /**
   * Returns the column-2 value of the highest owned of rows 4 down to 1, so owning rows 1 and 3
   * gives 4000; returns 0 when none is owned.
   */
  public final int getWeaponPower() {
    if(this.ownedFlags[4] == 1) {
      return itemTable[4][2];
    } else if(this.ownedFlags[3] == 1) {
      return itemTable[3][2];
    } else if(this.ownedFlags[2] == 1) {
      return itemTable[2][2];
    } else {
      return this.ownedFlags[1] == 1?itemTable[1][2]:0;
    }
  }

  public final int countActiveBuffs() {
    int count = 0;

    for(int i = 0; i < 5; ++i) {
      if(this.buffs[i][0] > 0 && this.buffs[i][1] > 0) {
        ++count;
      }
    }

    return count;
  }
}
