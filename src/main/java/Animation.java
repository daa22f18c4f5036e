/*
 * Loads frame images for one animation id and fills a table of five-entry index sequences. Id 17
 * gets two images and four sequences; every other id gets the requested number of images and
 * fourteen sequences.
 */
import javax.microedition.lcdui.Image;

public final class Animation {
  public Image[] frames;
  public int[][] sequences;

  public Animation(UiGraphics loader, int id, int count) {
    if(id != 17) {
      this.frames = new Image[count];

      for(int frame = 0; frame < count; ++frame) {
        // Image paths join the id and the one-based frame number with no separator, so id 3 with
        // count 2 loads /anim/31.p and /anim/32.p.
        this.frames[frame] = UiGraphics.loadImage("/anim/" + String.valueOf(id) + String.valueOf(frame + 1) + ".p");
      }

      this.sequences = new int[14][];
      this.sequences[0] = new int[]{0, 0, 0, 0, 0};
      this.sequences[1] = new int[]{1, 2, 1, 2, 1};
      this.sequences[2] = new int[]{0, 3, 0, 3, 0};
      this.sequences[3] = new int[]{0, 0, 0, 0, 0};
      this.sequences[4] = new int[]{0, 0, 0, 0, 0};
      this.sequences[5] = new int[]{0, 0, 0, 0, 0};
      this.sequences[6] = new int[]{4, 4, 4, 4, 6};
      this.sequences[7] = new int[]{0, 0, 0, 0, 0};
      this.sequences[8] = new int[]{1, 2, 1, 2, 1};
      this.sequences[9] = new int[]{0, 3, 0, 3, 0};
      this.sequences[10] = new int[]{0, 0, 0, 0, 0};
      this.sequences[11] = new int[]{0, 0, 0, 0, 0};
      this.sequences[12] = new int[]{0, 0, 0, 0, 0};
      this.sequences[13] = new int[]{4, 4, 4, 4, 13};
    } else {
      this.frames = new Image[2];

      for(int frame = 0; frame < 2; ++frame) {
        this.frames[frame] = UiGraphics.loadImage("/anim/" + String.valueOf(id) + String.valueOf(frame + 1) + ".p");
      }

      // Entries here use only indices 0 and 1, matching the two images loaded above.
      this.sequences = new int[4][];
      this.sequences[0] = new int[]{0, 0, 0, 0, 0};
      this.sequences[1] = new int[]{0, 1, 0, 1, 0};
      this.sequences[2] = new int[]{0, 0, 0, 0, 0};
      this.sequences[3] = new int[]{0, 1, 0, 1, 0};
    }

  }
}
