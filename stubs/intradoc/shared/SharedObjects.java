// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/** The process-wide environment, tables and objects. */
public class SharedObjects
{
	protected static Properties m_environment = new Properties();
	protected static Set<String> m_secureKeys = new HashSet<String>();
	protected static Hashtable<String, DataResultSet> m_tables = new Hashtable<String, DataResultSet>();
	protected static Hashtable<String, Object> m_objects = new Hashtable<String, Object>();

	public static String getEnvironmentValue(String key)
	{
		return m_environment.getProperty(key);
	}

	/** A null value removes the key. */
	public static void putEnvironmentValue(String key, String value)
	{
		if (value == null)
		{
			m_environment.remove(key);
		}
		else
		{
			m_environment.put(key, value);
		}
	}

	public static void removeEnvironmentValue(String key)
	{
		m_environment.remove(key);
	}

	public static boolean getEnvValueAsBoolean(String key, boolean dflt)
	{
		return StringUtils.convertToBool(getEnvironmentValue(key), dflt);
	}

	public static int getEnvironmentInt(String key, int dflt)
	{
		return NumberUtils.parseInteger(getEnvironmentValue(key), dflt);
	}

	/** The value is kept in the unit the setting is given in, so the type arguments only describe it. */
	public static int getTypedEnvironmentInt(String key, int dflt, int type, int unitType)
	{
		return getEnvironmentInt(key, dflt);
	}

	public static void addSecureEnvironmentKey(String key)
	{
		m_secureKeys.add(key);
	}

	/** The whole environment, secure values included. */
	public static Properties getSecureEnvironment()
	{
		Properties props = new Properties();
		props.putAll(m_environment);
		return props;
	}

	/** The environment without the values of the secure keys. */
	public static Properties getSafeEnvironment()
	{
		Properties props = getSecureEnvironment();
		for (String key : m_secureKeys)
		{
			props.remove(key);
		}
		return props;
	}

	public static DataResultSet getTable(String name)
	{
		return m_tables.get(name);
	}

	public static void putTable(String name, DataResultSet table)
	{
		m_tables.put(name, table);
	}

	public static Object getObject(String category, String key)
	{
		return m_objects.get(category + ":" + key);
	}

	public static void putObject(String category, String key, Object obj)
	{
		m_objects.put(category + ":" + key, obj);
	}
}
