package cymevik.server;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataSerializeUtils;
import intradoc.resource.ResourceLoader;
import intradoc.resource.ResourceUtils;
import intradoc.resource.TableMergeRule;
import intradoc.serialize.DataBinderSerializer;
import intradoc.server.ComponentLoader;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcSystemConfig;
import intradoc.shared.SharedLoader;
import intradoc.shared.SharedObjects;

import java.util.Properties;

/**
 * Contains mappings containing the directories under the IntradocDir.
 * There are default ones as well as mappings to the new ones.
 */
public class RefDirectoryLocator
{
  /**
   * Map the access to the keys to where there really are.
   */
  public static final String[][] m_refineryServerDirMap =
  {
    { "WeblayoutDir", "weblayout/" },
    { "WebLogDir", "$WeblayoutDir/groups/secure/logs/" },
    { "BinDir", "bin/" },
    { "VaultDir", "vault/" },
    { "TempDir", "$VaultDir/~temp/" },
    { "ConfigDir", "config/" },
    { "QueueDir", "queue/" },
    { "DataDir", "data/" },
    { "SubjectsDir", "$DataDir/subjects/" },
    { "ProviderDir", "$DataDir/providers/" },
    { "SharedDir", "shared/" },
    { "UserProfilesDir", "$DataDir/users/profiles" },
    { "ComponentDir", "custom/" }
  };

  /**
   * Map the Refinery tables into the server tables.
   * { refineryTable, serverTable, column, loadOrder }
   */
  public static final String[][] m_refineryTableMergeRules =
  {
    { "RefineryTemplates", "IntradocTemplates", "name", "1" },
    { "RefineryScriptExtensions", "IdocScriptExtensions", "name", "1" },
    { "RefineryPublishedStaticFiles", "PublishedStaticFiles", "class", "1" }
  };

  /** Default directory mappings overriding base product - IntradocDir is assumed. */
  protected static String[][] DEFAULTS =
  {
    { "BinDir", "bin/" },
    { "ConfigDir", "config/" },
    { "DataDir", "data/" },
    { "ScriptDir", "script/" }
  };
  /** Mappings between short key and long key (actual directory name) used in the product installation. */
  protected static Properties m_directories = null;

  /**
   * Initialize the Directory Locator and the default directory mappings.
   */
  public static void init()
  {
    // The locator's key map is replaced globally, so every later DirectoryLocator lookup resolves
    // through the refinery map.
    DirectoryLocator.m_keyDirMap = RefDirectoryLocator.m_refineryServerDirMap;
    m_directories = new Properties(); // Make the defaults

    for(int i = 0; i < DEFAULTS.length; i++)
    {
      m_directories.put(DEFAULTS[i][0], DEFAULTS[i][1]);
    }
  }

  /**
   * Get the config directory. Call this method to ensure the default is over-ridable by the
   * service data.
   *
   * @param serverData the server data may hold a ConfigDir override of the
   * configuration directory.
   * @exception DataException invalid variables
   */
  public static String getConfigDir(DataBinder serverData)
        throws DataException
  {
    String idcDir = serverData.get("IntradocDir");

    // Look for the override
    String retVal = serverData.getLocal("ConfigDir");

    if(retVal == null)
    {
      // The default is the installation directory plus the relative entry, e.g. IntradocDir
      // "/idc/" gives "/idc/config/"; it needs init() to have run first, and IntradocDir must end
      // with a separator.
      retVal = idcDir + (String)m_directories.get("ConfigDir");
    }
    return retVal;
  }

  /**
   * Get the bin directory. Call this method to ensure the default is over-ridable by the
   * service data.
   *
   * @param serverData the server data may hold a BinDir override of the
   * bin directory.
   * @exception DataException invalid variables
   */
  public static String getBinDir(DataBinder serverData)
        throws DataException
  {
    String idcDir = serverData.get("IntradocDir");

    // Look for the override
    String retVal = serverData.getLocal("BinDir");

    if(retVal == null)
    {
      // Same rule as the config directory: a local BinDir override wins, otherwise IntradocDir
      // plus "bin/".
      retVal = idcDir + (String)m_directories.get("BinDir");
    }
    return retVal;
  }

  /**
   * Get the application's data directory based on the service data passed in.
   * @param serverData the server data, where the service data are stored that will
   * ultimately reflect the environment properly.
   *
   * @exception DataException invalid variables
   */
  public static String getAppDataDirectory(DataBinder serverData)
        throws DataException
  {
    String idcDir = serverData.get("IntradocDir");

    // Look for the override
    String retVal = serverData.getLocal("DataDir");
    if(retVal == null)
    {
      // A local DataDir override wins, otherwise IntradocDir plus "data/".
      retVal = idcDir + (String)m_directories.get("DataDir");
    }
    return retVal;
  }

  /**
   * Initialize Localization.
   *
   * @exception DataException If the tracing has problems.
   * @exception ServiceException If there is an ecoding problem.
   */
  protected static void initLocalization()
    throws DataException, ServiceException
  {
    // Initialize as HDA for embedded objects
    DataSerializeUtils.setDataSerialize(new DataBinderSerializer());

    String resDir = DirectoryLocator.getResourcesDirectory();
    String dataDir = DirectoryLocator.getAppDataDirectory();

    // Tracing is separate
    String configDataDir = dataDir + "config/";
    // Tracing is configured only when the data config directory exists; if it is absent this step
    // is skipped.
    if(FileUtils.checkFile(configDataDir, false, false) == 0)
    {
      DataBinder tracing = new DataBinder();
      ResourceUtils.serializeDataBinder(configDataDir, "tracing.hda", tracing, false, false);
      SharedLoader.configureTracing(tracing);
    }

    // If the encoding resource is not found in the resource directory, use the
    // resources under the server shared directory.
    if(FileUtils.checkFile(resDir + "std_encoding.htm", true, false) == 0)
    {
      // The local resource directory is used.
    }
    else
    {
      // Fallback used when std_encoding.htm is not in the local resources directory.
      resDir = SharedObjects.getEnvironmentValue("ServerSharedDir");
      resDir += "config/resources/";
    }

    SharedObjects.putEnvironmentValue("DefaultApplicationName", "ibr");

    // Add "dr" (document refinery) to the search list
    String localeLoadList = SharedObjects.getEnvironmentValue("ExtraResourcePrefixes");

    // A list already holding the prefix "dr" is left unchanged.
    if(localeLoadList == null || ("," + localeLoadList + ",").indexOf(",dr,") == -1)
    {
      String newList = "dr";
      if(localeLoadList != null && localeLoadList.length() > 0)
      {
        // Existing prefixes come first, e.g. "x" becomes "x,dr".
        newList = localeLoadList + "," + newList;
      }
      SharedObjects.putEnvironmentValue("ExtraResourcePrefixes", newList);
    }

    // The encoding map and system encoding are loaded before the localization strings, which are
    // read using them.
    IdcSystemConfig.loadEncodingMap(resDir);
    IdcSystemConfig.loadSystemEncodingInfo();
    ResourceLoader.loadLocalizationStrings(resDir, dataDir);
    IdcSystemConfig.configLocalization();
  }

  /**
   * Add the Refinery table merge rules to the component loader.
   */
  protected static void loadRefineryMergeRules()
  {
    for(int i = 0; i < m_refineryTableMergeRules.length; i++)
    {
      String from = m_refineryTableMergeRules[i][0];
      String to = m_refineryTableMergeRules[i][1];
      String column = m_refineryTableMergeRules[i][2];
      String sOrder = m_refineryTableMergeRules[i][3];
      // The load order column must hold an integer string or parsing throws.
      int loadOrder = Integer.parseInt(sOrder);
      TableMergeRule rule = new TableMergeRule(from, to, column, loadOrder);
      // Rules are appended each call, so calling this twice registers duplicates.
      ComponentLoader.m_mergeRules.addElement(rule);
    }
  }
}
