// Stand-in for the external PostScript to PDF distiller program: turns the shown strings of a PostScript file into a PDF.
package standin;

import intradoc.data.DataBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PostscriptToPdf
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: ps2pdf <DocConverter.hda>");
			System.exit(1);
		}
		DataBinder binder = StandIn.readBinder(args[0]);
		String inPath = binder.getLocal("InPath");
		String outPath = binder.getLocal("OutPath");
		String psPath = inPath;
		if ((inPath == null || !inPath.toLowerCase().endsWith(".ps")) && outPath != null)
		{
			psPath = StandIn.changeExtension(outPath, ".ps");
		}
		String msg;
		boolean isOk = false;
		if (psPath == null || !new File(psPath).isFile())
		{
			msg = "The PostScript file " + psPath + " does not exist.";
		}
		else if (outPath == null)
		{
			msg = "No output path was given.";
		}
		else
		{
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(new File(psPath).toPath(), StandardCharsets.ISO_8859_1))
			{
				int start = line.indexOf('(');
				int end = line.lastIndexOf(')');
				// Only lines that show one literal string give text, unlike a real distiller,
				// which runs the whole PostScript program.
				if (start >= 0 && end > start && (line.substring(end + 1).trim() + " ").startsWith("show "))
				{
					lines.add(unescape(line.substring(start + 1, end)));
				}
			}
			StandIn.writePdf(outPath, lines);
			isOk = true;
			msg = "The PostScript file " + psPath + " was converted to PDF.";
		}
		StandIn.writeResults(binder.getLocal("outputhdaFile"), isOk, msg, "pdf", "application/pdf", outPath);
	}

	/** Undoes the backslash escapes of a PostScript string. */
	protected static String unescape(String s)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
