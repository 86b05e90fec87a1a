// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import com.sun.net.httpserver.HttpExchange;

import intradoc.common.DataStreamWrapper;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/** Writes a service's answer to its HTTP exchange. */
public class ServiceHttpImplementor
{
	protected HttpExchange m_exchange;
	protected boolean m_updateLocale;
	public boolean m_isLoginFailed;

	public ServiceHttpImplementor(HttpExchange exchange)
	{
		m_exchange = exchange;
	}

	public void setUpdateLocale(boolean updateLocale)
	{
		m_updateLocale = updateLocale;
	}

	/** The user name and password of a Basic Authorization header, or null. */
	public String[] getBasicCredentials()
	{
		String auth = (m_exchange == null) ? null : m_exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
		{
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return (colon < 0) ? new String[] { pair, "" } : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
	}

	public void sendBinder(DataBinder binder) throws ServiceException
	{
		if (m_exchange == null)
		{
			return;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Writer w = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
			binder.send(w);
			w.flush();
			if (m_isLoginFailed)
			{
				m_exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"refinery\"");
			}
			send(m_isLoginFailed ? 401 : 200, "text/plain; charset=utf-8", bytes.toByteArray());
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	public void sendStreamResponse(DataBinder binder, DataStreamWrapper stream) throws ServiceException
	{
		try
		{
			m_exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + stream.m_clientFileName + "\"");
			send(200, stream.m_dataType, Files.readAllBytes(Paths.get(stream.m_filePath)));
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	public void sendError(Exception e)
	{
		try
		{
			send(500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException ignore)
		{
		}
	}

	protected void send(int code, String type, byte[] body) throws IOException
	{
		m_exchange.getResponseHeaders().set("Content-Type", type);
		m_exchange.sendResponseHeaders(code, body.length);
		OutputStream out = m_exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
