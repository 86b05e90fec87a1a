// Stand-in for the external legacy custom converter program: wraps the native text in an HTML page.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LegacyCustom
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("Usage: legacycustom <native> <web> <result>");
			System.exit(1);
		}
		String nativePath = StandIn.fixPath(args[0]);
		String webPath = StandIn.fixPath(args[1]);
		String resultPath = StandIn.fixPath(args[2]);
		File nativeFile = new File(nativePath);
		String result;
		if (nativeFile.isFile() && nativeFile.canRead())
		{
			String text = new String(Files.readAllBytes(nativeFile.toPath()), StandardCharsets.UTF_8);
			String html = "<html>\n<head><title>" + escape(nativeFile.getName()) + "</title></head>\n<body>\n<pre>"
				+ escape(text) + "</pre>\n</body>\n</html>\n";
			write(webPath, html);
			result = "htm\r\ntext/html\r\nConverted by the legacy converter\r\n";
		}
		else
		{
			result = "---\r\napplication/x-unknown\r\nERROR: native file " + nativePath + " not found\r\n";
		}
		write(resultPath, result);
	}

	protected static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected static void write(String path, String text) throws IOException
	{
		OutputStream os = new FileOutputStream(path);
		try
		{
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			os.close();
		}
	}
}
