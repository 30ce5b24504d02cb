package app.core;

public final class ResultHeader {
   public long id;
   public Object type;
   public Object json;

   /**
    * Fields are read in the order id, type, json; this must match the writer.
    */
   public ResultHeader(MessageBuffer buffer) {
      this.id = 0L;
      this.type = "";
      this.json = "";
      this.id = buffer.readLong();
      this.type = buffer.readString();
      this.json = buffer.readString();
   }

   /**
    * The list kind: id, then two lists (toolbar menu labels and icons).
    */
   public ResultHeader(MessageBuffer buffer, int kind) {
      this.id = buffer.readLong();
      this.type = buffer.readList();
      this.json = buffer.readList();
   }

   /**
    * Unlike the buffer constructor, this leaves type and json null.
    */
   public ResultHeader() {
   }
}
