// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.provider;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import intradoc.common.LocaleResources;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.shared.SharedObjects;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Listens for the sending server's HTTP requests on IntradocServerPort, bound to
 * IdcServerBindAddress (this machine by default); each request is handed to the connection class.
 */
public class SocketIncomingProvider
{
	protected int m_serverPort;
	protected String m_connectionClass;
	protected HttpServer m_server;

	public void init(String connectionClass)
	{
		m_connectionClass = connectionClass;
	}

	public void startProvider() throws ServiceException
	{
		m_serverPort = SharedObjects.getEnvironmentInt("IntradocServerPort", 4444);
		String address = SharedObjects.getEnvironmentValue("IdcServerBindAddress");
		try
		{
			HttpHandler handler = (HttpHandler)Class.forName(m_connectionClass).getDeclaredConstructor().newInstance();
			m_server = HttpServer.create(new InetSocketAddress((address == null) ? "127.0.0.1" : address, m_serverPort), 50);
			m_server.createContext("/", handler);
			m_server.setExecutor(Executors.newCachedThreadPool());
			m_server.start();
		}
		catch (Exception e)
		{
			throw new ServiceException("!csProviderUnableToListen," + m_serverPort, e);
		}
		String report = getReportString("startup");
		if (report != null)
		{
			SystemUtils.outln(LocaleResources.localizeMessage(report, null));
		}
	}

	public String getProcessIdString()
	{
		return "" + ProcessHandle.current().pid();
	}

	public String getReportString(String key)
	{
		return null;
	}
}
