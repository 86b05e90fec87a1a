// Stand-in for the external legacy post-conversion program: marks the web (often PDF) file as post-processed.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class LegacyPost
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: legacypost <webfile>");
			System.exit(1);
		}
		String webPath = StandIn.fixPath(args[0]);
		if (!new File(webPath).isFile())
		{
			System.err.println("The file " + webPath + " does not exist.");
			System.exit(1);
		}
		// A trailing comment line is ignored by PDF readers.
		OutputStream os = new FileOutputStream(webPath, true);
		try
		{
			os.write(("%post-processed " + Instant.now() + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		finally
		{
			os.close();
		}
	}
}
