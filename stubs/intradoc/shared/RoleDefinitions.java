// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.data.DataResultSet;

public class RoleDefinitions extends DataResultSet
{
	public void load(DataResultSet roles)
	{
		copy(roles);
	}
}
