package unnamed;

/**
 * The ShortQueue class implements a fast ring buffer queue of 2 byte shorts.
 */

public final class ShortQueue
{
	private int capacity;
	private short[] buffer;
    private int head = 0;
	private int tail = 0;
	private int size = 0;
	
	public ShortQueue(int cap)
	{
		/* The capacity is fixed at 2048 and must be a power of two */
		int bits = 0;
		for (int x = 0; x < 32; x++)
		{
			// This counts the set bits of 2048, which is always 1, so the early return never
			// happens.
			if ((2048 & (1 << x)) == (1 << x))++bits;
		}
		if (bits > 1)return;
		
		capacity = 2048;
		buffer = new short[capacity];
	}

	public final short poll()
	{
		// -1 signals an empty queue, so a stored -1 cannot be told apart from it.
		if (size == 0)return -1;
		short value = buffer[head];
		// The mask wraps the index because the capacity is a power of two: 2047 + 1 becomes 0.
		head = (head + 1) & (capacity - 1);
		--size;
		return value;
	}
	
	public final void offer(short value)
	{
		// When the queue is full, the value is silently dropped.
		if (size < capacity)
		{
			buffer[tail] = value;
			tail = (tail + 1) & (capacity - 1);
			++size;
		}
	}
	
	public final boolean isEmpty()
	{
		return size == 0;
	}
	
}
