/*
 * Holds a fixed set of typed array slots, each an int, short or Object array of a given size, and
 * reads and writes single elements by slot and index.
 */
package unnamed;

public final class RegisterFile {

    private Object[] slots;
    private short[] sizes;

    /**
     * types and sizes run in parallel. A type code other than 0, 1 or 2 throws, and slots past
     * types.length stay null. The sizes array is kept as passed.
     */
    public RegisterFile(short[] sizes, byte[] types) {
        this.slots = new Object[sizes.length];
        this.sizes = sizes;

        // type 1 = int slots, 2 = short slots, 0 = object slots
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == 1) {
                this.slots[i] = new int[this.sizes[i]];
            } else if (types[i] == 2) {
                this.slots[i] = new short[this.sizes[i]];
            } else {
                if (types[i] != 0) {
                    throw new RuntimeException("not supported register type");
                }

                this.slots[i] = new Object[this.sizes[i]];
            }
        }

    }

    /**
     * Each accessor casts the slot to its array type, so using the wrong accessor for a slot
     * throws ClassCastException.
     */
    public final void setInt(int slot, int index, int value) {
        ((int[]) this.slots[slot])[index] = value;
    }

    public final void setShort(int slot, int index, short value) {
        ((short[]) this.slots[slot])[index] = value;
    }

    public final void setObject(int slot, int index, Object value) {
        ((Object[]) this.slots[slot])[index] = value;
    }

    public final short getShort(int slot, int index) {
        return ((short[]) this.slots[slot])[index];
    }

    public final int getInt(int slot, int index) {
        return ((int[]) this.slots[slot])[index];
    }

    public final Object getObject(int slot, int index) {
        return ((Object[]) this.slots[slot])[index];
    }

    /**
     * Returns the slot's array itself, so writes through it change the stored values.
     */
    public final Object getSlot(int slot) {
        return this.slots[slot];
    }
}
