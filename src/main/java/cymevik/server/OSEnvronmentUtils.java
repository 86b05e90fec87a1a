package cymevik.server;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.PathUtils;
import cymevik.data.ConversionDataManager;

import intradoc.common.EnvUtils;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.Log;
import intradoc.common.NativeOsUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetFilter;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * OSEnvronmentUtils.
 * Provides internal service for administrative services to update
 * system environment, as defined by defined service results.
 */
public class OSEnvronmentUtils
{
  /** The utilities class to inspect and set different env settings. */
  protected NativeOsUtils m_utils;

  /** Script evaluator. */
  protected ConversionScriptEvaluator m_scriptEval;

  /**
   * Default Constuctor
   */
  public OSEnvronmentUtils()
  {
  }

  /**
   * Initialize the server environment from the configured settings.
   */
  public void bootstrapRefineryEnvironment() throws ServiceException
  {
    // Initialize the configuration values
    init();

    // Apply the configured environment settings
    DataResultSet envSettings = SharedObjects.getTable("OsEnvironmentSettings");
    updateCurrentEnvironment(envSettings);
  }

  /**
   * Perform last-moment changes to current environment.
   * The input properties are merged into the script evaluator. Only the
   * settings whose esOverRide value contains a script token
   * ('<$name$>') naming a key of the input properties are applied again;
   * such settings marked ADDIFNOTSET are forced.
   */
  public void updateRefineryEnvironment(Properties updateProp)
    throws ServiceException
  {
    // Initialize the configuration values, with provided properties
    init();

    // Merged after init() so the caller's values win over the refreshed configuration when scripts
    // are evaluated.
    m_scriptEval.mergerToBinder(updateProp);

    DataResultSet envSettings = SharedObjects.getTable("OsEnvironmentSettings");

    // Filter out environments to update
    DataResultSet envUpdate = new DataResultSet();
    final Properties props = updateProp;
    ResultSetFilter rFilter = new ResultSetFilter()
    {
      /**
       * Filter environment updates based on whether or not the script
       * token of the override value can be found in the props.
       * Returns 1 to include the row, 0 to skip it.
       */
      public int checkRow(String name, int curNumRows, Vector row)
      {
        // Check if the script token is in my updateProp
        int startTok = name.indexOf("<$");
        if(startTok >= 0)
        {
          // The search starts past "<$"; a token with no closing "$>" gives -1 and makes substring
          // throw.
          int endTok = name.indexOf("$>", startTok + 1);
          // For "<$Foo$>" the token read is "Foo", which is then looked up among the update keys.
          String scriptTok = name.substring(startTok + 2, endTok);
          if(props.containsKey(scriptTok))
          {
            String esUpdateType = (String)row.elementAt(2);
            // Settings affected by the update must overwrite values set at bootstrap, so "add if
            // not set" is raised to a forced update.
            if(esUpdateType.indexOf("ADDIFNOTSET") >= 0)
            {
              // This changes the copied row; the shared settings table keeps its own flag.
              row.set(2, "ADDFORCE");
            }
            return 1;
          }
        }
        return 0;
      }
    };
    // The filter receives each row's esOverRide value as its name argument.
    envUpdate.copyFiltered(envSettings, "esOverRide", rFilter);
    updateCurrentEnvironment(envUpdate);
  }

  /**
   * Initialize association environment for service execution.
   */
  protected void init() throws ServiceException
  {
    m_utils = new NativeOsUtils();
    ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
    // A fresh evaluator and utils object are made on every call, so values merged earlier do not
    // carry over.
    m_scriptEval = new ConversionScriptEvaluator(cxt);
    PathUtils engPathUtils = new PathUtils(m_scriptEval);
    engPathUtils.init();

    // Now add the script evaluator to the context
    cxt.setCachedObject("ConversionScriptEvaluator", m_scriptEval);

    // Refresh to set the configuration values to the script evaluator
    ConversionDataManager convData = new ConversionDataManager(cxt);
    // Configuration is pushed into the evaluator that was cached on the context above, so the
    // cache must be set first.
    convData.refreshConfigurationData();
  }

  /**
   * Change the environment of OS, by var name, and value.
   * From the table results containing:
   * esType: envSetting - env variable set.
   *         winRegistrySetting - windows registry set.
   * esName: The full name of the env variable
   * esDefault: The default value when esOverRide evaluates to empty
   * esOverRide: The script giving the value to set.
   * esUpdateType: Identifies types of updation to happen.
   *         - APPEND: New value is appended to the current value.
   *         - ADDIFNOTSET: Env value is updated by esDefault, only if not
   *           set already.
   *         - ADDFORCE: In all cases, override value with esDefault.
   *         and one or more of.
   *         REG_PATH: This applies to windows registry settings. This
   *           indicates that the value is a path, and OS specific
   *           separator is used.
   *         REG_STRING: This applies to windows registry settings. This
   *           indicates that the value is a string value.
   *         REG_DWORD: This applies to windows registry settings. This
   *           indicates that the value is a DWORD value.
   */
  protected void updateCurrentEnvironment(DataResultSet envSettings)
  {
    if(envSettings == null || envSettings.getNumRows() <= 0)
    {
      return;
    }

    boolean isRegistySupport = m_utils.isWindowsRegistrySupported();

    // Iterate through the settings and apply them
    for(int i = 0; i < envSettings.getNumRows(); ++i)
    {
      // columns are esType, esName, esUpdateType, esDefault, esOverRide
      Vector row = envSettings.getRowValues(i);
      String esType = (String)row.elementAt(0);
      String esName = (String)row.elementAt(1);
      String esUpdateType = (String)row.elementAt(2);
      Properties updateFlags = buildUpdateFlags(esUpdateType);
      String esDefault = (String)row.elementAt(3);
      String esOverRide = (String)row.elementAt(4);

      // Always store system env variables
      if(esType.equalsIgnoreCase("envSetting"))
      {
        // esOverRide takes precedence; esDefault is evaluated only when the override gives null or
        // an empty string.
        String newVal = m_scriptEval.evaluateScriptEx(esOverRide, true);
        if(newVal == null || newVal.length() == 0)
        {
          newVal = m_scriptEval.evaluateScript(esDefault);
        }
        if(newVal != null)
        {
          boolean forced = true;
          if(isFlagSet("APPEND", updateFlags))
          {
            String curVal = m_utils.getEnv(esName);
            // With no current value nothing is prefixed; otherwise the OS path separator joins old
            // and new, e.g. "/a" plus "b" gives "/a:b" on Unix.
            String sysVal = (curVal == null) ? "" : curVal + EnvUtils.getPathSeparator();
            newVal = sysVal + EnvUtils.convertPathToOSConventions(newVal);
            forced = true;
          }
          else if(isFlagSet("ADDIFNOTSET", updateFlags))
          {
            // Applies only when the variable is unset; setEnv keeps any existing value.
            forced = false;
          }
          else if(isFlagSet("ADDFORCE", updateFlags))
          {
            forced = true;
          }
          setEnv(esName, newVal, forced);
        }
      }

      // Store windows registry info only if support exist
      else if(isRegistySupport
           && esType.equalsIgnoreCase("winRegistrySetting"))
      {
        // These could have slashes in them, which are invalid
        String regKey = FileUtils.windowsSlashes(esName);
        // Registry values come only from esDefault; esOverRide is not used for this type.
        String regVal = m_scriptEval.evaluateScript(esDefault);
        // Without a REG_ flag the type stays null and is passed on as such.
        String regType = null;
        // The type is taken from the flags
        if(isFlagSet("REG_PATH", updateFlags))
        {
          regVal = FileUtils.windowsSlashes(regVal);
          regType = "string";
        }
        else if(isFlagSet("REG_STRING", updateFlags))
        {
          regType = "string";
        }
        else if(isFlagSet("REG_DWORD", updateFlags))
        {
          regType = "dword";
        }
        boolean forced = true;
        // This is a special case - we append to the current value
        if(isFlagSet("APPEND", updateFlags))
        {
          String curVal = m_utils.getRegistryValue(regKey);
          if(curVal != null)
          {
            // As in the env case, the path separator goes between the current and the new value.
            regVal = curVal + EnvUtils.getPathSeparator() + EnvUtils.convertPathToOSConventions(regVal);
          }
          forced = true;
        }
        else if(isFlagSet("ADDIFNOTSET", updateFlags))
        {
          forced = false;
        }
        else if(isFlagSet("ADDFORCE", updateFlags))
        {
          forced = true;
        }
        setRegistry(regKey, regVal, regType, forced);
      }
    }
  }

  /**
   * Build update flags from <code>esUpdateType</code> env variable
   * from defined service results.
   * The <code>esUpdateType</code> has on more of:
   * Types of updation to happen:
   * - APPEND: New value is appended to the current value.
   * - ADDIFNOTSET: Env value is updated by esDefault, only if not
   *   set already.
   * - ADDFORCE: In all cases, override value with esDefault.
   *   and one or more of.
   * REG_PATH: This applies to windows registry settings. This
   *   indicates that the value is a windows path.
   * REG_STRING: This applies to windows registry settings. This
   *   indicates that the value is a string value.
   * REG_DWORD: This applies to windows registry settings. This
   *   indicates that the value is a DWORD value.
   * Caution: This method builds the properties from the string,
   * <code>updateTypeList</code> and returns the properties. The
   * property has key as the upper-cased flag and whose value is "1".
   * So, be caution when modifying this code.
   * @param updateTypeList the csv list of update types.
   * @return the properties for set flags
   */
  protected Properties buildUpdateFlags(String updateTypeList)
  {
    // Flags are comma separated and compared upper-cased and trimmed, so " append" matches APPEND.
    Vector updateV = StringUtils.parseArray(updateTypeList, ',', ',');
    Properties updateTypeProps = new Properties();
    for(int u = 0; u < updateV.size(); u++)
    {
      String type = (String)updateV.elementAt(u);
      type = type.toUpperCase().trim();
      updateTypeProps.put(type, "1");
    }
    return updateTypeProps;
  }

  /**
   * Check if the specified flag is set using the properties.
   */
  protected boolean isFlagSet(String flag, Properties props)
  {
    String val = props.getProperty(flag.toUpperCase());
    return StringUtils.convertToBool(val, false);
  }

  /**
   * Set the registry key with the passed values.
   * @param regKey the key for the registry name
   * @param regVal the value to store in the registry
   * @param regType the type of the registry value, can be null
   * @param force whether or not to force an update
   */
  protected void setRegistry(String regKey, String regVal, String regType, boolean force)
  {
    String curVal = m_utils.getRegistryValue(regKey);
    // An existing value is kept unless forced; a missing key is always written.
    if(curVal != null && force == false)
    {
      SystemUtils.trace("ref-config", "Registry key not changed key '" + regKey +
          "' not changed, set to: '" + curVal + "'");
      return;
    }

    // They want to force the value
    long rc = m_utils.setRegistryValue(regKey, regVal, regType);

    String msg;
    // A return code of zero means success; any other value is turned into a logged error message.
    if(rc == 0L)
    {
      msg = "setting registry key \"" + regKey + "\" to \"" + regVal + "\"";
    }
    else
    {
      msg = m_utils.getErrorMessage((int)rc);
      msg = LocaleUtils.encodeMessage("csUnableToSetRegistryEntry", msg,
                                      regKey, regVal);
      Log.error(msg);
    }
    SystemUtils.trace("ref-config", msg);
  }

  /**
   * Set an environment variable.
   * The data may be null or empty.
   * @param env the env variable
   * @param data value for the variable
   * @param force if true, force the process to over ride
   */
  protected void setEnv(String env, String data, boolean force)
  {
    // Null or empty data never clears a variable; the call only records a trace.
    if(data == null || data.length() <= 0)
    {
      SystemUtils.trace("ref-config", "System variable '" + env +
          "' not changed, nothing to set");
      return;
    }

    // Lets look for the variable
    String org = m_utils.getEnv(env);
    // An unset variable is written even when force is false.
    if(org == null || force)
    {
      // They want to force the value
      m_utils.setEnv(env, data);
      SystemUtils.trace("ref-config", "System variable '" + env +
          "' updated to: '" + data + "'");
    }
    else if(org != null)
    {
      // Value is not null
      SystemUtils.trace("ref-config", "System variable '" + env +
          "' not changed, set to: '" + org + "'");
    }
  }

  /**
   * Version info.
   */
  public Object idcVersionInfo(Object factory)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 52825 $";
  }

}
