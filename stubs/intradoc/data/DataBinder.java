// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** Local values, named result sets and an environment, read and written as HDA text. */
public class DataBinder
{
	public Properties m_localData = new Properties();
	protected Properties m_environment = new Properties();
	public Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();
	public boolean m_isJava = true;
	public Vector m_tempFiles = new Vector();

	protected static String m_tempDir;
	protected static long m_fileCounter = 1;

	public static void setTemporaryDirectory(String dir)
	{
		m_tempDir = dir;
	}

	public static String getTemporaryDirectory()
	{
		return m_tempDir;
	}

	public static synchronized void setFileCounterStart()
	{
		m_fileCounter = Math.max(m_fileCounter, System.currentTimeMillis());
	}

	public static synchronized long getNextFileCounter()
	{
		return m_fileCounter++;
	}

	public void putLocal(String key, String value)
	{
		if (value == null)
		{
			m_localData.remove(key);
		}
		else
		{
			m_localData.put(key, value);
		}
	}

	public String getLocal(String key)
	{
		return m_localData.getProperty(key);
	}

	public Properties getLocalData()
	{
		return m_localData;
	}

	public void setLocalData(Properties p)
	{
		m_localData = p;
	}

	public void setEnvironment(Properties env)
	{
		m_environment = env;
	}

	public Properties getEnvironment()
	{
		return m_environment;
	}

	/** The local value, else the current row of the first result set with that field, else the environment. */
	public String getAllowMissing(String key)
	{
		String val = getLocal(key);
		if (val != null)
		{
			return val;
		}
		for (Iterator<ResultSet> it = m_resultSets.values().iterator(); it.hasNext();)
		{
			ResultSet rs = it.next();
			if (rs.getFieldIndex(key) >= 0 && rs.isRowPresent())
			{
				val = rs.getStringValueByName(key);
				if (val != null)
				{
					return val;
				}
			}
		}
		return m_environment == null ? null : m_environment.getProperty(key);
	}

	public String getActiveAllowMissing(String key)
	{
		return getAllowMissing(key);
	}

	public String get(String key) throws DataException
	{
		String val = getAllowMissing(key);
		if (val == null)
		{
			throw new DataException("!csUnableToFindValue," + key);
		}
		return val;
	}

	public ResultSet addResultSet(String name, ResultSet rs)
	{
		if (rs == null)
		{
			return m_resultSets.remove(name);
		}
		return m_resultSets.put(name, rs);
	}

	public void addResultSetDirect(String name, DataResultSet rs)
	{
		addResultSet(name, rs);
	}

	public ResultSet getResultSet(String name)
	{
		return m_resultSets.get(name);
	}

	public ResultSet removeResultSet(String name)
	{
		return m_resultSets.remove(name);
	}

	public void merge(DataBinder other)
	{
		m_localData.putAll(other.m_localData);
		m_resultSets.putAll(other.m_resultSets);
		if (other.m_environment != null)
		{
			if (m_environment == null)
			{
				m_environment = new Properties();
			}
			m_environment.putAll(other.m_environment);
		}
	}

	/** Reads HDA text, adding its local values and result sets to this binder. */
	public void receive(BufferedReader r) throws IOException
	{
		String line;
		while ((line = r.readLine()) != null)
		{
			if (!line.startsWith("@"))
			{
				continue;
			}
			if (line.startsWith("@Properties LocalData"))
			{
				while ((line = readSectionLine(r)) != null)
				{
					int eq = line.indexOf('=');
					if (eq >= 0)
					{
						m_localData.put(unescape(line.substring(0, eq)), unescape(line.substring(eq + 1)));
					}
				}
			}
			else if (line.startsWith("@ResultSet "))
			{
				String name = line.substring("@ResultSet ".length()).trim();
				String count = readSectionLine(r);
				int numFields;
				try
				{
					numFields = Integer.parseInt(count.trim());
				}
				catch (RuntimeException e)
				{
					throw new IOException("Bad field count in result set " + name + ": " + count);
				}
				String[] fields = new String[numFields];
				for (int i = 0; i < numFields; i++)
				{
					fields[i] = unescape(mustRead(r, name));
				}
				DataResultSet rs = new DataResultSet(fields);
				Vector row = new Vector();
				while ((line = readSectionLine(r)) != null)
				{
					row.addElement(unescape(line));
					if (row.size() == numFields)
					{
						rs.addRow(row);
						row = new Vector();
					}
				}
				if (row.size() > 0)
				{
					throw new IOException("Incomplete row in result set " + name);
				}
				m_resultSets.put(name, rs);
			}
			else
			{
				while (readSectionLine(r) != null)
				{
				}
			}
		}
	}

	/** Writes this binder as HDA text, flushing but not closing the writer. */
	public void send(Writer w) throws IOException
	{
		w.write("<?hda version=\"stand-in\" jcharset=UTF8 encoding=utf-8?>\n");
		w.write("@Properties LocalData\n");
		for (Iterator it = m_localData.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			Object val = m_localData.get(key);
			w.write(escape(key.toString()) + "=" + escape(val == null ? "" : val.toString()) + "\n");
		}
		w.write("@end\n");
		for (Iterator<Map.Entry<String, ResultSet>> it = m_resultSets.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, ResultSet> entry = it.next();
			ResultSet rs = entry.getValue();
			if (rs == null)
			{
				continue;
			}
			DataResultSet drs;
			if (rs instanceof DataResultSet)
			{
				drs = (DataResultSet)rs;
			}
			else
			{
				drs = new DataResultSet();
				drs.copy(rs);
			}
			int numFields = drs.getNumFields();
			w.write("@ResultSet " + entry.getKey() + "\n" + numFields + "\n");
			for (int i = 0; i < numFields; i++)
			{
				w.write(escape(drs.getFieldName(i)) + "\n");
			}
			for (int r = 0; r < drs.getNumRows(); r++)
			{
				Vector row = drs.getRowValues(r);
				for (int i = 0; i < numFields; i++)
				{
					Object val = i < row.size() ? row.elementAt(i) : null;
					w.write(escape(val == null ? "" : val.toString()) + "\n");
				}
			}
			w.write("@end\n");
		}
		w.flush();
	}

	/** The next line of a section, or null at its "@end" line or the end of input. */
	private static String readSectionLine(BufferedReader r) throws IOException
	{
		String line = r.readLine();
		return line == null || line.equals("@end") ? null : line;
	}

	private static String mustRead(BufferedReader r, String name) throws IOException
	{
		String line = readSectionLine(r);
		if (line == null)
		{
			throw new IOException("Missing field names in result set " + name);
		}
		return line;
	}

	private static String escape(String s)
	{
		if (s.equals("@end"))
		{
			return "\\@end";
		}
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\')
			{
				buf.append("\\\\");
			}
			else if (c == '\n')
			{
				buf.append("\\n");
			}
			else if (c == '\r')
			{
				buf.append("\\r");
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}

	private static String unescape(String s)
	{
		if (s.indexOf('\\') < 0)
		{
			return s;
		}
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				buf.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
