/**
 * Music and sound: cursorFrame is the volume step 0..5 (0 is silent), currentMenu the looping
 * track (0 menu, 1 map, 2 city, 3 battle); effects 7 and 8 play once.
 */
public final class MenuController {
   public int cursorFrame = 0;
   public int currentMenu = 0;
   private SoundPlayer[] tracks;
   private SoundPlayer[] effects;

   public final void init() {
      this.tracks = new SoundPlayer[4];

      for(int track = 0; track < 4; ++track) {
         this.tracks[track] = new SoundPlayer("/snd/m" + track + ".mid", 0, true);
      }

      this.effects = new SoundPlayer[9];
      this.effects[7] = new SoundPlayer("/snd/e7.wav", 1, false);
      this.effects[8] = new SoundPlayer("/snd/e8.wav", 1, false);
   }

   public final void moveCursor(int delta) {
      this.cursorFrame += delta;
      if(this.cursorFrame < 0) {
         this.cursorFrame = 0;
      }

      if(this.cursorFrame > 5) {
         this.cursorFrame = 5;
      }
   }

   public final void resetCursor() {
      for(int track = 0; track < 4; ++track) {
         this.tracks[track].stop();
      }
   }

   public final void setMenu(int track) {
      this.resetCursor();
      this.currentMenu = track;
      if(this.cursorFrame > 0) {
         this.tracks[track].setVolume(this.cursorFrame * 20);
         this.tracks[track].play();
      }
   }

   // Sampled sounds may have no volume control, so an effect plays as it is.
   public final void showLayer(int effect) {
      if(this.cursorFrame > 0) {
         this.effects[effect].play();
      }
   }

   public final void suspend() {
      this.resetCursor();
   }
}
