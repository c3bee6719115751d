package unnamed;

public final class Stopwatches
{
	private static long[] totals;
	private static long[] startTimes;
	
	public static void initialize(int count)
	{
		totals = new long[18];
		startTimes = new long[18];
	}
	
	public static final long elapsed(int index)
	{
		if(startTimes[index] != 0L)
		{
			return startTimes[index] - totals[index];
		}
		
		return System.currentTimeMillis() - totals[index];
	}
	
	public static final void start(int index)
	{
		if(startTimes != null && startTimes[index] == 0L)
		{
			startTimes[index] = System.currentTimeMillis();
		}
	}
	
	public static final void addTime(int index, long millis)
	{
		totals[index] += millis;
	}
	
	public static final void stop(int index)
	{
		if(startTimes != null && startTimes[index] != 0L)
		{
			long l = System.currentTimeMillis() - startTimes[index];
			
			totals[index] += l;
			startTimes[index] = 0L;
		}
	}
	
	public static final void restart(int index)
	{
		totals[index] = System.currentTimeMillis();
		startTimes[index] = 0L;
	}
}
