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
	 * The multiply happens first, so this equals timeMillis * 2 (250 gives 500); inputs above
	 * 2147483 overflow.
	 */
	public static int toTicks(int timeMillis)
	{
		return (timeMillis * 1000) / 500;
	}
	
	protected final long getTime()
	{
		return time;
	}
	
}
