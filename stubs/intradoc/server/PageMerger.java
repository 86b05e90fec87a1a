// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the script of the shipped tables: text with <$name$> values (the binder's local
 * values, current result-set rows, then its environment; unknown names give ""), <$name = expr$>
 * assignments and <$if expr$> ... <$elseif expr$> ... <$else$> ... <$endif$>. An expression
 * is a name, a "string" or a number, compared with == or !=, joined with not, and, or and
 * parentheses; a value is true when it is a true word or any other non-empty text than "0".
 */
public class PageMerger
{
	protected DataBinder m_binder;
	protected ExecutionContext m_cxt;
	protected List<String> m_tokens;
	protected int m_index;
	protected List<String> m_expr;
	protected int m_pos;

	public PageMerger(DataBinder binder, ExecutionContext cxt)
	{
		m_binder = binder;
		m_cxt = cxt;
	}

	public void init(ExecutionContext cxt)
	{
		m_cxt = cxt;
	}

	public synchronized String evaluateScriptReportError(String script) throws IOException
	{
		if (script == null)
		{
			throw new IOException("No script to evaluate");
		}
		m_tokens = new ArrayList<String>();
		int pos = 0;
		while (pos < script.length())
		{
			int start = script.indexOf("<$", pos);
			if (start < 0)
			{
				start = script.length();
			}
			m_tokens.add("T" + script.substring(pos, start));
			if (start < script.length())
			{
				int end = script.indexOf("$>", start + 2);
				if (end < 0)
				{
					throw new IOException("Unterminated script tag in: " + script);
				}
				m_tokens.add("S" + script.substring(start + 2, end).trim());
				pos = end + 2;
			}
			else
			{
				pos = start;
			}
		}
		m_index = 0;
		StringBuilder out = new StringBuilder();
		String stop = evalBlock(out, true);
		if (stop != null)
		{
			throw new IOException("Unexpected <$" + stop + "$> in: " + script);
		}
		return out.toString();
	}

	/** Evaluates tokens until a block keyword (elseif, else, endif) or the end; returns that keyword's tag. */
	protected String evalBlock(StringBuilder out, boolean isActive) throws IOException
	{
		while (m_index < m_tokens.size())
		{
			String token = m_tokens.get(m_index++);
			String body = token.substring(1);
			if (token.charAt(0) == 'T')
			{
				if (isActive)
				{
					out.append(body);
				}
			}
			else if (body.equals("else") || body.equals("endif") || body.startsWith("elseif "))
			{
				return body;
			}
			else if (body.startsWith("if "))
			{
				boolean done = false;
				String tag = body;
				while (true)
				{
					boolean run = false;
					if (tag.startsWith("if ") || tag.startsWith("elseif "))
					{
						run = isActive && !done && isTrue(evalExpr(tag.substring(tag.indexOf(' ') + 1)));
					}
					else if (tag.equals("else"))
					{
						run = isActive && !done;
					}
					done |= run;
					tag = evalBlock(out, run);
					if (tag == null)
					{
						throw new IOException("Missing <$endif$>");
					}
					if (tag.equals("endif"))
					{
						break;
					}
				}
			}
			else if (isActive)
			{
				int eq = body.indexOf('=');
				if (eq > 0 && body.charAt(eq + 1) != '=' && body.charAt(eq - 1) != '!' && isName(body.substring(0, eq).trim()))
				{
					m_binder.putLocal(body.substring(0, eq).trim(), evalExpr(body.substring(eq + 1)));
				}
				else
				{
					out.append(evalExpr(body));
				}
			}
		}
		return null;
	}

	/**
	 * Only names, quoted strings, numbers, parentheses, == and != get past this tokenizer, so Idoc
	 * Script that the real merger evaluates makes this stub throw an IOException. That covers
	 * function calls such as isTrue(x), where the '(' is left over after the name, and operators
	 * such as + or &. It also covers <$include name$> and <$loop rs$>, where the second name is
	 * left over.
	 */
	protected String evalExpr(String expr) throws IOException
	{
		m_expr = new ArrayList<String>();
		int i = 0;
		while (i < expr.length())
		{
			char ch = expr.charAt(i);
			int start = i;
			if (Character.isWhitespace(ch))
			{
				i++;
				continue;
			}
			if (ch == '"')
			{
				StringBuilder s = new StringBuilder("\"");
				for (i++; i < expr.length() && expr.charAt(i) != '"'; i++)
				{
					s.append(expr.charAt(i) == '\\' && i + 1 < expr.length() ? expr.charAt(++i) : expr.charAt(i));
				}
				if (i++ >= expr.length())
				{
					throw new IOException("Unterminated string in: " + expr);
				}
				m_expr.add(s.toString());
				continue;
			}
			if (ch == '(' || ch == ')')
			{
				i++;
			}
			else if ((ch == '=' || ch == '!') && i + 1 < expr.length() && expr.charAt(i + 1) == '=')
			{
				i += 2;
			}
			else
			{
				while (i < expr.length() && isNameChar(expr.charAt(i)))
				{
					i++;
				}
				if (i == start)
				{
					throw new IOException("Unexpected '" + ch + "' in: " + expr);
				}
			}
			m_expr.add(expr.substring(start, i));
		}
		m_pos = 0;
		String value = evalOr();
		if (m_pos < m_expr.size())
		{
			throw new IOException("Unexpected '" + m_expr.get(m_pos) + "' in: " + expr);
		}
		return value;
	}

	protected String evalOr() throws IOException
	{
		String value = evalAnd();
		while (accept("or"))
		{
			boolean right = isTrue(evalAnd());
			value = (isTrue(value) || right) ? "1" : "0";
		}
		return value;
	}

	protected String evalAnd() throws IOException
	{
		String value = evalNot();
		while (accept("and"))
		{
			boolean right = isTrue(evalNot());
			value = (isTrue(value) && right) ? "1" : "0";
		}
		return value;
	}

	protected String evalNot() throws IOException
	{
		if (accept("not"))
		{
			return isTrue(evalNot()) ? "0" : "1";
		}
		String value = evalPrimary();
		if (accept("=="))
		{
			return value.equals(evalPrimary()) ? "1" : "0";
		}
		if (accept("!="))
		{
			return value.equals(evalPrimary()) ? "0" : "1";
		}
		return value;
	}

	protected String evalPrimary() throws IOException
	{
		if (m_pos >= m_expr.size())
		{
			throw new IOException("Incomplete expression");
		}
		String token = m_expr.get(m_pos++);
		if (token.equals("("))
		{
			String value = evalOr();
			if (!accept(")"))
			{
				throw new IOException("Missing ')'");
			}
			return value;
		}
		if (token.startsWith("\""))
		{
			return token.substring(1);
		}
		if (Character.isDigit(token.charAt(0)) || !isName(token))
		{
			return token;
		}
		String value = m_binder.getAllowMissing(token);
		return (value == null) ? "" : value;
	}

	protected boolean accept(String token)
	{
		if (m_pos < m_expr.size() && m_expr.get(m_pos).equals(token))
		{
			m_pos++;
			return true;
		}
		return false;
	}

	protected static boolean isTrue(String value)
	{
		return StringUtils.convertToBool(value, value.length() > 0 && !value.equals("0"));
	}

	protected static boolean isName(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (!isNameChar(s.charAt(i)))
			{
				return false;
			}
		}
		return s.length() > 0;
	}

	protected static boolean isNameChar(char ch)
	{
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '#' || ch == ':' || ch == '.' || ch == '-';
	}
}
