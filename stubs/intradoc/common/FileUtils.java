// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class FileUtils
{
	public static String m_javaSystemEncoding = System.getProperty("file.encoding");

	private static Hashtable m_directoryLocks = new Hashtable();

	public static int checkFile(String path, boolean isFile, boolean checkWritable)
	{
		if (path == null)
		{
			return -16;
		}
		File f = new File(path);
		if (!f.exists())
		{
			return -16;
		}
		if (isFile ? !f.isFile() : !f.isDirectory())
		{
			return -24;
		}
		if (checkWritable && !f.canWrite())
		{
			return -19;
		}
		return 0;
	}

	/**
	 * In this stub maxLevels is ignored and every missing level of the path is created, unlike
	 * intradoc, which creates at most maxLevels missing levels.
	 */
	public static void checkOrCreateDirectory(String dir, int maxLevels) throws ServiceException
	{
		File f = new File(dir);
		if (!f.isDirectory() && !f.mkdirs() && !f.isDirectory())
		{
			throw new ServiceException("!csUnableToCreateDir," + dir);
		}
	}

	public static void checkOrCreateDirectoryPrepareForLocks(String dir, int maxLevels, boolean prepare)
		throws ServiceException
	{
		checkOrCreateDirectory(dir, maxLevels);
	}

	public static void validateDirectory(String dir, String errMsg) throws ServiceException
	{
		if (checkFile(dir, false, true) != 0)
		{
			throw new ServiceException(errMsg);
		}
	}

	/** The lock of a directory, shared by every caller in this process (queues included). */
	static ReentrantLock getDirectoryLock(String dir)
	{
		File f = new File(dir);
		String key;
		try
		{
			key = f.getCanonicalPath();
		}
		catch (IOException e)
		{
			key = f.getAbsolutePath();
		}
		synchronized (m_directoryLocks)
		{
			ReentrantLock lock = (ReentrantLock)m_directoryLocks.get(key);
			if (lock == null)
			{
				lock = new ReentrantLock();
				m_directoryLocks.put(key, lock);
			}
			return lock;
		}
	}

	/**
	 * In this stub the reservation is an in-process ReentrantLock held by the calling thread, so
	 * it does not keep other processes out, unlike intradoc, which reserves a directory with lock
	 * files on disk.
	 */
	public static void reserveDirectory(String dir)
	{
		getDirectoryLock(dir).lock();
	}

	public static void releaseDirectory(String dir)
	{
		ReentrantLock lock = getDirectoryLock(dir);
		if (lock.isHeldByCurrentThread())
		{
			lock.unlock();
		}
	}

	public static String directorySlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		path = path.replace('\\', '/');
		return (path.length() == 0 || path.endsWith("/")) ? path : path + "/";
	}

	public static String fileSlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		path = path.replace('\\', '/');
		while (path.length() > 1 && path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	public static String windowsSlashes(String path)
	{
		return (path == null) ? null : path.replace('/', '\\');
	}

	private static int lastSeparator(String path)
	{
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	public static String getDirectory(String path)
	{
		if (path == null)
		{
			return null;
		}
		int idx = lastSeparator(path);
		return (idx < 0) ? "" : path.substring(0, idx);
	}

	public static String getName(String path)
	{
		return (path == null) ? null : path.substring(lastSeparator(path) + 1);
	}

	public static String getExtension(String path)
	{
		String name = getName(path);
		if (name == null)
		{
			return null;
		}
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public static void copyFile(String src, String dst) throws ServiceException
	{
		try
		{
			File parent = new File(dst).getAbsoluteFile().getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			throw new ServiceException("!csUnableToCopyFile," + src + "," + dst, e);
		}
	}

	public static void deleteFile(String path)
	{
		if (path != null)
		{
			new File(path).delete();
		}
	}

	public static void deleteDirectory(File dir, boolean deleteContents) throws ServiceException
	{
		if (dir == null || (!dir.exists() && !Files.isSymbolicLink(dir.toPath())))
		{
			return;
		}
		if (deleteContents && dir.isDirectory() && !Files.isSymbolicLink(dir.toPath()))
		{
			File[] children = dir.listFiles();
			for (int i = 0; children != null && i < children.length; i++)
			{
				if (children[i].isDirectory() && !Files.isSymbolicLink(children[i].toPath()))
				{
					deleteDirectory(children[i], true);
				}
				else if (!children[i].delete())
				{
					throw new ServiceException("!csUnableToDeleteFile," + children[i].getPath());
				}
			}
		}
		if (!dir.delete() && dir.exists())
		{
			throw new ServiceException("!csUnableToDeleteDir," + dir.getPath());
		}
	}

	public static void loadProperties(Properties p, String path) throws IOException
	{
		Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
		try
		{
			p.load(r);
		}
		finally
		{
			r.close();
		}
	}

	public static BufferedReader openDataReader(String path) throws IOException
	{
		return new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
	}

	public static BufferedWriter openDataWriter(String path) throws IOException
	{
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
	}

	public static void closeFiles(OutputStream out, InputStream in)
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
		}
		catch (IOException ignore)
		{
		}
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException ignore)
		{
		}
	}
}
