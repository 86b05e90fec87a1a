/*
 * Handlers behind the refinery configuration pages. Load handlers read a Properties object cached
 * as "CurrentConfigOptions-<group>" and add entries to it for the page. Save handlers read a
 * cached "CustomConfigPostParams-<group>" array (properties, key order and, for JAWS, the config
 * file name) and rewrite the values before they are written. Timeout and conversion settings are
 * instead built from the request binder and shared tables, then saved to their own files with
 * ConfigPageUtils. The name#min/#max/#factor keys written by saveTimeoutOptions are the same keys
 * that loadTimeoutData reads back.
 */
package cymevik.server;

import cymevik.data.DocumentConversions;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.configpage.ConfigPageService;
import intradoc.configpage.ConfigPageUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class RefineryConfig extends ConfigPageService
{
  /**
   * Turns the comma-separated PrimaryWebviewable value into one "1" entry per name, so that each
   * listed option shows as checked; for example "pdf, tiff" gives pdf=1 and tiff=1.
   */
  public void loadWebViewableOptions()
  {
    Properties configData = (Properties)getCachedObject("CurrentConfigOptions-WebViewableOptions"); 
    String primaryWebviewable = configData.getProperty("PrimaryWebviewable");
    
    Vector v = StringUtils.parseArray(primaryWebviewable, ',', ',');
    for(int i = 0; i < v.size(); i++) {
      String str = (String)v.elementAt(i);
      str = str.trim();
      configData.put(str, "1");  
    }
  }

  public void saveWebViewableOptions()
  {
    // Element 0 holds the properties to be saved and element 1 the key order used when writing the
    // config file.
    Object[] params = (Object[])getCachedObject("CustomConfigPostParams-WebViewableOptions"); 
    Properties props = (Properties)params[0];
    Vector order = (Vector)params[1];
    
    // evaluate the selections from html options
    DataResultSet pwvSet = SharedObjects.getTable("PrimaryWebViewableOptions");
    List primaryWebviewable = new ArrayList(pwvSet.getNumRows());
    
    // The first column of each row is an option name. Names with no value in the request are
    // skipped, and only names whose value converts to true are kept.
    for (pwvSet.first(); pwvSet.isRowPresent(); pwvSet.next())
    {
      List row = pwvSet.getCurrentRowAsList();
      String viewable = (String)row.get(0);
      if (viewable == null || viewable.length() <= 0)
      {
        continue;
      }
      
      String curVal = m_binder.getAllowMissing(viewable);
      if (curVal == null || curVal.length() <= 0)
      {
        continue;
      }
      boolean enabled = StringUtils.convertToBool(curVal, false);

      if (enabled)
      {
        primaryWebviewable.add(viewable);
      }
    }
    
    
    // trim off last comma, if applicable, while building out the string
    String primaryWebviewableStr = "";
    // Each name is appended with a trailing comma and the last comma is then cut off, so
    // ["pdf","tiff"] gives "pdf,tiff". With no names selected the value stays "".
    if (primaryWebviewable.size() > 0)
    {
      for (int i = 0; i < primaryWebviewable.size(); i++)
      {
        String str = (String)primaryWebviewable.get(i);
        primaryWebviewableStr = primaryWebviewableStr + str + ",";
      }
      // trim final comma off
      primaryWebviewableStr = primaryWebviewableStr.substring(0, primaryWebviewableStr.length() - 1);
    }
    
    props.put("PrimaryWebviewable", primaryWebviewableStr);
    // add this field to the front of the order Vector so it shows up in the cfg file
    order.add(0, "PrimaryWebviewable");
  }

  /**
   * The configured path takes precedence over the environment value. A checkFile result of 0 means
   * the executable was found, and then the page is left unchanged.
   */
  public void checkThumbnailEngines()
  {
    Properties configData = (Properties)getCachedObject("CurrentConfigOptions-ThumbnailOptions"); 
    String alchemyPath = configData.getProperty("ImageAlchemyExePath");
    if (alchemyPath == null)
    {
      alchemyPath = SharedObjects.getEnvironmentValue("ImageAlchemyExePath"); 
    }
    
    // if we detect a valid alchemy path, all is fine: return quietly
    if (alchemyPath != null)
    {
      // check that the alchemy exe is valid
      int fileCheck = FileUtils.checkFile(alchemyPath, true, false);
      if (fileCheck == 0)
      {
        return;
      }
    }
    
    // if we have not yet returned, set ImageExport to true, and ImageAlchemy to false and disable editing of those checkboxes
    configData.put("UseImageExport", "1");
    configData.put("UseImageAlchemy", "0");
    configData.put("UseImageExport:disable", "1");
    configData.put("UseImageAlchemy:disable", "1");
  } // checkThumbnailEngines()

  /**
   * Removes each space-separated token starting with "-dP1." so the page shows only the user's own
   * parameters. The version token is appended again by saveJawsPostscriptOptions; for example "-a
   * -dP1.4 -b" becomes "-a -b".
   */
  public void cleanJawsPostscriptOptions() throws ServiceException, DataException
  {
    String extraJawsPSParams = m_binder.get("ExtraJawsPSParams");
    if (extraJawsPSParams != null && extraJawsPSParams.length() > 0)
    {
      // extraJawsPSParams separated by space
      Vector v = StringUtils.parseArray(extraJawsPSParams, ' ', ' ');
      String cleanExtraJawsPSParams = "";
      for (int i = 0; i < v.size(); i++)
      {
        String param = (String)v.elementAt(i);
        // remove JAWS PostScript options from params
        if (!param.startsWith("-dP1."))
        {
          cleanExtraJawsPSParams += " " + param;
        }
      }
      // populate this back into m_binder so shows up in HTML, not the submitted parameter
      m_binder.putLocal("ExtraJawsPSParams", cleanExtraJawsPSParams.trim());
    }
  }
  
  public void saveJawsPostscriptOptions() throws ServiceException, DataException, FileNotFoundException
  {
    Object[] params = (Object[])getCachedObject("CustomConfigPostParams-JawsDistillerOptions"); 
    Properties props = (Properties)params[0];
    Vector order = (Vector)params[1];
    String cfgFile = (String)params[2];
    
    String jawsPDFVersion = props.getProperty("JawsPDFVersion");
    
    DataResultSet jawsPDFVersionsSupported = SharedObjects.getTable("JawsPDFVersionsSupported");
    String versionParam = "";
    // Column 1 of each row holds the selectable version value and column 0 the parameter emitted
    // for it. The first match wins, and with no match versionParam stays "".
    for (int i = 0; i < jawsPDFVersionsSupported.getNumRows(); i++)
    {
      Vector row = jawsPDFVersionsSupported.getRowValues(i);
      String optValue = (String)row.elementAt(1);
      if (optValue.equals(jawsPDFVersion))
      {
        versionParam = (String)row.elementAt(0);
        break;
      }
    }

    // when saving configuration to a config file due to a page submission of
    // form parameters, we are saving to props, and then writing to disk
    String extraJawsPSParams = props.getProperty("ExtraJawsPSParams");
    // trim removes the separating space when either part is empty; for example "-a" plus an empty
    // versionParam gives "-a".
    if (extraJawsPSParams == null)
    {
      extraJawsPSParams = versionParam;
    }
    else
    {
      // extraJawsPSParams is space separated
      extraJawsPSParams += " " + versionParam;
    }
    props.put("ExtraJawsPSParams", extraJawsPSParams.trim());
    // add this field to the front of the order Vector so it shows up in the cfg file
    order.add(0, "ExtraJawsPSParams");
    
    // The config file name comes from element 2 of the posted parameters.
    ConfigPageUtils.saveConfigOptions(cfgFile, props, order);
  }

  public void loadTimeoutOptions() throws ServiceException
  {
    Properties toProps = loadTimeoutData();
    
    DataBinder toBinder = new DataBinder();
    toBinder.setLocalData(toProps);
    m_binder.merge(toBinder);
  }

  /**
   * For each TimeOutSettings row, three keys (name#min, name#max, name#factor) are saved from the
   * request's local data, in table order.
   */
  public void saveTimeoutOptions()
  throws ServiceException, FileNotFoundException
  {
    // create array of order
    Vector order = new Vector();
    DataResultSet timeoutTbl = SharedObjects.getTable("TimeOutSettings");
    for(int i = 0; i < timeoutTbl.getNumRows(); i++) {
        Vector row = timeoutTbl.getRowValues(i);
        String toName = (String)row.elementAt(0);
        order.addElement(toName+"#min");
        order.addElement(toName+"#max");
        order.addElement(toName+"#factor");
    }
    
    ConfigPageUtils.saveConfigOptions("timeout-options.cfg", m_binder.getLocalData(), order);
  }

  /**
   * Writes one row per known conversion, using form fields keyed by the web-safe conversion name
   * and by that name plus "_max". An unchecked conversion, which has no field, is stored as
   * "false".
   */
  public void saveConversionsAllowed()
  throws ServiceException, FileNotFoundException
  {
    DocumentConversions docConvTable = (DocumentConversions)SharedObjects.getTable("DocumentConversions");
    DataResultSet allowedConversions = new DataResultSet(new String[] { "drConversion", "NumberJobsAllowed", "JobIsAccepted" });
    
    for (int i = 0; i < docConvTable.getNumRows(); i++)
    {
      Vector row = docConvTable.getRowValues(i);
      String dConversion = (String)row.elementAt(0);
      Vector allowedRow = new Vector();
      String uiName = cleanConversionNameForWeb(dConversion);
      String numberJobsAllowed = m_binder.getLocal(uiName + "_max");
      String isAccepted = m_binder.getLocal(uiName);
      if (isAccepted == null)
      {
        isAccepted = "false";
      }

      allowedRow.add(dConversion);
      allowedRow.add(numberJobsAllowed);
      allowedRow.add(isAccepted);
      allowedConversions.addRow(allowedRow);
    }
    
    DataBinder allowedBinder = new DataBinder();
    // These three global settings default to "0" when they are absent from the request.
    String[] localDataToSave = new String[] { "MaxJobAllowedQueued", "RefineryBusyTimeSeconds", "VerboseMode" };
    for (int i = 0; i < localDataToSave.length; i++)
    {      
      String setting = localDataToSave[i];
      String val = m_binder.getLocal(setting);
      if (val == null)
      {
        val = "0";
      }
      allowedBinder.putLocal(setting, val);
    }
    
    allowedBinder.addResultSetDirect("AllowedConversions", allowedConversions);
    ConfigPageUtils.saveConfigOptions("notaccepted-conversions.hda", allowedBinder, null);
  }
    
  /**
   * Builds min, max and factor values for each TimeOutSettings row, where columns 2, 3 and 4 are
   * the defaults. If the saved cfg file cannot be loaded, the exception is only dumped in verbose
   * mode, and then every value comes from the table defaults.
   */
  public static Properties loadTimeoutData()
  {
    Properties toProps = new Properties();
    
    // Load user config binders first
    Properties cachedToProps = null;
    try {
      cachedToProps = ConfigPageUtils.loadConfigOptions("timeout-options.cfg");
    }
    catch(ServiceException nofile) {
      if(SystemUtils.m_verbose) {
        SystemUtils.dumpException(null, nofile);
      }
    }

    DataResultSet timeoutTbl = SharedObjects.getTable("TimeOutSettings");
    for(int i = 0; i < timeoutTbl.getNumRows(); i++) {
        Vector row = timeoutTbl.getRowValues(i);
        String toName = (String)row.elementAt(0);
        
        String toMin = (String)row.elementAt(2);
        String toMax = (String)row.elementAt(3);
        String toFactor = (String)row.elementAt(4);
        
        buildTimeoutData(toProps, cachedToProps, toName, "min", toMin);
        buildTimeoutData(toProps, cachedToProps, toName, "max", toMax);
        buildTimeoutData(toProps, cachedToProps, toName, "factor", toFactor);
    }
    return toProps;
  }
  
  /**
   * A saved non-empty value overrides the default. For example, a saved "Job#max"=600 gives 600,
   * while a saved empty value or no saved file gives defVal.
   */
  protected static void buildTimeoutData(Properties toProps, Properties cachedProps, String toName, String col, String defVal)
  {
    String name = toName+"#"+col;
    if (cachedProps != null)
    {
      String val = cachedProps.getProperty(name);
      if (val != null && val.length() > 0)
      {
        toProps.put(name, val);
      }
      else
      {
        toProps.put(name, defVal);
      }
    }
    else
    {
      toProps.put(name, defVal);
    }
  }
  
}
