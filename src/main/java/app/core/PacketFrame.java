/*
 * Decodes a frame from a MessageBuffer as two longs followed by a payload. The payload is a string
 * for kind 1 and a list for any other kind, and the read order must match the writer.
 */
package app.core;

public final class PacketFrame {
   public final long id;
   public final long value;
   public final Object data;

   public PacketFrame(MessageBuffer buffer, int kind) {
      switch(kind) {
      case 1:
         this.id = buffer.readLong();
         this.value = buffer.readLong();
         this.data = buffer.readString();
         break;
      default:
         this.id = buffer.readLong();
         this.value = buffer.readLong();
         this.data = buffer.readList();
      }

   }
}
