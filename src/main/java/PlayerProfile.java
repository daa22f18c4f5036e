public final class PlayerProfile {

	public int owner, level, dueTurns, posX, posY, hp, mp;
	public int[] stats;   //0体力1等级2经验值3升级经验4攻击5防御6幸运7速度8分数9统率10最大pp值11分割12回避率13眼攻击14眼防御（队列回复）
	public int[] totals = new int[15];
	public int[] slotIds = new int[6];   //已习得的固有技能（连携技能不计）栏位ID数组
	public int slotCount = 0;  //已使用固有技能数栏位
	public int[] levels;     //固有技能数组
	public int choiceA, choiceB;   //固有技能升级的选择数据
	public int[] abilities = new int[18];
	public int spareCountA = 0, spareCountB;
	public byte multiplierA = 1, multiplierB = 1;
	public int spareValueA, spareValueB, spareValueC, spareValueD;
	public int[] traits = {0, 0, 0, 0, 0};
	public int[][] entries = {{0, 0}, {0, 0}, {0, 0}, {0, 0}}; //队友ID 队友数值
	public int[] bag = new int[10];  //背包栏
	public int[] groupSlots = new int[8]; //默认卡号
	public static int[] expThresholds = {0, 1000, 2000, 3200, 4600, 6200, 8000, 10000,
					   12200, 14700, 17500, 20600, 24320, 28784, 34140, 40567,
					   48279, 57533, 68637, 81961, 97949, 117134, 140156, 167782,
					   200933, 240714, 288451, 345735, 414475, 496963, 595948, 714730, 857268,
					   1028313, 1233567, 1479871, 1775435, 2130111, 2555722, 3066455, 3679334, 4414788,
					   5297332, 6356384, 7627246, 9152280, 10982320, 13178368, 15813625, 18975933,
					   22770702, 27324424, 32788890, 39346249, 47215079, 56657675, 67988790, 81586128,
					   97902933, 117483099};         //各LV经验值
  	public static int[] statIndices = {7, 7, 6, 7, 6, 6, 4, 5, 4, 5, 4, 4, 5, 5, 7}; //各固有技能对应的能力索引

	public final void reset() {
		for (int i = 0; i < bag.length; i++) {
			bag[i] = 0;
		}
		for (int i = 0; i < groupSlots.length; i++) {
			groupSlots[i] = 0;
		}
		entries[0][0] = 8;	          //默认队友编号
		entries[0][1] = GameScreen.randomRange(2, 10);
		entries[1][0] = 9;
		entries[1][1] = GameScreen.randomRange(2, 7);
		entries[2][0] = 0;
		entries[2][1] = 0;
		entries[3][0] = 0;
		entries[3][1] = 0;
	}

	/**
	 * Cards 1..40 map to group slot (cardId - 1) / 5, so card 12 goes to slot 2. Returns 0 when
	 * stored, 1 when the id is out of range, 2 when the slot is taken and all ten bag cells are
	 * full.
	 */
	public final int gainItem(final int cardId) {
		if (cardId >= 1 && cardId <= 40) {
			int group = (cardId - 1) / 5;
			if (groupSlots[group] == 0) {
				groupSlots[group] = cardId;
				return 0;
			} else {
				int freeSlot = -1;

				for (int i = 0; i < 10; ++i) {
					if (bag[i] == 0) {
						freeSlot = i;
						break;
					}
				}

				if (freeSlot < 0) {
					return 2;
				} else {
					bag[freeSlot] = cardId;
					return 0;
				}
			}
		} else {
			return 1;
		}
	}

	/**
	 * Ids outside 1..skillCount-1 leave levels alone. A new skill starts at 1, and existing ones
	 * stop at 3. Returns 1 only when a new skill meets six used slots. A capped skill still
	 * returns 0 and still applies stats.
	 */
	public final int learnSkill(final int index, int applyStats) {
		int slotIndex = -1;
		if (index > 0 && index < GameConfig.skillCount) {
			int i;
			for (i = 0; i < slotCount; ++i) {
				if (slotIds[i] == index) {
					slotIndex = i;
					break;
				}
			}

			if (slotIndex < 0) {
				if (slotCount < 6) {
					slotIds[slotCount] = index;
					slotCount++;
					levels[index] = 1;
				} else {
					return 1;
				}
			} else if (levels[slotIds[slotIndex]] < 3) {
				levels[slotIds[slotIndex]] += 1;
			}
		}
		if (applyStats == 1) {
			if (index < 1) {
				stats[GameScreen.randomRange(4, 8)]++; //增加随机的一条
			} else {
				stats[statIndices[index]]++;
				recalc();
			}
		}
		return 0;
	}

	/**
	 * Returns the level of skill 1 plus one, or 1 if it is not learned.
	 */
	public final int getLevelOne() {
		for (int addr = 0; addr < slotCount; addr++) {
			if (slotIds[addr] == 1) {
				return levels[slotIds[addr]] + 1;
			}
		}
		return 1;
	}

	//能力总值计算
	public final void recalc() {

		totals[0] = stats[4];   //攻击
		totals[1] = stats[5];   //防御
		totals[2] = stats[6];   //幸运
		totals[3] = stats[7];   //速度
		// This must run before totals[5] is copied from stats[9]. For example, speed 7 gives 70.
		stats[9] = stats[7] * 10;
		totals[4] = stats[11];
		totals[5] = stats[9];
		totals[6] = stats[12];  //回避率
		totals[7] = 0;			 //眼攻击
		totals[8]=0;
		totals[9] = 1;       //小队上限=1
		totals[10] = 0;      //火眼回复
		totals[11] = 0;    //火眼回复PP
		totals[12] = 0;          //眼回避
		totals[13] = 0;  //眼防御

		// Only slots 0..6 add table bonuses. Slot 7 is handled by the switch below. An empty slot
		// holds 0 and reads row 0 of artifactStats.
		for (int addrA = 0; addrA < 7; addrA++) {  //卡片加成
			for (int addrB = 0; addrB < 5; addrB++) {
				totals[addrB] += GameConfig.artifactStats[groupSlots[addrA]][addrB];
			}
		}
		switch (groupSlots[7]) {
			default:
				break;
			case 36: //眼攻击+100
				totals[7] += 100;
				break;
			case 37: //回避率+1
				totals[6] ++;
				break;
			case 38: //初始pp=500
				totals[8] = 500;
				break;

		}

		// Percentage bonuses come after the card bonuses, so they scale the card additions too.
		// Integer division truncates, so 55 * 10 / 100 adds 5.
		if (levels[2] > 0)
		{
			totals[2] += totals[2] * GameConfig.bonusTable[2][levels[2]] / 100;
		}
		if (levels[3] > 0)     //分割
		{
			totals[5] += totals[5] * GameConfig.bonusTable[3][levels[3]] / 100;
		}
		if (levels[4] > 0)     //小队上限
		{
			totals[9] += GameConfig.bonusTable[4][levels[4]];
		}
		if (levels[5] > 0)     //显示为眼  火眼回复hp
		{
			totals[10] = GameConfig.bonusTable[5][levels[5]];
		}
		if (levels[6] > 0)     //显示为眼 火眼回复PP
		{
			totals[11] = GameConfig.bonusTable[6][levels[6]];
		}
		if (levels[7] > 0)     //显示为眼 眼回避
		{
			totals[12] = GameConfig.bonusTable[7][levels[7]];
		}
		if (levels[8] > 0) //回避率
		{
			totals[6] += GameConfig.bonusTable[8][levels[8]];
		}
		if (levels[9] > 0)
		{
			totals[4] += GameConfig.bonusTable[9][levels[9]];
		}
		if (levels[10] > 0) //眼攻击
		{
			totals[7] += GameConfig.bonusTable[10][levels[10]];
		}
		if (levels[11] > 0) //攻击
		{
			totals[0] += totals[0] * GameConfig.bonusTable[11][levels[11]] / 100;
		}
		if (levels[12] > 0) //防御力
		{
			totals[1] += totals[1] * GameConfig.bonusTable[12][levels[12]] / 100;
		}
		if (levels[13] > 0) //眼防御
		{
			totals[13] = GameConfig.bonusTable[13][levels[13]];
		}
		if (levels[14] > 0) //显示为眼 队友相关加成
		{
			totals[8] += GameConfig.bonusTable[14][levels[14]];
		}
		// Multipliers come last, so they also multiply every bonus added above.
		if (multiplierA > 1) {
			totals[4] *= multiplierA;
		}
		if (multiplierB > 1) {
			totals[5] *= multiplierB;
		}
	}

	/**
	 * Returns 0 at the first entry that already holds id or is empty. Returns 1 only when all four
	 * hold other members.
	 */
	public final int noRoomFor(int id) {
		for (int ind = 0; ind < 4; ind++) {
			if (entries[ind][0] == id) {
				return 0; //already have this member 有->有相同队友
			}
			if (entries[ind][0] == 0) {
				return 0; //place is already open 有->有空位
			}
		}
		return 1; //party is full
	}

	/**
	 * A known id adds count to its entry. Otherwise the first empty entry is used. When the party is
	 * full, the call changes nothing.
	 */
	public final void addStack(int id, int count) {
		for (int inc = 0; inc < 4; inc++) { //find same member
			if (entries[inc][0] == id) {
				entries[inc][1] += count; //reinforce
				return;
			}
		}
		for (int ind = 0; ind < 4; ind++) {
			if (entries[ind][0] == 0) {
				entries[ind][0] = id; //set entry number
				entries[ind][1] = count; //apply monster count
				return;
			}

		} //add member to party
	}

	/**
	 * Levels up at most once per call, even if the gain passes several thresholds. Returns 0 with
	 * no level-up, 2 when nothing can be offered, and 1 when choiceA and choiceB are set.
	 */
	public final int addExperience(int exp) {
		stats[2] += exp;
		if (stats[2] < stats[3]) {
			return 0; //level up requirement has not been reached
		}
		stats[1] ++;
		stats[3] = expThresholds[stats[1]];
		// Room for 20 candidates, so levels.length must not exceed 21.
		int[] candidatesA = new int[20];
		int[] candidatesB = new int[20];

		int countA = 0;
		for (int a = 1; a < levels.length; a++) {
			if (levels[a] > 0 && levels[a] < 3) {
				candidatesA[countA] = a;
				countA++;
			}
		}
		int countB = 0;
		// With a free slot, B offers unlearned skills. With all six slots used, B repeats the
		// upgradeable ones from A.
		if (slotCount < 6) {
			for (int a = 1; a < levels.length; a++) { //loop through all cards
				if (levels[a] == 0) {
					candidatesB[countB] = a;
					countB++;
				}
			}
		} else {
			for (int a = 1; a < levels.length; a++) { //loop through all cards
				if (levels[a] > 0 && levels[a] < 3) {
					candidatesB[countB] = a;
					countB++;
				}
			}
		}
		choiceA = 0;
		choiceB = 0;
		if (countA == 0 && countB == 0) {
			return 2;
		}
		if (countA == 0 && countB == 1) {
			choiceB = candidatesB[0];
			choiceA = choiceB;
			return 1;
		}
		if (countA == 1 && countB == 0) {
			choiceA = candidatesA[0];
			choiceB = choiceA;
			return 1;
		}
		// With one source only, choiceA is its first candidate and choiceB is drawn starting at
		// index 1.
		if (countA == 0 && countB > 0) {
			choiceA = candidatesB[0];
			choiceB = candidatesB[GameScreen.randomRange(1, countB)];
			return 1;
		}
		if (countA > 0 && countB == 0) {
			choiceA = candidatesA[0];
			choiceB = candidatesA[GameScreen.randomRange(1, countA)];
			return 1;
		}
		if (countA > 0 && countB > 0) {
			choiceA = candidatesA[GameScreen.randomRange(0, countA)];
			choiceB = candidatesB[GameScreen.randomRange(0, countB)];
			return 1;
		}
		return 1;
	}

	public final int calculateScore() {
		int total = 0;
		for (int addr = 0; addr < 4; addr++) //party position order
		{
			// Empty entries hold id 0 and value 0, so they add nothing.
			total += GameConfig.unitTable[entries[addr][0]][7] * entries[addr][1]; //id of unit
		}
		return total + (stats[8] * 2);
	}

}
