// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import java.util.Vector;

public class SecurityUtils
{
	public static boolean isUserOfRole(UserData user, String role)
	{
		Vector roles = user.getAttributes("role");
		for (int i = 0; roles != null && i < roles.size(); i++)
		{
			if (((UserAttribInfo)roles.elementAt(i)).m_attribName.equalsIgnoreCase(role))
			{
				return true;
			}
		}
		return false;
	}
}
