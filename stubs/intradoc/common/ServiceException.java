// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class ServiceException extends Exception
{
	public ServiceException(String msg)
	{
		super(msg);
	}

	public ServiceException(Throwable t)
	{
		super(t.getMessage(), t);
	}

	public ServiceException(String msg, Throwable t)
	{
		super(msg, t);
	}

	/** The messages of the exception and its causes, outermost first. */
	public static String getFullErrorMessage(Throwable t)
	{
		String msg = null;
		for (; t != null; t = t.getCause())
		{
			String m = t.getMessage();
			if (m == null)
			{
				m = t.toString();
			}
			if (msg == null)
			{
				msg = m;
			}
			else if (!msg.contains(m))
			{
				msg = msg + " " + m;
			}
		}
		return msg;
	}
}
