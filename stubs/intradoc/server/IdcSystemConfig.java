// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/** Reads bin/intradoc.cfg and config/config.cfg into the shared environment. */
public class IdcSystemConfig
{
	public static void loadInitialConfig() throws ServiceException
	{
		String binDir = SystemUtils.getBinDir();
		Properties props = loadConfigFile(binDir + "/intradoc.cfg");
		String idcDir = props.getProperty("IntradocDir");
		if (idcDir == null)
		{
			throw new ServiceException("!csIntradocDirNotDefined," + binDir + "/intradoc.cfg");
		}
		File dir = new File(idcDir);
		if (!dir.isAbsolute())
		{
			dir = new File(binDir, idcDir);
		}
		try
		{
			props.put("IntradocDir", FileUtils.directorySlashes(dir.getCanonicalPath()));
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
		props.put("BinDir", FileUtils.directorySlashes(binDir));
		putAll(props);
	}

	/**
	 * The settings of config/config.cfg (a relative ...Dir or ...Directory setting is taken from
	 * IntradocDir), then every directory of the key map that no setting names.
	 */
	public static void loadAppConfigInfo() throws ServiceException
	{
		String idcDir = SharedObjects.getEnvironmentValue("IntradocDir");
		if (new File(idcDir + "config/config.cfg").exists())
		{
			Properties props = loadConfigFile(idcDir + "config/config.cfg");
			for (String key : props.stringPropertyNames())
			{
				String value = props.getProperty(key).trim();
				if ((key.endsWith("Dir") || key.endsWith("Directory")) && value.length() > 0 && !new File(value).isAbsolute())
				{
					props.put(key, FileUtils.directorySlashes(new File(idcDir + value).toPath().normalize().toString()));
				}
			}
			putAll(props);
		}
		for (int i = 0; i < DirectoryLocator.m_keyDirMap.length; i++)
		{
			String key = DirectoryLocator.m_keyDirMap[i][0];
			SharedObjects.putEnvironmentValue(key, DirectoryLocator.getDirectory(key));
		}
	}

	/** The encoding map is a plain HDA file whose tables become shared tables. */
	public static void loadEncodingMap(String resDir) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		if (ResourceUtils.serializeDataBinder(resDir, "std_encoding.htm", binder, false, false))
		{
			for (Map.Entry<String, intradoc.data.ResultSet> entry : binder.m_resultSets.entrySet())
			{
				SharedObjects.putTable(entry.getKey(), (DataResultSet)entry.getValue());
			}
		}
	}

	public static void loadSystemEncodingInfo()
	{
		if (SharedObjects.getEnvironmentValue("FileEncoding") == null)
		{
			SharedObjects.putEnvironmentValue("FileEncoding", "UTF8");
		}
	}

	public static void configLocalization()
	{
	}

	protected static Properties loadConfigFile(String path) throws ServiceException
	{
		Properties props = new Properties();
		try
		{
			FileUtils.loadProperties(props, path);
		}
		catch (IOException e)
		{
			throw new ServiceException("!csUnableToReadConfigFile," + path, e);
		}
		return props;
	}

	protected static void putAll(Properties props)
	{
		for (String key : props.stringPropertyNames())
		{
			SharedObjects.putEnvironmentValue(key, props.getProperty(key).trim());
		}
	}
}
