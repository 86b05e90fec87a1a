/*
 * Boots the refinery server as a manager. init runs an ordered startup: it loads configuration,
 * prepares the vault and conversion temp directories, runs RefSystemLoader, and loads service data
 * and providers. It then settles the system locale, rebuilds the page list, loads cached subject
 * tables and replaces the conversion tables with typed copies. Failures inside init are collected
 * into m_errorMsg and surface as a ServiceException after shared connections are released.
 * serviceStart, startIncomingQueueMonitor and startConvertedQueueMonitor are separate entry points
 * for providers, the up-time timer, user setup and the two queue monitors.
 */
package cymevik.server;

import cymevik.agent.AgentManager;
import cymevik.data.CommonData;
import cymevik.data.DocumentConversions;
import cymevik.data.DocumentConversionsSteps;
import cymevik.queue.PostConvertedRefineryQueueProcessor;
import cymevik.server.subjects.RefineryUserMetaDataSubjectCallback;

import intradoc.common.FileUtils;
import intradoc.common.IdcLocale;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.configpage.ConfigPageUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.provider.Providers;
import intradoc.refinery.RefineryUtils;
import intradoc.resource.ResourceLoader;
import intradoc.server.DataLoader;
import intradoc.server.IdcManagerBase;
import intradoc.server.IdcServerOutput;
import intradoc.server.IdcServerThread;
import intradoc.server.IdcSystemConfig;
import intradoc.server.IdcSystemLoader;
import intradoc.server.LegacyDirectoryLocator;
import intradoc.server.PageHandlerService;
import intradoc.server.PageMergerData;
import intradoc.server.ProfileCache;
import intradoc.server.ServiceData;
import intradoc.server.SubjectManager;
import intradoc.server.subject.SchemaSubjectCallback;
import intradoc.server.subject.UserMetaOptListsSubjectCallback;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * This class instantiates the Refinery server Manager.
 */
public class RefServerManager extends IdcManagerBase{
	/**
	 * get thread count
	 * @return the thread count
	 */
	protected int getThreadCount()
	{
		// Reports the live count kept by IdcServerThread, not a value held by this manager.
		return IdcServerThread.getCount();
	}

	/**
	 * get intradoc service display name
	 * @return the intradoc service display name
	 */
	public String getServiceDisplayName()
	{
		return "IDC Refinery Service";
	}

	/**
	 * Initializes the services
	 * @throws DataException
	 * @throws ServiceException
	 */
	@Override
	public void init() throws DataException, ServiceException
	{
		try
		{
		  IdcServerOutput.init();

		  RefDirectoryLocator.init();
		  IdcSystemConfig.loadInitialConfig();

		  IdcSystemConfig.loadAppConfigInfo();

		  // These flags are written to the shared environment before RefSystemLoader.init runs, so
		  // they are already present during component and provider loading.
		  SharedObjects.putEnvironmentValue("LoadRefinery", "1");
		  SharedObjects.putEnvironmentValue("IsAutoProviderMonitor", "1");
		  // Set up the temp objects folder.

		  String vaultDir = LegacyDirectoryLocator.getVaultDirectory();
		  // Creates the vault directory if absent, then checks that it is accessible; a failure
		  // raises the csUnableToAccessVault message, which the catch below records.
		  FileUtils.checkOrCreateDirectory(vaultDir, 99);
		  FileUtils.validateDirectory(vaultDir, "!csUnableToAccessVault");

		  String tempDir = SharedObjects.getEnvironmentValue("VaultTempDir");
		  if (tempDir == null)
		  {
			// Without a VaultTempDir setting, conversions use a ~convert/ subfolder; vaultDir is
			// joined directly, so it needs a trailing separator, e.g. /data/vault/ gives
			// /data/vault/~convert/.
			tempDir = vaultDir + "~convert/";
		  }
		  FileUtils.checkOrCreateDirectory(tempDir, 99);
		  // DataBinder temporary files go to this directory from here on, and the file counter
		  // start is set only once the directory is known.
		  DataBinder.setTemporaryDirectory(tempDir);
		  DataBinder.setFileCounterStart();

		  // IDC Initializer.
		  RefSystemLoader.init(true);

		  // Runs the extended loader's hook before cached tables load; it relies on
		  // RefSystemLoader.init above having set m_refExtendedLoader.
		  RefSystemLoader.m_refExtendedLoader.extraBeforeCacheLoadInit();

		  // Check standard dirs.
		  IdcSystemLoader.validateStandardDirectories();
		  CommonData.init();

		  IdcSystemLoader.loadPageBuilderConfig();
		  IdcSystemLoader.loadServiceData();
		  IdcSystemLoader.registerProviders();
		  IdcSystemLoader.cacheFileStoreProvider(null);


		  // Set default system locale if not set in the environment.
		  String serverLocale = SharedObjects.getEnvironmentValue("SystemLocale");
		  // The locale is chosen in this order: the SystemLocale environment value, then the JVM
		  // default locale mapped through the LanguageLocaleMap table, then the SystemLocale entry
		  // from LocaleResources, then English-US. The result is written back so later code reads
		  // a single value.
		  if (serverLocale == null)
		  {
			Locale locale = Locale.getDefault();
			DataResultSet drset = SharedObjects.getTable("LanguageLocaleMap");
			if (drset != null && locale != null)
			{
			  serverLocale = ResourceLoader.computeLocale(locale, drset);
			}
		  }
		  if (serverLocale == null)
		  {
			IdcLocale locale = LocaleResources.getLocale("SystemLocale");
			serverLocale = locale.m_name;
		  }
		  if (serverLocale == null)
		  {
			serverLocale = "English-US";
		  }
		  SharedObjects.putEnvironmentValue("SystemLocale", serverLocale);

		  // Runs the page handler's GetPageList function with IsRebuild set, rebuilding the page
		  // list at startup; the service has no workspace and reports to System.err.
		  DataBinder binder = new DataBinder();
		  binder.putLocal("PageFunction", "GetPageList");
		  binder.putLocal("IsRebuild", "1");
		  PageHandlerService pageHandlerService = new PageHandlerService();
		  pageHandlerService.init(null, System.err, binder, new ServiceData());
		  pageHandlerService.createHttpImplementor();

		  // Find locale to use with the page handler.
		  IdcLocale theLocale = LocaleResources.getLocale(serverLocale);
		  // A locale name unknown to LocaleResources falls back to English-US with utf-8 page
		  // encoding.
		  if (theLocale == null)
		  {
			theLocale = LocaleResources.getLocale("English-US");
			theLocale.m_pageEncoding = "utf-8";
		  }
		  pageHandlerService.setCachedObject("PageLocale", theLocale);
		  pageHandlerService.executePageService();

		  loadCachedTables();

		  // Start cache monitoring.
		  IdcSystemLoader.startCacheMonitoring(null);

		  initRefinerySystemData();
		}
		catch (Exception e)
		{
		  // Every failure is recorded in m_errorMsg. A ServiceException is rethrown at once, while
		  // any other exception is dumped and then thrown below as a new ServiceException built
		  // from the message.
		  m_errorMsg = ServiceException.getFullErrorMessage(e);
		  if (e instanceof ServiceException)
		  {
			throw (ServiceException)e;
		  }
		  SystemUtils.dumpException(null, e);
		}
		finally
		{
		  // Runs on both success and failure, and releases shared provider connections only when
		  // the manager has a workspace.
		  if (m_workspace != null)
		  {
			Providers.releaseConnections();
		  }
		}

		if (m_errorMsg != null)
		{
		  throw new ServiceException(m_errorMsg);
		}
	}

	/**
	 * load cached table
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void loadCachedTables() throws DataException, ServiceException
	{
		DataLoader.translateExternalPublishedStrings();

	  // Keeps a shared list of subjects already loaded; it is created and stored on the first
	  // call, and later calls append to the same list.
	  Vector alreadyLoadedSubjects =
		(Vector)SharedObjects.getObject("globalObjects", "alreadyLoadedSubjectsList");
	  if (alreadyLoadedSubjects == null)
	  {
		alreadyLoadedSubjects = new Vector();
		SharedObjects.putObject("globalObjects", "alreadyLoadedSubjectsList", alreadyLoadedSubjects);
	  }

	  SchemaSubjectCallback schemaSubjectCallback = new SchemaSubjectCallback();
	  schemaSubjectCallback.setWorkspace(null);
	  schemaSubjectCallback.refresh("schema");
	  // Only schema is recorded in the list; the metadata subject is refreshed but not added.
	  alreadyLoadedSubjects.addElement("schema");

	  RefineryUserMetaDataSubjectCallback metaDataCallback = new RefineryUserMetaDataSubjectCallback();
	  metaDataCallback.setWorkspace(null);
	  metaDataCallback.refresh("metadata");

	  UserMetaOptListsSubjectCallback usermetaoptCallback = new UserMetaOptListsSubjectCallback();
	  // The option-lists callback is only registered here, not refreshed, unlike schema and
	  // metadata.
	  SubjectManager.registerCallback("usermetaoptlists", usermetaoptCallback);

	  ProfileCache.init();
	  PageMergerData.init();
	  // Components get the initSubjects filter after profiles and page merger data are ready, with
	  // the refinery extended loader passed as the filter context.
	  PluginFilters.filter("initSubjects", null, null, RefSystemLoader.m_refExtendedLoader);
	}

	/**
	 * Initializes the refinery system data.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 * @throws IOException
	 */
	protected void initRefinerySystemData() throws ServiceException, DataException, IOException
	{
			// Switches off the search indexer and refinery queue monitor thread startup in the
			// environment before the conversion tables and system options load.
			SharedObjects.putEnvironmentValue("SearchIndexerEngineName","none");
			SharedObjects.putEnvironmentValue("StartRefineryQueueMonitorThreads", "0");
			// get document conversions definitions
			loadConversionTables();
			ConfigPageUtils.loadConfigurationOptions();
			RefineryUtils.initRefinerySystemOptions();

			OSEnvronmentUtils osEnvUtils = new OSEnvronmentUtils();
			osEnvUtils.bootstrapRefineryEnvironment();
	}

	/**
	 * Loads all conversion tables from resources
	 * @throws DataException
	 */
	protected void loadConversionTables() throws DataException
	{
		DataResultSet drset = null;
		// Each of the three tables must already be loaded from resources; a missing one throws
		// DataException with csUnableToLoadTable naming it. A table that is found is copied into a
		// typed DocumentConversions or DocumentConversionsSteps object and stored back under the
		// same name, replacing the plain result set.
		drset = SharedObjects.getTable("UtilityConversions");
		if (drset == null)
		{
			String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null,
							"UtilityConversions");
			throw new DataException(msg);
		}
		DocumentConversions utilityConversionDefs = new DocumentConversions();
		utilityConversionDefs.copy(drset);
		SharedObjects.putTable("UtilityConversions", utilityConversionDefs);

		drset = SharedObjects.getTable("DocumentConversions");
		if (drset == null)
		{
			String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null, "DocumentConversions");
			throw new DataException(msg);
		}
		DocumentConversions conversionDefs = new DocumentConversions();
		conversionDefs.copy(drset);
		SharedObjects.putTable("DocumentConversions", conversionDefs);

		drset = SharedObjects.getTable("ConversionSteps");
		if (drset == null)
		{
			String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null, "ConversionSteps");
			throw new DataException(msg);
		}
		DocumentConversionsSteps stepsTable = new DocumentConversionsSteps();
		stepsTable.copy(drset);
		SharedObjects.putTable("ConversionSteps", stepsTable);
	}

	/**
	 * Invoked just before monitor threads are started.
	 *   @param numArgs number of command line args
	 *   @param pArgs the array of command line args
	 *
	 */
	public void serviceStart(int numArgs, int pArgs) throws DataException, ServiceException
	{
		// Providers start first, then the up-time timer is named and started, so the measured up
		// time begins before user initialization.
		startProviders();
		m_serverStartTime.init("Server Up Time");

		// Mark start time.
		m_serverStartTime.start();

		RefUserServiceUtils.initUser();
	}

	/**
	 * Start the Refinery incoming subscription queue monitor
	 *
	 * @throws ServiceException
	 * @throws IOException
	 */
	public void startIncomingQueueMonitor() throws ServiceException, IOException
	{
		// Each call initializes AgentManager and then starts all of its incoming queue monitors.
		AgentManager.init();
		AgentManager.startAllIncomingQueueMonitors();
	}

	/**
	 * Start the Refinery converted files queue monitor
	 *
	 * @throws ServiceException
	 */
	public void startConvertedQueueMonitor() throws ServiceException
	{
		// Each call creates a new processor and starts its monitor.
		PostConvertedRefineryQueueProcessor convertedQueueMonitor = new PostConvertedRefineryQueueProcessor();
		convertedQueueMonitor.startQueueMonitor();
	}
}
