// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.provider.Providers;

public abstract class IdcManagerBase
{
	protected String m_errorMsg;
	protected Workspace m_workspace;
	protected UpTime m_serverStartTime = new UpTime();

	public abstract void init() throws DataException, ServiceException;

	public void startProviders() throws DataException, ServiceException
	{
		Providers.startProviders();
	}

	/** When the server started serving. */
	public static class UpTime
	{
		public String m_name;
		public long m_start;

		public void init(String name)
		{
			m_name = name;
		}

		public void start()
		{
			m_start = System.currentTimeMillis();
		}
	}
}
