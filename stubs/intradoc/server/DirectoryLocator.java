// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.FileUtils;
import intradoc.shared.SharedObjects;

/** Directories of the instance, each ending in '/': a setting wins, else the key map under IntradocDir. */
public class DirectoryLocator
{
	/** Rows of { key, path }; a path is relative to IntradocDir and may start with $OtherKey. */
	public static String[][] m_keyDirMap = new String[0][];

	static String getDirectory(String key)
	{
		String dir = SharedObjects.getEnvironmentValue(key);
		if (dir == null)
		{
			for (int i = 0; i < m_keyDirMap.length; i++)
			{
				if (m_keyDirMap[i][0].equals(key))
				{
					dir = m_keyDirMap[i][1];
					if (dir.startsWith("$"))
					{
						int end = dir.indexOf('/');
						dir = getDirectory(dir.substring(1, end)) + dir.substring(end + 1);
					}
					else
					{
						dir = SharedObjects.getEnvironmentValue("IntradocDir") + dir;
					}
				}
			}
		}
		return FileUtils.directorySlashes(dir);
	}

	public static String getAppDataDirectory()
	{
		return getDirectory("DataDir");
	}

	/** Holds one directory per agent, with its queues and job directories. */
	public static String getDocConversionDirectory()
	{
		return getDirectory("QueueDir");
	}

	public static String getLogDirectory()
	{
		return getDirectory("WebLogDir");
	}

	public static String getLogDirectory(String name)
	{
		return getLogDirectory() + name + "/";
	}

	public static String getResourcesDirectory()
	{
		return SharedObjects.getEnvironmentValue("IntradocDir") + "resources/";
	}

	public static String getUserPublishCacheDir()
	{
		return getAppDataDirectory() + "users/";
	}

	/** The web root as the sending server's URLs show it, such as "/refinery/". */
	public static String getWebRoot(boolean isRelative)
	{
		String root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
		return (root == null) ? "/" : root;
	}
}
