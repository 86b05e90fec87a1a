// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public class SubjectCallbackAdapter implements SubjectCallback
{
	protected Workspace m_workspace;
	protected String[] m_lists;

	public void setWorkspace(Workspace ws)
	{
		m_workspace = ws;
	}

	public void setLists(String[] lists, String[] extra)
	{
		m_lists = lists;
	}

	public void refresh(String subject) throws DataException, ServiceException
	{
	}
}
