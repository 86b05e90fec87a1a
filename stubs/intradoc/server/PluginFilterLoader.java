// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.shared.ComponentClassFactory;

import java.util.Vector;

public class PluginFilterLoader
{
	/** The filters of a table (type, location, parameter, loadOrder) as { type, instance } entries in load order. */
	public static Vector cacheFilters(DataBinder binder, String tableName) throws ServiceException
	{
		Vector list = new Vector();
		Vector orders = new Vector();
		ResultSet rs = binder.getResultSet(tableName);
		for (boolean more = rs != null && rs.first(); more; more = rs.next())
		{
			String location = rs.getStringValueByName("location");
			Object filter = ComponentClassFactory.createClassInstance(location, location, "!csFilterLoadError," + location);
			int order = NumberUtils.parseInteger(rs.getStringValueByName("loadOrder"), 0);
			int i = 0;
			while (i < orders.size() && (Integer)orders.elementAt(i) <= order)
			{
				i++;
			}
			orders.insertElementAt(order, i);
			list.insertElementAt(new Object[] { rs.getStringValueByName("type"), filter }, i);
		}
		return list;
	}
}
