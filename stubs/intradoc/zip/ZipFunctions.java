// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.zip;

import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFunctions
{
	public static final String[] ZIP_FILE_COLUMNS = { "zipEntryName", "filePath" };

	/** Builds a zip with one entry per row: the entry name in column 0, the source file path in column 1. */
	public static void createZipFile(String zipPath, DataResultSet files) throws ServiceException
	{
		File zipFile = new File(zipPath);
		File parent = zipFile.getAbsoluteFile().getParentFile();
		parent.mkdirs();
		try
		{
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try
			{
				for (int r = 0; r < files.getNumRows(); r++)
				{
					Vector row = files.getRowValues(r);
					out.putNextEntry(new ZipEntry((String)row.elementAt(0)));
					InputStream in = new FileInputStream((String)row.elementAt(1));
					try
					{
						copyStream(in, out);
					}
					finally
					{
						in.close();
					}
					out.closeEntry();
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csZipCreateError," + zipPath, e);
		}
	}

	public static void extractZipFiles(String zipPath, String dir) throws ServiceException
	{
		extract(zipPath, dir, null, true);
	}

	/** Extracts only the named entries (matched exactly or ignoring case); existing files are kept unless overwrite. */
	public static void extractZipFilesEx(String zipPath, String dir, Vector entryNames, boolean overwrite)
		throws ServiceException
	{
		extract(zipPath, dir, entryNames, overwrite);
	}

	private static void extract(String zipPath, String dir, Vector entryNames, boolean overwrite)
		throws ServiceException
	{
		try
		{
			File base = new File(dir).getCanonicalFile();
			String basePath = base.getPath() + File.separator;
			ZipFile zip = new ZipFile(zipPath);
			try
			{
				for (Enumeration e = zip.entries(); e.hasMoreElements();)
				{
					ZipEntry entry = (ZipEntry)e.nextElement();
					String name = entry.getName();
					if (entryNames != null && !isListed(entryNames, name))
					{
						continue;
					}
					File target = new File(base, name).getCanonicalFile();
					if (!target.getPath().startsWith(basePath) && !target.equals(base))
					{
						throw new ServiceException("!csZipEntryOutsideDir," + name);
					}
					if (entry.isDirectory())
					{
						target.mkdirs();
						continue;
					}
					if (!overwrite && target.exists())
					{
						continue;
					}
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					try
					{
						OutputStream out = new FileOutputStream(target);
						try
						{
							copyStream(in, out);
						}
						finally
						{
							out.close();
						}
					}
					finally
					{
						in.close();
					}
				}
			}
			finally
			{
				zip.close();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csZipExtractError," + zipPath, e);
		}
	}

	private static boolean isListed(Vector entryNames, String name)
	{
		for (int i = 0; i < entryNames.size(); i++)
		{
			String listed = (String)entryNames.elementAt(i);
			if (name.equals(listed) || name.equalsIgnoreCase(listed))
			{
				return true;
			}
		}
		return false;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
	}
}
