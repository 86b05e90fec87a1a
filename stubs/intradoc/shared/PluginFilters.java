// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

import java.util.Hashtable;
import java.util.Vector;

/** Filters by event name; each registered entry is { event, FilterImplementor }. */
public class PluginFilters
{
	protected static Hashtable<String, Vector> m_filters = new Hashtable<String, Vector>();

	public static void registerFilters(Vector list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Object[] entry = (Object[])list.elementAt(i);
			Vector filters = m_filters.get((String)entry[0]);
			if (filters == null)
			{
				filters = new Vector();
				m_filters.put((String)entry[0], filters);
			}
			filters.add(entry[1]);
		}
	}

	/** Runs the event's filters in order; a filter returning non-zero ends the run with that value. */
	public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		Vector filters = m_filters.get(event);
		for (int i = 0; filters != null && i < filters.size(); i++)
		{
			int rc = ((FilterImplementor)filters.elementAt(i)).doFilter(ws, binder, cxt);
			if (rc != 0)
			{
				return rc;
			}
		}
		return 0;
	}
}
