/**
 * A hero's sprite on the adventure map: drawn by UiGraphics.drawUnit from its sprite set, at
 * screen position x, y, in the sequence of its pose.
 */
public final class Unit {
   public SpriteSet spriteSet;
   public int spriteId = 0;
   public int pose = 3;
   public int x;
   public int y;

   public Unit(SpriteSet spriteSet) {
      this.spriteSet = spriteSet;
   }

   // The pose: 1 up, 3 down, 5 right, 7 left.
   public final void setPose(int sequence) {
      this.pose = sequence;
   }
}
