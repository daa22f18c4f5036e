import javax.microedition.lcdui.Image;

/**
 * The parts UiGraphics.drawUnit reads: sequences from animations, frames made of region parts,
 * the regions on the scene sheet at sheetIndex (or on sheet, when it is set).
 */
public final class SpriteSet {
   public Animation[] animations;
   public GridHolder[] frames;
   public int[][] regions;
   public int sheetIndex;
   public Image sheet;
}
