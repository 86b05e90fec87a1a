// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.fdf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Reads and writes Forms Data Format text. Dictionaries become Properties keyed by their names
 * (with the slash), arrays become Vectors, and every other token (strings with their
 * parentheses, names, numbers, keywords, comment lines) stays a String as written.
 */
public class Fdf
{
	private static final String m_delimiters = "()<>[]{}/%";

	public static Vector read(Reader r) throws IOException, FdfParseException
	{
		StringBuilder buf = new StringBuilder();
		char[] chunk = new char[8192];
		for (int n; (n = r.read(chunk)) > 0; )
		{
			buf.append(chunk, 0, n);
		}
		Vector<String> tokens = tokenize(buf.toString());
		Vector<Object> objects = new Vector<Object>();
		int[] pos = { 0 };
		while (pos[0] < tokens.size())
		{
			objects.addElement(parseObject(tokens, pos));
		}
		return objects;
	}

	public static void write(Writer w, Vector objects) throws IOException
	{
		StringBuilder out = new StringBuilder();
		for (Object obj : objects)
		{
			int len = out.length();
			if (isComment(obj) && len > 0 && out.charAt(len - 1) != '\n')
			{
				out.append('\n');
			}
			writeObject(out, obj);
			boolean isNumber = (obj instanceof String) && ((String)obj).matches("[+-]?[0-9.]+");
			out.append(isNumber ? ' ' : '\n');
		}
		w.write(out.toString());
		w.flush();
	}

	public static String postscriptString(String s)
	{
		StringBuilder buf = new StringBuilder("(");
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' || c == '(' || c == ')')
			{
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.append(')').toString();
	}

	private static boolean isComment(Object obj)
	{
		return (obj instanceof String) && ((String)obj).startsWith("%");
	}

	private static void writeObject(StringBuilder out, Object obj)
	{
		if (obj instanceof Properties)
		{
			Properties props = (Properties)obj;
			out.append("<<\n");
			for (Object key : new TreeSet<Object>(props.keySet()))
			{
				out.append(key).append(' ');
				writeObject(out, props.get(key));
				out.append('\n');
			}
			out.append(">>");
		}
		else if (obj instanceof Vector)
		{
			out.append('[');
			boolean first = true;
			for (Object item : (Vector)obj)
			{
				if (isComment(item))
				{
					out.append('\n').append(item).append('\n');
					first = true;
					continue;
				}
				if (!first)
				{
					out.append(' ');
				}
				writeObject(out, item);
				first = false;
			}
			out.append(']');
		}
		else
		{
			out.append(obj);
		}
	}

	/** Builds the next object; a reference "n g R" as a dictionary value is kept as one string. */
	private static Object parseObject(Vector<String> tokens, int[] pos)
		throws FdfParseException
	{
		String tok = tokens.elementAt(pos[0]++);
		if (tok.equals("<<"))
		{
			Properties props = new Properties();
			while (true)
			{
				String key = next(tokens, pos, "dictionary");
				if (key.equals(">>"))
				{
					return props;
				}
				if (!key.startsWith("/"))
				{
					throw new FdfParseException("Expected a name as dictionary key, found '" + key + "'.");
				}
				if (next(tokens, pos, "dictionary").equals(">>"))
				{
					throw new FdfParseException("The dictionary key '" + key + "' has no value.");
				}
				pos[0]--;
				Object value = parseObject(tokens, pos);
				int p = pos[0];
				if (value instanceof String && p + 1 < tokens.size() && tokens.elementAt(p + 1).equals("R")
					&& isInteger((String)value) && isInteger(tokens.elementAt(p)))
				{
					value = value + " " + tokens.elementAt(p) + " R";
					pos[0] += 2;
				}
				props.put(key, value);
			}
		}
		if (tok.equals("["))
		{
			Vector<Object> array = new Vector<Object>();
			while (true)
			{
				if (next(tokens, pos, "array").equals("]"))
				{
					return array;
				}
				pos[0]--;
				array.addElement(parseObject(tokens, pos));
			}
		}
		if (tok.equals(">>") || tok.equals("]"))
		{
			throw new FdfParseException("Unexpected '" + tok + "'.");
		}
		return tok;
	}

	private static String next(Vector<String> tokens, int[] pos, String what) throws FdfParseException
	{
		// Comments inside dictionaries and arrays are dropped.
		while (pos[0] < tokens.size())
		{
			String tok = tokens.elementAt(pos[0]++);
			if (!tok.startsWith("%"))
			{
				return tok;
			}
		}
		throw new FdfParseException("Unterminated " + what + ".");
	}

	private static boolean isInteger(String s)
	{
		return s.matches("[0-9]+");
	}

	private static Vector<String> tokenize(String s) throws FdfParseException
	{
		Vector<String> tokens = new Vector<String>();
		int n = s.length();
		int i = 0;
		while (i < n)
		{
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c) || c == 0)
			{
				i++;
				continue;
			}
			if (c == '%')
			{
				while (i < n && s.charAt(i) != '\n' && s.charAt(i) != '\r')
				{
					i++;
				}
			}
			else if (c == '(')
			{
				int depth = 0;
				for (; i < n; i++)
				{
					char ch = s.charAt(i);
					if (ch == '\\')
					{
						i++;
					}
					else if (ch == '(')
					{
						depth++;
					}
					else if (ch == ')' && --depth == 0)
					{
						break;
					}
				}
				if (i >= n)
				{
					throw new FdfParseException("Unterminated string.");
				}
				i++;
			}
			else if (s.startsWith("<<", i) || s.startsWith(">>", i))
			{
				i += 2;
			}
			else if (c == '<')
			{
				i = s.indexOf('>', i);
				if (i < 0)
				{
					throw new FdfParseException("Unterminated hex string.");
				}
				i++;
			}
			else if (c == ')' || c == '>')
			{
				throw new FdfParseException("Unexpected '" + c + "'.");
			}
			else if (c == '[' || c == ']' || c == '{' || c == '}')
			{
				i++;
			}
			else
			{
				i++;
				while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != 0
					&& m_delimiters.indexOf(s.charAt(i)) < 0)
				{
					i++;
				}
			}
			tokens.addElement(s.substring(start, i));
		}
		return tokens;
	}
}
