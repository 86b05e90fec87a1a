// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.common.ServiceException;

public class ComponentClassFactory
{
	/** An instance of the class at location; errMsg is the failure's message. */
	public static Object createClassInstance(String name, String location, String errMsg) throws ServiceException
	{
		try
		{
			return Class.forName(location.trim()).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | LinkageError e)
		{
			throw new ServiceException(errMsg, e);
		}
	}
}
