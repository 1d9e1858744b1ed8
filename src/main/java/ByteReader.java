/**
 * Reads an array one byte at a time through a cursor, giving unsigned bytes or multi-byte
 * big-endian integers, and FontRenderer parses its font data with it.
 */
final class ByteReader {
   byte[] data;
   private int position;
   private boolean msbFirst;

   public ByteReader(byte[] data) {
      this(data, true);
   }

   private ByteReader(byte[] data, boolean msbFirst) {
      this.data = data;
      this.position = 0;
      this.msbFirst = true;
   }

   public final int readUnsignedByte() {
      return this.data[this.position++] & 255;
   }

   // Reads count bytes into one integer in the reader's byte order.
   public final int readBits(int count) {
      int remaining = count;

      int value;
      // The decrement happens before each shift, so the first byte lands highest: count 2 with
      // bytes 0x12, 0x34 gives 0x12 << 8 | 0x34 = 0x1234.
      for(value = 0; remaining-- > 0; value |= this.readUnsignedByte() << ((this.msbFirst?remaining:count - 1 - remaining) << 3)) {
         ;
      }

      return value;
   }
}
