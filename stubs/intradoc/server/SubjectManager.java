// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

import java.util.Hashtable;

/** Subjects by name; a change notice refreshes the subject's callback at once. */
public class SubjectManager
{
	protected static Hashtable<String, SubjectCallback> m_callbacks = new Hashtable<String, SubjectCallback>();

	public static void registerCallback(String subject, SubjectCallback callback)
	{
		m_callbacks.put(subject, callback);
	}

	public static void notifyChanged(String subject) throws DataException, ServiceException
	{
		SubjectCallback callback = m_callbacks.get(subject);
		if (callback != null)
		{
			callback.refresh(subject);
		}
	}
}
