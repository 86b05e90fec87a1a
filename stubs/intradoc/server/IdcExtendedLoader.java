// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.PluginFilters;

/** Start-up extension points: each runs the filters registered for its name. */
public class IdcExtendedLoader extends ExecutionContextAdaptor
{
	protected DataBinder m_contextBinder = new DataBinder();

	public void executeFilter(String name, Object param) throws DataException, ServiceException
	{
		PluginFilters.filter(name, null, m_contextBinder, this);
	}

	public void extraAfterConfigInit() throws DataException, ServiceException
	{
		executeFilter("extraAfterConfigInit", null);
	}
}
