package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.convert.engines.BaseCodeStep;
import cymevik.data.CommonData;
import cymevik.data.Old3xFormatResultsReader;
import cymevik.data.StepData;
import cymevik.data.StepResult;
import cymevik.utils.DRErrors;
import cymevik.utils.DosFileUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.resource.ResourceUtils;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is responsible for calling the appropriate conversion step.
 */
public class StepHandler
{
	// The conversion driver running the steps
	public ConversionDriver m_convDrvr = null;

	// The results of the executed steps
	public Vector m_stepsResults = null;
	public Properties m_docProps;

	protected ExecutionContext m_cxt = null;
	/** Used to wait for running conversion process to finish. */
	protected ThreadWaitManager m_wait = null;

	protected ConversionScriptEvaluator m_scriptEvaluator;
	protected AgentData m_agentData;

	protected Logger m_logger;
	// Directory for temporary data exchange files with external applications
	protected String m_dataExchangeDir = null;

	// Input/Output Data Exchange File names (just the file name without a path)
	protected static final String m_dataExchangeFile = "DocConverter.hda";
	protected static final String m_dataResultsFile = "DocConverterResults.hda";

	protected static final String m_oldFormatFile = "OldFormat.txt";

	/**
	* Constructor
	* @param cxt refinery context
	 */
	public StepHandler(ExecutionContext cxt)
	{
		init(cxt);
		// The cached driver must be fetched after init() has set m_cxt, or this dereference fails.
		m_convDrvr = (ConversionDriver)m_cxt.getCachedObject("conversionDriver");
		m_docProps = (Properties)cxt.getCachedObject("currentDocProps");
	}

	/**
	* Constructor called from conversion driver.
	* @param drvr conversion driver
	 */
	public StepHandler(ConversionDriver drvr)
	{
		init(drvr.m_cxt);
		m_convDrvr = drvr;
		m_docProps = drvr.m_curDocProps;
	}

	/**
	 * Initialize member variables
	 * @param  cxt refinery data context
	 */
	protected void init(ExecutionContext cxt)
	{
		m_cxt = cxt;
		m_wait = (ThreadWaitManager)cxt.getCachedObject("waitManager");
		m_scriptEvaluator = (ConversionScriptEvaluator)cxt.getCachedObject(
			"ConversionScriptEvaluator");

		m_agentData = (AgentData)cxt.getCachedObject("AgentData");
		// Assumes "AgentData" is cached in the context; a missing entry makes this line throw and
		// the handler unusable.
		m_logger = m_agentData.getAgentLogger();

		m_stepsResults = new Vector();
		// Used as a plain string prefix for file names, so the configured path must already end
		// with a separator.
		m_dataExchangeDir = CommonData.m_appProps.getProperty("dataExchangePath");
	}

	/**
	 * Get all step results
	 * @return step results
	 */
	public Vector getAllResults()
	{
		return m_stepsResults;
	}

	/**
	 * Executes the named step.
	 * @param  sname name of the step
	 * @exception Exception
	 */
	public void executeStepByName(String sname) throws Exception
	{
		StepData sdata = m_convDrvr.m_convData.getStepData(sname);
		if (sdata == null)
		{
			String msg = LocaleResources.localizeMessage("!csStepNotDefinedError", null);
			throw new DataException(msg);
		}
		// Disabled steps return before any control code is evaluated, so they add no result and
		// log neither start nor completion.
		if (isStepEnabled(sdata.m_isEnabled) == false)
		{
			Report.trace("refinery", "Step disabled: " + sname, null);
			return;
		}

		// Control codes are evaluated before the type dispatch so script side effects are in place
		// when the step runs.
		m_scriptEvaluator.evaluateScript(sdata.m_controlCodes);

		boolean ignoreStatus = sdata.compareCode("ignoreStatus");
		if (ignoreStatus == false)
		{
			m_logger.logInfoIfVerbose("!csStartedStep," + sname);
		}

		String actType = sdata.m_type;
		if (actType.equalsIgnoreCase("CommandLine") == true)
		{
			executeCommandLineStep(sdata);
		}
		else if (actType.equalsIgnoreCase("CODE") == true)
		{
			executeCodeStep(sdata);
		}
		else if (actType.equalsIgnoreCase("CONVERSION") == true)
		{
			// A failed sub-conversion is recorded as a step failure carrying the driver's current
			// result message; success adds no result here.
			if(false==m_convDrvr.processSubConversion(
					m_scriptEvaluator.evaluateScript(sdata.m_action)))
			{
				StepResult sr = new StepResult(sdata.m_name);
				sr.forceFailure(m_convDrvr.m_cresult.m_resultMsg);
				m_stepsResults.addElement(sr);
			}

		}
		else
		{
			// Any type other than CommandLine, CODE or CONVERSION (compared ignoring case) becomes
			// a forced failure rather than an exception.
			StepResult sr = new StepResult(sdata.m_name);
			String msg1 = LocaleUtils.encodeMessage("csStepClassLoadError", null, sdata.m_name);
			String msg = LocaleUtils.encodeMessage("csStepActionNotSupported",
				msg1, actType, sname);
			sr.forceFailure(msg);
			m_stepsResults.addElement(sr);
		}

		// Log the results and record the webviewable if the step produces one
		StepResult lastResult;
		// Walks every result accumulated by this handler, not only those of the current step, so
		// earlier results are logged again on each call.
		for (int l=0; l < m_stepsResults.size(); l++)
		{
			lastResult = (StepResult)m_stepsResults.elementAt(l);

			if (ignoreStatus == false)
			{
				String logEntry = lastResult.getLogEntry();
				// A negative result code counts as failure; a failure with no log entry gets a
				// generic message naming the step.
				if (lastResult.getResultCode() < 0)
				{
					if (logEntry == null) {
						logEntry = LocaleResources.getString(
							"csStepClassNoResultsError", null, sdata.m_name);
					}
					m_logger.logError(logEntry);
				}
				else if (logEntry != null)
				{
					m_logger.logInfoIfVerbose(logEntry);
				}
			}

			// When several results exist, the last one iterated wins the "CurrentWebviewable"
			// slot.
			boolean producesRequiredWebviewable = sdata.compareCode("producesRequiredWebviewable");
			if (producesRequiredWebviewable)
			{
				m_cxt.setCachedObject("CurrentWebviewable", lastResult.getResultPath());
			}

		}

		if (ignoreStatus == false)
		{
			m_logger.logInfoIfVerbose("!csCompletedStep," + sname);
		}
	}

	/**
	 * Packages up document info prior to a step.
	 * @param  isCodeStep if true, only create data structure needed for
	 * 		   code steps
	 * @exception ServiceException
	 */
	public void prepareDataStep(boolean isCodeStep) throws ServiceException
	{
		DataBinder binder = new DataBinder();

		// Setup binder with document information that the converter needs to know
		String binDir = FileUtils.directorySlashes(SystemUtils.getBinDir());
		binder.putLocal("BaseConnectionDir", binDir);
		// The results path is built by concatenation; external steps write their results to this
		// file.
		binder.putLocal("outputhdaFile", m_dataExchangeDir + m_dataResultsFile);

		// Send current converting document name
		binder.putLocal("ConvertingDocument", m_docProps.getProperty("InFilePath"));

		// Old legacy names of arguments
		binder.putLocal("InPath", m_docProps.getProperty("InFilePath"));
		binder.putLocal("OutPath", m_docProps.getProperty("WebFilePath"));
		binder.putLocal("convType", m_docProps.getProperty("dConversion"));

		// Write out whether the Agent is to use verbose logging
		binder.putLocal("verboseMode", m_agentData.getIsVerboseLogging() ? "1" : "0");

		// Merges the local values above into the evaluator's binder, which is what actually gets
		// serialized below.
		m_scriptEvaluator.appendToScriptCmds(binder);

		if (isCodeStep)
		{
			// Code steps receive their inputs through the shared context cache instead of an hda
			// file.
			if (m_cxt != null)
			{
				// Send current docProps to code step
				m_cxt.setCachedObject("currentDocProps", m_convDrvr.m_curDocProps);

				// Send previous step results to code step
				StepResult prevResult = m_convDrvr.m_convData.getPreviousStepResults();
				if (prevResult != null)
				{
					m_cxt.setCachedObject("previousStepResults", prevResult);
				}

				// Send conversion driver to code step
				if (m_convDrvr != null)
				{
					m_cxt.setCachedObject("conversionDriver", m_convDrvr);
				}
			}
		}
		else
		{
			// Serialize data structure into hda file
			ResourceUtils.serializeDataBinder(m_dataExchangeDir, m_dataExchangeFile,
				m_scriptEvaluator.m_binder, true, false);
		}
	}

	/**
	 * Reads control code information to determine if step should be executed.
	 * This method processes isEnable flag.
	 * @param  enableFlag value of current enabled flag
	 * @return true if step is enabled
	 */
	protected boolean isStepEnabled(String enableFlag)
	{
		// Flags containing script markup are evaluated first; plain flags that are not a true
		// boolean are looked up as an environment variable name, defaulting to false.
		if (enableFlag.indexOf("<$") > -1)
		{
			enableFlag = m_scriptEvaluator.evaluateScript(enableFlag);
		}
		else
		{
			boolean isEnabled = StringUtils.convertToBool(enableFlag, false);
			if (isEnabled == false)
			{
				return SharedObjects.getEnvValueAsBoolean(enableFlag, false);
			}
		}
		return StringUtils.convertToBool(enableFlag, false);
	}

	/**
	 * Runs a command line step using a separate process.
	 * @param  sdata step data
	 */
	protected void executeCommandLineStep(StepData sdata) throws Exception
	{
		// initialize results
		StepResult sresult = new StepResult(sdata.m_name);
		// The result is registered up front so even an early return leaves a failure or outcome
		// recorded.
		m_stepsResults.add(sresult);

		String msgFile = m_dataExchangeDir + m_dataResultsFile;

		PathUtils engineUtils = new PathUtils(m_scriptEvaluator);
		engineUtils.init();
		String convertEngine = engineUtils.computePath(sdata.m_action);
		if (convertEngine == null)
		{
			// Here convertEngine is always null, so the message carries no path.
			sresult.forceFailure("!csStepEngineMissingError," + convertEngine);
			return;
		}
		String params = sdata.m_parameters;
		if (params != null && params.length() > 0)
		{
			params = m_scriptEvaluator.evaluateScript(sdata.m_parameters);
		}
		if (sdata.compareCode("hasHDAInput"))
		{
			if (params != null && params.length() > 0)
			{
				DataBinder binder = new DataBinder();
				binder.putLocal("drStepParameters", params);
				m_scriptEvaluator.appendToScriptCmds(binder);
			}
			// hasHDAInput replaces any evaluated parameters with the exchange file path; the
			// parameters travel inside the file as drStepParameters.
			prepareDataStep(false);
			params = m_dataExchangeDir + m_dataExchangeFile;
		}
		else if (sdata.compareCode("usesOld3xPreConversionInput") ||
					   sdata.compareCode("usesOld3xCustomConversionInput"))
		{
			// The old results file is removed first so a converter that writes nothing is not
			// mistaken for a fresh result.
			FileUtils.deleteFile(m_dataExchangeDir + m_oldFormatFile);

			String nativeFile = DosFileUtils.switchToOldStyleSlashes(
				m_convDrvr.m_curDocProps.getProperty("InFilePath"), false);
			String webFile = DosFileUtils.switchToOldStyleSlashes(
				m_convDrvr.m_curDocProps.getProperty("WebFilePath"), false);
			String resultFile = DosFileUtils.switchToOldStyleSlashes(
				m_dataExchangeDir + m_oldFormatFile, false);

			// Old legacy form of parameters: native file, web file and result file
			params = nativeFile + " " + webFile + " " + resultFile;
		}
		else if (sdata.compareCode("usesOld3xPostConversionInput"))
		{
			String webFile = DosFileUtils.switchToOldStyleSlashes(
				m_convDrvr.m_curDocProps.getProperty("WebFilePath"), false);
			// Old legacy post conversion takes the web file as its only parameter
			int isValid = FileUtils.checkFile(convertEngine, true, false);
			params = webFile;
			if (isValid != 0)
			{
				String errMsg = "!csLegacyPostConversionError";
				sresult.forceFailure(errMsg);
				return;
			}
		}

		// Launch the external command line converter
		Report.trace("refinery", "Launching external process: " +
			convertEngine + "," + params, null);

		// Process report if specified
		String report = m_scriptEvaluator.evaluateScript(sdata.m_report);
		if (report == null)
		{
			report = LocaleResources.localizeMessage("!csStepDefaultReportLine", null);
		}


		ConverterLaunch launch = new ConverterLaunch(m_cxt);
		launch.setExeInfo(convertEngine, params);
		launch.setTimeOuts(sdata.m_timeout, m_docProps.getProperty("InFilePath"));
		launch.setDefaultMsg(report, msgFile);
		launch.execute();
		// On abort the step returns with whatever result state it has; no timeout or output
		// parsing is done.
		if (m_wait.isAborting())
		{
			return;
		}

		if (m_agentData.getIsVerboseLogging())
		{
			// check for processing subrequest log
			if (sdata.compareCode("writesSubLog"))
			{
				readExternalLog(sresult);
			}
		}

		// Timeout is checked after the sub log is read so partial logs are still captured.
		if(launch.didProcessTimeOut())
		{
			sresult.timedOut();
			return;
		}

		// Output handling mirrors the input code; a step with none of these codes keeps the result
		// as created.
		if (sdata.compareCode("hasHDAOutput"))
		{
			sresult.setResultsFromExternalStep(m_dataExchangeDir, m_dataResultsFile);
		}
		else if (sdata.compareCode("usesOld3xPreConversionInput"))
		{
			// Get old style command line converter return values for pre-conversion
			computeOldPreConversionStepResults(sresult);
		}
		else if (sdata.compareCode("usesOld3xCustomConversionInput"))
		{
			// Get old style command line converter return values for custom conversion
			computeOldCustomConversionStepResults(sresult);
		}
	}

	/**
	 * Read processing sub log
	 * @param  sr step result
	 */
	protected void readExternalLog(StepResult sr)
	{
		String logFile = m_dataExchangeDir + "templog.txt";
		int isValid = FileUtils.checkFile(logFile, true, false);
		if (isValid != 0)
		{
			sr.appendLog("!csLogNativeSubLogMissing");
		}
		else
		{
			try
			{
				// The reader is not closed if readLine throws; the failure is only traced and
				// noted in the log.
				BufferedReader br = FileUtils.openDataReader(logFile);
				String in = br.readLine();
				while (in != null)
				{
					sr.appendLog(in);
					in = br.readLine();
				}
				br.close();
			}
			catch (Exception e)
			{
				Report.trace(null, null, e);
				String msg = "!csLogNativeLogProcessingError," + logFile;
				sr.appendLog(msg);
			}
		}
	}

	/**
	 * Execute and Investigate result of a step.
	 * @param  sdata Step to get executed
	 */
	protected void executeCodeStep(StepData sdata)
	{
		BaseCodeStep stepAction = null;

		try {
			String classLocation = sdata.m_action;
			// Names such as "a.b.Step" yield class name "Step" with the full string as location;
			// with no dot both are the same.
			int dot = classLocation.lastIndexOf(".");
			String className = sdata.m_action;
			if (dot > 0)
			{
				className = classLocation.substring(dot+1);
			}

			stepAction = (BaseCodeStep)ComponentClassFactory.createClassInstance(
				className, classLocation, "!csStepClassLoadError, " + sdata.m_name);

			prepareDataStep(true);

			m_cxt.setCachedObject("currentStepData", sdata);
			m_cxt.setCachedObject("stepHandler", this);

		} catch (ServiceException err) {
			// A load failure and a null instance are handled alike by the block below.
			stepAction = null;
		}

		if (stepAction == null)
		{
			String errDesc = LocaleResources.localizeMessage("!csStepClassLoadError, " +
				sdata.m_name, null);
			StepResult sr = new StepResult(sdata.m_name);
			sr.forceFailure(errDesc);
			m_stepsResults.addElement(sr);
			return;
		}

		try {
			stepAction.init(m_cxt);
			stepAction.initStep();
			stepAction.convert();
			stepAction.loadResults();

			// Assumes the code step cached "resultVector"; if absent the resulting exception is
			// caught below as a step failure.
			Vector resultVector = (Vector)m_cxt.getCachedObject("resultVector");
			for (int r=0; r < resultVector.size(); r++)
			{
				StepResult lastResult = (StepResult)resultVector.elementAt(r);
				m_stepsResults.addElement(lastResult);
			}

		} catch (Throwable e) {
			Report.trace(null, null, e);

			StepResult sr = new StepResult(sdata.m_name);
			sr.forceFailure(e.toString());
			m_stepsResults.addElement(sr);
		}
	}


	/**
	 * Computes step results after an old-style 3x pre-conversion
	 * @param  sr StepResult object
	 */
	protected void computeOldPreConversionStepResults(StepResult sr)
	{
		Old3xFormatResultsReader result = new Old3xFormatResultsReader(
			m_dataExchangeDir + m_oldFormatFile);
		try
		{
			result.readPreConversionResults();
			String errMsg = result.m_errMsg.toUpperCase();
			int i = errMsg.indexOf("ERROR");
			// Only an upper-cased message starting with "ERROR" fails; "NO ERROR" succeeds because
			// the match is not at index 0.
			if (i == 0)
			{
				sr.forceFailure(errMsg);
			}
			else
			{
				// Success is result code 1 with the message kept for logging.
				sr.setResults(errMsg, null, null, null, DRErrors.CONVERSION_GEN_SUCCESS, null);
			}

		}
		catch (Exception err)
		{
			Report.trace(null, null, err);

			String msg = LocaleResources.localizeMessage(
				"!csBadLegacyPreResultsError", null);
			sr.forceFailure(msg);
			m_logger.logError(err);
		}
	}

	/**
	 * Computes step results after an old-style 3x custom-conversion
	 * @param  sr StepResult object
	 */
	protected void computeOldCustomConversionStepResults(StepResult sr)
	{
		Old3xFormatResultsReader result = new Old3xFormatResultsReader(
			m_dataExchangeDir + m_oldFormatFile);

		try
		{
			result.readCustomResults();
			String errMsg = result.m_errMsg.toUpperCase();
			int i = errMsg.indexOf("ERROR");
			if (i == 0)
			{
				sr.forceFailure(errMsg);
			}
			else
			{
				String webFile = m_convDrvr.m_curDocProps.getProperty("WebFilePath");
				sr.setResults(errMsg, result.m_outFileExtension,
					result.m_outFormatType, webFile, DRErrors.CONVERSION_GEN_SUCCESS, null);
			}
		}
		catch (Exception err)
		{
			Report.trace(null, null, err);

			String msg = LocaleResources.localizeMessage(
				"!csBadLegacyCustomResultsError", null);
			sr.forceFailure(msg);
			m_logger.logError(err);
		}
	}
}
