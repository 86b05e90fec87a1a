// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import intradoc.data.DataBinder;
import intradoc.server.IdcServerThread;
import intradoc.server.Service;
import intradoc.server.ServiceHttpImplementor;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One request: the query string and the posted form (url-encoded or multipart) become the
 * binder's local values; an uploaded file is saved to a temp file, giving "<field>:path" and
 * "<field>" (its file name). The temp files the service leaves in the binder are deleted after.
 */
public class SocketIncomingConnection implements HttpHandler
{
	public void handle(HttpExchange exchange) throws IOException
	{
		IdcServerThread.m_count.incrementAndGet();
		DataBinder binder = new DataBinder();
		ServiceHttpImplementor http = new ServiceHttpImplementor(exchange);
		try
		{
			parseUrlEncoded(binder, exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
			{
				parseMultipart(binder, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			}
			else
			{
				parseUrlEncoded(binder, new String(body, StandardCharsets.ISO_8859_1));
			}
			Service.executeRequest(binder, http);
		}
		catch (Exception e)
		{
			http.sendError(e);
		}
		finally
		{
			for (Object file : binder.m_tempFiles)
			{
				new File((String)file).delete();
			}
			exchange.close();
			IdcServerThread.m_count.decrementAndGet();
		}
	}

	protected void parseUrlEncoded(DataBinder binder, String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			binder.putLocal(key, (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	protected void parseMultipart(DataBinder binder, byte[] body, String boundary) throws IOException
	{
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0 && !text.startsWith("--", pos + delimiter.length()))
		{
			int headEnd = text.indexOf("\r\n\r\n", pos);
			int next = text.indexOf("\r\n" + delimiter, headEnd);
			if (headEnd < 0 || next < 0)
			{
				break;
			}
			String head = text.substring(pos, headEnd);
			String name = headerParam(head, "name");
			String fileName = headerParam(head, "filename");
			byte[] content = new byte[next - headEnd - 4];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			if (fileName == null)
			{
				binder.putLocal(name, new String(content, StandardCharsets.UTF_8));
			}
			else
			{
				fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "_upload";
				Files.write(new File(path).toPath(), content);
				binder.m_tempFiles.add(path);
				binder.putLocal(name + ":path", path);
				binder.putLocal(name, new File(fileName.replace('\\', '/')).getName());
			}
			pos = next + 2;
		}
	}

	protected String headerParam(String head, String param)
	{
		int start = head.indexOf("; " + param + "=\"");
		if (start < 0)
		{
			return null;
		}
		start += param.length() + 4;
		return head.substring(start, head.indexOf('"', start));
	}
}
