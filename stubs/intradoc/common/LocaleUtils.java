// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds encoded messages: "!key,arg1,arg2" is a localized segment and "!$text" a literal one;
 * a backslash escapes the next character.
 */
public class LocaleUtils
{
	private static final Pattern m_odbcPattern = Pattern.compile(
		"(\\d{4})-(\\d{1,2})-(\\d{1,2})[ T](\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?");

	public static String encodeMessage(String key, String priorMsg, Object... args)
	{
		StringBuilder buf = new StringBuilder();
		if (priorMsg != null)
		{
			buf.append(priorMsg);
		}
		buf.append('!').append(key);
		if (args != null)
		{
			for (Object arg : args)
			{
				buf.append(',').append(escape(String.valueOf(arg)));
			}
		}
		return buf.toString();
	}

	public static String appendMessage(String msg, String text)
	{
		return (msg == null ? "" : msg) + "!$" + escape(text);
	}

	/** Parses "{ts 'yyyy-MM-dd HH:mm:ss[.SSS]'}" (wrapper optional) as UTC. */
	public static Date parseODBC(String s) throws ServiceException
	{
		String str = (s == null) ? "" : s.trim();
		if (str.startsWith("{ts") && str.endsWith("}"))
		{
			str = str.substring(3, str.length() - 1).trim();
			if (str.length() >= 2 && str.startsWith("'") && str.endsWith("'"))
			{
				str = str.substring(1, str.length() - 1).trim();
			}
		}
		Matcher m = m_odbcPattern.matcher(str);
		if (!m.matches())
		{
			throw new ServiceException(appendMessage(null, "Unable to parse the date '" + s + "'."));
		}
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.setLenient(false);
		String ms = (m.group(7) == null) ? "0" : (m.group(7) + "00").substring(0, 3);
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
			Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
			Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		cal.set(Calendar.MILLISECOND, Integer.parseInt(ms));
		try
		{
			return cal.getTime();
		}
		catch (IllegalArgumentException e)
		{
			throw new ServiceException(appendMessage(null, "Unable to parse the date '" + s + "'."), e);
		}
	}

	private static String escape(String s)
	{
		StringBuilder buf = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' || c == ',' || c == '!')
			{
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
