// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.provider.Providers;
import intradoc.provider.SocketIncomingProvider;
import intradoc.resource.ResourceUtils;
import intradoc.resource.TableMergeRule;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** Start-up steps of the server; the ones the refinery only calls as hooks do nothing here. */
public class IdcSystemLoader
{
	protected static IdcExtendedLoader m_extendedLoader;

	public static void setExtendedLoader(IdcExtendedLoader loader)
	{
		m_extendedLoader = loader;
	}

	public static void initComponentData()
	{
	}

	/** Every HDA file in the resources directory: each of its result sets becomes a shared table, then the merge rules run. */
	public static void loadComponentDataEx(boolean isServer) throws DataException, ServiceException
	{
		String resDir = DirectoryLocator.getResourcesDirectory();
		String[] files = new File(resDir).list();
		if (files == null)
		{
			throw new ServiceException("!csResourceDirMissing," + resDir);
		}
		Arrays.sort(files);
		for (String file : files)
		{
			if (file.endsWith(".hda"))
			{
				DataBinder binder = ResourceUtils.readDataBinder(resDir, file);
				for (Map.Entry<String, ResultSet> entry : binder.m_resultSets.entrySet())
				{
					SharedObjects.putTable(entry.getKey(), (DataResultSet)entry.getValue());
				}
			}
		}
		for (int i = 0; i < ComponentLoader.m_mergeRules.size(); i++)
		{
			TableMergeRule rule = (TableMergeRule)ComponentLoader.m_mergeRules.elementAt(i);
			DataResultSet from = SharedObjects.getTable(rule.m_fromTable);
			if (from != null)
			{
				DataResultSet to = SharedObjects.getTable(rule.m_toTable);
				if (to == null)
				{
					to = new DataResultSet();
					SharedObjects.putTable(rule.m_toTable, to);
				}
				to.merge(rule.m_column, from, false);
			}
		}
	}

	public static void loadIdocScriptExtensions()
	{
	}

	public static void initOSSettingsHelper()
	{
	}

	public static void loadServerProcessID()
	{
		SharedObjects.putEnvironmentValue("IdcProcessID", "" + ProcessHandle.current().pid());
	}

	public static void loadCustomEnvironmentValues()
	{
	}

	public static void computeWebPathEnvironment()
	{
		if (SharedObjects.getEnvironmentValue("HttpRelativeWebRoot") == null)
		{
			SharedObjects.putEnvironmentValue("HttpRelativeWebRoot", "/refinery/");
		}
	}

	public static void configureAppObjects()
	{
	}

	public static void publishStaticWebFiles()
	{
	}

	/** The provider and connection classes come from the settings named in each row, else the row's default. */
	public static void initSystemSocketProvider(String[][] providerClassKeys) throws ServiceException
	{
		String[] classes = new String[providerClassKeys.length];
		for (int i = 0; i < providerClassKeys.length; i++)
		{
			classes[i] = SharedObjects.getEnvironmentValue(providerClassKeys[i][0]);
			if (classes[i] == null)
			{
				classes[i] = providerClassKeys[i][2];
			}
		}
		try
		{
			SocketIncomingProvider provider = (SocketIncomingProvider)Class.forName(classes[0]).getDeclaredConstructor().newInstance();
			provider.init(classes[1]);
			Providers.addProvider("SystemServerSocket", provider);
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServiceException("!csProviderUnableToCreate," + classes[0], e);
		}
	}

	public static void loadProviderConfiguration()
	{
	}

	public static void loadProviders()
	{
	}

	/** Creates every directory of the key map; one that cannot be made stops the start. */
	public static void validateStandardDirectories() throws ServiceException
	{
		for (int i = 0; i < DirectoryLocator.m_keyDirMap.length; i++)
		{
			String dir = DirectoryLocator.getDirectory(DirectoryLocator.m_keyDirMap[i][0]);
			FileUtils.checkOrCreateDirectory(dir, 5);
			FileUtils.validateDirectory(dir, "!csDirectoryNotWritable," + dir);
		}
	}

	public static void loadPageBuilderConfig()
	{
	}

	/** The services table: name, class, comma-separated actions and the role a caller needs (empty for none). */
	public static void loadServiceData() throws ServiceException
	{
		DataResultSet services = SharedObjects.getTable("RefineryServices");
		if (services == null)
		{
			throw new ServiceException("!csUnableToLoadTable,RefineryServices");
		}
		for (services.first(); services.isRowPresent(); services.next())
		{
			ServiceData data = new ServiceData();
			data.init(services.getStringValueByName("serviceName"), services.getStringValueByName("serviceClass"),
				services.getStringValueByName("serviceActions"), services.getStringValueByName("serviceAccess"));
			ServiceData.putService(data);
		}
	}

	public static void registerProviders()
	{
	}

	public static void cacheFileStoreProvider(Object obj)
	{
	}

	public static void startCacheMonitoring(Object obj)
	{
	}
}
