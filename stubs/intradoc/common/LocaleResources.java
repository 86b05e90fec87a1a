// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/** The registered strings and locales, and the localizing of encoded messages. */
public class LocaleResources
{
	public static final IdcTimeZone m_utc = new IdcTimeZone(TimeZone.getTimeZone("UTC"));
	public static final OdbcFormat m_utcOdbcFormat = new OdbcFormat();

	private static final Map<String, String> m_strings = new ConcurrentHashMap<String, String>();
	private static final Map<String, IdcLocale> m_locales = new LinkedHashMap<String, IdcLocale>();

	static
	{
		putLocale(new IdcLocale("English-US", Locale.US));
		putLocale(new IdcLocale("English-UK", Locale.UK));
	}

	public static class OdbcFormat
	{
		/** The date as {ts 'yyyy-MM-dd HH:mm:ss.SSS'} in the given zone. */
		public String format(Date d, IdcTimeZone tz)
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			fmt.setTimeZone((tz == null) ? m_utc.m_timeZone : tz.m_timeZone);
			return "{ts '" + fmt.format(d) + "'}";
		}
	}

	public static void putString(String key, String text)
	{
		if (key != null && text != null)
		{
			m_strings.put(key, text);
		}
	}

	public static String getString(String key, ExecutionContext cxt, Object... args)
	{
		List<String> list = new ArrayList<String>();
		if (args != null)
		{
			for (Object arg : args)
			{
				list.add(String.valueOf(arg));
			}
		}
		return lookup(key, list);
	}

	public static synchronized IdcLocale getLocale(String name)
	{
		if ("SystemLocale".equals(name))
		{
			Locale def = Locale.getDefault();
			for (IdcLocale locale : m_locales.values())
			{
				if (locale.m_locale != null && locale.m_locale.getLanguage().equals(def.getLanguage())
					&& locale.m_locale.getCountry().equals(def.getCountry()))
				{
					return locale;
				}
			}
			return m_locales.get("English-US");
		}
		return m_locales.get(name);
	}

	public static synchronized void putLocale(IdcLocale locale)
	{
		m_locales.put(locale.m_name, locale);
	}

	/**
	 * Literal segments are kept; each "!key,args" segment becomes its registered string with
	 * {n} filled in, separated by one space from preceding text that does not end in whitespace.
	 */
	public static String localizeMessage(String msg, ExecutionContext cxt)
	{
		if (msg == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder();
		int n = msg.length();
		int i = scan(msg, 0, out, false);
		while (i < n)
		{
			i++;
			if (i < n && msg.charAt(i) == '$')
			{
				i = scan(msg, i + 1, out, false);
				continue;
			}
			StringBuilder key = new StringBuilder();
			i = scan(msg, i, key, true);
			List<String> args = new ArrayList<String>();
			while (i < n && msg.charAt(i) == ',')
			{
				StringBuilder arg = new StringBuilder();
				i = scan(msg, i + 1, arg, true);
				args.add(arg.toString());
			}
			if (key.length() == 0)
			{
				continue;
			}
			String text = lookup(key.toString(), args);
			int len = out.length();
			if (text.length() > 0 && len > 0 && !Character.isWhitespace(out.charAt(len - 1)))
			{
				out.append(' ');
			}
			out.append(text);
		}
		return out.toString();
	}

	/** Copies unescaped text into buf up to an unescaped '!' (or ','); returns where it stopped. */
	private static int scan(String msg, int i, StringBuilder buf, boolean stopAtComma)
	{
		int n = msg.length();
		for (; i < n; i++)
		{
			char c = msg.charAt(i);
			if (c == '\\' && i + 1 < n)
			{
				buf.append(msg.charAt(++i));
			}
			else if (c == '!' || (stopAtComma && c == ','))
			{
				break;
			}
			else
			{
				buf.append(c);
			}
		}
		return i;
	}

	private static String lookup(String key, List<String> args)
	{
		String text = m_strings.get(key);
		StringBuilder buf = new StringBuilder();
		if (text == null)
		{
			buf.append(key);
			if (args.size() > 0)
			{
				buf.append('(').append(String.join(", ", args)).append(')');
			}
			return buf.toString();
		}
		int n = text.length();
		for (int i = 0; i < n; i++)
		{
			char c = text.charAt(i);
			int end = (c == '{') ? text.indexOf('}', i) : -1;
			if (end > i + 1 && text.substring(i + 1, end).chars().allMatch(Character::isDigit))
			{
				int index = Integer.parseInt(text.substring(i + 1, end));
				if (index >= 1 && index <= args.size())
				{
					buf.append(args.get(index - 1));
				}
				i = end;
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
