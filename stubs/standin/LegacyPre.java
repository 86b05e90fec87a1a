// Stand-in for the external legacy pre-conversion program: checks the native file and writes a one-line result file.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LegacyPre
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("Usage: legacypre <native> <web> <result>");
			System.exit(1);
		}
		String nativePath = StandIn.fixPath(args[0]);
		String resultPath = StandIn.fixPath(args[2]);
		File nativeFile = new File(nativePath);
		String line;
		if (nativeFile.isFile() && nativeFile.canRead())
		{
			line = "No error: native file checked, " + nativeFile.length() + " bytes";
		}
		else
		{
			line = "ERROR: native file " + nativePath + " not found";
		}
		OutputStream os = new FileOutputStream(resultPath);
		try
		{
			os.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			os.close();
		}
	}
}
