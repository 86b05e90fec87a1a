// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.provider;

import intradoc.common.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;

public class Providers
{
	protected static Map<String, SocketIncomingProvider> m_providers = new LinkedHashMap<String, SocketIncomingProvider>();

	public static void addProvider(String name, SocketIncomingProvider provider)
	{
		m_providers.put(name, provider);
	}

	public static void startProviders() throws ServiceException
	{
		for (SocketIncomingProvider provider : m_providers.values())
		{
			provider.startProvider();
		}
	}

	public static void releaseConnections()
	{
	}
}
