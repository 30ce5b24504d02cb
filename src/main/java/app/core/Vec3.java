/*
 * A mutable three-component vector of doubles that writes itself to a MessageBuffer as x, then y,
 * then z.
 */
package app.core;

public final class Vec3 {
   public double x;
   public double y;
   public double z;

   public final void write(MessageBuffer buffer) {
      buffer.writeDouble(this.x);
      buffer.writeDouble(this.y);
      buffer.writeDouble(this.z);
   }
}
