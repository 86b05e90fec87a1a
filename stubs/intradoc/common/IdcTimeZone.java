// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.util.TimeZone;

public class IdcTimeZone
{
	public final TimeZone m_timeZone;

	public IdcTimeZone(TimeZone tz)
	{
		m_timeZone = tz;
	}

	public String getID()
	{
		return m_timeZone.getID();
	}
}
