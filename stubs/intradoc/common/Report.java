// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class Report
{
	public static void trace(String section, String msg, Throwable t)
	{
		if (msg != null)
		{
			SystemUtils.trace(section, msg);
		}
		if (t != null)
		{
			SystemUtils.traceDumpException(section, null, t);
		}
	}

	public static void debug(String section, String msg, Throwable t)
	{
		trace(section, msg, t);
	}
}
