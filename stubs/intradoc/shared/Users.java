// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** The Users table (one row per user) and each user's attributes from the roles table. */
public class Users extends DataResultSet
{
	protected Hashtable<String, Vector> m_roles = new Hashtable<String, Vector>();

	public static String getPasswordDash()
	{
		return "-----";
	}

	public void load(DataResultSet users)
	{
		copy(users);
	}

	/** Rows of dUserName, dAttributeName, dAttributeType, dAttributePrivilege. */
	public void loadAllAttributes(DataResultSet attributes)
	{
		m_roles.clear();
		for (attributes.first(); attributes.isRowPresent(); attributes.next())
		{
			UserAttribInfo info = new UserAttribInfo();
			info.m_attribName = attributes.getStringValueByName("dAttributeName");
			info.m_attribType = attributes.getStringValueByName("dAttributeType");
			info.m_attribPrivilege = NumberUtils.parseInteger(attributes.getStringValueByName("dAttributePrivilege"), 0);
			String user = attributes.getStringValueByName("dUserName").toLowerCase();
			Vector list = m_roles.get(user);
			if (list == null)
			{
				list = new Vector();
				m_roles.put(user, list);
			}
			list.add(info);
		}
	}

	/** The user of that name (any case), or null when the table has none. */
	public synchronized UserData getUserData(String name)
	{
		for (int i = 0; i < getNumRows(); i++)
		{
			Vector row = getRowValues(i);
			if (name.equalsIgnoreCase((String)row.elementAt(0)))
			{
				UserData user = new UserData((String)row.elementAt(0));
				for (int f = 0; f < getNumFields(); f++)
				{
					user.setProperty(getFieldName(f), (String)row.elementAt(f));
				}
				Vector roles = m_roles.get(name.toLowerCase());
				user.putAttributes("role", (roles == null) ? new Vector() : new Vector(roles));
				return user;
			}
		}
		return null;
	}

	public boolean checkPassword(UserData user, String password) throws ServiceException
	{
		String stored = user.getProperty("dPassword");
		String encoded = UserUtils.encodePassword(user.m_name, password, user.getProperty("dPasswordEncoding"));
		return stored != null && stored.equals(encoded);
	}
}
