// Stand-in for the external document converter program: turns a text input into a simple PDF and reports through HDA files.
package standin;

import intradoc.data.DataBinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class DocConverter
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: docconverter <DocConverter.hda>");
			System.exit(1);
		}
		DataBinder binder = StandIn.readBinder(args[0]);
		String inPath = binder.getLocal("InPath");
		String outPath = binder.getLocal("OutPath");
		String resultsPath = binder.getLocal("outputhdaFile");
		String msg = convert(inPath, outPath);
		boolean isOk = msg == null;
		if (isOk)
		{
			msg = "The file " + inPath + " was converted to PDF.";
		}
		StandIn.writeResults(resultsPath, isOk, msg, "pdf", "application/pdf", outPath);
		writeLog(resultsPath, msg);
	}

	/** Converts the input, returning null on success or the reason for failure. */
	protected static String convert(String inPath, String outPath)
	{
		if (inPath == null || !new File(inPath).isFile())
		{
			return "The input file " + inPath + " does not exist.";
		}
		if (outPath == null)
		{
			return "No output path was given.";
		}
		try
		{
			byte[] bytes = Files.readAllBytes(new File(inPath).toPath());
			for (int i = 0; i < Math.min(bytes.length, 8192); i++)
			{
				// A NUL byte in the first 8192 bytes rejects the input, unlike the real converter,
				// which converts binary documents.
				if (bytes[i] == 0)
				{
					return "The input file " + inPath + " is binary and cannot be converted.";
				}
			}
			String text = new String(bytes, StandardCharsets.UTF_8);
			List<String> lines = Arrays.asList(text.split("\r\n|\r|\n"));
			StandIn.writePdf(outPath, lines);
			return null;
		}
		catch (IOException e)
		{
			return "The conversion of " + inPath + " failed: " + e.getMessage();
		}
	}

	protected static void writeLog(String resultsPath, String msg) throws IOException
	{
		File log = new File(new File(resultsPath).getAbsoluteFile().getParentFile(), "templog.txt");
		FileWriter w = new FileWriter(log);
		try
		{
			w.write(msg + "\n");
		}
		finally
		{
			w.close();
		}
	}
}
