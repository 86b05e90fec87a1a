// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.shared.SharedObjects;

public class UserStorage
{
	/** Adds the option list of each user metadata field that names one (umdOptionListKey) to the binder. */
	public static void synchronizeOptionLists(DataBinder binder, boolean isAll, boolean isLoad)
	{
		ResultSet fields = binder.getResultSet("UserMetaDefinition");
		for (boolean more = fields != null && fields.first(); more; more = fields.next())
		{
			String key = fields.getStringValueByName("umdOptionListKey");
			DataResultSet list = (key == null || key.length() == 0) ? null : SharedObjects.getTable(key);
			if (list != null)
			{
				binder.addResultSet(key, list);
			}
		}
	}
}
