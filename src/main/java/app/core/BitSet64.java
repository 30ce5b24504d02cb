package app.core;

import java.util.Collections;

/**
 * The bit operations treat each object as a 64-bit word and next as the following word, so index i
 * reaches word i / 64.
 */
public final class BitSet64 {
    public final int kind;
    public long bits;
    public Object next;

    public BitSet64(MessageBuffer builder, int type) {
        this.kind = type;
        switch (type) {
            case 1:
                this.bits = 0L;
                this.next = Collections.EMPTY_LIST;
                this.bits = builder.readLong();
                this.next = builder.readList();
                builder.readList();
                return;
            case 2:
                this.bits = 0L;
                this.next = "";
                this.bits = builder.readLong();
                this.next = builder.readString();
                return;
            default:
                byte[] empty = new byte[0];
                this.bits = 0L;
                this.next = empty;
                this.bits = builder.readLong();
                this.next = builder.readBytes();
                return;
        }
    }

    /**
     * Kind 3 is the bit-word form, and only it prints as binary in toString.
     */
    public BitSet64() {
        this.kind = 3;
        this.bits = 0L;
    }

    public void set(int i) {
        if (i >= 64) {
            // Setting a high index grows the chain as far as needed.
            ensureNext();
            ((BitSet64) this.next).set(i - 64);
        } else {
            this.bits |= 1L << i;
        }
    }

    public void clear(int i) {
        // Clearing past the end of the chain does nothing, since bits there already read as zero.
        if (i >= 64) {
            BitSet64 nextSet = (BitSet64) this.next;
            if (nextSet != null) {
                nextSet.clear(i - 64);
                return;
            }
            return;
        }
        this.bits &= ~(1L << i);
    }

    /**
     * Counts set bits below index i across the chain; for example, bits=0b1011 and i=2 give 2.
     */
    public int bitCountBefore(int i) {
        BitSet64 nextSet = (BitSet64) this.next;
        if (nextSet == null) {
            // This branch is required because Java masks shift counts to six bits, so 1L << 64
            // would give a mask of zero instead of the whole word.
            if (i >= 64) {
                return Long.bitCount(this.bits);
            }
            return Long.bitCount(this.bits & ((1L << i) - 1L));
        }
        if (i < 64) {
            return Long.bitCount(this.bits & ((1L << i) - 1L));
        }
        return nextSet.bitCountBefore(i - 64) + Long.bitCount(this.bits);
    }

    public void ensureNext() {
        BitSet64 nextSet = (BitSet64) this.next;
        if (nextSet == null) {
            this.next = new BitSet64();
        }
    }

    /**
     * Reading a high index also creates empty words along the way.
     */
    public boolean get(int i) {
        if (i >= 64) {
            ensureNext();
            return ((BitSet64) this.next).get(i - 64);
        }
        return (this.bits & (1L << i)) != 0L;
    }

    // Shifts the bits from i upward by one and carries the top bit into the next word.
    public void insert(int i, boolean value) {
        if (i >= 64) {
            ensureNext();
            ((BitSet64) this.next).insert(i - 64, value);
            return;
        }
        // The top bit has to be captured before the shift pushes it out of this word.
        boolean carry = (Long.MIN_VALUE & this.bits) != 0L;
        long lowMask = (1L << i) - 1L;
        long current = this.bits;
        // Bits below i stay and the rest move up one; for example, bits=0b101 and i=1 give 0b1001
        // before bit 1 is written.
        this.bits = ((current & (~lowMask)) << 1) | (current & lowMask);
        if (value) {
            set(i);
        } else {
            clear(i);
        }
        // An existing next word is shifted even without a carry, so its bits move up as well.
        if (carry || this.next != null) {
            ensureNext();
            ((BitSet64) this.next).insert(0, carry);
        }
    }

    // Drops bit i, shifts the higher bits down and pulls bit 0 of the next word into bit 63.
    public boolean remove(int i) {
        // Removing past the end of the chain creates empty words first.
        if (i >= 64) {
            ensureNext();
            return ((BitSet64) this.next).remove(i - 64);
        }
        long bit = 1L << i;
        long current = this.bits;
        boolean wasSet = (bit & current) != 0L;
        long cleared = current & (~bit);
        this.bits = cleared;
        long lowMask = bit - 1L;
        // Bits above i move down one, and the rotation cannot wrap into bit 63 because bit i is
        // cleared; for example, bits=0b1101 and i=2 give 0b101.
        this.bits = (cleared & lowMask) | Long.rotateRight((~lowMask) & cleared, 1);
        BitSet64 nextSet = (BitSet64) this.next;
        // Bit 0 of the next word fills bit 63 and is then removed there, so the whole chain shifts
        // down.
        if (nextSet != null) {
            if (nextSet.get(0)) {
                set(63);
            }
            ((BitSet64) this.next).remove(0);
        }
        return wasSet;
    }

    public void clearAll() {
        this.bits = 0L;
        BitSet64 nextSet = (BitSet64) this.next;
        if (nextSet != null) {
            nextSet.clearAll();
        }
    }

    public String toString() {
        switch (this.kind) {
            case 3:
                return ((BitSet64) this.next) == null ? Long.toBinaryString(this.bits) : ((BitSet64) this.next).toString() + "xx" + Long.toBinaryString(this.bits);
            default:
                return super.toString();
        }
    }
}
