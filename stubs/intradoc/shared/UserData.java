// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** A user: its properties (dName, dPassword, dUserAuthType, ...) and its attributes by type, such as "role". */
public class UserData
{
	public String m_name;
	protected Properties m_properties = new Properties();
	protected Hashtable<String, Vector> m_attributes = new Hashtable<String, Vector>();

	public UserData(String name)
	{
		m_name = name;
		m_properties.put("dName", name);
	}

	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		m_properties.put(key, value);
	}

	public Vector getAttributes(String type)
	{
		return m_attributes.get(type);
	}

	public void putAttributes(String type, Vector attributes)
	{
		m_attributes.put(type, attributes);
	}
}
