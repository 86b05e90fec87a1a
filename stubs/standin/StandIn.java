// Shared helper for the stand-ins of the external converter programs: path fixing, HDA results and simple PDF writing.
package standin;

import intradoc.data.DataBinder;
import intradoc.resource.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandIn
{
	/** Turns old DOS style separators into forward slashes; null stays null. */
	public static String fixPath(String path)
	{
		return path == null ? null : path.replace('\\', '/');
	}

	/** The path with its extension (after the last dot of the file name) replaced by ext, e.g. ".ps". */
	public static String changeExtension(String path, String ext)
	{
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ext;
	}

	/** Reads an HDA file, fixing the paths of the usual exchange values. */
	public static DataBinder readBinder(String path) throws Exception
	{
		File file = new File(fixPath(path));
		DataBinder binder = ResourceUtils.readDataBinder(file.getAbsoluteFile().getParent(), file.getName());
		String[] keys = { "InPath", "OutPath", "outputhdaFile" };
		for (int i = 0; i < keys.length; i++)
		{
			binder.putLocal(keys[i], fixPath(binder.getLocal(keys[i])));
		}
		return binder;
	}

	/** Writes the results HDA; on failure the extension, format and result path are left empty. */
	public static void writeResults(String hdaPath, boolean isOk, String msg, String ext, String format,
		String resultPath) throws Exception
	{
		if (hdaPath == null)
		{
			System.err.println("No results file (outputhdaFile) was given.");
			System.exit(1);
		}
		DataBinder results = new DataBinder();
		results.putLocal("ErrorStatusCode", isOk ? "1" : "-1");
		results.putLocal("LastErrorDescription", msg);
		results.putLocal("OutExtension", isOk ? ext : "");
		results.putLocal("OutFormat", isOk ? format : "");
		results.putLocal("ResultFilePath", isOk ? resultPath : "");
		File file = new File(hdaPath);
		ResourceUtils.serializeDataBinder(file.getAbsoluteFile().getParent(), file.getName(), results, true, false);
	}

	/** Writes a minimal PDF 1.4 file of Helvetica text, 50 lines a page, with a correct xref table. */
	public static void writePdf(String path, List<String> lines) throws IOException
	{
		int numPages = Math.max(1, (lines.size() + 49) / 50);
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < numPages; p++)
		{
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		addObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
		addObject(pdf, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + numPages + " >>");
		addObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int p = 0; p < numPages; p++)
		{
			StringBuilder text = new StringBuilder("BT\n/F1 10 Tf\n14 TL\n50 750 Td\n");
			for (int i = p * 50; i < Math.min(lines.size(), (p + 1) * 50); i++)
			{
				text.append('(').append(pdfEscape(lines.get(i))).append(") '\n");
			}
			text.append("ET\n");
			addObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
				+ (5 + 2 * p) + " 0 R >>");
			addObject(pdf, offsets, "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
		{
			pdf.append(String.format("%010d 00000 n \n", off));
		}
		pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
			.append(xref).append("\n%%EOF\n");
		File out = new File(path);
		if (out.getAbsoluteFile().getParentFile() != null)
		{
			out.getAbsoluteFile().getParentFile().mkdirs();
		}
		OutputStream os = new FileOutputStream(out);
		try
		{
			os.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		finally
		{
			os.close();
		}
	}

	private static void addObject(StringBuilder pdf, List<Integer> offsets, String body)
	{
		offsets.add(pdf.length());
		pdf.append(offsets.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
	}

	/** Escapes a line for a PDF literal string, keeping it to single-byte Latin-1 characters. */
	public static String pdfEscape(String s)
	{
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' || c == '(' || c == ')')
			{
				buf.append('\\').append(c);
			}
			else if (c < ' ')
			{
				buf.append(c == '\t' ? "    " : " ");
			}
			else
			{
				buf.append(c > 0xff ? '?' : c);
			}
		}
		return buf.toString();
	}
}
