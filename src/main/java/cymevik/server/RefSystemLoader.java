package cymevik.server;

import cymevik.data.RefineryVersionInfo;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.Log;
import intradoc.common.ReportProgress;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.ActiveState;
import intradoc.server.ComponentLoader;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcSystemLoader;
import intradoc.server.PluginFilterLoader;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.Features;
import intradoc.shared.LogInfo;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedLoader;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * utility system Loader class
 *
 */
public class RefSystemLoader {
	protected static RefExtendedLoader m_refExtendedLoader = null;
	protected static ExecutionContext m_cxt = new ExecutionContextAdaptor();
	/**
	 * Progress lines are written to direct output. For example, p=3 and t=8 gives 37.5 plus 0.5,
	 * so 38 is shown as "(38%)". When t is 0 or less, no percentage is written.
	 */
	public static ReportProgress m_progress = new ReportProgress() {
		public void reportProgress(int type, String msg, float p, float t) {
			msg = LocaleResources.localizeMessage(msg, m_cxt);
			SystemUtils.traceDirectToOutput(null, msg);
			if (t > 0.0f) {
				double percent = (p / t) * 100.0f + 0.5; // round
				SystemUtils.traceDirectToOutput(null, " ("+(int)percent+"%)");
			}
			SystemUtils.traceDirectToOutput(null, "");
		}
	};


	/**
	 * loads the configuration data, config and services
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void init(boolean hasSocketProvider) throws DataException, ServiceException
	{
		// Create the refinery extended loader used for the component initialization.
		m_refExtendedLoader = (RefExtendedLoader) ComponentClassFactory.createClassInstance("RefExtendedLoader",
				"cymevik.server.RefExtendedLoader",
				"!csCustomInitializerConstructionError");

		// The extended loader is registered before the component and config steps, so
		// IdcSystemLoader calls its hooks during those steps.
		IdcSystemLoader.setExtendedLoader(m_refExtendedLoader);
		RefDirectoryLocator.initLocalization();

		// Initialize Refinery Core Features
		initRefineryCoreFeaturesTable();

		finishInit(hasSocketProvider);
	}

	/**
	 * Initialize providers, run components, configuration for services, directories
	 * @param hasSocketProvider
	 * 			has socket provider configuration
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void finishInit(boolean hasSocketProvider)
			throws DataException, ServiceException
	{
		// Initialize logging info.
		initLogInfo();

		// Component loading is quiet when there is no socket provider.
		ComponentLoader.m_quiet = !hasSocketProvider;

		RefDirectoryLocator.loadRefineryMergeRules();
		IdcSystemLoader.initComponentData();

		String failOnError = SharedObjects.getEnvironmentValue("FailOnComponentLoadError");
		boolean failOnErrorBoolean = StringUtils.convertToBool(failOnError, false);

		// An explicit FailOnComponentLoadError controls this. If it is unset, loading fails only
		// when a socket provider exists. Only the first error returned by the enumeration is
		// thrown, and its order is unspecified.
		if (failOnErrorBoolean || (hasSocketProvider && (failOnError == null)))
		{
			// Fail on the first component load error.
			Hashtable errors = (Hashtable) SharedObjects.getObject("Errors", "ComponentLoader");
			if (errors!= null )
			{
				if (errors.size() > 0)
				{
					Enumeration en = errors.keys();
					String componentName = (String) en.nextElement();
					DataException anError = (DataException) errors.get(componentName);
					throw new ServiceException(anError);
				}
			}
		}
		// Providers have to exist before component data loads, since the component resources rely
		// on the provider.
		initRefineryProviders(hasSocketProvider);

		// Load the Components resource files that create application sections
		// that define the pages, services and other content by importing
		// the definitions. The provider is set up by this time.
		IdcSystemLoader.loadComponentDataEx(true);
		SharedLoader.configureComponentTracing();

		// Load IdocScript extensions
		IdcSystemLoader.loadIdocScriptExtensions();

		IdcSystemLoader.initOSSettingsHelper();

		// Solve server process id.
		IdcSystemLoader.loadServerProcessID();

		DataResultSet secureKeys = SharedObjects.getTable("SecureEnvironmentKeys");
		// This relies on SecureEnvironmentKeys being present and having a "key" column; otherwise
		// the index lookup or the loop fails.
		int keyIndex = ResultSetUtils.getIndexMustExist(secureKeys, "key");
		for (secureKeys.first(); secureKeys.isRowPresent(); secureKeys.next())
		{
			String key = secureKeys.getStringValue(keyIndex);
			SharedObjects.addSecureEnvironmentKey(key);
		}
		// The secure keys are registered before the custom environment values load, so those keys
		// are already known as secure when their values come in.
		IdcSystemLoader.loadCustomEnvironmentValues();

		// Compute the web root and web local directory.
		IdcSystemLoader.computeWebPathEnvironment();

		// Load the active state profile.
		ActiveState.load();

		IdcSystemLoader.configureAppObjects();

		// Publish information about web files.
		IdcSystemLoader.publishStaticWebFiles();


		registerSystemFilters();

		// The refinery hook runs before the general config hook, and both run after the filters
		// are registered.
		m_refExtendedLoader.extraAfterRefineryInit();

		m_refExtendedLoader.extraAfterConfigInit();
	}

	/**
	 * Initialize or reinitialize logging info.
	 *
	 * @throws ServiceException
	 */
	public static void initLogInfo() throws ServiceException
	{
		  LogInfo logs = new LogInfo();
		  logs.init();
		  SharedObjects.putTable(LogInfo.m_tableName, logs);

		  // Set up the log trace information.
		  String logDir = DirectoryLocator.getLogDirectory();
		  // Missing log directories are created and prepared for locks before Log is pointed at
		  // IdcRefLog.htm.
		  FileUtils.checkOrCreateDirectoryPrepareForLocks(logDir, 5, true);
		  Log.setDefaultLogInfo(logDir, "IdcRefLog.htm",
								"refinery", "Inbound Refinery");

		  String msg;
		  // A missing PageCharset is not fatal; the warning names the Java system encoding that
		  // pages will fall back to.
		  if (SharedObjects.getEnvironmentValue("PageCharset") == null)
		  {
			msg = LocaleUtils.encodeMessage("csPageCharacterSetIsUndefined", null,
				FileUtils.m_javaSystemEncoding);
			String outputMsg =
			  LocaleResources.localizeMessage(msg, null);
			SystemUtils.trace("system", outputMsg);
			SystemUtils.warn(null, msg);
		  }
	}

	/**
	 * Initialize Providers
	 * @param hasSocketProvider
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void initRefineryProviders(boolean hasSocketProvider)
			throws DataException, ServiceException
	{
	  if (hasSocketProvider) {
		// Create runtime socket provider from environment configured options
		String[][] providerClassKeys = {
			{ "SystemIncomingProviderClass", "ProviderClass",
			  "cymevik.provider.RefineryIncomingProvider" },
			{ "SystemIncomingProviderConnection", "ProviderConnection",
			  "intradoc.provider.SocketIncomingConnection" }
		};
		IdcSystemLoader.initSystemSocketProvider(providerClassKeys);
	  }

	  IdcSystemLoader.loadProviderConfiguration();
	  IdcSystemLoader.loadProviders();
	}

	/**
	 * register system filters
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected static void registerSystemFilters() throws DataException, ServiceException
	{
		DataBinder filterBinder = new DataBinder();
		filterBinder.addResultSet("RefineryFilters", SharedObjects.getTable("RefineryFilters"));
		Vector list = PluginFilterLoader.cacheFilters(filterBinder, "RefineryFilters");
		PluginFilters.registerFilters(list);
	}

	/**
	 * Initialize Refinery Core Features
	 */
	protected static void initRefineryCoreFeaturesTable()
	{
	    String REFINER_CORE_FEATURE_NAME = "Refinery";

	    DataResultSet refineryFeatures = SharedObjects.getTable("RefineryCoreFeatures");
	    if (refineryFeatures == null) {
	    	refineryFeatures = new DataResultSet(new String[] {"idcFeatureName", "idcFeatureVersion", "idcFeatureLevel", "idcComponentName"});
	    }
	    else {
	    	// An existing "Refinery" row is found by the first column and deleted, so after the
	    	// add there is only ever one Refinery row.
	    	Vector match = refineryFeatures.findRow(0, REFINER_CORE_FEATURE_NAME);
 	    	if (match != null) {
	    		refineryFeatures.deleteCurrentRow();
	    	}
	    }
	    Vector row = new Vector();
	    row.add(REFINER_CORE_FEATURE_NAME);
	    row.add(RefineryVersionInfo.getRefineryVersionLable());
	    row.add(RefineryVersionInfo.getRefineryVersionLevel());
	    // Every row added here uses the "Default" component name.
	    row.add("Default");
	    refineryFeatures.addRow(row);

	    // The table is stored before Features registers it, so SharedObjects and the runtime
	    // features see the same rows.
	    SharedObjects.putTable("RefineryCoreFeatures", refineryFeatures);
	    // register Refinery core features for runtime
	    Features.registerFromResultSet(refineryFeatures, null);
	}
}
