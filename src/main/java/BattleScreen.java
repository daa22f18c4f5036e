/*
 * Runs one tactical fight between two sides of up to five stacks each, all held in slotData and
 * the turn fields beside it. A constructor fills the stacks from two heroes' armies, from a hero
 * and a city garrison, or from a hero and one creature type. deployStacks then places them on the
 * grid. On each frame the caller runs updateBattle, which picks the fastest stack that has not
 * acted, lets the computer side act after a pause and reports the outcome. The person acts through
 * the cursor methods, confirm and cancel, render draws everything from the same state, and after
 * finish render draws nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tactical battle on an 8 x 6 grid. slotData[side][stack] is {creature, count, hp of the top
 * creature, column, row, acted this round, 0, 0, 0, alive}. Side 0 starts in the left column,
 * side 1 in the right one. Stacks act one at a time by speed (creature plus hero); the person's
 * side moves through the cursor, the other side by itself.
 */
public final class BattleScreen {
   /**
    * Grid size in cells. Every x lies in 0..COLS-1 and every y in 0..ROWS-1, and a cell is also
    * packed as y * COLS + x.
    */
   private static final int COLS = 8;
   private static final int ROWS = 6;
   /**
    * Pixel size of a cell and the y of the grid's top edge, used only by render.
    */
   private static final int CELL = 28;
   private static final int TOP = 40;
   /**
    * Frames the computer side waits before each of its stacks acts, so the person can follow the
    * fight.
    */
   private static final int AI_DELAY = 8;
   /**
    * Indexes into the face images and hero names. Only render reads them; the array is public and
    * starts at 0.
    */
   public int[] heroIds = new int[2];
   /**
    * Five stacks per side. The hero constructors fill stacks 0 to 3 and a garrison fills all five;
    * an unfilled stack stays all zero and so counts as dead.
    */
   public int[][][] slotData = new int[2][5][10];
   /**
    * Gold left after the battle. It starts at the gold passed in and drops only when confirm pays
    * a surrender.
    */
   public int coinsAfter;
   private MenuController sound;
   private UiGraphics sprites;
   private TextScroller text;
   /**
    * A side without a hero (a garrison or wandering creatures) is null here, and bonus then gives
    * 0 for it.
    */
   private PlayerProfile[] heroes = new PlayerProfile[2];
   /**
    * One animation per creature type 1 to 17. setStack loads it the first time a type appears, and
    * both sides share it.
    */
   private Animation[] anims = new Animation[18];
   /**
    * Only changes the name render shows for side 1.
    */
   private boolean garrison;
   private int humanSide;
   private int gold;
   /**
    * -1 while no stack has been picked, and updateBattle then calls nextStack. actStack means
    * nothing while actSide is -1.
    */
   private int actSide = -1;
   private int actStack;
   /**
    * side * 5 + stack of the stack whose turn just ended, so frameOf can show its move or attack
    * pose during the pause.
    */
   private int lastActor = -1;
   private int cursorX;
   private int cursorY;
   private int tick;
   /**
    * Frames the computer stack has waited so far; nextStack and aiAct reset it.
    */
   private int waitTicks;
   /**
    * While effectTicks is above 0 the battle pauses. effectCell is the hit cell as y * COLS + x,
    * or -1 after a move or a wait.
    */
   private int effectTicks;
   private int effectCell = -1;
   /**
    * Surrender price on offer, or 0 when none is offered.
    */
   private int price;
   /**
    * Once set, updateBattle returns 4 on every call, and confirm and cancel change nothing more.
    */
   private boolean surrendered;
   // The last message: {kind, creature, killed, killed in return}; kind 1 hit, 2 too far, 3 no gold, 4 waits.
   private int[] note = new int[4];
   /**
    * Frames left to show note. attack and say set it to 60, and updateBattle counts it down.
    */
   private int noteTicks;

   /**
    * Hero against a city. When second is null, the garrison fills all five stacks of side 1 and
    * garrison is set; when second is a hero, city is not read.
    */
   public BattleScreen(MenuController sound, UiGraphics sprites, TextScroller text, PlayerProfile first, PlayerProfile second, CardState city, int humanSide, int gold) {
      this(sound, sprites, text, first, second, humanSide, gold);
      if(second == null) {
         this.garrison = true;
         for(int stack = 0; stack < 5; ++stack) {
            // itemCounts[stack] holds {creature, count}, the same pair that setStack takes.
            this.setStack(1, stack, city.itemCounts[stack][0], city.itemCounts[stack][1]);
         }
      }
   }

   /**
    * Hero against hero; the other constructors pass null and fill side 1 themselves. first must
    * not be null, and only each hero's first four entries join the fight.
    */
   public BattleScreen(MenuController sound, UiGraphics sprites, TextScroller text, PlayerProfile first, PlayerProfile second, int humanSide, int gold) {
      this.sound = sound;
      this.sprites = sprites;
      this.text = text;
      this.heroes[0] = first;
      this.heroes[1] = second;
      this.humanSide = humanSide;
      this.gold = gold;
      this.coinsAfter = gold;
      for(int stack = 0; stack < 4; ++stack) {
         this.setStack(0, stack, first.entries[stack][0], first.entries[stack][1]);
         if(second != null) {
            this.setStack(1, stack, second.entries[stack][0], second.entries[stack][1]);
         }
      }
   }

   /**
    * Hero against wandering creatures. The person is side 0, and count creatures of one type are
    * split over side 1.
    */
   public BattleScreen(MenuController sound, UiGraphics sprites, TextScroller text, PlayerProfile first, int creatureType, int count, int gold) {
      this(sound, sprites, text, first, null, 0, gold);
      // The creatures stand in up to three stacks.
      int stacks = count < 3 ? count : 3;
      for(int stack = 0; stack < stacks; ++stack) {
         // The remainder goes to the first stacks: count 10 gives stacks of 4, 3 and 3, count 2
         // gives two stacks of 1, and count 0 adds none.
         this.setStack(1, stack, creatureType, count / stacks + (stack < count % stacks ? 1 : 0));
      }
   }

   /**
    * The pair is always stored, but only a type from 1 to 17 with a count above 0 gets full hp on
    * its top creature and the alive flag. Anything else stays dead and is never drawn, moved or
    * counted.
    */
   private void setStack(int side, int stack, int type, int count) {
      this.slotData[side][stack][0] = type;
      this.slotData[side][stack][1] = count;
      if(type >= 1 && type <= 17 && count > 0) {
         this.slotData[side][stack][2] = GameConfig.unitTable[type][2];
         this.slotData[side][stack][9] = 1;
         if(this.anims[type] == null) {
            this.anims[type] = new Animation(this.sprites, type, type == 17 ? 2 : 5);
         }
      }
   }

   /** Lines both sides up and returns the experience: the value of every creature in the battle. */
   public final int deployStacks() {
      int exp = 0;
      for(int side = 0; side < 2; ++side) {
         // Each living stack takes one row, and the free rows are split above and below. Three
         // stacks give (6 - 3) / 2 = 1, so rows 1, 2 and 3; five stacks get rows 0 to 4.
         int row = ROWS;
         for(int stack = 0; stack < 5; ++stack) {
            if(this.slotData[side][stack][9] != 0) {
               --row;
            }
         }

         row /= 2;
         for(int stack = 0; stack < 5; ++stack) {
            int[] s = this.slotData[side][stack];
            if(s[9] != 0) {
               s[3] = side == 0 ? 0 : COLS - 1;
               s[4] = row++;
               // Column 7 (value) times count, summed over both sides, so the person's own army
               // counts too.
               exp += GameConfig.unitTable[s[0]][7] * s[1];
            }
         }
      }

      return exp;
   }

   /**
    * Returns 0 while the fight goes on, 1 when only side 0 has creatures, 2 when only side 1 has,
    * 3 when neither has, and 4 after a surrender. The tick and the message timer advance on every
    * call, and a surrender ends the fight at once. A pause after an action holds back even the win
    * check, so the last blow plays out first. On the person's turn nothing happens here until
    * confirm ends it.
    */
   public final int updateBattle() {
      ++this.tick;
      if(this.noteTicks > 0) {
         --this.noteTicks;
      }

      if(this.surrendered) {
         return 4;
      }

      if(this.effectTicks > 0) {
         --this.effectTicks;
         return 0;
      }

      int left0 = this.living(0);
      int left1 = this.living(1);
      if(left0 == 0 || left1 == 0) {
         return left0 > 0 ? 1 : (left1 > 0 ? 2 : 3);
      }

      if(this.actSide < 0) {
         this.nextStack();
      }

      // waitTicks counts only on the computer side's turns; confirm ends the person's turns.
      if(this.actSide != this.humanSide && ++this.waitTicks >= AI_DELAY) {
         this.aiAct();
      }

      return 0;
   }

   /**
    * Creatures, not stacks, left on side 1, whichever side the person plays.
    */
   public final int defendersLeft() {
      return this.living(1);
   }

   /**
    * Sums the counts of living stacks; wound has already set a dead stack's count to 0.
    */
   private int living(int side) {
      int count = 0;
      for(int stack = 0; stack < 5; ++stack) {
         if(this.slotData[side][stack][9] != 0) {
            count += this.slotData[side][stack][1];
         }
      }

      return count;
   }

   /**
    * Columns of the hero's totals as used in this class: 0 adds to attack, 1 adds to defense, 2 is
    * luck and 3 adds to speed.
    */
   private int bonus(int side, int column) {
      return this.heroes[side] == null ? 0 : this.heroes[side].totals[column];
   }

   /** The fastest stack that has not acted this round; when all have, a new round starts. */
   private void nextStack() {
      // The first pass looks for a living stack that has not acted. If every one has, the acted
      // flags are cleared and the second pass starts the new round. Ties go to the first stack
      // found: side 0 before side 1, then the lower stack.
      for(int pass = 0; pass < 2; ++pass) {
         int best = -1;
         // Lower than any speed, so the first unacted living stack always becomes the candidate.
         int bestSpeed = -1000;
         for(int side = 0; side < 2; ++side) {
            for(int stack = 0; stack < 5; ++stack) {
               int[] s = this.slotData[side][stack];
               if(s[9] != 0 && s[5] == 0 && GameConfig.unitTable[s[0]][4] + this.bonus(side, 3) > bestSpeed) {
                  // Packed as side * 5 + stack and split again below with / 5 and % 5.
                  best = side * 5 + stack;
                  bestSpeed = GameConfig.unitTable[s[0]][4] + this.bonus(side, 3);
               }
            }
         }

         if(best >= 0) {
            this.actStack = best % 5;
            this.actSide = best / 5;
            this.waitTicks = 0;
            if(this.actSide == this.humanSide) {
               // The cursor starts on the person's acting stack, so confirm without moving the
               // cursor means wait.
               this.cursorX = this.slotData[this.actSide][this.actStack][3];
               this.cursorY = this.slotData[this.actSide][this.actStack][4];
            }
            return;
         }

         for(int side = 0; side < 2; ++side) {
            for(int stack = 0; stack < 5; ++stack) {
               this.slotData[side][stack][5] = 0;
            }
         }
      }
   }

   /**
    * Marks the stack as acted and remembers it for its pose. It also clears actSide, so the first
    * updateBattle after the pause of ticks frames picks the next stack.
    */
   private void endTurn(int cell, int ticks) {
      this.slotData[this.actSide][this.actStack][5] = 1;
      this.lastActor = this.actSide * 5 + this.actStack;
      this.actSide = -1;
      this.effectCell = cell;
      this.effectTicks = ticks;
   }

   /**
    * Returns side * 5 + stack of the living stack on the cell, or -1 when the cell is free.
    */
   private int stackAt(int x, int y) {
      for(int side = 0; side < 2; ++side) {
         for(int stack = 0; stack < 5; ++stack) {
            int[] s = this.slotData[side][stack];
            if(s[9] != 0 && s[3] == x && s[4] == y) {
               return side * 5 + stack;
            }
         }
      }

      return -1;
   }

   // Moves are counted in steps (Manhattan); "next to" includes the diagonals.
   private static int steps(int x1, int y1, int x2, int y2) {
      return Math.abs(x1 - x2) + Math.abs(y1 - y2);
   }

   /**
    * near is 1 exactly for the eight cells around a cell, which is what attack needs for a strike.
    */
   private static int near(int x1, int y1, int x2, int y2) {
      return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
   }

   /** The cell nearest (tx, ty) that the acting stack can stand on: its own, or a free one within its speed. */
   private int approach(int tx, int ty) {
      int[] s = this.slotData[this.actSide][this.actStack];
      int best = s[4] * COLS + s[3];
      // The key is near-distance * 100 + steps walked, so getting close to the target counts first
      // and a shorter walk only breaks ties; the own cell costs 0 steps and wins any tie. For a
      // speed-3 stack at (0, 2) aiming at (7, 2), cell (3, 2) wins with key 403 against the own
      // cell's 700.
      int bestKey = near(s[3], s[4], tx, ty) * 100;
      for(int y = 0; y < ROWS; ++y) {
         for(int x = 0; x < COLS; ++x) {
            int moves = steps(s[3], s[4], x, y);
            int key = near(x, y, tx, ty) * 100 + moves;
            // Reach is counted in straight steps, not along a path around other stacks.
            if(key < bestKey && moves <= GameConfig.unitTable[s[0]][4] && this.stackAt(x, y) < 0) {
               best = y * COLS + x;
               bestKey = key;
            }
         }
      }

      return best;
   }

   /**
    * count x damage, +10 % per point of attack over defense (at most +200 %), -5 % per point of
    * defense over attack (at least 30 % left), at least 1; luck gives luck x 5 % odds of +50 %.
    */
   private int damage(int side, int stack, int tside, int tstack) {
      int type = this.slotData[side][stack][0];
      // Example: creature attack 5 plus hero 1 against defense 2 plus 0 gives diff 4 and 140 %.
      // Ten creatures of damage 3 then deal 10 * 3 * 140 / 100 = 42.
      int diff = GameConfig.unitTable[type][0] + this.bonus(side, 0) - GameConfig.unitTable[this.slotData[tside][tstack][0]][1] - this.bonus(tside, 1);
      // diff is held to -14..20, so the percent stays between 30 and 300.
      int percent = diff > 0 ? 100 + 10 * Math.min(diff, 20) : 100 + 5 * Math.max(diff, -14);
      int hit = this.slotData[side][stack][1] * GameConfig.unitTable[type][3] * percent / 100;
      if(this.bonus(side, 2) > 0 && GameScreen.randomInt(100) < this.bonus(side, 2) * 5) {
         hit += hit / 2;
      }

      return hit < 1 ? 1 : hit;
   }

   /** Takes hp from the top creature down and returns how many creatures died. */
   private int wound(int side, int stack, int hit) {
      int[] t = this.slotData[side][stack];
      int hp = GameConfig.unitTable[t[0]][2];
      int before = t[1];
      // Hit points the whole stack has left: full hp for every creature below the top one, plus
      // what the top one has. With hp 5, count 4 and top 3, a hit of 7 leaves 3 * 5 + 3 - 7 = 11.
      int total = (t[1] - 1) * hp + t[2] - hit;
      if(total <= 0) {
         t[1] = 0;
         t[2] = 0;
         t[9] = 0;
      } else {
         // Rounded up so a partly hurt creature still counts. 11 gives 3 creatures, the top one
         // keeps 11 - 2 * 5 = 1 hp, and 1 died.
         t[1] = (total + hp - 1) / hp;
         t[2] = total - (t[1] - 1) * hp;
      }

      return before - t[1];
   }

   /** The acting stack shoots, or steps next to the target and strikes; false when it cannot reach. */
   private boolean attack(int tside, int tstack) {
      int[] s = this.slotData[this.actSide][this.actStack];
      int[] t = this.slotData[tside][tstack];
      boolean ranged = GameConfig.unitTable[s[0]][5] == 1;
      // A melee stack must end next to the target, and approach keeps it in place when it already
      // is. When it cannot get there, false comes back with nothing changed.
      if(!ranged) {
         int cell = this.approach(t[3], t[4]);
         if(near(cell % COLS, cell / COLS, t[3], t[4]) != 1) {
            return false;
         }

         s[3] = cell % COLS;
         s[4] = cell / COLS;
      }

      this.note[0] = 1;
      this.note[1] = t[0];
      this.note[2] = this.wound(tside, tstack, this.damage(this.actSide, this.actStack, tside, tstack));
      // -1 means no return blow. A ranged attack or a killed target never gets one, and render
      // then leaves that part out.
      this.note[3] = -1;
      if(!ranged && t[9] != 0) {
         this.note[3] = this.wound(this.actSide, this.actStack, this.damage(tside, tstack, this.actSide, this.actStack));
      }

      this.noteTicks = 60;
      this.sound.playEffect(ranged ? 8 : 7);
      // Six pause frames, matching the six frames of the hit animation that render plays on the
      // target cell.
      this.endTurn(t[4] * COLS + t[3], 6);
      return true;
   }

   /** The other side: shoot the nearest enemy, or strike the nearest reachable one, or walk toward the nearest. */
   private void aiAct() {
      // Resets the wait, so a stack that acts again next round waits AI_DELAY frames anew.
      this.waitTicks = 0;
      int[] s = this.slotData[this.actSide][this.actStack];
      boolean ranged = GameConfig.unitTable[s[0]][5] == 1;
      int enemy = 1 - this.actSide;
      int target = -1;
      int targetKey = 1 << 30;
      for(int stack = 0; stack < 5; ++stack) {
         int[] t = this.slotData[enemy][stack];
         if(t[9] != 0) {
            // For a ranged stack, the nearest target in steps wins. For melee, 100 is added per
            // cell between the best reachable stand and the target. Steps are at most 7 + 5 = 12,
            // so a target it can strike (key 100 + steps) always beats one it cannot.
            int key = steps(s[3], s[4], t[3], t[4]);
            if(!ranged) {
               int cell = this.approach(t[3], t[4]);
               key += near(cell % COLS, cell / COLS, t[3], t[4]) * 100;
            }

            if(key < targetKey) {
               target = stack;
               targetKey = key;
            }
         }
      }

      // For a melee stack with nothing in reach, attack returns false, and the stack then walks
      // toward the chosen target below.
      if(target >= 0 && this.attack(enemy, target)) {
         return;
      }

      if(target >= 0) {
         int cell = this.approach(this.slotData[enemy][target][3], this.slotData[enemy][target][4]);
         s[3] = cell % COLS;
         s[4] = cell / COLS;
      }

      // Ends the turn with no hit effect and the same short pause as a move or a wait.
      this.endTurn(-1, 2);
   }

   /**
    * Sets only the kind and creature. The counts in note keep their old values, and only kind 1
    * shows them.
    */
   private void say(int kind, int type) {
      this.note[0] = kind;
      this.note[1] = type;
      this.noteTicks = 60;
   }

   /**
    * The cursor stays inside the grid. It moves on any turn, but confirm acts only on the person's
    * turn.
    */
   public final void cursorUp() {
      if(this.cursorY > 0) {
         --this.cursorY;
      }
   }

   public final void cursorDown() {
      if(this.cursorY < ROWS - 1) {
         ++this.cursorY;
      }
   }

   public final void cursorLeft() {
      if(this.cursorX > 0) {
         --this.cursorX;
      }
   }

   public final void cursorRight() {
      if(this.cursorX < COLS - 1) {
         ++this.cursorX;
      }
   }

   /** Pays an offered surrender, or acts with the person's stack on the cursor cell (its own cell: wait). */
   public final void confirm() {
      // An offer is accepted whoever's turn it is, and coinsAfter is the gold passed in minus the
      // price.
      if(this.price > 0) {
         this.coinsAfter = this.gold - this.price;
         this.price = 0;
         this.surrendered = true;
         return;
      }

      if(this.actSide != this.humanSide || this.surrendered) {
         return;
      }

      int[] s = this.slotData[this.actSide][this.actStack];
      int who = this.stackAt(this.cursorX, this.cursorY);
      // Own cell: wait. An enemy: attack, or a "too far" message when a melee stack cannot get
      // next to it, with the turn not spent. A free cell within speed in steps: move. A cell of
      // another own stack does nothing.
      if(who == this.actSide * 5 + this.actStack) {
         this.say(4, s[0]);
         this.endTurn(-1, 2);
      } else if(who >= 0 && who / 5 != this.actSide) {
         if(!this.attack(who / 5, who % 5)) {
            this.say(2, 0);
         }
      } else if(who < 0 && steps(s[3], s[4], this.cursorX, this.cursorY) <= GameConfig.unitTable[s[0]][4]) {
         s[3] = this.cursorX;
         s[4] = this.cursorY;
         this.endTurn(-1, 2);
      } else if(who < 0) {
         this.say(2, 0);
      }
   }

   /** Offers surrender for half the value of the person's surviving army; a second cancel withdraws it. */
   public final void cancel() {
      // A first cancel sets the offer, and a second one withdraws it.
      if(this.surrendered) {
         return;
      }

      if(this.price > 0) {
         this.price = 0;
         return;
      }

      // The value is column 7 times count over the person's living stacks. Ten creatures of value
      // 20 and three of value 40 give 320, so the price is 160; an empty army still costs 1.
      int value = 0;
      for(int stack = 0; stack < 5; ++stack) {
         int[] s = this.slotData[this.humanSide][stack];
         if(s[9] != 0) {
            value += GameConfig.unitTable[s[0]][7] * s[1];
         }
      }

      int cost = value / 2 > 0 ? value / 2 : 1;
      // With too little gold, message kind 3 is shown and nothing is offered.
      if(this.gold < cost) {
         this.say(3, 0);
      } else {
         this.price = cost;
      }
   }

   /**
    * Pose 0 stands still. While the pause lasts, the last actor shows pose 1 after a move or wait
    * and pose 2 after an attack. Creature 17 has two poses a side, with move and attack sharing
    * one; other creatures' poses for side 1 start at 7. The frame steps every 3 ticks through 5
    * entries, and a frame index past the loaded images gives null, so nothing is drawn.
    */
   private Image frameOf(Animation[] set, int side, int stack) {
      int[] s = this.slotData[side][stack];
      Animation anim = set[s[0]];
      if(anim == null) {
         return null;
      }

      int pose = 0;
      if(this.effectTicks > 0 && this.lastActor == side * 5 + stack) {
         pose = this.effectCell >= 0 ? 2 : 1;
      }

      if(s[0] == 17) {
         pose = side * 2 + (pose > 0 ? 1 : 0);
      } else {
         pose += side * 7;
      }

      int frame = anim.sequences[pose][this.tick / 3 % 5];
      return frame < anim.frames.length ? anim.frames[frame] : null;
   }

   public final void render(Graphics g) {
      Animation[] set = this.anims;
      // anims is null after finish, so nothing is drawn then.
      if(set == null) {
         return;
      }

      int w = this.sprites.screenWidth;
      int h = this.sprites.screenHeight;
      // Centres the grid horizontally: a 240-pixel screen leaves (240 - 224) / 2 = 8 pixels on the
      // left.
      int left = (w - COLS * CELL) / 2;
      int side = this.actSide;
      int[] acting = side >= 0 ? this.slotData[side][this.actStack] : null;
      // Used only to measure names so that side 1's name can be right-aligned.
      Font font = Font.getFont(0, 0, 8);
      g.setColor(0x203818);
      g.fillRect(0, 0, w, h);

      // Faces, names and head counts of both sides.
      for(int k = 0; k < 2; ++k) {
         Image face = this.heroes[k] != null ? this.sprites.faceImages[this.heroIds[k]] : null;
         if(face != null) {
            g.drawImage(face, k == 0 ? 4 : w - 36, 4, 20);
         }

         // A side without a hero shows the garrison label, or else the name of the creature in
         // side 1's first stack.
         String name = this.heroes[k] != null ? this.text.heroNames[this.heroIds[k]] : (this.garrison ? "\u0413\u0430\u0440\u043d\u0438\u0437\u043e\u043d" : this.text.roleNames[this.slotData[1][0][0]].trim()); // Гарнизон
         this.text.drawShadowedString(g, name, k == 0 ? 40 : w - 40 - font.stringWidth(name), 4, 0xFFFFFFFF);
         int count = this.living(k);
         // Side 1's count is right-aligned by taking 4 pixels a digit.
         this.sprites.drawSmallNumber(g, k == 0 ? 40 : w - 40 - 4 * String.valueOf(count).length(), 24, count);
      }

      // The grid; cells the person's acting stack can reach are lighter.
      for(int y = 0; y < ROWS; ++y) {
         for(int x = 0; x < COLS; ++x) {
            // Uses the same step count and speed as confirm, and only on the person's turn.
            if(acting != null && side == this.humanSide && steps(acting[3], acting[4], x, y) <= GameConfig.unitTable[acting[0]][4]) {
               g.setColor(0x6E9A48);
            } else {
               g.setColor((x + y) % 2 == 0 ? 0x4A7A30 : 0x44702C);
            }

            g.fillRect(left + x * CELL, TOP + y * CELL, CELL, CELL);
         }
      }

      for(int k = 0; k < 2; ++k) {
         for(int stack = 0; stack < 5; ++stack) {
            int[] s = this.slotData[k][stack];
            if(s[9] == 0) {
               continue;
            }

            int px = left + s[3] * CELL;
            int py = TOP + s[4] * CELL;
            Image image = this.frameOf(set, k, stack);
            if(image != null) {
               // Transform 2 is the mirror transform and anchor 20 is top-left, so side 1 faces
               // the other way. The image is centred in its cell.
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), k == 0 ? 0 : 2, px + (CELL - image.getWidth()) / 2, py + (CELL - image.getHeight()) / 2, 20);
            }

            g.setColor(k == 0 ? 0x3050D0 : 0xC03030);
            // Count badge, blue for side 0 and red for side 1, 4 pixels wide per digit plus 2.
            g.fillRect(px + 1, py + CELL - 8, 4 * String.valueOf(s[1]).length() + 2, 7);
            this.sprites.drawSmallNumber(g, px + 2, py + CELL - 7, s[1]);
            if(s == acting) {
               g.setColor(0xFFE040);
               g.drawRect(px, py, CELL - 1, CELL - 1);
               g.drawRect(px + 1, py + 1, CELL - 3, CELL - 3);
            }
         }
      }

      // The cursor animation cycles through 8 frames, one every 2 ticks.
      this.sprites.drawAnimFrame(g, this.sprites.sequenceTable[0][1 + this.tick / 2 % 8], left + this.cursorX * CELL + CELL / 2, TOP + this.cursorY * CELL + CELL / 2, 0);
      int cell = this.effectCell;
      int ticks = this.effectTicks;
      // Only attacks set a cell, with 6 ticks, so ticks 6 down to 1 play frames 1 to 6. Moves and
      // waits leave the cell at -1 and show nothing.
      if(ticks > 0 && ticks <= 6 && cell >= 0) {
         this.sprites.drawAnimFrame(g, this.sprites.sequenceTable[1][7 - ticks], left + cell % COLS * CELL + CELL / 2, TOP + cell / COLS * CELL + CELL / 2, 0);
      }

      // Whose turn, the last message, the surrender offer.
      int py = TOP + ROWS * CELL + 4;
      int line = this.text.fontHeight + 2;
      this.sprites.drawPanel(g, 2, py, w - 4, h - py - 2, 0);
      py += 8;
      if(acting != null) {
         String turn = side == this.humanSide ? "\u0412\u0430\u0448 \u0445\u043e\u0434: " : "\u0425\u043e\u0434 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430: "; // Ваш ход / Ход противника
         this.text.drawShadowedString(g, turn + this.text.roleNames[acting[0]].trim() + " " + acting[1], 10, py, 0xFFFFFFFF);
      }

      py += line;
      if(this.noteTicks > 0) {
         String message;
         switch(this.note[0]) {
         case 1:
            // Kind 1 shows the hit creature and how many died, plus the return blow's losses when
            // note[3] is 0 or more. Kind 4, and any other kind, falls to the default.
            message = this.text.roleNames[this.note[1]].trim() + " -" + this.note[2] + (this.note[3] >= 0 ? " (\u043e\u0442\u0432\u0435\u0442 -" + this.note[3] + ")" : ""); // ответ
            break;
         case 2:
            message = "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0434\u0430\u043b\u0435\u043a\u043e"; // Слишком далеко
            break;
         case 3:
            message = "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0437\u043e\u043b\u043e\u0442\u0430"; // Недостаточно золота
            break;
         default:
            message = this.text.roleNames[this.note[1]].trim() + ": \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0435"; // ожидание
         }

         this.text.drawShadowedString(g, message, 10, py, 0xFFFFFFFF);
      }

      py += line;
      if(this.price > 0) {
         this.text.drawShadowedString(g, "\u0421\u0434\u0430\u0442\u044c\u0441\u044f \u0437\u0430 " + this.price + " \u0437\u043e\u043b\u043e\u0442\u0430?", 10, py, 0xFFFFE040); // Сдаться за N золота?
         this.text.drawShadowedString(g, "\u041e\u0433\u043e\u043d\u044c: \u0434\u0430, \u043f\u0440\u0430\u0432\u0430\u044f: \u043d\u0435\u0442", 10, py + line, 0xFFFFFFFF); // Огонь: да, правая: нет
      }
   }

   /**
    * Drops the animations, and from then on render returns at once.
    */
   public final void finish() {
      this.anims = null;
   }
}
