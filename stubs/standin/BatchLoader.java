// Stand-in for the external web spider and batch loader program: lists a web's pages, then records them as loaded.
package standin;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

public class BatchLoader
{
	protected static Vector<Pattern> m_patterns = new Vector<Pattern>();
	protected static DataResultSet m_files = new DataResultSet(new String[] { "filePath", "fileName", "fileSize" });

	public static void main(String[] args) throws Exception
	{
		boolean isSpider = false;
		String dir = null;
		String hdaPath = null;
		String collection = "";
		String includes = "*";
		for (String arg : args)
		{
			String key = arg.length() >= 2 ? arg.substring(0, 2).toUpperCase() : "";
			String value = StandIn.fixPath(arg.length() > 2 ? arg.substring(2) : "");
			if (arg.equalsIgnoreCase("/spider"))
			{
				isSpider = true;
			}
			else if (key.equals("/D"))
			{
				dir = value;
			}
			else if (key.equals("/N"))
			{
				hdaPath = value;
			}
			else if (key.equals("/C"))
			{
				collection = value;
			}
			else if (key.equals("/I"))
			{
				includes = value;
			}
		}
		if (hdaPath == null)
		{
			System.err.println("No batch file was given (/N<hdapath>).");
			System.exit(1);
		}
		File hda = new File(hdaPath).getAbsoluteFile();
		if (isSpider)
		{
			if (dir == null || !new File(dir).isDirectory())
			{
				System.err.println("The spider directory " + dir + " does not exist.");
				System.exit(1);
			}
			for (String glob : includes.split(","))
			{
				String regex = ("\\Q" + glob.trim() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
				m_patterns.addElement(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
			}
			walk(new File(dir));
			DataBinder binder = new DataBinder();
			binder.putLocal("spiderDir", dir);
			binder.putLocal("collection", collection);
			binder.addResultSet("SpiderFiles", m_files);
			ResourceUtils.serializeDataBinder(hda.getParent(), hda.getName(), binder, true, false);
			System.out.println("Spider found " + m_files.getNumRows() + " files in " + dir);
			return;
		}
		if (!hda.isFile())
		{
			System.err.println("The batch file " + hda + " does not exist.");
			System.exit(1);
		}
		ResultSet rs = ResourceUtils.readDataBinder(hda.getParent(), hda.getName()).getResultSet("SpiderFiles");
		int count = 0;
		Writer w = new FileWriter(new File(hda.getParentFile(), "update.qdt"), true);
		try
		{
			for (boolean isRow = rs != null && rs.first(); isRow; isRow = rs.next())
			{
				// Each file only gets a line in update.qdt, unlike a real batch loader, which
				// checks the files into the server.
				w.write("loaded " + rs.getStringValueByName("filePath") + "\n");
				count++;
			}
		}
		finally
		{
			w.close();
		}
		System.out.println("Batch loader loaded " + count + " files from " + hda);
	}

	protected static void walk(File dir)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		Arrays.sort(children);
		for (File child : children)
		{
			if (child.isDirectory())
			{
				walk(child);
				continue;
			}
			for (Pattern p : m_patterns)
			{
				if (p.matcher(child.getName()).matches())
				{
					Vector row = new Vector();
					row.addElement(child.getPath().replace('\\', '/'));
					row.addElement(child.getName());
					row.addElement(Long.toString(child.length()));
					m_files.addRow(row);
					break;
				}
			}
		}
	}
}
