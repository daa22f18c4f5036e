/**
 * One colour (1 to 4; 0 is nobody): its gold and four resources, the heroes it holds (totals, the
 * first slotCount entries, choiceA the selected one) and its cities (choiceB, ended by 0).
 */
public final class Player {
   private GameConfig game;
   private int colour;
   public int[] stats = new int[5];
   public int[] totals = new int[8];
   public int slotCount = 0;
   public int choiceA = 0;
   public int[] choiceB = new int[8];
   // Experience multiplier.
   public byte multiplierB = 1;
   // Bought hero upgrades (movement, mana), given to the heroes hired later too.
   public byte upgradeA = 1;
   public byte spareCountA = 1;
   // 1 once the colour is out of the game.
   public int eliminated = 0;
   public byte multiplierA = 1;
   public int dayCount = 0;
   public int spareBuffer = 0;

   public Player(GameConfig game, int colour) {
      this.game = game;
      this.colour = colour;
   }

   // The hero is lost.
   public final void removeHero(int unit) {
      for(int i = 0; i < this.slotCount; ++i) {
         if(this.totals[i] == unit) {
            for(int k = i; k < this.totals.length - 1; ++k) {
               this.totals[k] = this.totals[k + 1];
            }

            this.totals[this.totals.length - 1] = 0;
            --this.slotCount;
            break;
         }
      }

      if(this.choiceA >= this.slotCount) {
         this.choiceA = this.slotCount > 0 ? this.slotCount - 1 : 0;
      }
   }

   // The city is lost.
   public final void removeCity(int city) {
      for(int i = 0; i < this.choiceB.length; ++i) {
         if(this.choiceB[i] == city) {
            for(int k = i; k < this.choiceB.length - 1; ++k) {
               this.choiceB[k] = this.choiceB[k + 1];
            }

            this.choiceB[this.choiceB.length - 1] = 0;
            return;
         }
      }
   }

   // The city is gained.
   public final void addCity(int city) {
      for(int i = 0; i < this.choiceB.length; ++i) {
         if(this.choiceB[i] == 0) {
            this.choiceB[i] = city;
            return;
         }
      }
   }

   public final int cityCount() {
      int count = 0;
      while(count < this.choiceB.length && this.choiceB[count] != 0) {
         ++count;
      }

      return count;
   }

   /**
    * Hires a free hero into the first city that has room at its gate, or next to it. Returns the
    * hero, or 0 when there is no free hero, no city or no room.
    */
   public final int hireHero() {
      if(this.slotCount >= this.totals.length) {
         return 0;
      }

      int hero = 1;
      while(hero < this.game.units.length && this.game.units[hero].owner != 0) {
         ++hero;
      }

      if(hero >= this.game.units.length) {
         return 0;
      }

      for(int i = 0; i < this.cityCount(); ++i) {
         int[] site = this.game.levelData[this.game.level].rows[this.game.cards[this.choiceB[i]].siteRow];
         int[] cell = this.game.freeCellNear(site[1], site[2]);
         if(cell != null) {
            this.game.makeHero(hero);
            this.game.placeHero(hero, this.colour, cell[0], cell[1]);
            return hero;
         }
      }

      return 0;
   }
}
