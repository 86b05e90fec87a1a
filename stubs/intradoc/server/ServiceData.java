// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/** One service: its class, its ordered actions and the role a caller needs. */
public class ServiceData
{
	protected static Hashtable<String, ServiceData> m_services = new Hashtable<String, ServiceData>();

	public String m_name;
	public String m_classID;
	public Vector m_actions = new Vector();
	public String m_accessRole;

	public void init(String name, String classID, String actions, String accessRole)
	{
		m_name = name;
		m_classID = classID;
		m_actions = StringUtils.parseArrayEx(actions, ',', ',', true);
		m_accessRole = (accessRole == null) ? "" : accessRole.trim();
	}

	public static void putService(ServiceData data)
	{
		m_services.put(data.m_name, data);
	}

	public static ServiceData getService(String name)
	{
		return (name == null) ? null : m_services.get(name);
	}
}
