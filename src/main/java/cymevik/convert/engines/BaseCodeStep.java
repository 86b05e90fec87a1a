package cymevik.convert.engines;

import cymevik.agent.AgentData;
import cymevik.convert.ConversionDriver;
import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.StepHandler;
import cymevik.convert.ThreadWaitManager;
import cymevik.data.CommonData;
import cymevik.data.ConversionResult;
import cymevik.data.StepData;
import cymevik.data.StepResult;
import cymevik.utils.DRErrors;
import cymevik.utils.DosFileUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.util.Properties;
import java.util.Vector;

/**
 * BaseCodeStep is the class that all ConversionEngine will extend.
 */

public class BaseCodeStep implements CodeStepDefinition
{
    /** The agent context. */
    public ExecutionContext m_cxt;
    /** The thread wait manager. */
    public ThreadWaitManager m_wait = null;
    /** Instance variable to point to the ConversionDefinition */
    public ConversionScriptEvaluator m_scriptEvaluator;
    /** Direct access to the agent data. */
    public AgentData m_agentData;
    /** Instance variable to point to the current document properties */
    public Properties m_convProps;
    /** Instance variable to point to the current step data. */
    public StepData m_stepData;
    /** Instance variable to point to the previous step results */
    public StepResult m_prevResult;
    /** Instance variable to point to the current step results */
    public StepResult m_stepResult;
    /** Instance variable to point to the results vector */
    public Vector m_stepsResultsVector;
    /** Common addition data field that can be shared by all steps. */
    public String m_additionalData = null;
    /** Common format for the file that is to be downloaded */
    public String m_format = null;
    /** Currently the only common item needed to be identified by all steps
    */
    public String m_convertedFile = null;
    /** For backwards compatiblity. */
    public final String m_dataExchangeFile = "DocConverter.hda";
    /** For backwards compatiblity. */
    public final String m_dataResultsFile = "DocConverterResults.hda";

    public BaseCodeStep()
    {
    //do nothing to start with
    }

    /**
     * Method used to initialize instance variables that will be used by all
     * of the steps.
     *
     */
    public void init(ExecutionContext cxt)
    {
        // The step reads the objects the driver cached in the context. "currentStepData" must be
        // present, because the step's own result is named after it below.
        m_cxt = cxt;
        m_wait = (ThreadWaitManager)m_cxt.getCachedObject("waitManager");
        m_scriptEvaluator = (ConversionScriptEvaluator)cxt.getCachedObject(
                                            "ConversionScriptEvaluator");
        m_agentData = (AgentData)m_cxt.getCachedObject("AgentData");
        m_convProps = (Properties)m_cxt.getCachedObject("currentDocProps");
        m_stepData = (StepData)m_cxt.getCachedObject("currentStepData");
        m_prevResult = (StepResult)m_cxt.getCachedObject(
                                                    "previousStepResults");
        // Each init starts a new result list with this step's own result first. Sub-step results
        // are appended after it, and the list is published under "resultVector".
        m_stepsResultsVector = new Vector();
        m_stepResult = new StepResult(m_stepData.m_name);
        m_stepsResultsVector.add(m_stepResult);
        m_cxt.setCachedObject("resultVector", m_stepsResultsVector);
    }

    /**
     * The name of the addon that this step requires.  The base step
     * returns null.
     */
    public String getAddonName()
    {
        return null;
    }

    /**
     * The version number of the addon that this step requires.  The base
     * step returns null.
     */
    public String getAddonVersion()
    {
        return null;
    }

    /**
     * Performs initialization required by the step.
     */
    public void initStep()
    {
        //Nothing for the base code step.
    }

    /**
     * This call will be invoked for all steps that needs to do the actual
     * convertion.  The results of the step are expected to be stored in
     * the results object as well as the output(s) if generated in log of
     * the step.
     */
    public void convert()
               throws Exception
    {
        //Nothing for the base code step.
    }

    /**
     * This call will load the default results into the StepResults object.
     * A missing result code (-99) is reported in the step log and trace.
     */
    public void loadResults()
    {
        // -99 marks a result code that was never set. It is logged and traced, and no results are
        // loaded for it.
        int result = m_stepResult.getResultCode();
        if(result==DRErrors.CONVERSION_RESULTS_NOT_SET)
          {
            String err = LocaleResources.getString(
                                    "csStepClassNoResultsError2", m_cxt,
                                    m_stepData.m_name);
            writeLogEntry(err);
            Report.trace(null, err, null);
          }
        // Only non-negative codes receive file results. A forced failure keeps the state it
        // already has. m_convertedFile and m_format are whatever convert() left in them.
        if (m_stepResult.getResultCode() > -1)
          {
            String ext = DosFileUtils.getFileExtension(m_convertedFile);
            m_stepResult.setResults(null, ext, m_format, m_convertedFile,
                                    DRErrors.CONVERSION_GEN_SUCCESS,
                                    m_additionalData);
          }
    }

    /**
     * Allow the external process to post the results of a steps execution
     * to the current result object.
     */
    public void writeLogEntry(String msg)
    {
        m_stepResult.appendLog(msg);
    }

    /**
     * Reports deprecated usage only.
     * @deprecated
     */
    protected void postLogEntry()
    {
        SystemUtils.reportDeprecatedUsage(
              "BaseCodeStep.postLogEntry() is deprecated because log entries are now automaticall moved to the log");
    }

    /**
     * This call will execute a subStep by name and append its results to
     * the accumulated step results.
     *
     * @throws Exception
     */
    public void executeSubStep(String sname)
             throws Exception
    {
        executeSubStepEx(sname, true);
    }

    /**
     * This call will execute a subStep by name.  If saveSubResult is true
     * the results of the sub step are appended to the accumulated step
     * results, otherwise they are not saved.
     *
     * @param sname the name of the step to execute
     * @param saveSubResult true to save the results as part of the step
     * @throws Exception if the sub step fails to execute.
     */
    public void executeSubStepEx(String sname, boolean saveSubResult)
             throws Exception
    {
        // The parent's step data is saved here and restored once the sub-step returns, whatever
        // the sub-step cached. If executeStepByName throws, the restore is not reached.
        StepData parentstepData = (StepData)m_cxt.
                                          getCachedObject("currentStepData");
        StepHandler sh = new StepHandler(m_cxt);
        sh.executeStepByName(sname);
        if (saveSubResult)
        {
            Vector subResults = sh.getAllResults();
            // Sub results are appended in order, and m_prevResult ends as the last one. An empty
            // list leaves m_prevResult unchanged but still republishes the vector.
            for(int r = 0; r < subResults.size(); r++)
            {
                StepResult lastResult = (StepResult)(subResults.elementAt(r));
                m_stepsResultsVector.addElement(lastResult);
                m_prevResult = lastResult;
            }
            m_cxt.setCachedObject("resultVector", m_stepsResultsVector);
        }

        m_cxt.setCachedObject("currentStepData", parentstepData);
        m_stepData = parentstepData;
    }

    /**
     * This call will execute a subConversion by name.  Follow the rules of
     * that conversion.
     */
    public void executeSubConversion(String cname)
             throws ServiceException, DataException
    {
        ConversionDriver convDrvr = (ConversionDriver)m_cxt.
                                          getCachedObject("conversionDriver");
        AgentData adata = (AgentData)m_cxt.getCachedObject("AgentData");
        convDrvr.processSubConversion(cname);
        adata.getAgentLogger().logInfoIfVerbose("!csStartSubConversion");
        ConversionResult subcr = convDrvr.getCurrentConversionResult();
        // Only a negative result code from the sub conversion fails this step. Otherwise this
        // step's result is not touched.
        if (subcr.m_resultCode < 0)
        {
          m_stepResult.forceFailure("!csSubConversionNotSuccessful");
        }
    }

    /**
     * Read in the contents of the external log and update our steps results.
     */
    protected void loadExternalLog()
    {
        String dataExchangeDir = CommonData.m_appProps.
                                        getProperty("dataExchangePath");
        // The path is built by plain concatenation, so dataExchangePath must end with a separator.
        // For example, "/x/exchange/" gives "/x/exchange/templog.txt".
        String logFile = dataExchangeDir + "templog.txt";

        int isValid = FileUtils.checkFile(logFile, true, false);

        // A missing log adds one marker entry. A read error adds an error entry naming the file,
        // and any lines read before it stay in the log.
        if(isValid != 0)
            m_stepResult.appendLog("!csLogNativeSubLogMissing");
        else
        try
        {
            BufferedReader br = FileUtils.openDataReader(logFile);
            try
            {
                for(String in=br.readLine(); in!=null; in=br.readLine())
                {
                    m_stepResult.appendLog(in);
                }
            }
            finally
            {
                br.close();
            }
        }
        catch(Exception e)
        {
            m_stepResult.appendLog("!csLogNativeLogProcessingError," + logFile);
        }
    }

    /**
     * Used to find out what the demensions of the thumbnail should be.
     *
     * @return a string array of values ordered as follows:
     *              element[0]: the width of the thumbnail
     *              element[1]: the height of the thumbnail
     *
     */
    public String [] getThumbnailDemensions()
    {
        // Both values default to "80" and are returned as unparsed strings.
        String thumbnailWidth = m_convProps.getProperty("ThumbnailWidth", "80");
        String thumbnailHeight = m_convProps.getProperty("ThumbnailHeight", "80");

        return new String[] {thumbnailWidth, thumbnailHeight};
    }

    /**
     * This call will parse the step data parameters for the given key and
     * return the double quoted value that follows it, evaluated by the
     * script evaluator.
     *
     * @param sdata the given StepData used to search for the value.
     * @param key the key to search for
     * @return returns the evaluated value.  Value will be null if none is
     * found.
     */
    public String getValueFromStepDataParameters(StepData sdata, String key)
    {
        /* First check out the step parameters. */
        String sdparams = sdata.m_parameters;
        // The value is the text between the first two double quotes that follow the first
        // occurrence of key anywhere in the parameters. The key is matched as a plain substring.
        // For example, action="WebviewableTiff" with key "action" gives WebviewableTiff.
        if (sdparams==null)
        {
            // nothing to parse
            return null;
        }
        int tok = sdparams.indexOf(key);
        if (tok==-1)
        {
            // no parameters match key
            return null;
        }
        // opening quote after the key
        int start = sdparams.indexOf("\"", tok);
        if (start==-1)
        {
            // no quoted value after the key
            return null;
        }
        start++;
        // closing quote of the value
        int end = sdparams.indexOf("\"", start);
        String val;
        try
        {
            // Without a closing quote, end is -1 and substring throws. The error is logged and
            // null is returned.
            val = sdparams.substring(start, end);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            // no closing quote after key field value
            AgentData adata = (AgentData) m_cxt.getCachedObject ("AgentData");
            adata.getAgentLogger().logError("!csLookupError,"+key+","+
                                            sdparams+","+e.toString());
            val = null;
        }
        // Only a value that was found is evaluated, so null never reaches the evaluator.
        if (val != null)
        {
            ConversionScriptEvaluator scriptEvaluator =
            (ConversionScriptEvaluator)m_cxt.getCachedObject("ConversionScriptEvaluator");
            val = scriptEvaluator.evaluateScript (val);
        }
        return val;
    }

    /**
     * Looks up the value for the key in the step data parameters.  If we do
     * not find any data for that key then we return the SharedObjects
     * environment value for that key.  Values found in the step data
     * parameters are evaluated by the script evaluator before being returned.
     *
     * @param sdata the given StepData used to search for the value.
     * @param key the key used to perform a search for the value.
     * @return returns the value specified or the static environment value.
     *      Value will be null if none is found.
     */
    public String getConversionFromStepDataSetting(StepData sdata, String key)
    {
        String val = getValueFromStepDataParameters(sdata, key);
        // The environment is used only when the parameters give null. An empty quoted value ""
        // yields "" and does not fall back.
        if(val == null)
            val = SharedObjects.getEnvironmentValue(key);
        return val;
    }

    /**
     * Updates the current status message of the agent.
     *
     * @param msg The message to update the status with.
     */
    public void updateStatusMsg(String msg)
    {
        m_agentData.setCurrentStatusMsg(msg);
    }
}
