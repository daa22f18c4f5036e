/**
 * A hero's sprite on the adventure map: drawn by UiGraphics.drawUnit from its sprite set, at
 * screen position x, y, in pose sequence frame.
 */
public final class Unit {
   public SpriteSet owner;
   public int spriteId = 0;
   public int frame = 3;
   public int x;
   public int y;

   public Unit(SpriteSet owner) {
      this.owner = owner;
   }

   // The pose: 1 up, 3 down, 5 right, 7 left.
   public final void setPose(int sequence) {
      this.frame = sequence;
   }
}
