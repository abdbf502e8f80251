package unnamed;

public abstract class Timer
{

	protected int minValue = Integer.MIN_VALUE;
	
	protected int counter = 0;

	protected long time = 0L;

	public abstract int getFrame();
	
	public abstract int getDuration();
	
	public abstract void update();
	
	/**
	 * This equals timeMillis * 2 (250 gives 500); the multiply is done in long, so it does not
	 * overflow.
	 */
	public static int toTicks(int timeMillis)
	{
		return (int) ((long) timeMillis * 1000 / 500);
	}
	
	protected final long getTime()
	{
		return time;
	}
	
}
