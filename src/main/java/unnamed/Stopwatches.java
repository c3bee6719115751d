/*
 * Keeps 18 indexed stopwatches, each as a base time and a pause mark in milliseconds; a zero pause
 * mark means the watch is running. initialize must run first, because elapsed, addTime and restart
 * index the arrays without a null check.
 */
package unnamed;

public final class Stopwatches
{
	private static long[] baseTimes;
	private static long[] startTimes;
	
	public static void initialize(int count)
	{
		// count is not read; 18 slots are always allocated.
		baseTimes = new long[18];
		startTimes = new long[18];
	}
	
	public static final long elapsed(int index)
	{
		if(startTimes[index] != 0L)
		{
			return startTimes[index] - baseTimes[index];
		}
		
		return System.currentTimeMillis() - baseTimes[index];
	}
	
	public static final void pause(int index)
	{
		if(startTimes != null && startTimes[index] == 0L)
		{
			startTimes[index] = System.currentTimeMillis();
		}
	}
	
	public static final void addTime(int index, long millis)
	{
		baseTimes[index] += millis;
	}
	
	public static final void resume(int index)
	{
		if(startTimes != null && startTimes[index] != 0L)
		{
			long pausedFor = System.currentTimeMillis() - startTimes[index];
			
			// Moving the base forward by the paused span leaves that span out of elapsed.
			baseTimes[index] += pausedFor;
			startTimes[index] = 0L;
		}
	}
	
	public static final void restart(int index)
	{
		baseTimes[index] = System.currentTimeMillis();
		startTimes[index] = 0L;
	}
}
