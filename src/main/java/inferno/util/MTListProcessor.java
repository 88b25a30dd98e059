package inferno.util;

import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Spreads a list over numThreads workers, the calling thread being one of them, and returns only
 * once all have finished.
 */
public class MTListProcessor<T> implements MTListProcessorThread.IRunner
	{
	public static enum Schedule
		{
		DYNAMIC,
		GUIDED,
		STATIC
		}

	private final int d_numThreads;
	private final CyclicBarrier d_endLock;
	private final AtomicInteger d_ix;
	private final Object d_guidedLock;

	private IProc<T> d_currProc;
	private List<? extends T> d_list;
	private Schedule d_defSchedule;
	private Schedule d_schedule;
	private int d_guidedOffset;
	// What an item threw, rethrown by the caller once every thread has reached the barrier.
	private Throwable d_failure;

	private final MTListProcessorPool d_mtlpPool;

	/**
	 * @param numThreads total number of threads; includes master thread
	 */
	public MTListProcessor(int numThreads, Schedule s, MTListProcessorPool mtlpPool)
		{
		// Every worker plus the caller awaits once, so the barrier needs exactly numThreads
		// parties.
		d_endLock = new CyclicBarrier(numThreads);
		d_numThreads = numThreads;
		d_guidedLock = new Object();
		d_ix = new AtomicInteger();
		d_defSchedule = s;

		d_mtlpPool = mtlpPool;
		}

	public int getNumThreads()
		{
		return d_numThreads;
		}

	public void setList(List<? extends T> list)
		{
		d_list = list;
		}

	public List<? extends T> getList()
		{
		return d_list;
		}

	public void process(IProc<T> proc)
		{
		process(proc, d_defSchedule);
		}

	public void process(IProc<T> proc, Schedule s)
		{
		d_currProc = proc;
		d_ix.set(0);
		d_guidedOffset = 0;
		d_failure = null;

		d_schedule = s;

		// Pool threads take ids 0 to numThreads - 2; the caller takes the last id, numThreads - 1.
		List<MTListProcessorThread> threads = d_mtlpPool.getThreads(d_numThreads - 1);

		for (int i = 0; i < d_numThreads - 1; i++)
			threads.get(i).run(this);

		processKeepingFailure(d_numThreads - 1); // make this thread work

		try
			{
			// Waits until every worker has reached the barrier after its share.
			d_endLock.await();
			}

		catch (InterruptedException ie)
			{
			ie.printStackTrace();
			}

		catch (BrokenBarrierException e)
			{
			// ignore
			}

		if (d_failure instanceof RuntimeException)
			throw (RuntimeException) d_failure;
		if (d_failure != null)
			throw (Error) d_failure;
		}

	public void run(int threadId)
		{
		processKeepingFailure(threadId);

		try
			{
			d_endLock.await();
			}

		catch (InterruptedException ie)
			{
			ie.printStackTrace();
			}

		catch (BrokenBarrierException e)
			{
			// ignore
			}
		}

	// What an item throws is kept for the caller, so this thread still reaches the barrier and a
	// pool thread stays alive.
	private void processKeepingFailure(int threadId)
		{
		try
			{
			process(threadId);
			}

		catch (RuntimeException | Error e)
			{
			d_failure = e;
			}
		}

	/**
	 * This is run for each thread.
	 * 
	 * @param threadId unique ID for the current thread (0 to N, where N is numThreads - 1)
	 */
	protected void process(int threadId)
		{
		// Every index from 0 to size - 1 is handed to exactly one thread, whatever the schedule.
		List<? extends T> l = d_list;
		int m = d_list.size();
		int numThreads = getNumThreads();

		switch (d_schedule)
			{
			case DYNAMIC:
				int o;

				// Each thread claims one index at a time from the shared counter until it passes
				// the end.
				while ((o = d_ix.getAndIncrement()) < m)
					d_currProc.process(l.get(o), threadId, o);

				break;

			case GUIDED:
				while (true)
					{
					int start, length;
					synchronized (d_guidedLock)
						{
						start = d_guidedOffset;
						// Each chunk is a share of what is left, rounded up: with 10 items and 3
						// threads chunks are 4, 2, 2, 1, 1, then 0 ends the loop.
						length = (int) Math.ceil(1.0 * (m - start) / numThreads);
						assert (m - start == 0 || length <= m - start);
						d_guidedOffset += length;
						}

					// all done; thank you
					if (m - start == 0)
						break;

					int j = start + length;
					for (int i = start; i < j; i++)
						d_currProc.process(l.get(i), threadId, i);
					}
				break;

			case STATIC:
				// Contiguous blocks; the first m % numThreads threads get one extra. With 10 items
				// and 3 threads: 0..3, 4..6, 7..9.
				int length = m / numThreads;
				int remainder = m % numThreads;

				if (threadId < remainder)
					length++;

				int start = length * threadId;
				if (threadId >= remainder)
					start += remainder;

				int j = start + length;

				for (int i = start; i < j; i++)
					{
					d_currProc.process(l.get(i), threadId, i);
					}
				break;
			}
		}

	/**
	 * Only DYNAMIC gives a next index and count of 1; other schedules return null.
	 */
	protected int[] getNextProcParams(int threadId)
		{
		switch (d_schedule)
			{
			case DYNAMIC:
				return new int[] { d_ix.getAndIncrement(), 1 };

			// do not know how to implement other schedule types	
			}

		return null;
		}

	public interface IProc<T>
		{
		public void process(T t, int threadId, int index);
		}
	}
