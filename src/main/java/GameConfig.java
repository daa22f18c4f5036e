/*
 * Holds one map and runs its rules. setupLevel reads the map into five byte layers and two row
 * tables, builds the colours, cities and 21 heroes, and fogs everything but the person's
 * surroundings. tryStep and the city, market and tavern helpers raise an action in actionState.
 * Once an answer is written into actionState[3], updateTurn applies it, and when no action is open
 * it checks which colours are out. While the end-of-turn action 600 is open, updateTurn moves the
 * other colours one step a frame, settles their fights by strength, passes attacks on the person
 * through pendingAttack and then starts the next day; drawOverlay draws the map or a city and the
 * current action's box from the same state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state of one map and its rules: the terrain and what stands on it, the heroes, cities and
 * colours, the action the person answers, the city screen's menus, and the other colours' turns.
 */
public final class GameConfig {
   // Creatures 1 to 17: attack, defense, hp, damage, speed, ranged, cost, value, weekly growth.
   public static int[][] unitTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 3, 1, 3, 0, 10, 10, 12}, {2, 1, 4, 2, 5, 0, 20, 20, 10}, {3, 2, 5, 2, 4, 1, 40, 40, 8}, {4, 3, 8, 3, 5, 0, 50, 50, 8}, {5, 4, 10, 3, 6, 1, 80, 80, 6}, {6, 5, 14, 4, 5, 1, 120, 120, 5}, {8, 6, 20, 6, 5, 0, 180, 180, 4}, {2, 2, 5, 1, 4, 0, 25, 25, 20}, {4, 4, 10, 2, 4, 0, 50, 50, 4}, {5, 3, 8, 2, 5, 1, 70, 70, 8}, {6, 4, 10, 3, 6, 1, 100, 100, 6}, {8, 7, 25, 5, 8, 0, 200, 200, 6}, {10, 10, 35, 7, 7, 0, 300, 300, 4}, {9, 5, 18, 5, 5, 1, 250, 250, 5}, {12, 8, 25, 8, 6, 1, 400, 400, 3}, {15, 14, 50, 10, 7, 0, 700, 700, 1}, {10, 5, 40, 12, 2, 1, 500, 500, 1}};
   // Artifacts 1 to 40: attack, defense, luck, speed, mana.
   public static int[][] artifactStats = new int[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 3, 0, 0, 0}, {0, 4, 0, 0, 0}, {0, 5, 0, 0, 0}, {1, 1, 0, 0, 0}, {2, 2, 0, 0, 0}, {3, 3, 0, 0, 0}, {4, 4, 0, 0, 0}, {5, 5, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 4, 0, 0, 0}, {0, 6, 0, 0, 0}, {0, 8, 0, 0, 0}, {0, 10, 0, 0, 0}, {0, 0, 0, 1, 0}, {0, 0, 0, 2, 0}, {0, 0, 0, 3, 0}, {0, 0, 0, 4, 0}, {0, 0, 0, 5, 0}, {0, 0, 1, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 3, 0, 0}, {0, 0, 4, 0, 0}, {0, 0, 5, 0, 0}, {0, 0, 0, 0, 5}, {0, 0, 0, 0, 10}, {0, 0, 0, 0, 15}, {0, 0, 0, 0, 20}, {0, 0, 0, 0, 25}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   // Skills 1 to 14 by level 1 to 3: a percentage for 2, 3, 11 and 12, else an amount.
   public static int[][] bonusTable = new int[][]{{0, 0, 0, 0}, {0, 1, 2, 3}, {0, 10, 20, 30}, {0, 10, 20, 30}, {0, 1, 2, 3}, {0, 5, 10, 15}, {0, 5, 10, 15}, {0, 5, 10, 15}, {0, 1, 2, 3}, {0, 5, 10, 20}, {0, 20, 40, 60}, {0, 10, 20, 30}, {0, 10, 20, 30}, {0, 5, 10, 15}, {0, 50, 100, 150}};
   /**
    * Skills run from 1 to 14, and index 0 is empty, so the tables above and skillNames are indexed
    * by skill number.
    */
   public static int skillCount = 15;
   public static String[] skillNames = new String[]{"", "Тактика", "Логистика", "Удача", "Поиск пути", "Лидерство", "Мудрость", "Мистицизм", "Уклонение", "Волшебство", "Стрельба", "Нападение", "Защита", "Доспехи", "Интеллект"};
   /**
    * Pixel size of a map tile, and the height of the resource bar above the map.
    */
   private static final int TILE = 16;
   private static final int TOP = 16;
   /**
    * Movement points one step costs. A hero with fewer than STEP points left cannot step.
    */
   private static final int STEP = 10;
   /**
    * A hero reveals the 7 x 7 square of cells around it.
    */
   private static final int SIGHT = 3;
   private static final int HERO_PRICE = 2500;
   private static final int SHRINE_PRICE = 1000;
   /**
    * Daily income of a mine by resource, indexed by site type minus 101: the gold mine gives 1000
    * and the others 2, 2, 1 and 1.
    */
   private static final int[] MINE_INCOME = new int[]{1000, 2, 2, 1, 1};
   /**
    * Gold price of resources 1 to 4, indexed by resource + 1; selling pays half.
    */
   private static final int[] RESOURCE_PRICE = new int[]{0, 100, 100, 250, 250};
   /**
    * Buildings a new city starts with, chosen by its site value; 3 and above share the last list.
    */
   private static final int[][] CITY_START = new int[][]{{1, 5}, {1, 5}, {1, 5, 7, 18}, {1, 2, 5, 6, 7, 14, 18, 19, 22}};
   private UiGraphics sprites;
   private TextScroller text;
   private SpriteSet heroSprites;
   /**
    * Cache for eventText: the last path read and its text.
    */
   private String eventPath = "";
   private String eventText;
   /**
    * The colour whose turn runOtherColours is running, 0 before the first one. aiDone becomes 1
    * once that colour's cities have worked.
    */
   private int aiColour = 0;
   private int aiDone = 0;

   /**
    * One table per level. levelData holds the sites as rows {type, x, y, owner, value, guard type,
    * guard count}, with flags[site][colour] set once a colour has visited. levelLayers holds the
    * objects as rows {type, x, y, amount}. Row 0 is never filled, so 0 in a grid layer means
    * nothing stands there.
    */
   public IntGrid[] levelData;
   public IntGrid[] levelLayers;
   public int level = 0;
   public int mapRows;
   public int mapCols;
   /**
    * Indexed [layer][y][x]: 0 floor, 1 object row, 2 decoration, 3 site row, 4 the hero standing
    * there plus 100 while the cell is fogged. So % 100 gives the hero, and a value of 100 or more
    * means hidden.
    */
   public byte[][][] gridLayers;
   /**
    * City states in site order from 1. cards[0] is a placeholder, so 0 can mean no city.
    */
   public CardState[] cards;
   public PlayerProfile[] units;
   /**
    * Map figures of the heroes, indexed like units; drawMapLayer sets their x and y just before
    * drawing them.
    */
   public Unit[] heroes;
   /**
    * Five colours. Colour 0 holds what nobody owns and never counts as playing.
    */
   public Player[] players;
   /**
    * {code or row, kind (1 object, 2 site, 3 code), parameter (mostly the hero), answer, extra}. 0
    * in the first entry means no action is open.
    */
   public int[] actionState = new int[5];
   /**
    * setPicker fills it and starts both picker[3] and picker[5] at 0. updateTurn moves picker[3]
    * units and pays picker[5].
    */
   public int[] picker = new int[6];
   /**
    * The person's colour.
    */
   public int activePlayer;
   public int chapter;
   public int difficultyLevel;
   public int worldId = 0;
   public int turn = 1;
   public int weekNumber = 1;
   public int cursorIndex = 0;
   public int selectedCity = 0;
   public int cityHero = 0;
   /**
    * 1 when the person starts the map without a hero.
    */
   public int freeView = 0;
   public int cameraX = 0;
   public int cameraY = 0;
   public int[] viewRect = new int[]{20, 60, 200, 160};
   public boolean needsRedraw = true;
   /**
    * {2 for a city or 4 for a hero, the attacking hero, the city or hero attacked}. While the
    * first entry is not 0, the other colours wait.
    */
   public int[] pendingAttack = new int[3];
   /**
    * Enemy hero that stopped the last tryStep, or 0. drawDetails shows its name for action 555.
    */
   public int blockingHero = 0;
   public int mapMenuRow;
   public int mapMenuChoice;
   public int mapMenuCities;
   public int mapMenuHeroes;
   public int heroScreenRow;
   public int heroScreenSlot;
   public int menuRow = 0;
   /**
    * menuTable[row][0] is the cursor in city menu row 0 (functions), 1 (garrison) or 2 (the hero's
    * army).
    */
   public int[][] menuTable = new int[][]{{0, 6}, {0, 4}, {0, 3}};
   /**
    * Row 0 holds the building each of the seven city functions needs, 0 for none; row 1 holds
    * whether the function is open.
    */
   public int[][] unlockFlags = new int[2][7];
   public int buildRow;
   public int buildColumn;
   /**
    * For the twelve build groups, row 0 holds the next building and row 1 holds 1 when the owner
    * can pay for it. A cell is buildRow * 3 + buildColumn.
    */
   public int[][] buildCells = new int[2][12];
   public int marketIndex;
   public int marketSell;
   public int priceIndex;
   public int[] prices = new int[]{2000, 3000, 4000, 5000, 6000};
   /**
    * Group g, tier t holds artifact g * 5 + t + 1, so artifacts 1 to 35 fall into seven groups of
    * five. moveArtifact uses the same grouping through (item - 1) / 5.
    */
   public int[][] itemTables = new int[7][5];
   public int[] levelIndexes = new int[7];

   /**
    * Makes one empty pair of level tables per level; the map itself comes from setupLevel.
    */
   public GameConfig(UiGraphics sprites, TextScroller text, MenuController sound, int levelCount) {
      this.sprites = sprites;
      this.text = text;
      this.levelData = new IntGrid[levelCount];
      this.levelLayers = new IntGrid[levelCount];

      for(int i = 0; i < levelCount; ++i) {
         this.levelData[i] = new IntGrid();
         this.levelLayers[i] = new IntGrid();
      }

      for(int group = 0; group < 7; ++group) {
         for(int tier = 0; tier < 5; ++tier) {
            this.itemTables[group][tier] = group * 5 + tier + 1;
         }
      }

      // Every hero is drawn from the two poses on /anim/role.p: facing down (and sideways), and up.
      this.heroSprites = new SpriteSet();
      this.heroSprites.animations = new Animation[]{new Animation(sprites, 0, 0)};
      // Two 16-pixel regions side by side on the sheet, one per frame.
      this.heroSprites.regions = new int[][]{{0, 0, TILE, TILE}, {TILE, 0, TILE, TILE}};
      this.heroSprites.frames = new GridHolder[]{new GridHolder(), new GridHolder()};
      this.heroSprites.frames[0].parts = new int[][]{{0, 0, 0, 0}};
      this.heroSprites.frames[1].parts = new int[][]{{1, 0, 0, 0}};
      this.heroSprites.sheetIndex = 6;
   }

   /**
    * Reads /map/<map>, a list of numbers each ended by '&': columns, rows, one number a cell
    * (floor + 10 * decoration; a decoration blocks the way), the count of objects and their rows
    * {type, x, y, amount}, the count of sites and their rows {type, x, y, owner, value, guard type,
    * guard count}, the count of starting heroes and their rows {hero, colour, x, y}.
    */
   public final void setupLevel(int map, int colour, int difficulty) {
      this.chapter = map;
      this.activePlayer = colour;
      this.difficultyLevel = difficulty;
      this.text.loadResource("/map/" + map);
      // Numbers are read in order through at, each one trimmed before parsing, and the counts in
      // the file decide how long each section runs.
      this.text.splitParts(this.text.resourceText);
      String[] part = this.text.parts;
      int at = 0;
      this.mapCols = Integer.parseInt(part[at++].trim());
      this.mapRows = Integer.parseInt(part[at++].trim());
      this.gridLayers = new byte[5][this.mapRows][this.mapCols];

      for(int y = 0; y < this.mapRows; ++y) {
         for(int x = 0; x < this.mapCols; ++x) {
            int cell = Integer.parseInt(part[at++].trim());
            // A cell of 23 gives floor 3 and decoration 2.
            this.gridLayers[0][y][x] = (byte)(cell % 10);
            this.gridLayers[2][y][x] = (byte)(cell / 10);
         }
      }

      int count = Integer.parseInt(part[at++].trim());
      // count + 1 rows, so row numbers start at 1. The grid keeps the row number at the object's
      // cell, where row[1] is x and row[2] is y.
      this.levelLayers[this.level].rows = new int[count + 1][4];
      for(int row = 1; row <= count; ++row) {
         for(int col = 0; col < 4; ++col) {
            this.levelLayers[this.level].rows[row][col] = Integer.parseInt(part[at++].trim());
         }

         this.gridLayers[1][this.levelLayers[this.level].rows[row][2]][this.levelLayers[this.level].rows[row][1]] = (byte)row;
      }

      count = Integer.parseInt(part[at++].trim());
      this.levelData[this.level].rows = new int[count + 1][7];
      this.levelData[this.level].flags = new byte[count + 1][5];
      int cityCount = 0;
      for(int row = 1; row <= count; ++row) {
         for(int col = 0; col < 7; ++col) {
            this.levelData[this.level].rows[row][col] = Integer.parseInt(part[at++].trim());
         }

         this.gridLayers[3][this.levelData[this.level].rows[row][2]][this.levelData[this.level].rows[row][1]] = (byte)row;
         // Type 100 is a city; the number of cities sizes cards.
         if(this.levelData[this.level].rows[row][0] == 100) {
            ++cityCount;
         }
      }

      this.players = new Player[5];
      for(int c = 0; c < 5; ++c) {
         this.players[c] = new Player(this, c);
         // At difficulty 1 the person's colour starts with 20000 gold and 20 of each resource,
         // halved at each level above (10000 and 10 at 2, 5000 and 5 at 3). Every other colour
         // gets 10000 and 10.
         this.players[c].stats[0] = c == colour ? 20000 / (1 << difficulty - 1) : 10000;
         for(int r = 1; r < 5; ++r) {
            this.players[c].stats[r] = c == colour ? 20 / (1 << difficulty - 1) : 10;
         }
      }

      this.cards = new CardState[cityCount + 1];
      this.cards[0] = new CardState();
      int city = 0;
      for(int row = 1; row <= count; ++row) {
         int[] site = this.levelData[this.level].rows[row];
         if(site[0] == 100) {
            ++city;
            this.cards[city] = new CardState();
            this.cards[city].siteRow = row;
            this.cards[city].owner = site[3];
            // site[4] is the city's value. It picks the starting buildings and gives 4 * value
            // creatures of type 8 as the garrison.
            int[] start = CITY_START[site[4] < 4 ? site[4] : 3];
            for(int i = 0; i < start.length; ++i) {
               this.cards[city].cardFlags[start[i]] = 1;
            }

            this.cards[city].countActive();
            // Each open dwelling slot (slotGrid[1]) starts with one week of its creature, 8 +
            // slot.
            for(int pos = 0; pos < 9; ++pos) {
               if(this.cards[city].slotGrid[1][pos] == 1) {
                  this.cards[city].slotGrid[2][pos] = unitTable[8 + pos][8];
               }
            }

            this.cards[city].refreshBuildingCells();
            this.cards[city].addStack(8, 4 * site[4]);
            if(site[5] > 0) {
               // A guard type above 0 adds guard-count creatures of that type to the garrison.
               this.cards[city].addStack(site[5], site[6]);
            }

            // Owner 0 is included, so neutral cities are listed under colour 0.
            this.players[site[3]].addCity(city);
         }
      }

      // makeHero and a figure run for every index 0 to 20. Grids use 0 for no hero, so the heroes
      // placed on the map are 1 to 20.
      this.units = new PlayerProfile[21];
      this.heroes = new Unit[21];
      for(int hero = 0; hero < 21; ++hero) {
         this.makeHero(hero);
         this.heroes[hero] = new Unit(this.heroSprites);
      }

      // Rows {hero, colour, x, y} put the starting heroes on the map.
      count = Integer.parseInt(part[at++].trim());
      for(int i = 0; i < count; ++i) {
         int hero = Integer.parseInt(part[at++].trim());
         int owner = Integer.parseInt(part[at++].trim());
         int x = Integer.parseInt(part[at++].trim());
         this.placeHero(hero, owner, x, Integer.parseInt(part[at++].trim()));
      }

      for(int y = 0; y < this.mapRows; ++y) {
         for(int x = 0; x < this.mapCols; ++x) {
            // Fogs every cell after the heroes are placed, keeping each hero in value % 100.
            // placeHero's reveal had no fog to lift yet, so revealOwn uncovers the person's heroes
            // and cities just after.
            this.gridLayers[4][y][x] += 100;
         }
      }

      for(int c = 0; c < 5; ++c) {
         // Colour 0, and any colour with neither a hero nor a city, is out from the start.
         this.players[c].eliminated = this.isPlaying(c) ? 0 : 1;
      }

      this.revealOwn();
      // Without a hero, the map starts in free view.
      this.freeView = this.players[colour].slotCount > 0 ? 0 : 1;
      this.centerOnHero();
      this.needsRedraw = true;
      if(map == 0) {
         this.queueAction(222, 3, 0);
      }
   }

   // A new hero at level 1 with the starting army; its stats follow its index.
   public final void makeHero(int hero) {
      PlayerProfile unit = new PlayerProfile();
      unit.stats = new int[15];
      unit.levels = new int[skillCount];
      unit.stats[1] = 1;
      unit.stats[3] = PlayerProfile.expThresholds[1];
      // Stats 4, 5 and 7 cycle with the index: hero 7 gets 2, 3 and 6.
      unit.stats[4] = 1 + hero % 3;
      unit.stats[5] = 1 + hero / 3 % 3;
      unit.stats[6] = 1;
      unit.stats[7] = 5 + hero % 3;
      unit.stats[11] = 10;
      unit.reset();
      unit.recalc();
      // Movement points (stats[8]) and stats[10] start full, from the totals just computed by
      // recalc.
      unit.stats[8] = unit.totals[5];
      unit.stats[10] = unit.totals[4];
      this.units[hero] = unit;
   }

   // The hero joins the colour on the map at x, y, with the colour's bought upgrades.
   public final void placeHero(int hero, int colour, int x, int y) {
      PlayerProfile unit = this.units[hero];
      unit.owner = colour;
      unit.posX = x;
      unit.posY = y;
      // The colour's upgrades go into the hero before recalc, so its totals include them.
      unit.multiplierB = this.players[colour].upgradeA;
      unit.multiplierA = this.players[colour].spareCountA;
      unit.recalc();
      unit.stats[8] = unit.totals[5];
      unit.stats[10] = unit.totals[4];
      // Adds the hero index to the cell's layer-4 value and keeps any fog. The cell must not
      // already hold a hero, or the indexes would add up.
      this.gridLayers[4][y][x] += hero;
      // Appended to the colour's hero list at slotCount, with no check for room here.
      this.players[colour].totals[this.players[colour].slotCount] = hero;
      ++this.players[colour].slotCount;
      this.heroes[hero].setPose(3);
      // Only the person's heroes lift fog and load a face.
      if(colour == this.activePlayer) {
         this.reveal(x, y);
         this.sprites.loadFaceImage(hero);
      }
   }

   // A cell a hero may step on or stand in: inside the map, no decoration, object or hero.
   private boolean isFree(int x, int y) {
      return x >= 0 && y >= 0 && x < this.mapCols && y < this.mapRows && this.gridLayers[2][y][x] == 0 && this.gridLayers[1][y][x] == 0 && this.gridLayers[4][y][x] % 100 == 0;
   }

   // The site's own cell when no hero stands there, else a free neighbour, else null.
   public final int[] freeCellNear(int x, int y) {
      if(this.gridLayers[4][y][x] % 100 == 0) {
         return new int[]{x, y};
      }

      for(int dy = -1; dy <= 1; ++dy) {
         for(int dx = -1; dx <= 1; ++dx) {
            // Neighbours are tried row by row from the top-left, and site cells are skipped. The
            // centre itself fails isFree because a hero stands on it.
            if(this.isFree(x + dx, y + dy) && this.gridLayers[3][y + dy][x + dx] == 0) {
               return new int[]{x + dx, y + dy};
            }
         }
      }

      return null;
   }

   /**
    * A colour plays while it has a hero or a city; colour 0 never does.
    */
   private boolean isPlaying(int colour) {
      return colour > 0 && (this.players[colour].slotCount > 0 || this.players[colour].cityCount() > 0);
   }

   /**
    * Lifts fog from every cell within SIGHT in both directions, clipped at the map edges. The >=
    * 100 test makes sure a cell is lifted only once.
    */
   private void reveal(int x, int y) {
      for(int row = y - SIGHT; row <= y + SIGHT; ++row) {
         for(int col = x - SIGHT; col <= x + SIGHT; ++col) {
            if(row >= 0 && col >= 0 && row < this.mapRows && col < this.mapCols && this.gridLayers[4][row][col] >= 100) {
               this.gridLayers[4][row][col] -= 100;
            }
         }
      }
   }

   /**
    * choiceB holds city indexes, which lead through siteRow to each city's cell.
    */
   private void revealOwn() {
      Player player = this.players[this.activePlayer];
      for(int i = 0; i < player.slotCount; ++i) {
         this.reveal(this.units[player.totals[i]].posX, this.units[player.totals[i]].posY);
      }

      for(int i = 0; i < player.cityCount(); ++i) {
         int[] site = this.levelData[this.level].rows[this.cards[player.choiceB[i]].siteRow];
         this.reveal(site[1], site[2]);
      }
   }

   // Moves the hero one cell and spends a step.
   private void moveHero(int hero, int x, int y) {
      PlayerProfile unit = this.units[hero];
      // The target cell is not checked here; tryStep and aiStep test it first.
      this.gridLayers[4][unit.posY][unit.posX] -= hero;
      unit.posX = x;
      unit.posY = y;
      this.gridLayers[4][y][x] += hero;
      unit.stats[8] -= STEP;
      if(unit.owner == this.activePlayer) {
         this.reveal(x, y);
      }
   }

   // The hero leaves the map, as GameScreen does with a beaten hero.
   private void removeHero(int hero) {
      this.players[this.units[hero].owner].removeHero(hero);
      // Owner 0 makes the hero free to hire again, as countHireableHeroes counts such heroes. Its
      // position stays as it was.
      this.units[hero].owner = 0;
      this.gridLayers[4][this.units[hero].posY][this.units[hero].posX] -= hero;
   }

   /**
    * Objects and sites raise their row number, so the type is read back from the row. Object and
    * site types therefore share one number space with the codes raised directly.
    */
   public final int getActionType() {
      if(this.actionState[0] == 0) {
         return 0;
      }

      switch(this.actionState[1]) {
      case 1:
         return this.levelLayers[this.level].rows[this.actionState[0]][0];
      case 2:
         return this.levelData[this.level].rows[this.actionState[0]][0];
      default:
         return this.actionState[0];
      }
   }

   /**
    * Raises an action: code is a row of levelLayers (kind 1) or levelData (kind 2), or the action
    * code itself (kind 3). actionState[4] is kept, but 402 takes the chosen build cell. The reward
    * of a guarded site (514 to 516) takes the site off the map.
    */
   public final void queueAction(int code, int kind, int param) {
      // Only while a site (kind 2) is open: the guarded site's row is removed before the reward
      // action replaces it.
      if(code > 513 && code < 517 && this.actionState[0] != 0 && this.actionState[1] == 2) {
         this.takeRow();
      }

      this.actionState[0] = code;
      this.actionState[1] = kind;
      this.actionState[2] = param;
      // Each new action waits for a fresh answer.
      this.actionState[3] = 0;
      if(code == 402) {
         this.actionState[4] = this.buildRow * 3 + this.buildColumn;
      }
   }

   // The object or site of the current action is taken: its type becomes 0 and its cell clears.
   private void takeRow() {
      int[] row;
      if(this.actionState[1] == 1) {
         row = this.levelLayers[this.level].rows[this.actionState[0]];
         this.gridLayers[1][row[2]][row[1]] = 0;
      } else {
         row = this.levelData[this.level].rows[this.actionState[0]];
         this.gridLayers[3][row[2]][row[1]] = 0;
      }

      // The row stays in the table with type 0, so later reads of it find nothing there.
      row[0] = 0;
   }

   /**
    * Removes the current object or site and closes the action.
    */
   public final void takeObjectAndEnd() {
      this.takeRow();
      this.actionState[0] = 0;
   }

   /**
    * Raises 644, the same action checkColours raises when every other colour is out.
    */
   public final void finishLevel() {
      this.queueAction(644, 3, 0);
   }

   public final void openMenu() {
      // The counts are taken now, so the menu keeps them while it is open.
      this.mapMenuRow = 0;
      this.mapMenuChoice = 0;
      this.mapMenuCities = this.players[this.activePlayer].cityCount();
      this.mapMenuHeroes = this.players[this.activePlayer].slotCount;
      this.queueAction(500, 3, 0);
   }

   // Bag row: the item under the cursor is worn (what its slot held goes to the bag). Artifact
   // row: the item goes to the bag.
   public final void moveArtifact(int hero) {
      PlayerProfile unit = this.units[hero];
      if(this.heroScreenRow == 2 && unit.bag[this.heroScreenSlot] > 0) {
         int item = unit.bag[this.heroScreenSlot];
         // Artifact 12 falls in group (12 - 1) / 5 = 2. The swap puts whatever that group's slot
         // held, or 0, back into the bag.
         int group = (item - 1) / 5;
         unit.bag[this.heroScreenSlot] = unit.groupSlots[group];
         unit.groupSlots[group] = item;
      } else if(this.heroScreenRow == 1 && unit.groupSlots[this.heroScreenSlot] > 0) {
         // The first empty bag slot takes it; with the bag full, nothing moves.
         for(int i = 0; i < unit.bag.length; ++i) {
            if(unit.bag[i] == 0) {
               unit.bag[i] = unit.groupSlots[this.heroScreenSlot];
               unit.groupSlots[this.heroScreenSlot] = 0;
               break;
            }
         }
      }

      // Totals are recomputed in every case.
      unit.recalc();
   }

   public final void centerOnHero() {
      Player player = this.players[this.activePlayer];
      if(player.slotCount < 1) {
         return;
      }

      PlayerProfile unit = this.units[player.totals[player.choiceA]];
      // Centres the selected hero (choiceA) in the map area below the bar. At column 10 on a
      // 240-pixel screen, cameraX = 160 + 8 - 120 = 48 before clamping.
      this.cameraX = unit.posX * TILE + TILE / 2 - this.sprites.screenWidth / 2;
      this.cameraY = unit.posY * TILE + TILE / 2 - (this.sprites.screenHeight - TOP) / 2;
      this.clampCamera();
   }

   private void clampCamera() {
      // A map smaller than the screen pins the camera at 0.
      this.cameraX = Math.max(0, Math.min(this.cameraX, this.mapCols * TILE - this.sprites.screenWidth));
      this.cameraY = Math.max(0, Math.min(this.cameraY, this.mapRows * TILE - this.sprites.screenHeight + TOP));
   }

   /**
    * The hero tries a step (1 up, 2 down, 3 left, 4 right). An enemy hero ahead sets
    * blockingHero; an object or site ahead raises its action; the hero steps into an own city and
    * raises it. Returns 0 only when the hero stepped.
    */
   public final int tryStep(int hero, int dir) {
      this.blockingHero = 0;
      PlayerProfile unit = this.units[hero];
      // Any other dir leaves x and y unchanged.
      int x = unit.posX + (dir == 3 ? -1 : dir == 4 ? 1 : 0);
      int y = unit.posY + (dir == 1 ? -1 : dir == 2 ? 1 : 0);
      if(x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows) {
         return 1;
      }

      // % 100 ignores fog. A hero of the same colour blocks without setting blockingHero.
      int other = this.gridLayers[4][y][x] % 100;
      if(other > 0) {
         if(this.units[other].owner != unit.owner) {
            this.blockingHero = other;
         }

         return 1;
      }

      int object = this.gridLayers[1][y][x];
      if(object > 0) {
         this.queueAction(object, 1, hero);
         int[] row = this.levelLayers[this.level].rows[object];
         this.actionState[4] = 0;
         // Creature groups are object types 12 to 27, holding creature type - 11. actionState[4]
         // becomes 1 when the hero has room for that creature and an army worth at least five
         // times the group: 5 creatures of value 10 need 250. drawOverlay then reads text 11
         // instead of 12.
         if(row[0] >= 12 && row[0] <= 27 && unit.noRoomFor(row[0] - 11) == 0 && this.armyValue(unit.entries) >= 5 * unitTable[row[0] - 11][7] * row[3]) {
            this.actionState[4] = 1;
         }

         return 1;
      }

      int site = this.gridLayers[3][y][x];
      if(site > 0) {
         int[] row = this.levelData[this.level].rows[site];
         if(row[0] == 100 && row[3] == unit.owner) {
            // Entering an own city costs a step like any move; without the points, message 301 is
            // raised instead.
            if(unit.stats[8] < STEP) {
               this.queueAction(301, 3, hero);
               return 1;
            }

            this.moveHero(hero, x, y);
            this.queueAction(site, 2, hero);
            return 0;
         }

         // A mine of the hero's own colour, or a site type above 116 that this colour has visited,
         // raises message 124 instead of the site. && binds before ||.
         if(row[0] > 100 && row[0] < 106 && row[3] == unit.owner || row[0] > 116 && this.levelData[this.level].flags[site][unit.owner] == 1) {
            this.queueAction(124, 3, hero);
         } else {
            this.queueAction(site, 2, hero);
         }

         return 1;
      }

      // A decoration blocks without any message.
      if(this.gridLayers[2][y][x] != 0) {
         return 1;
      }

      if(unit.stats[8] < STEP) {
         this.queueAction(301, 3, hero);
         return 1;
      }

      this.moveHero(hero, x, y);
      return 0;
   }

   // The worth of an army: value times count over its stacks.
   private int armyValue(int[][] army) {
      int value = 0;
      for(int i = 0; i < army.length; ++i) {
         // Empty stacks (type 0) add nothing, as unitTable[0] is all zeros.
         value += unitTable[army[i][0]][7] * army[i][1];
      }

      return value;
   }

   /**
    * Each frame: acts on the person's answer (actionState[3]) to the current action, runs the
    * other colours while the end of turn (600) lasts, and with no action open sees who is out.
    */
   public final void updateTurn() {
      if(this.actionState[0] == 0) {
         this.checkColours();
         return;
      }

      int code = this.getActionType();
      // Stays open until newDay replaces it with 601 or 602.
      if(code == 600) {
         this.runOtherColours();
         return;
      }

      // A city builds once a day.
      if(code == 401 && this.cards[this.selectedCity].lastBuildTurn == this.turn) {
         // Replaced by message 307.
         this.queueAction(307, 3, 1);
         return;
      }

      int answer = this.actionState[3];
      // 0 means no answer yet, and the action stays open.
      if(answer == 0) {
         return;
      }

      Player player = this.players[this.activePlayer];
      int hero = this.actionState[2];
      PlayerProfile unit = this.units[hero];
      // null for actions raised by code (kind 3); only the object and site cases read row.
      int[] row = this.actionState[1] == 1 ? this.levelLayers[this.level].rows[this.actionState[0]] : this.actionState[1] == 2 ? this.levelData[this.level].rows[this.actionState[0]] : null;
      switch(code) {
      case 2:
      case 3:
      case 4:
      case 5:
         // Resource objects 2 to 5 add their amount to stats[1] to stats[4].
         player.stats[code - 1] += row[3];
         this.takeObjectAndEnd();
         return;
      case 6:
         // The treasure is taken first. Answer 1 gives amount * 100 gold; any other answer gives
         // that times the colour's multiplierB as experience, and a new level raises 666.
         this.takeObjectAndEnd();
         if(answer == 1) {
            player.stats[0] += row[3] * 100;
         } else if(unit.addExperience(row[3] * 100 * player.multiplierB) == 1) {
            this.queueAction(666, 3, hero);
         }
         return;
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
         // The mine joins the person's colour.
         row[3] = this.activePlayer;
         this.actionState[0] = 0;
         return;
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
         // Dwellings 106 to 113 sell creature code - 105. The visit is marked, and the picker
         // offers what the dwelling holds (row[4]) at the creature's cost.
         this.levelData[this.level].flags[this.actionState[0]][this.activePlayer] = 1;
         this.setPicker(code - 105, this.actionState[0], row[4], unitTable[code - 105][6]);
         this.queueAction(350, 3, hero);
         return;
      case 117:
      case 118:
      case 119:
      case 120:
         if(answer == 1) {
            // A shrine costs SHRINE_PRICE and raises one of stats 4 to 7 by one (117 raises
            // stats[4]). It is then marked as visited, so tryStep shows 124 next time.
            if(player.stats[0] < SHRINE_PRICE) {
               this.queueAction(303, 3, hero);
               return;
            }

            player.stats[0] -= SHRINE_PRICE;
            ++unit.stats[4 + code - 117];
            unit.recalc();
            this.levelData[this.level].flags[this.actionState[0]][this.activePlayer] = 1;
         }

         this.actionState[0] = 0;
         return;
      case 127:
         // gainItem returning 2 leaves the artifact on the map and raises 302.
         if(unit.gainItem(row[3]) == 2) {
            this.queueAction(302, 3, hero);
            return;
         }

         unit.recalc();
         this.takeObjectAndEnd();
         return;
      case 350:
         if(answer == 1) {
            if(this.picker[3] == 0) {
               // Confirming with nothing chosen turns the answer into 2, which keeps the picker
               // open and makes drawOverlay ask.
               this.actionState[3] = 2;
            } else if(unit.noRoomFor(this.picker[0]) == 1) {
               this.queueAction(304, 3, hero);
            } else if(player.stats[0] < this.picker[5]) {
               this.queueAction(303, 3, hero);
            } else {
               player.stats[0] -= this.picker[5];
               unit.addStack(this.picker[0], this.picker[3]);
               // Creatures bought leave the dwelling site's stock.
               this.levelData[this.level].rows[this.picker[1]][4] -= this.picker[3];
               this.actionState[0] = 0;
            }
            return;
         }

         // Answer 3 closes without buying; answer 2 keeps the picker open.
         if(answer == 3) {
            this.actionState[0] = 0;
         }
         return;
      case 412:
         if(answer == 1) {
            // Works like 350, but for the selected city's dwelling. After a purchase, or on answer
            // 3, the dwelling view 411 comes back.
            if(this.picker[3] == 0) {
               this.actionState[3] = 2;
               return;
            }

            if(player.stats[0] < this.picker[5]) {
               this.queueAction(308, 3, 1);
               return;
            }

            player.stats[0] -= this.picker[5];
            this.cards[this.selectedCity].addStack(this.picker[0], this.picker[3]);
            this.cards[this.selectedCity].slotGrid[2][this.picker[1]] -= this.picker[3];
         }

         if(answer != 2) {
            this.queueAction(411, 3, 1);
         }
         return;
      case 421:
         if(player.stats[0] < HERO_PRICE) {
            this.queueAction(308, 3, 1);
            return;
         }

         // hireHero returns the hired hero, or 0, in which case nothing is paid.
         int hired = player.hireHero();
         if(hired > 0) {
            player.stats[0] -= HERO_PRICE;
            this.text.showMessage(this.text.heroNames[hired]);
         }

         this.actionState[0] = 0;
         return;
      case 431:
         this.teachSkill();
         this.actionState[0] = 0;
         return;
      case 442:
      case 443:
         if(answer == 1) {
            if(this.picker[3] == 0) {
               this.actionState[3] = 2;
               return;
            }

            // 442 buys and 443 sells: selling 3 of a resource for a total of 150 adds 150 gold and
            // takes away 3. Both go back to the market, 441, unless the answer is 2.
            int sign = code == 442 ? 1 : -1;
            player.stats[0] -= sign * this.picker[5];
            player.stats[this.picker[0]] += sign * this.picker[3];
         }

         if(answer != 2) {
            this.queueAction(441, 3, 1);
         }
         return;
      case 114:
      case 115:
      case 116:
         // Guarded sites close only on answer 2; any other answer leaves them open.
         if(answer == 2) {
            this.actionState[0] = 0;
         }
         return;
      default:
         // Messages: signs, hints, "not enough", new day and week, a colour out.
         if(code == 124 || code >= 200 && code <= 202 || code == 222 || code >= 301 && code <= 314 || code == 601 || code == 602 || code == 630) {
            this.actionState[0] = 0;
         }
      }
   }

   // The mage tower teaches the visiting hero one skill level a week.
   private void teachSkill() {
      CardState city = this.cards[this.selectedCity];
      if(this.cityHero < 1) {
         this.text.showMessage("В городе нет героя!");
         return;
      }

      // cardTimers[0] keeps the week of the last lesson in this city.
      if(city.cardTimers[0] == this.weekNumber) {
         this.text.showMessage("Приходите на следующей неделе");
         return;
      }

      PlayerProfile unit = this.units[this.cityHero];
      int[] skills = new int[skillCount];
      int count = 0;
      for(int skill = 1; skill < skillCount; ++skill) {
         // A skill qualifies at level 1 or 2, or at level 0 while the hero has fewer than six
         // skills (slotCount). When none qualifies, nothing changes and the week is not used up.
         if(unit.levels[skill] > 0 && unit.levels[skill] < 3 || unit.levels[skill] == 0 && unit.slotCount < 6) {
            skills[count++] = skill;
         }
      }

      if(count > 0) {
         int skill = skills[GameScreen.randomInt(count)];
         unit.learnSkill(skill, 1);
         city.cardTimers[0] = this.weekNumber;
         this.text.showMessage(skillNames[skill]);
      }
   }

   // With no action open: the person's heroes count their artifacts, and a colour left with no
   // hero and no city is out; the person out is defeat, every other colour out is victory.
   private void checkColours() {
      Player player = this.players[this.activePlayer];
      for(int i = 0; i < player.slotCount; ++i) {
         // Totals are recomputed on every frame that has no action open.
         this.units[player.totals[i]].recalc();
      }

      for(int c = 1; c < 5; ++c) {
         if(this.players[c].eliminated == 0 && !this.isPlaying(c)) {
            this.players[c].eliminated = 1;
            if(c != this.activePlayer) {
               // Only one colour is announced per call (630, with the colour as parameter), so
               // several going out at once arrive one message after another. The person's own
               // colour is marked without a message.
               this.queueAction(630, 3, c);
               return;
            }
         }
      }

      if(player.eliminated == 1) {
         // 655 when the person is out, 644 when every other colour from 1 to 4 is.
         this.queueAction(655, 3, 0);
         return;
      }

      for(int c = 1; c < 5; ++c) {
         if(c != this.activePlayer && this.players[c].eliminated == 0) {
            return;
         }
      }

      this.queueAction(644, 3, 0);
   }

   private void newDay() {
      ++this.turn;
      // Turns 8, 15, 22 and so on begin a new week.
      boolean week = (this.turn - 1) % 7 == 0;
      if(week) {
         ++this.weekNumber;
      }

      for(int c = 1; c < 5; ++c) {
         Player player = this.players[c];
         for(int i = 0; i < player.cityCount(); ++i) {
            CardState city = this.cards[player.choiceB[i]];
            // Every city of colours 1 to 4 pays its income; on a new week, its dwellings also
            // grow.
            player.stats[0] += city.getDailyIncome();
            if(week) {
               city.countActive();
               city.addWeeklyGrowth();
            }
         }
      }

      int[][] rows = this.levelData[this.level].rows;
      for(int row = 1; row < rows.length; ++row) {
         // Mines owned by a colour pay MINE_INCOME into the resource matching their type; unowned
         // mines pay nothing.
         if(rows[row][0] > 100 && rows[row][0] < 106 && rows[row][3] > 0) {
            this.players[rows[row][3]].stats[rows[row][0] - 101] += MINE_INCOME[rows[row][0] - 101];
         }

         if(week && rows[row][0] > 105 && rows[row][0] < 114) {
            // Map dwellings gain their creature's weekly growth, capped at 255.
            rows[row][4] = Math.min(255, rows[row][4] + unitTable[rows[row][0] - 105][8]);
         }
      }

      for(int hero = 1; hero < this.units.length; ++hero) {
         if(this.units[hero].owner > 0) {
            this.units[hero].recalc();
            // Every hero on the map gets its full movement points and stats[10] back.
            this.units[hero].stats[8] = this.units[hero].totals[5];
            this.units[hero].stats[10] = this.units[hero].totals[4];
         }
      }

      // Replaces the end-of-turn action 600, so the other colours stop until the next end of turn.
      this.queueAction(week ? 602 : 601, 3, this.turn);
   }

   /**
    * The other colours' turn, one step a frame so the person can follow it: each colour that
    * still plays works its cities, then moves its heroes until their steps run out. An attack on
    * the person waits in pendingAttack until GameScreen has fought the battle. Then the new day.
    */
   private void runOtherColours() {
      // Nothing moves while a battle against the person is pending.
      if(this.pendingAttack[0] != 0) {
         return;
      }

      // aiColour starts at 0, so the first call only moves on to the first other colour.
      if(this.aiColour > 0 && this.isPlaying(this.aiColour)) {
         Player player = this.players[this.aiColour];
         if(this.aiDone == 0) {
            this.runCities(this.aiColour);
            this.aiDone = 1;
            return;
         }

         // One aiStep per call, for the first hero with points left. A hero with nothing to go for
         // loses its remaining points, so the loop passes it by.
         for(int i = 0; i < player.slotCount; ++i) {
            int hero = player.totals[i];
            if(this.units[hero].stats[8] >= STEP) {
               if(this.aiStep(hero)) {
                  return;
               }

               this.units[hero].stats[8] = 0;
            }
         }
      }

      // Skips the person and every colour out of play. Past colour 4 the round ends with a new
      // day.
      do {
         ++this.aiColour;
      } while(this.aiColour < 5 && (this.aiColour == this.activePlayer || !this.isPlaying(this.aiColour)));

      this.aiDone = 0;
      if(this.aiColour >= 5) {
         this.aiColour = 0;
         this.newDay();
      }
   }

   // A colour's cities build once a day, hire what their dwellings offer, hand the garrison to a
   // hero standing in them, and hire a hero when the colour has none.
   private void runCities(int colour) {
      Player player = this.players[colour];
      for(int i = 0; i < player.cityCount(); ++i) {
         int index = player.choiceB[i];
         CardState city = this.cards[index];
         if(city.lastBuildTurn != this.turn) {
            // At most one building per city per day: the first of groups 1 to 12 whose next
            // building the colour can pay for.
            for(int group = 1; group <= 12; ++group) {
               int card = this.nextBuilding(city, group);
               if(card > 0 && this.canPay(player, card)) {
                  this.build(index, card);
                  break;
               }
            }
         }

         city.countActive();
         for(int pos = 8; pos >= 0; --pos) {
            int creature = 8 + pos;
            // Buys from the top slot (creature 16) down, as many as the stock and gold allow. With
            // 1000 gold and creature 16 at 700, it buys 1.
            int count = Math.min(city.slotGrid[2][pos], player.stats[0] / unitTable[creature][6]);
            if(city.slotGrid[1][pos] == 1 && count > 0 && city.noRoomFor(creature) == 0) {
               city.addStack(creature, count);
               city.slotGrid[2][pos] -= count;
               player.stats[0] -= count * unitTable[creature][6];
            }
         }

         int hero = this.heroInCity(index);
         // A hero of the colour standing in the city takes each garrison stack it has room for.
         for(int k = 0; hero > 0 && k < 5; ++k) {
            if(city.itemCounts[k][1] > 0 && this.units[hero].noRoomFor(city.itemCounts[k][0]) == 0) {
               this.units[hero].addStack(city.itemCounts[k][0], city.itemCounts[k][1]);
               city.itemCounts[k][0] = 0;
               city.itemCounts[k][1] = 0;
            }
         }
      }

      // A colour with no hero hires one when it has HERO_PRICE.
      if(player.slotCount == 0 && player.stats[0] >= HERO_PRICE && player.hireHero() > 0) {
         player.stats[0] -= HERO_PRICE;
      }
   }

   /**
    * One step of a hero of another colour: toward the nearest thing worth going for by the
    * shortest way (enemy heroes and cities count four steps nearer); next to it, the hero takes
    * it, fights for it or attacks. False when there is nothing to go for.
    */
   private boolean aiStep(int hero) {
      PlayerProfile unit = this.units[hero];
      int start = unit.posY * this.mapCols + unit.posX;
      // from holds the previous cell + 1, so 0 means unreached and -1 marks the start; steps holds
      // each cell's distance from the start.
      int[] from = new int[this.mapRows * this.mapCols];
      int[] steps = new int[this.mapRows * this.mapCols];
      int[] queue = new int[this.mapRows * this.mapCols];
      int head = 0;
      int tail = 0;
      int best = -1;
      int bestCell = -1;
      int bestKey = Integer.MAX_VALUE;
      from[start] = -1;
      queue[tail++] = start;
      while(head < tail) {
         int cell = queue[head++];
         for(int dir = 0; dir < 4; ++dir) {
            int x = cell % this.mapCols + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
            int y = cell / this.mapCols + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
            int next = y * this.mapCols + x;
            if(x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows || from[next] != 0) {
               continue;
            }

            // The search never enters a wanted cell. It scores the cell from each neighbour it
            // reaches, using that neighbour's distance, so bestCell is where the hero must stand
            // to take it.
            if(this.isWanted(unit, x, y)) {
               // Enemy heroes and cities get 4 off the key. A city whose neighbour is 5 steps away
               // scores 1 and beats an object whose neighbour is 2 steps away.
               int key = steps[cell] - (this.gridLayers[4][y][x] % 100 > 0 || this.gridLayers[3][y][x] > 0 && this.levelData[this.level].rows[this.gridLayers[3][y][x]][0] == 100 ? 4 : 0);
               if(key < bestKey) {
                  best = next;
                  bestCell = cell;
                  bestKey = key;
               }
            } else if(this.isFree(x, y) && this.gridLayers[3][y][x] == 0) {
               // Only free cells without a site are walked through.
               from[next] = cell + 1;
               steps[next] = steps[cell] + 1;
               queue[tail++] = next;
            }
         }
      }

      if(best < 0) {
         return false;
      }

      // Already next to the target, so it is taken without moving.
      if(bestCell == start) {
         this.aiTake(hero, best % this.mapCols, best / this.mapCols);
         return true;
      }

      // Back along the way to the first step.
      while(from[bestCell] - 1 != start) {
         bestCell = from[bestCell] - 1;
      }

      this.moveHero(hero, bestCell % this.mapCols, bestCell / this.mapCols);
      return true;
   }

   // The strength of an army led by a hero: its worth, raised 10 % a point of attack and defense.
   private int strength(int[][] army, PlayerProfile hero) {
      // Example: an army worth 500, led by a hero with attack 3 and defense 2, gives 500 * 15 / 10
      // = 750.
      return hero == null ? this.armyValue(army) : this.armyValue(army) * (10 + hero.totals[0] + hero.totals[1]) / 10;
   }

   private boolean isWanted(PlayerProfile unit, int x, int y) {
      int value = this.strength(unit.entries, unit);
      int other = this.gridLayers[4][y][x] % 100;
      int site = this.gridLayers[3][y][x];
      if(site > 0) {
         int[] row = this.levelData[this.level].rows[site];
         switch(row[0]) {
         case 100:
            if(row[3] == unit.owner) {
               return false;
            }

            // Another colour's city is wanted when the hero is stronger than 6/5 of the garrison
            // plus any hero standing in it.
            return value > 6 * this.strength(this.cards[this.cityAtSite(site)].itemCounts, null) / 5 + (other > 0 ? this.strength(this.units[other].entries, this.units[other]) : 0);
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
            // A mine not yet of this colour.
            return row[3] != unit.owner;
         case 114:
         case 115:
         case 116:
            // A guarded site needs more than 1.5 times the guard's value: 10 guards of value 50
            // need over 750.
            return value > 3 * unitTable[row[5]][7] * row[6] / 2;
         case 117:
         case 118:
         case 119:
         case 120:
            // Shrines this colour has not visited and can pay for.
            return this.levelData[this.level].flags[site][unit.owner] == 0 && this.players[unit.owner].stats[0] >= SHRINE_PRICE;
         default:
            // Dwellings 106 to 113 with stock left, room for the creature, and gold for at least
            // one.
            return row[0] > 105 && row[0] < 114 && row[4] > 0 && unit.noRoomFor(row[0] - 105) == 0 && this.players[unit.owner].stats[0] >= unitTable[row[0] - 105][6];
         }
      }

      if(other > 0) {
         // An enemy hero needs more than 6/5 of its strength.
         return this.units[other].owner != unit.owner && value > 6 * this.strength(this.units[other].entries, this.units[other]) / 5;
      }

      int object = this.gridLayers[1][y][x];
      if(object > 0) {
         int[] row = this.levelLayers[this.level].rows[object];
         if(row[0] >= 12 && row[0] <= 27) {
            return value > 3 * unitTable[row[0] - 11][7] * row[3] / 2;
         }

         // Resources and treasure (2 to 6) and artifacts; any other object is not wanted.
         return row[0] >= 2 && row[0] <= 6 || row[0] == 127;
      }

      return false;
   }

   // The hero of another colour takes, fights for or attacks what stands at x, y.
   private void aiTake(int hero, int x, int y) {
      PlayerProfile unit = this.units[hero];
      Player player = this.players[unit.owner];
      int other = this.gridLayers[4][y][x] % 100;
      int site = this.gridLayers[3][y][x];
      // The step is spent even though the hero does not move.
      unit.stats[8] -= STEP;
      if(site > 0) {
         int[] row = this.levelData[this.level].rows[site];
         int city = this.cityAtSite(site);
         switch(row[0]) {
         case 100:
            if(row[3] == this.activePlayer) {
               // The person defends: GameScreen opens the battle.
               unit.stats[8] = 0;
               // Kind 4 when a hero stands in the city, which makes that hero the defender;
               // otherwise kind 2 with the city index.
               this.pendingAttack[0] = other > 0 ? 4 : 2;
               this.pendingAttack[1] = hero;
               this.pendingAttack[2] = other > 0 ? other : city;
               return;
            }

            // A hero in the city fights first. If the defender wins, autoFight has already removed
            // the attacker and the city stays as it is.
            if(other > 0 && !this.autoFight(hero, this.units[other].entries, this.units[other])) {
               return;
            }

            if(other > 0) {
               this.removeHero(other);
            }

            // The city changes colour only when the garrison is beaten; after a lost fight, the
            // garrison is left as the fight left it.
            if(this.autoFight(hero, this.cards[city].itemCounts, null)) {
               this.players[row[3]].removeCity(city);
               player.addCity(city);
               this.cards[city].owner = unit.owner;
               row[3] = unit.owner;
            }
            return;
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
            row[3] = unit.owner;
            return;
         case 114:
         case 115:
         case 116:
            int[][] guard = new int[][]{{row[5], row[6]}};
            if(this.autoFight(hero, guard, null)) {
               // 114 gives the artifact in row[4], 115 a random amount from 6000 to 9000 gold, and
               // 116 gives 50 of resource row[4]. The site then disappears.
               if(row[0] == 114) {
                  unit.gainItem(row[4]);
               } else if(row[0] == 115) {
                  player.stats[0] += GameScreen.randomRange(6000, 9000);
               } else {
                  player.stats[row[4]] += 50;
               }

               row[0] = 0;
               this.gridLayers[3][y][x] = 0;
            } else {
               // After a lost fight, the guard keeps its survivors.
               row[6] = guard[0][1];
            }
            return;
         case 117:
         case 118:
         case 119:
         case 120:
            player.stats[0] -= SHRINE_PRICE;
            ++unit.stats[4 + row[0] - 117];
            unit.recalc();
            this.levelData[this.level].flags[site][unit.owner] = 1;
            return;
         default:
            int creature = row[0] - 105;
            // Buys as many as the stock and gold allow.
            int count = Math.min(row[4], player.stats[0] / unitTable[creature][6]);
            unit.addStack(creature, count);
            row[4] -= count;
            player.stats[0] -= count * unitTable[creature][6];
            return;
         }
      }

      if(other > 0) {
         // An attack on the person's hero waits for its battle the same way a city does.
         if(this.units[other].owner == this.activePlayer) {
            unit.stats[8] = 0;
            this.pendingAttack[0] = 4;
            this.pendingAttack[1] = hero;
            this.pendingAttack[2] = other;
         } else if(this.autoFight(hero, this.units[other].entries, this.units[other])) {
            this.removeHero(other);
         }
         return;
      }

      int object = this.gridLayers[1][y][x];
      int[] row = this.levelLayers[this.level].rows[object];
      if(row[0] >= 12 && row[0] <= 27) {
         int[][] stack = new int[][]{{row[0] - 11, row[3]}};
         if(!this.autoFight(hero, stack, null)) {
            // After a lost fight, the group stays on the map with its survivors.
            row[3] = stack[0][1];
            return;
         }
      } else if(row[0] == 6) {
         // Treasure always goes for gold here.
         player.stats[0] += row[3] * 100;
      } else if(row[0] == 127) {
         unit.gainItem(row[3]);
         unit.recalc();
      } else {
         // Resources 2 to 5 go to stats[1] to stats[4].
         player.stats[row[0] - 1] += row[3];
      }

      row[0] = 0;
      this.gridLayers[1][y][x] = 0;
   }

   /**
    * A fight without the person, decided from the armies' strengths: the stronger side keeps the
    * share of each stack its margin leaves, the weaker loses all. The hero winning gains the
    * beaten army's worth as experience (taking the first skill offered); the hero losing leaves
    * the map. Returns whether the hero won; the enemy army's counts are left as they end.
    */
   private boolean autoFight(int hero, int[][] enemy, PlayerProfile enemyHero) {
      PlayerProfile unit = this.units[hero];
      int mine = this.strength(unit.entries, unit);
      int theirs = this.strength(enemy, enemyHero);
      // Taken before the armies shrink, so the experience is the full worth.
      int worth = this.armyValue(enemy);
      boolean won = mine > theirs;
      // The winner keeps margin / own strength of every stack: 750 against 500 keeps 250 / 750, so
      // 9 creatures become 3. A tie counts as a loss for the hero.
      this.shrink(won ? unit.entries : enemy, won ? mine - theirs : theirs - mine, won ? mine : theirs);
      this.shrink(won ? enemy : unit.entries, 0, 1);
      if(!won) {
         this.removeHero(hero);
      } else if(unit.addExperience(worth) == 1) {
         unit.learnSkill(unit.choiceA, 1);
      }

      return won;
   }

   /**
    * Counts round down, and a stack that reaches 0 also loses its type.
    */
   private void shrink(int[][] army, int kept, int of) {
      for(int i = 0; i < army.length; ++i) {
         army[i][1] = army[i][1] * kept / of;
         if(army[i][1] == 0) {
            army[i][0] = 0;
         }
      }
   }

   /**
    * A linear search; 0 when no city stands on that site row.
    */
   public final int cityAtSite(int row) {
      for(int city = 1; city < this.cards.length; ++city) {
         if(this.cards[city].siteRow == row) {
            return city;
         }
      }

      return 0;
   }

   // The hero of the city's colour standing in it, or 0.
   public final int heroInCity(int city) {
      int[] site = this.levelData[this.level].rows[this.cards[city].siteRow];
      int hero = this.gridLayers[4][site[2]][site[1]] % 100;
      return hero > 0 && this.units[hero].owner == this.cards[city].owner ? hero : 0;
   }

   // The city the hero stands in, or 0.
   public final int cityUnderHero(int hero) {
      int site = this.gridLayers[3][this.units[hero].posY][this.units[hero].posX];
      return site > 0 && this.levelData[this.level].rows[site][0] == 100 ? this.cityAtSite(site) : 0;
   }

   public final void enterCity(int city, int hero) {
      // Opens the city screen at its first menu row with every cursor back at 0.
      this.selectedCity = city;
      this.cityHero = hero;
      this.menuRow = 0;
      this.menuTable[0][0] = 0;
      this.menuTable[1][0] = 0;
      this.menuTable[2][0] = 0;
   }

   public final void leaveCity() {
      // selectedCity 0 means no city is open; the camera goes back to the selected hero.
      this.selectedCity = 0;
      this.menuRow = 0;
      this.centerOnHero();
   }

   // The next building of the group whose prerequisite stands, or 0.
   private int nextBuilding(CardState city, int group) {
      for(int card = 1; card < CardState.cardTable.length; ++card) {
         // Only the group's first unbuilt building in table order is considered. When its
         // prerequisite (column 0) is missing, the group offers nothing, even if a later building
         // needs nothing.
         if(CardState.cardTable[card][1] == group && city.cardFlags[card] == 0) {
            int needs = CardState.cardTable[card][0];
            return needs == 0 || city.cardFlags[needs] == 1 ? card : 0;
         }
      }

      return 0;
   }

   /**
    * Columns 3 to 7 of cardTable are the cost in gold and the four resources.
    */
   private boolean canPay(Player player, int card) {
      for(int r = 0; r < 5; ++r) {
         if(player.stats[r] < CardState.cardTable[card][3 + r]) {
            return false;
         }
      }

      return true;
   }

   // The twelve build cells, one a building group: its next building, and whether the city's
   // colour can pay for it.
   public final void initBuildGrid() {
      CardState city = this.cards[this.selectedCity];
      for(int cell = 0; cell < 12; ++cell) {
         this.buildCells[0][cell] = this.nextBuilding(city, cell + 1);
         this.buildCells[1][cell] = this.buildCells[0][cell] > 0 && this.canPay(this.players[city.owner], this.buildCells[0][cell]) ? 1 : 0;
      }

      this.buildRow = 0;
      this.buildColumn = 0;
   }

   // Builds and pays; a new dwelling starts with a week's creatures.
   public final void build(int city, int card) {
      CardState state = this.cards[city];
      Player player = this.players[state.owner];
      state.cardFlags[card] = 1;
      for(int r = 0; r < 5; ++r) {
         player.stats[r] -= CardState.cardTable[card][3 + r];
      }

      // Blocks further building in this city for the rest of the turn.
      state.lastBuildTurn = this.turn;
      state.countActive();
      // Buildings 5 to 13 are the dwellings of creatures 8 to 16 in slots 0 to 8: building 7 adds
      // the weekly growth of creature 10 to slot 2.
      if(card >= 5 && card <= 13) {
         state.slotGrid[2][card - 5] += unitTable[card + 3][8];
      }

      state.refreshBuildingCells();
   }

   public final int tryRecruit(int code, int creature, int city, int available) {
      // Returns 1 and raises 309 when the city has no room for the creature. Otherwise it opens
      // the picker with the city's selected dwelling as source and returns 0.
      if(this.cards[city].noRoomFor(creature) == 1) {
         this.queueAction(309, 3, 1);
         return 1;
      }

      this.setPicker(creature, this.cards[city].selectedSlot, available, unitTable[creature][6]);
      return 0;
   }

   // The next (1) or previous (0) dwelling of the city.
   public final void cycleDwelling(int dir) {
      CardState city = this.cards[this.selectedCity];
      for(int step = 1; step <= 9; ++step) {
         // 9 - step goes backward modulo 9: from slot 0, step 1 gives 8. With no other dwelling
         // open, the search comes back to the current one at step 9; with none open, the selection
         // is kept.
         int pos = (city.selectedSlot + (dir == 1 ? step : 9 - step)) % 9;
         if(city.slotGrid[1][pos] == 1) {
            city.selectedSlot = pos;
            return;
         }
      }
   }

   // The stack under the cursor moves between the garrison and the hero in the city.
   public final void moveStack() {
      if(this.cityHero < 1) {
         this.text.showMessage("В городе нет героя!");
         return;
      }

      CardState city = this.cards[this.selectedCity];
      PlayerProfile unit = this.units[this.cityHero];
      // Row 1 moves a garrison stack to the hero and row 2 moves a hero stack to the garrison,
      // always the whole stack at once.
      int[] stack = this.menuRow == 1 ? city.itemCounts[this.menuTable[1][0]] : unit.entries[this.menuTable[2][0]];
      if(stack[1] < 1) {
         return;
      }

      if(this.menuRow == 1) {
         if(unit.noRoomFor(stack[0]) == 1) {
            this.queueAction(309, 3, 1);
            return;
         }

         unit.addStack(stack[0], stack[1]);
      } else {
         int stacks = 0;
         for(int i = 0; i < 4; ++i) {
            if(unit.entries[i][1] > 0) {
               ++stacks;
            }
         }

         // The hero keeps at least one stack.
         if(stacks < 2) {
            this.text.showMessage("Герой не может остаться без армии");
            return;
         }

         if(city.noRoomFor(stack[0]) == 1) {
            this.queueAction(309, 3, 1);
            return;
         }

         city.addStack(stack[0], stack[1]);
      }

      stack[0] = 0;
      stack[1] = 0;
   }

   public final int tryBuy(int code, int resource, int player) {
      // resource 0 to 3 stands for resources 1 to 4. The most offered is what the gold buys: 1050
      // gold at 250 gives 4. Returns 1 when not even one can be bought.
      int price = RESOURCE_PRICE[resource + 1];
      if(this.players[player].stats[0] < price) {
         this.text.showMessage("Недостаточно золота");
         return 1;
      }

      this.setPicker(resource + 1, 0, this.players[player].stats[0] / price, price);
      return 0;
   }

   public final int trySell(int code, int resource, int player) {
      if(this.players[player].stats[resource + 1] < 1) {
         this.text.showMessage("Нечего продавать");
         return 1;
      }

      // Sells at half price, up to everything held.
      this.setPicker(resource + 1, 0, this.players[player].stats[resource + 1], RESOURCE_PRICE[resource + 1] / 2);
      return 0;
   }

   // The quantity picker: what is bought or sold, where from, the most, none chosen, the price.
   private void setPicker(int thing, int source, int most, int price) {
      this.picker[0] = thing;
      this.picker[1] = source;
      this.picker[2] = most;
      this.picker[3] = 0;
      this.picker[4] = price;
      this.picker[5] = 0;
   }

   // The heroes the tavern can offer: the free ones, while the colour has room for another.
   public final int countHireableHeroes(int player) {
      // totals holds the colour's heroes, so a full list means none is offered.
      if(this.players[player].slotCount >= this.players[player].totals.length) {
         return 0;
      }

      int count = 0;
      // Hero 0 is never offered.
      for(int hero = 1; hero < this.units.length; ++hero) {
         if(this.units[hero].owner == 0) {
            ++count;
         }
      }

      return count;
   }

   // The city's functions follow its buildings: build, recruit, tavern, mage tower, market,
   // artifacts, leave.
   private void refreshCity() {
      CardState city = this.cards[this.selectedCity];
      // Build, recruit and leave need no building; the tavern, mage tower, market and artifacts
      // need buildings 18, 14, 19 and 20.
      int[] building = new int[]{0, 0, 18, 14, 19, 20, 0};
      for(int k = 0; k < 7; ++k) {
         this.unlockFlags[0][k] = building[k];
         this.unlockFlags[1][k] = building[k] == 0 ? 1 : city.cardFlags[building[k]];
      }
   }

   // Gold and the four resources, and the day, along the top.
   private void drawResources(Graphics g, Player player) {
      g.setColor(0x202020);
      g.fillRect(0, 0, this.sprites.screenWidth, TOP);
      for(int r = 0; r < 5; ++r) {
         // Five icons 44 pixels apart, each with its amount beside it, and the day number at the
         // right.
         this.sprites.drawAnimFrame(g, 6 + r, r * 44, 0, 0);
         this.sprites.drawSmallNumber(g, r * 44 + 17, 6, player.stats[r]);
      }

      this.sprites.drawSmallNumber(g, this.sprites.screenWidth - 16, 6, this.turn);
   }

   // Terrain, objects, sites with their colour's flag, heroes, fog, then the resources and day.
   public final void drawMapLayer(Graphics g) {
      int width = this.sprites.screenWidth;
      int height = this.sprites.screenHeight;
      // Clamps first, so any camera value set elsewhere is pulled back into the map.
      this.clampCamera();
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      // The clip keeps tiles off the resource bar.
      g.setClip(0, TOP, width, height - TOP);
      Image[] sheets = this.sprites.sheetImages;
      Player player = this.players[this.activePlayer];
      int selected = player.slotCount > 0 ? player.totals[player.choiceA] : 0;
      // Starts at the first tile the camera shows and stops past the screen edge or the end of the
      // map.
      for(int row = this.cameraY / TILE; row < this.mapRows && row * TILE - this.cameraY < height; ++row) {
         for(int col = this.cameraX / TILE; col < this.mapCols && col * TILE - this.cameraX < width; ++col) {
            int x = col * TILE - this.cameraX;
            int y = TOP + row * TILE - this.cameraY;
            // Fogged cells stay black.
            if(this.gridLayers[4][row][col] >= 100) {
               continue;
            }

            UiGraphics.drawImageRegion(g, sheets[0], this.gridLayers[0][row][col] * TILE, 0, TILE, TILE, x, y);
            if(this.gridLayers[2][row][col] > 0) {
               // Decoration d is tile 3 + d of sheet 0.
               UiGraphics.drawImageRegion(g, sheets[0], (3 + this.gridLayers[2][row][col]) * TILE, 0, TILE, TILE, x, y);
            }

            if(this.gridLayers[1][row][col] > 0) {
               int[] object = this.levelLayers[this.level].rows[this.gridLayers[1][row][col]];
               if(object[0] >= 12 && object[0] <= 27) {
                  g.drawImage(this.sprites.npcImages[object[0] - 11], x, y, 20);
               } else if(object[0] == 127) {
                  UiGraphics.drawGridTile(g, sheets[2], object[3], x, y);
               } else {
                  // Resource and treasure objects 2 to 6 use tiles 0 to 4 of sheet 1; other types
                  // use tile type - 195.
                  int index = object[0] < 7 ? object[0] - 2 : object[0] - 195;
                  UiGraphics.drawImageRegion(g, sheets[1], index * TILE, 0, TILE, TILE, x, y);
               }
            }

            if(this.gridLayers[3][row][col] > 0) {
               int[] site = this.levelData[this.level].rows[this.gridLayers[3][row][col]];
               // Site types above 116 come from sheet 1; the rest use magicImages at type - 99.
               if(site[0] > 116) {
                  UiGraphics.drawImageRegion(g, sheets[1], (site[0] - 108) * TILE, 0, TILE, TILE, x, y);
               } else {
                  g.drawImage(this.sprites.magicImages[site[0] - 99], x, y, 20);
               }

               // Owned cities and mines show their owner's flag; unowned ones show none.
               if(site[0] < 106 && site[3] > 0) {
                  this.sprites.drawSprite(g, this.sprites.spriteSlots[site[3]], x, y + 8);
               }
            }

            int hero = this.gridLayers[4][row][col];
            if(hero > 0) {
               // The hero's screen position is set just before it is drawn.
               this.heroes[hero].x = x;
               this.heroes[hero].y = y;
               this.sprites.drawUnit(g, this.heroes[hero]);
               this.sprites.drawSprite(g, this.sprites.spriteSlots[this.units[hero].owner], x + 10, y + 6);
               if(hero == selected) {
                  this.sprites.drawSprite(g, this.sprites.spriteSlots[0], x, y + TILE);
               }
            }
         }
      }

      g.setClip(0, 0, width, height);
      this.drawResources(g, player);
   }

   // The buildings of the city, its functions, its garrison and the visiting hero's army.
   public final void drawCityLayer(Graphics g) {
      this.refreshCity();
      CardState city = this.cards[this.selectedCity];
      g.setColor(0x304020);
      g.fillRect(0, 0, this.sprites.screenWidth, this.sprites.screenHeight);
      // 25 building slots, five to a row and 48 pixels apart, below the resource bar.
      for(int slot = 0; slot < 25; ++slot) {
         int card = city.cardIndexBySlot[slot];
         if(card > 0) {
            g.drawImage(this.sprites.cityBudImages[card], slot % 5 * 48, TOP + slot / 5 * 36, 20);
         }
      }

      this.drawResources(g, this.players[city.owner]);
      for(int k = 0; k < 7; ++k) {
         // The seven functions; the one under the cursor on row 0 uses the next frame.
         this.sprites.drawAnimFrame(g, 12 + 2 * k + (this.menuRow == 0 && this.menuTable[0][0] == k ? 1 : 0), 8 + k * 33, 200, 0);
      }

      g.drawImage(this.sprites.sheetImages[3], 0, 234, 20);
      for(int k = 0; k < 5; ++k) {
         this.drawStack(g, city.itemCounts[k], 8 + k * 46, 238);
      }

      if(this.cityHero > 0) {
         g.drawImage(this.sprites.sheetImages[3], 0, 276, 20);
         for(int k = 0; k < 4; ++k) {
            this.drawStack(g, this.units[this.cityHero].entries[k], 8 + k * 46, 280);
         }
      }

      // The outline follows the menu row: functions at y 198, the garrison at 236, the hero's army
      // at 278.
      int y = this.menuRow == 0 ? 198 : this.menuRow == 1 ? 236 : 278;
      int x = this.menuRow == 0 ? 6 + this.menuTable[0][0] * 33 : 6 + this.menuTable[this.menuRow][0] * 46;
      UiGraphics.drawOutline(g, x, y, this.menuRow == 0 ? 17 : 24, this.menuRow == 0 ? 31 : 34);
   }

   // A stack {creature, count}: the creature's picture and the count under it.
   private void drawStack(Graphics g, int[] stack, int x, int y) {
      if(stack[1] < 1) {
         return;
      }

      // A creature past the end of npcImages shows only its count.
      if(stack[0] < this.sprites.npcImages.length) {
         g.drawImage(this.sprites.npcImages[stack[0]], x + 2, y, 20);
      }

      this.sprites.drawSmallNumber(g, x + 2, y + 20, stack[1]);
   }

   // The text of a message, read once from its file.
   private String eventText(String path) {
      // Only one path is kept, so switching back and forth between two texts reads the file again
      // each time.
      if(!path.equals(this.eventPath)) {
         this.eventPath = path;
         this.eventText = this.text.loadResourceCopy(path);
      }

      return this.eventText;
   }

   /**
    * The map (or the city, for its own codes), then the current action's box: its text, what it
    * gives or costs, and the buttons its answer takes.
    */
   public final void drawOverlay(Graphics g) {
      int code = this.getActionType();
      // Codes 307 to 309 and 400 to 499 belong to the city screen.
      if(code >= 307 && code <= 309 || code >= 400 && code < 500) {
         this.drawCityLayer(g);
      } else {
         this.drawMapLayer(g);
      }

      // The build grid, map menu and hero screen draw without the message box.
      switch(code) {
      case 401:
         this.drawBuildGrid(g);
         return;
      case 500:
         this.drawMapMenu(g);
         return;
      case 501:
         this.drawHeroScreen(g);
         return;
      default:
         break;
      }

      int width = this.sprites.screenWidth;
      int top = this.sprites.screenHeight - 140;
      int answer = this.actionState[3];
      // A quantity picker with answer 2 asks instead of showing its own text.
      boolean asking = answer == 2 && (code == 350 || code == 412 || code == 442 || code == 443);
      // Actions that take a choice get panel style 2, the end of turn gets style 0, and the rest
      // get style 1.
      boolean choice = asking || code == 402 && this.buildCells[1][this.actionState[4]] == 1 || code == 6 || code >= 12 && code <= 27 || code == 100 || code >= 114 && code <= 120 || code == 421 || code == 555 || code == 666;
      this.sprites.drawPanel(g, 0, top, width, 140, code == 600 ? 0 : choice ? 2 : 1);
      String body;
      if(asking) {
         body = this.eventText("/strevt/1");
      } else if(code == 451) {
         body = this.text.resourceText;
      } else if(code == 402) {
         body = this.eventText("/strbudnote/" + this.buildCells[0][this.actionState[4]]);
      } else {
         // One text serves a family of codes: 103 reads /strevt/101 and 110 reads /strevt/106.
         // Creature groups read 12, or 11 when tryStep set actionState[4].
         int file = code >= 2 && code <= 5 ? 2 : code >= 12 && code <= 27 ? 12 - this.actionState[4] : code > 100 && code < 106 ? 101 : code > 105 && code < 114 ? 106 : code > 113 && code < 117 ? 114 : code > 116 && code < 121 ? 117 : code;
         body = this.eventText("/strevt/" + file);
      }

      this.text.drawWrappedText(g, body, 10, top + 10, width - 20, 48);
      this.drawDetails(g, code, 10, top + 62);
   }

   // What an action gives, costs or offers, on one line at x, y.
   private void drawDetails(Graphics g, int code, int x, int y) {
      int[] object = this.actionState[1] == 1 ? this.levelLayers[this.level].rows[this.actionState[0]] : null;
      int[] site = this.actionState[1] == 2 ? this.levelData[this.level].rows[this.actionState[0]] : null;
      Player player = this.players[this.activePlayer];
      switch(code) {
      case 2:
      case 3:
      case 4:
      case 5:
         // Resources 2 to 5 show with icon code - 1, and treasure shows its gold.
         this.drawAmount(g, code - 1, object[3], x, y);
         return;
      case 6:
         this.drawAmount(g, 0, object[3] * 100, x, y);
         return;
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
         this.drawAmount(g, code - 101, MINE_INCOME[code - 101], x, y);
         return;
      case 114:
      case 115:
      case 116:
         this.drawStack(g, new int[]{site[5], site[6]}, x, y - 4);
         return;
      case 117:
      case 118:
      case 119:
      case 120:
         this.drawAmount(g, 0, SHRINE_PRICE, x, y);
         return;
      case 127:
         UiGraphics.drawGridTile(g, this.sprites.sheetImages[2], object[3], x, y);
         return;
      case 350:
      case 412:
      case 442:
      case 443:
         // Market actions show the resource's icon and other pickers show the creature with its
         // stock, followed by chosen / most and the sum.
         if(code == 442 || code == 443) {
            this.sprites.drawAnimFrame(g, 6 + this.picker[0], x, y, 0);
         } else {
            this.drawStack(g, new int[]{this.picker[0], this.picker[2]}, x, y - 4);
         }

         this.sprites.drawNumberPair(g, x + 40, y + 4, this.picker[3], this.picker[2]);
         this.drawAmount(g, 0, this.picker[5], x + 120, y);
         return;
      case 402:
         int card = this.buildCells[0][this.actionState[4]];
         // The cost in each of the five resources.
         for(int r = 0; card > 0 && r < 5; ++r) {
            this.drawAmount(g, r, CardState.cardTable[card][3 + r], x + r * 44, y);
         }
         return;
      case 411:
         CardState city = this.cards[this.selectedCity];
         int slot = city.selectedSlot;
         this.drawStack(g, new int[]{city.slotGrid[0][slot], city.slotGrid[2][slot]}, x, y - 4);
         this.text.drawShadowedString(g, this.text.roleNames[city.slotGrid[0][slot]], x + 40, y, -1);
         this.drawAmount(g, 0, unitTable[city.slotGrid[0][slot]][6], x + 160, y);
         return;
      case 421:
         this.drawAmount(g, 0, HERO_PRICE, x, y);
         return;
      case 441:
         for(int r = 1; r < 5; ++r) {
            if(r == this.marketIndex + 1) {
               UiGraphics.drawOutline(g, x - 2 + (r - 1) * 56, y - 2, 52, 20);
            }

            this.drawAmount(g, r, player.stats[r], x + (r - 1) * 56, y);
         }

         this.text.drawShadowedString(g, this.marketSell == 0 ? "Купить" : "Продать", x, y + 20, -1);
         return;
      case 451:
         UiGraphics.drawGridTile(g, this.sprites.sheetImages[5], 36 + this.priceIndex, x, y);
         this.drawAmount(g, 0, this.prices[this.priceIndex], x + 30, y);
         return;
      case 514:
         UiGraphics.drawGridTile(g, this.sprites.sheetImages[2], this.actionState[4], x, y);
         return;
      case 515:
         this.drawAmount(g, 0, this.actionState[4], x, y);
         return;
      case 516:
         this.drawAmount(g, this.actionState[4], 50, x, y);
         return;
      case 555:
         this.text.drawShadowedString(g, this.text.heroNames[this.blockingHero], x, y, -1);
         return;
      case 600:
      case 630:
         // During the end of turn this shows the colour being run; for 630, the colour that went
         // out.
         this.text.drawShadowedString(g, this.text.colorNames[code == 600 ? Math.max(this.aiColour, 0) % 5 : this.actionState[2]], x, y, -1);
         return;
      case 601:
      case 602:
         this.sprites.drawNumber(g, x, y, this.turn);
         this.sprites.drawNumber(g, x + 60, y, this.weekNumber);
         return;
      case 666:
         PlayerProfile unit = this.units[this.actionState[2]];
         // The two skills offered on a new level.
         this.drawSkill(g, unit, unit.choiceA, x, y);
         this.drawSkill(g, unit, unit.choiceB, x + 110, y);
         return;
      default:
         return;
      }
   }

   private void drawAmount(Graphics g, int resource, int amount, int x, int y) {
      // Icon 6 + resource, with the amount 18 pixels to its right.
      this.sprites.drawAnimFrame(g, 6 + resource, x, y, 0);
      this.sprites.drawNumber(g, x + 18, y + 4, amount);
   }

   // A skill's picture, name and level stars.
   private void drawSkill(Graphics g, PlayerProfile unit, int skill, int x, int y) {
      g.drawImage(this.sprites.skillImages[skill], x, y, 20);
      this.text.drawShadowedString(g, skillNames[skill], x + 18, y, -1);
      this.sprites.drawStars(g, x, y + 18, unit.levels[skill]);
   }

   // The build grid: four rows of three groups, the buildable ones lit.
   private void drawBuildGrid(Graphics g) {
      for(int cell = 0; cell < 12; ++cell) {
         // Cell k sits at column k % 3 and row k / 3, matching buildRow * 3 + buildColumn.
         int x = 6 + cell % 3 * 78;
         int y = 20 + cell / 3 * 60;
         UiGraphics.drawColoredBox(g, x, y, 72, 54, this.buildCells[1][cell] == 1 ? -3100560 : -7574735);
         if(this.buildCells[0][cell] > 0) {
            g.drawImage(this.sprites.cityBudImages[this.buildCells[0][cell]], x + 14, y + 11, 20);
         }
      }

      UiGraphics.drawOutline(g, 4 + this.buildColumn * 78, 18 + this.buildRow * 60, 76, 58);
   }

   // The map menu: cities, heroes, hero screen, map view, end of turn, close.
   private void drawMapMenu(Graphics g) {
      Player player = this.players[this.activePlayer];
      this.sprites.drawPanel(g, 20, 40, 200, 240, 0);
      for(int row = 0; row < 6; ++row) {
         int y = 60 + row * 34;
         if(row == this.mapMenuRow) {
            UiGraphics.drawColoredBox(g, 30, y - 4, 180, 22, -3100560);
         }

         this.sprites.drawAnimFrame(g, 37 + row, 36, y, 0);
      }

      // The text depends on the row: the chosen city on row 0, a hero on rows 1 and 2, and the
      // view mode on row 3.
      String name = null;
      if(this.mapMenuRow == 0 && this.mapMenuCities > 0) {
         name = "Город " + player.choiceB[this.mapMenuChoice];
      } else if(this.mapMenuRow == 1 || this.mapMenuRow == 2) {
         name = this.mapMenuHeroes > 0 ? this.text.heroNames[player.totals[this.mapMenuChoice]] : this.text.heroNames[0];
      } else if(this.mapMenuRow == 3) {
         name = this.freeView == 1 ? "Обзор" : "Герой";
      }

      if(name != null) {
         this.text.drawShadowedString(g, name, 92, 58 + this.mapMenuRow * 34, -1);
      }
   }

   // The hero screen: face, level, skills, worn artifacts, bag, army.
   private void drawHeroScreen(Graphics g) {
      int hero = this.actionState[2];
      PlayerProfile unit = this.units[hero];
      this.sprites.drawPanel(g, 0, 0, this.sprites.screenWidth, this.sprites.screenHeight, 0);
      if(this.sprites.faceImages[hero] != null) {
         g.drawImage(this.sprites.faceImages[hero], 10, 12, 20);
      }

      this.text.drawShadowedString(g, this.text.heroNames[hero], 50, 12, -1);
      // stats[1] and stats[2] are drawn as a pair, then totals 0 to 3, then the movement points
      // against their full value, totals[5].
      this.sprites.drawNumberPair(g, 50, 30, unit.stats[1], unit.stats[2]);
      for(int k = 0; k < 4; ++k) {
         this.sprites.drawNumber(g, 10 + k * 30, 52, unit.totals[k]);
      }

      this.sprites.drawNumberPair(g, 130, 52, unit.stats[8], unit.totals[5]);
      // Skills (6), worn artifacts (8), bag (10), five to a line.
      for(int row = 0; row < 3; ++row) {
         this.sprites.drawAnimFrame(g, 43 + row, 10, 80 + row * 60, 0);
         int count = row == 0 ? 6 : row == 1 ? 8 : 10;
         for(int k = 0; k < count; ++k) {
            int x = 120 + k % 5 * 22;
            int y = 80 + row * 60 + k / 5 * 20;
            // The skill row shows the hero's skills in learning order, each with its level under
            // it. The other rows draw one outline per slot, with the item inside when there is
            // one.
            if(row == 0 && k < unit.slotCount) {
               g.drawImage(this.sprites.skillImages[unit.slotIds[k]], x, y, 20);
               this.sprites.drawSmallNumber(g, x + 2, y + 18, unit.levels[unit.slotIds[k]]);
            } else if(row > 0) {
               int item = row == 1 ? unit.groupSlots[k] : unit.bag[k];
               UiGraphics.drawOutline(g, x, y, 18, 18);
               if(item > 0) {
                  UiGraphics.drawGridTile(g, this.sprites.sheetImages[2], item, x + 1, y + 1);
               }
            }

            if(row == this.heroScreenRow && k == this.heroScreenSlot) {
               UiGraphics.drawOutline(g, x - 2, y - 2, 22, 22);
            }
         }
      }

      for(int k = 0; k < 4; ++k) {
         this.drawStack(g, unit.entries[k], 10 + k * 46, 270);
      }
   }
}
