/**
 * Music and sound: volume is the step 0..5 (0 is silent), currentTrack the looping
 * track (0 menu, 1 map, 2 city, 3 battle); effects 7 and 8 play once.
 */
public final class MenuController {
   public int volume = 0;
   public int currentTrack = 0;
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

   public final void changeVolume(int delta) {
      this.volume += delta;
      if(this.volume < 0) {
         this.volume = 0;
      }

      if(this.volume > 5) {
         this.volume = 5;
      }
   }

   public final void stopMusic() {
      for(int track = 0; track < 4; ++track) {
         this.tracks[track].stop();
      }
   }

   public final void playTrack(int track) {
      this.stopMusic();
      this.currentTrack = track;
      if(this.volume > 0) {
         this.tracks[track].setVolume(this.volume * 20);
         this.tracks[track].play();
      }
   }

   // Sampled sounds may have no volume control, so an effect plays as it is.
   public final void playEffect(int effect) {
      if(this.volume > 0) {
         this.effects[effect].play();
      }
   }

   public final void suspend() {
      this.stopMusic();
   }
}
