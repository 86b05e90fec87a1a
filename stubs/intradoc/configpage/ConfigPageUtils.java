// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.configpage;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The option files that configuration pages save, in data/config/: a .cfg file of settings or an
 * .hda file of settings and tables. Saved and loaded options go into the shared environment and
 * tables, so the next job uses them.
 */
public class ConfigPageUtils
{
	public static String getOptionsDir()
	{
		return DirectoryLocator.getAppDataDirectory() + "config/";
	}

	/** Every saved option file applied to the shared environment and tables; returns all their settings. */
	public static Properties loadConfigurationOptions() throws ServiceException
	{
		Properties all = new Properties();
		String[] files = new File(getOptionsDir()).list();
		if (files != null)
		{
			Arrays.sort(files);
			for (String file : files)
			{
				if (file.endsWith(".cfg") || file.endsWith(".hda"))
				{
					all.putAll(loadConfigOptions(file));
				}
			}
		}
		return all;
	}

	/** The settings of one saved option file, applied to the shared environment and tables. */
	public static Properties loadConfigOptions(String file) throws ServiceException
	{
		String dir = getOptionsDir();
		Properties props = new Properties();
		if (file.endsWith(".hda"))
		{
			DataBinder binder = ResourceUtils.readDataBinder(dir, file);
			props.putAll(binder.getLocalData());
			for (Map.Entry<String, ResultSet> entry : binder.m_resultSets.entrySet())
			{
				SharedObjects.putTable(entry.getKey(), (DataResultSet)entry.getValue());
			}
		}
		else
		{
			try
			{
				FileUtils.loadProperties(props, dir + file);
			}
			catch (IOException e)
			{
				throw new ServiceException("!csConfigOptionsNotFound," + dir + file, e);
			}
		}
		for (String key : props.stringPropertyNames())
		{
			SharedObjects.putEnvironmentValue(key, props.getProperty(key));
		}
		return props;
	}

	/** Writes the settings named in order (all of them when order is null) and applies the file. */
	public static void saveConfigOptions(String file, Properties props, Vector order) throws ServiceException
	{
		Vector keys = (order != null) ? order : new Vector(new java.util.TreeSet(props.stringPropertyNames()));
		Properties saved = new Properties();
		try (BufferedWriter w = FileUtils.openDataWriter(getOptionsDir() + file))
		{
			for (int i = 0; i < keys.size(); i++)
			{
				String key = (String)keys.elementAt(i);
				String value = props.getProperty(key);
				if (value != null && !saved.containsKey(key))
				{
					saved.put(key, value);
					w.write(escape(key, true) + "=" + escape(value, false));
					w.newLine();
				}
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csConfigOptionsNotSaved," + file, e);
		}
		loadConfigOptions(file);
	}

	public static void saveConfigOptions(String file, DataBinder binder, Vector order) throws ServiceException
	{
		ResourceUtils.serializeDataBinder(getOptionsDir(), file, binder, true, false);
		loadConfigOptions(file);
	}

	protected static String escape(String s, boolean isKey)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '\\' || (isKey && (ch == '=' || ch == ':' || ch == ' ')) || (i == 0 && ch == ' '))
			{
				out.append('\\');
			}
			out.append(ch == '\n' ? "\\n" : ch == '\r' ? "\\r" : String.valueOf(ch));
		}
		return out.toString();
	}
}
