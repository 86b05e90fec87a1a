// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the requests being served. */
public class IdcServerThread
{
	public static final AtomicInteger m_count = new AtomicInteger();

	public static int getCount()
	{
		return m_count.get();
	}
}
