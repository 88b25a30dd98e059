/*
 * Wraps one started thread that waits on a lock for an IRunner, runs it with the fixed thread ID,
 * and then waits again until stop is called. run(), stop() and isRunning() all use the same lock
 * as the worker loop.
 */
package inferno.util;

public class MTListProcessorThread
	{
	public static interface IRunner
		{
		public void run(int threadId);
		}

	private Thread d_thread;
	private int d_threadId;
	private IRunner d_runnable;
	private Object d_lock;
	private boolean d_running;

	public MTListProcessorThread(int threadId)
		{
		d_threadId = threadId;
		d_running = true;
		d_lock = new Object();

		d_thread = new Thread(new ThreadProc(), String.format("MTListProcessor Thread: %d", threadId));

		d_thread.start();
		}

	public long getUnderlyingThreadId()
		{
		return d_thread.getId();
		}

	/**
	 * Returns once the runner is stored; it does not wait for the work to finish. While an earlier
	 * runner is still running, this blocks, because the worker holds d_lock.
	 */
	public void run(IRunner r)
		{
		synchronized (d_lock)
			{
			d_runnable = r;
			d_lock.notifyAll();
			}
		}

	/**
	 * With wait set to true, the caller blocks until the worker leaves its loop and notifies. The
	 * worker only sees the cleared flag after any current runner has returned.
	 */
	public void stop(boolean wait)
		{
		synchronized (d_lock)
			{
			d_running = false;
			d_lock.notifyAll();

			if (wait)
				{
				try
					{
					d_lock.wait();
					}

				catch (InterruptedException e)
					{
					// ignore
					}
				}
			}
		}

	public boolean isRunning()
		{
		synchronized (d_lock)
			{
			return d_running;
			}
		}

	private class ThreadProc implements Runnable
		{
		public void run()
			{
			synchronized (d_lock)
				{
				// The runner is checked before waiting, so a runner stored before the thread first
				// reaches this loop is not lost.
				while (d_running)
					{
					if (d_runnable != null)
						{
						// The runner executes while d_lock is held, so other calls on this object
						// block until it returns.
						d_runnable.run(d_threadId);
						// Clearing the runner means a later wakeup from stop or a spurious notify
						// does not run the same work again.
						d_runnable = null;
						}

					try
						{
						d_lock.wait();
						}

					catch (InterruptedException e)
						{
						// ignore
						}
					}

				// Wakes a stop(true) caller that is waiting on the lock.
				d_lock.notifyAll();
				}
			}
		}
	}
