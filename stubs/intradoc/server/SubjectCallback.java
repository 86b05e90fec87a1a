// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

public interface SubjectCallback
{
	void refresh(String subject) throws DataException, ServiceException;
}
