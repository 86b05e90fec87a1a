// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class IdcLocale
{
	public String m_name;
	public Locale m_locale;
	public String m_pageEncoding = "utf-8";
	public TimeZoneFormat m_tzFormat = new TimeZoneFormat();

	public IdcLocale(String name, Locale locale)
	{
		m_name = name;
		m_locale = locale;
	}

	public static class TimeZoneFormat
	{
		/** The zone for a known java time-zone id, or null. */
		public IdcTimeZone parseTimeZone(String id)
		{
			if (id == null || !Arrays.asList(TimeZone.getAvailableIDs()).contains(id))
			{
				return null;
			}
			return new IdcTimeZone(TimeZone.getTimeZone(id));
		}
	}
}
