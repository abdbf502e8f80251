package unnamed;

/**
 * The ShortValue class is a mutable holder for a short value.
 */

public final class ShortValue
{
    public short value;
    
    public ShortValue(int start, byte type, byte id)
	{
        // start is truncated to 16 bits; 70000 becomes 4464.
        value = (short)start;
    }
}
