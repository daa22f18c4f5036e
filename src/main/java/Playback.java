/**
 * Tracks playback of one row of a sequence table, where each row holds a mode entry, then frame
 * entries, then a -1 end mark. start reads the row, update advances one tick, and setPosition
 * restarts from frame 0 at new offsets.
 */
public final class Playback {
  public int sequenceIndex;
  public int frameIndex = 0;
  public int playing = 0;
  public int offsetX;
  public int offsetY;
  public int deltaX = 0;
  public int deltaY = 0;
  public int frameCount = 0;
  public int loopMode;
  public int holdTicks = 0;

  public final void start(int[][] table, int index, int dx, int dy) {
    this.sequenceIndex = index;
    this.frameIndex = 0;
    this.playing = 1;
    this.deltaX = dx;
    this.deltaY = dy;
    this.frameCount = 0;

    // Frames follow the mode entry and end at -1.
    for(this.frameCount = 0; table[index][this.frameCount + 1] != -1; ++this.frameCount) {
      ;
    }

    // Mode 0 plays once, lasting as many ticks as there are frames. Mode 1 loops with an
    // effectively unlimited hold, and any other value loops for that many ticks. For row {0, 5, 6,
    // -1}, frameCount and holdTicks are both 2.
    switch(table[index][0]) {
    case 0:
      this.loopMode = 0;
      this.holdTicks = this.frameCount;
      break;
    case 1:
      this.loopMode = 1;
      this.holdTicks = 16777215;
      break;
    default:
      this.loopMode = 1;
      this.holdTicks = table[index][0];
    }

  }

  public final void update() {
    // The hold counts down before the frame check, so a play-once row of n frames stops on its nth
    // update with frameIndex at n-1.
    --this.holdTicks;
    if(this.holdTicks < 1) {
      this.playing = 0;
    }

    if(this.playing == 0) {
      return;
    } else {
      ++this.frameIndex;
      this.offsetX += this.deltaX;
      this.offsetY += this.deltaY;
      if(this.frameIndex >= this.frameCount) {
        if(this.loopMode == 1) {
          this.frameIndex = 0;
        } else {
          --this.frameIndex;
          this.playing = 0;
        }
      }

    }
  }

  /**
   * holdTicks is not reset here, so if it has already run out, the next update stops playback
   * again.
   */
  public final void setPosition(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
    this.playing = 1;
    this.frameIndex = 0;
  }
}
