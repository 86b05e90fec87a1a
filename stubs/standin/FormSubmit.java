// Stand-in for the external form submit program: prints a filled FDF form's template and field values as PostScript.
package standin;

import intradoc.data.DataBinder;
import intradoc.fdf.Fdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

public class FormSubmit
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: formsubmit <DocConverter.hda>");
			System.exit(1);
		}
		DataBinder binder = StandIn.readBinder(args[0]);
		String inPath = binder.getLocal("InPath");
		String outPath = binder.getLocal("OutPath");
		String psPath = outPath == null ? null : StandIn.changeExtension(outPath, ".ps");
		String msg;
		boolean isOk = false;
		try
		{
			msg = submit(inPath, psPath);
			isOk = msg == null;
		}
		catch (Exception e)
		{
			msg = "The form data file " + inPath + " could not be read: " + e.getMessage();
		}
		if (isOk)
		{
			msg = "The form data file " + inPath + " was printed to PostScript.";
		}
		StandIn.writeResults(binder.getLocal("outputhdaFile"), isOk, msg, "ps", "application/postscript", psPath);
	}

	/** Writes the PostScript file, returning null on success or the reason for failure. */
	protected static String submit(String inPath, String psPath) throws Exception
	{
		if (psPath == null)
		{
			return "No output path was given.";
		}
		Reader r = new InputStreamReader(new FileInputStream(inPath), StandardCharsets.UTF_8);
		Vector objects;
		try
		{
			objects = Fdf.read(r);
		}
		finally
		{
			r.close();
		}
		Properties fdf = null;
		for (Object obj : objects)
		{
			if (fdf == null && obj instanceof Properties && ((Properties)obj).get("/FDF") instanceof Properties)
			{
				fdf = (Properties)((Properties)obj).get("/FDF");
			}
		}
		if (fdf == null || !(fdf.get("/F") instanceof String))
		{
			return "The form data file " + inPath + " names no form template.";
		}
		String template = unescape((String)fdf.get("/F")).replace('\\', '/');
		if (!new File(template).isFile())
		{
			return "The form template " + template + " does not exist.";
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(psPath), StandardCharsets.ISO_8859_1);
		try
		{
			w.write("%!PS\n%%Pages: 1\n%%EndComments\n%%Page: 1 1\n/Helvetica findfont 10 scalefont setfont\n");
			w.write("72 750 moveto " + Fdf.postscriptString("Form template: " + template) + " show\n");
			int y = 736;
			Object fields = fdf.get("/Fields");
			for (Object field : fields instanceof Vector ? (Vector)fields : new Vector())
			{
				if (field instanceof Properties)
				{
					Properties props = (Properties)field;
					String line = unescape(String.valueOf(props.get("/T"))) + ": " + unescape(String.valueOf(props.get("/V")));
					w.write("72 " + y + " moveto " + Fdf.postscriptString(line) + " show\n");
					y -= 14;
				}
			}
			w.write("showpage\n%%EOF\n");
		}
		finally
		{
			w.close();
		}
		return null;
	}

	/** The text of a literal string "(...)" with \( \) \\ unescaped; other values are kept as they are. */
	protected static String unescape(String s)
	{
		if (!s.startsWith("(") || !s.endsWith(")"))
		{
			return s;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i < s.length() - 1; i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() - 1 && "()\\".indexOf(s.charAt(i + 1)) >= 0)
			{
				c = s.charAt(++i);
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
