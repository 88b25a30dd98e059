/*
 * Keeps a list of started worker threads that can be reused. The list only grows, each thread's ID
 * is its position in the list, and callers get the shared list itself.
 */
package inferno.util;

import java.util.ArrayList;
import java.util.List;

public class MTListProcessorPool
	{
	private final ArrayList<MTListProcessorThread> d_threads;

	public MTListProcessorPool()
		{
		d_threads = new ArrayList<MTListProcessorThread>();
		}

	/**
	 * The list returned may hold more than numThreads threads, so a caller uses only the first
	 * numThreads entries.
	 */
	public synchronized List<MTListProcessorThread> getThreads(int numThreads)
		{
		if (d_threads.size() < numThreads)
			{
			int ix = d_threads.size();

			d_threads.ensureCapacity(numThreads);

			for (int i = ix; i < numThreads; i++)
				{
				d_threads.add(new MTListProcessorThread(i));
				}
			}

		return d_threads;
		}

	/**
	 * Each thread is told to stop without waiting for it. The list is then emptied, so the next
	 * getThreads call starts new threads from ID 0.
	 */
	public synchronized void stopAndClearThreads()
		{
		for (MTListProcessorThread mtlpt : d_threads)
			mtlpt.stop(false);

		d_threads.clear();
		}
	}
