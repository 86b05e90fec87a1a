package cymevik.convert;

import intradoc.common.SystemUtils;

/**
 * Used to manage thread wait state.
 */
public class ThreadWaitManager
{
	/**
	 * Count of outstanding finish notifications; waiting stops when it drops to zero or below.
	 */
	private int m_waitingCnt = 0;
	private boolean m_isAborting = false;

	/**
	 * Indicates that the thread we are waiting on is starting so the finish
	 * notification later in execution will be valid.
	 */
	public synchronized void setThreadStart()
	{
		// Incrementing here lets waitFinished block until the matching finished() call.
		prepareWaitFinished();
		notify();
	}

	/**
	 * Indicates that the refinery processing is aborting.
	 */
	public synchronized void setAborting()
	{
		m_isAborting = true;
		// notify() wakes one waiter, but waitFinished does not check this flag, so it keeps
		// waiting while the count is positive.
		notify();
	}

	/**
	 * Returns whether the refinery processing is aborting.
	 */
	public synchronized boolean isAborting()
	{
		return m_isAborting;
	}

	/**
	 * Notify the waiting thread finished all of its work.
	 */
	public synchronized void notifyFinished()
	{
		finished();
	}

	/**
	 * Prepare to wait for another thread to finish.  Increment the number of
	 * threads waiting.  This should be done by the waiting thread.
	 */
	public synchronized void prepareWaitFinished()
	{
		++m_waitingCnt;
	}

	/**
	 * Wait for finished notification, at most 30 seconds.
	 */
	public synchronized void waitFinished()
	{
		long curTime = System.currentTimeMillis();
		// Deadline of 30000 ms from entry; recomputing the remaining time keeps spurious wakeups
		// from extending it.
		long endTime = curTime+30000L;
		while (m_waitingCnt > 0 && curTime < endTime)
		{
			try {
				wait(endTime-curTime);
			} catch (InterruptedException ignore) {
				SystemUtils.dumpException(null, ignore);
			}
			curTime = System.currentTimeMillis();
		}
	}

	/**
	 * Pass finished notification to the waiting thread.  Decrement the number
	 * of threads waiting.
	 */
	public synchronized void finished()
	{
		// Unbalanced calls can drive the count negative, which lets later waits return at once.
		--m_waitingCnt;
		notify();
	}
}
