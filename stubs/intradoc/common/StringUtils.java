// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class StringUtils
{
	public static boolean convertToBool(String s, boolean dflt)
	{
		if (s == null)
		{
			return dflt;
		}
		String v = s.trim().toLowerCase();
		if (v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("t")
			|| v.equals("on"))
		{
			return true;
		}
		if (v.equals("0") || v.equals("false") || v.equals("no") || v.equals("n") || v.equals("f")
			|| v.equals("off"))
		{
			return false;
		}
		return dflt;
	}

	public static Vector parseArray(String s, char sep, char esc)
	{
		return parseArrayEx(s, sep, esc, false);
	}

	public static Vector parseArrayEx(String s, char sep, char esc, boolean isTrim)
	{
		Vector v = new Vector();
		if (s == null || s.length() == 0)
		{
			return v;
		}
		StringBuilder buf = new StringBuilder();
		int len = s.length();
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			if (esc == sep && c == sep && i + 1 < len && s.charAt(i + 1) == sep)
			{
				buf.append(sep);
				i++;
			}
			else if (esc != sep && c == esc && i + 1 < len)
			{
				buf.append(s.charAt(++i));
			}
			else if (c == sep)
			{
				addItem(v, buf, isTrim);
			}
			else
			{
				buf.append(c);
			}
		}
		addItem(v, buf, isTrim);
		return v;
	}

	private static void addItem(Vector v, StringBuilder buf, boolean isTrim)
	{
		String item = buf.toString();
		v.addElement(isTrim ? item.trim() : item);
		buf.setLength(0);
	}

	public static String createString(Vector v, char sep, char esc)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; v != null && i < v.size(); i++)
		{
			if (i > 0)
			{
				buf.append(sep);
			}
			Object o = v.elementAt(i);
			String item = (o == null) ? "" : o.toString();
			for (int j = 0; j < item.length(); j++)
			{
				char c = item.charAt(j);
				if (c == sep || c == esc)
				{
					buf.append(esc);
				}
				buf.append(c);
			}
		}
		return buf.toString();
	}

	public static String[] convertToArray(Vector v)
	{
		String[] arr = new String[v == null ? 0 : v.size()];
		for (int i = 0; i < arr.length; i++)
		{
			Object o = v.elementAt(i);
			arr[i] = (o == null) ? null : o.toString();
		}
		return arr;
	}

	public static String convertToString(Properties p)
	{
		StringBuilder buf = new StringBuilder();
		for (Enumeration e = p.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			Object val = p.get(key);
			encode(buf, key.toString(), true);
			buf.append('=');
			encode(buf, val == null ? "" : val.toString(), false);
			buf.append('\n');
		}
		return buf.toString();
	}

	private static void encode(StringBuilder buf, String s, boolean isKey)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\':
					buf.append("\\\\");
					break;
				case '\n':
					buf.append("\\n");
					break;
				case '\r':
					buf.append("\\r");
					break;
				case '=':
					buf.append(isKey ? "\\=" : "=");
					break;
				default:
					buf.append(c);
			}
		}
	}

	public static void parseProperties(Properties p, String s)
	{
		if (s == null || s.length() == 0)
		{
			return;
		}
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			StringBuilder key = new StringBuilder();
			StringBuilder cur = key;
			StringBuilder val = null;
			for (int j = 0; j < line.length(); j++)
			{
				char c = line.charAt(j);
				if (c == '\\' && j + 1 < line.length())
				{
					char n = line.charAt(++j);
					cur.append(n == 'n' ? '\n' : (n == 'r' ? '\r' : n));
				}
				else if (c == '=' && val == null)
				{
					val = new StringBuilder();
					cur = val;
				}
				else if (c != '\r')
				{
					cur.append(c);
				}
			}
			if (val != null)
			{
				p.put(key.toString(), val.toString());
			}
		}
	}

	public static String getPresentationString(String[][] table, String key)
	{
		for (int i = 0; table != null && i < table.length; i++)
		{
			if (table[i][0] != null && table[i][0].equals(key))
			{
				return table[i][1];
			}
		}
		return null;
	}
}
