/*
 * Resolves the filesystem path of a named path resource location. init passes the shared,
 * OS-specific and component directories to the script evaluator, so it should run before scripts
 * that refer to them. computePath tries the PathResourceLocations table first, then evaluates the
 * name as a script, and finally falls back to the shared OS bin directory plus the name. Table
 * entries are checked on disk according to their flags.
 */
package cymevik.convert;

import intradoc.common.EnvUtils;
import intradoc.common.FileUtils;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class PathUtils
{
  protected ConversionScriptEvaluator m_scriptEvaluator;

  public PathUtils(ConversionScriptEvaluator evaluator)
  {
    this.m_scriptEvaluator = evaluator;
  }

  public void init()
  {
    DataBinder data = new DataBinder();

    String sharedDir = SharedObjects.getEnvironmentValue("SharedDir");
    String osName = EnvUtils.getOSName();
    // sharedDir is concatenated without a separator, so it must end with a slash: "/srv/shared/"
    // with "linux" gives "/srv/shared/os/linux".
    String systemOsDir = sharedDir + "os/" + osName;
    String engineBinDir = systemOsDir + "/bin/";
    String systemLibDir = systemOsDir + "/lib/";
    String componentDir = SharedObjects.getEnvironmentValue("ComponentDir");

    data.putLocal("SharedDir", sharedDir);
    data.putLocal("SystemOsDir", systemOsDir);
    data.putLocal("EngineBinDir", engineBinDir);
    data.putLocal("ComponentDir", componentDir);
    data.putLocal("SystemLibDir", systemLibDir);
    data.putLocal("PLATFORM", osName);

    this.m_scriptEvaluator.appendToScriptCmds(data);
  }

  public String computePath(String prlName)
  {
    // Each later step runs only when the earlier one produced null.
    String path = getPathFromTable(prlName);
    if (path == null) {
      path = this.m_scriptEvaluator.evaluateScript(prlName);
    }
    if (path == null) {
      path = computeFallBackExeDir() + prlName;
    }
    return path;
  }

  public String getPathFromTable(String prlName)
  {
    String path = null;

    DataResultSet pathsTbl = SharedObjects.getTable("PathResourceLocations");

    // Column 0 holds the name, column 1 a script yielding the path, column 2 a comma-separated
    // flag list.
    Vector pathRow = pathsTbl.findRow(0, prlName);
    if (pathRow != null) {
      String exeDir = (String)pathRow.elementAt(1);
      path = this.m_scriptEvaluator.evaluateScript(exeDir);
      String flagList = (String)pathRow.elementAt(2);

      Properties flags = buildFlags(flagList);
      // Treated as invalid unless an ISDIR or ISFILE check succeeds.
      int checkPath = -16;
  
      if (isFlagSet("ISDIR", flags)) {
        path = FileUtils.directorySlashes(path);
  
        // Any nonzero result is treated as invalid below.
        checkPath = FileUtils.checkFile(path, false, false);
      } else if (isFlagSet("ISFILE", flags)) {
        path = FileUtils.fileSlashes(path);
        if (isFlagSet("ISEXE", flags)) {
          path = path + EnvUtils.getExecutableFileSuffix();
        }

        checkPath = FileUtils.checkFile(path, true, false);
      }
  
      // Rows with neither ISDIR nor ISFILE keep -16, so they always resolve to null.
      if (checkPath != 0) {
        SystemUtils.trace(null, "The path resource location '" + prlName + "' returned invalid path: " + path);
  
        path = null;
      }
    }
    return path;
  }

  protected boolean isFlagSet(String flag, Properties props)
  {
    // buildFlags stores keys uppercased, so flag lookup ignores case; an absent flag reads as
    // false.
    String val = props.getProperty(flag.toUpperCase());
    return StringUtils.convertToBool(val, false);
  }

  protected Properties buildFlags(String flagList)
  {
    Vector flags = StringUtils.parseArray(flagList, ',', ',');
    Properties props = new Properties();
    for (int u = 0; u < flags.size(); u++) {
      // "isdir, isexe" becomes keys ISDIR and ISEXE; a repeated flag just overwrites the same key.
      String type = ((String)flags.elementAt(u)).toUpperCase().trim();
      props.put(type, "1");
    }
    return props;
  }

  protected String computeFallBackExeDir()
  {
    String sharedDir = SharedObjects.getEnvironmentValue("SharedDir");
    // Same value as EngineBinDir in init.
    return sharedDir + "os/" + EnvUtils.getOSName() + "/bin/";
  }
}
