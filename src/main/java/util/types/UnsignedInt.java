/*
 * Wraps an int whose 32 bits are read as an unsigned number for printing and ordering. toString
 * masks the value to 0..4294967295, so -1 prints as 4294967295.
 */
package util.types;

public final class UnsignedInt implements Comparable {
    public final int value;

    public UnsignedInt(int value) {
        this.value = value;
    }

    public int hashCode() {
        return value;
    }

    public boolean equals(Object other) {
        return other instanceof UnsignedInt && value == ((UnsignedInt) other).value;
    }

    public String toString() {
        return String.valueOf((long) value & 4294967295L);
    }

    public int compareTo(Object other) {
        // Flipping the sign bit maps unsigned order onto signed order. -1 becomes 0x7FFFFFFF and 1
        // becomes 0x80000001, so -1 compares greater than 1.
        return runtime.KotlinIntrinsics.compare(value ^ Integer.MIN_VALUE, ((UnsignedInt) other).value ^ Integer.MIN_VALUE);
    }
}
