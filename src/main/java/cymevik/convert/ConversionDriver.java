/*
 * Runs a named document conversion as an ordered list of steps, each executed by a StepHandler,
 * and turns the collected step results into final document properties. init must run first: it
 * takes the wait manager and agent logger from the execution context, seeds the script evaluator
 * with the document properties and the secure environment, and resets shared cached values.
 * convertDocument looks up the conversion, evaluates its enable flag and step list as script, runs
 * processSteps, and at the top level calls finishConversion, which analyzes the step history, runs
 * optional post-processing and writes the outcome into the document properties.
 * processSubConversion re-enters convertDocument for a nested conversion, sharing the depth
 * counter, the sub-conversion flag and the single ConversionResult.
 */
package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.data.CommonData;
import cymevik.data.ConversionDataManager;
import cymevik.data.ConversionResult;
import cymevik.data.ConversionTypeData;
import cymevik.data.StepData;
import cymevik.data.StepResult;
import cymevik.data.TimeOutData;
import cymevik.utils.DRErrors;
import cymevik.utils.DosFileUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class ConversionDriver
{
	/**
	 * Configuration source and the step result history, shared by the top-level conversion and
	 * every nested one.
	 */
	protected ConversionDataManager     m_convData;
	/**
	 * Overwritten by each convertDocument call and not restored afterwards, so after a nested
	 * conversion it still refers to the nested definition.
	 */
	protected ConversionTypeData        m_currentConvData;
	protected Properties                m_curDocProps;

	protected ConversionScriptEvaluator m_scriptEvaluator;
	protected Logger                    m_logger;
	protected ExecutionContext          m_cxt;
	protected ThreadWaitManager         m_wait;
	protected ConversionResult          m_cresult;

	/**
	 * Depth limit read from MaxNumRecursiveStepDefinitions (default 6) and compared against
	 * m_recurseCnt before a nested conversion is allowed.
	 */
	protected int                       m_maxRecursiveLevel;
	protected int                       m_recurseCnt;
	protected boolean                   m_isSubConversion;

	protected String                    m_secondaryStepConversionName;
	protected boolean                   m_useLightweightPSConversion;

	/**
	 * Set when a step leaves the document reversed or the wait manager aborts;
	 * processSubConversion then clears the sub-conversion flag without unwinding the depth
	 * counter.
	 */
	protected boolean                   m_isReversed = false;

	public ConversionDriver()
	{
	}

	/**
	 * The context must already hold the "waitManager" and "AgentData" cached objects, because the
	 * logger is read from AgentData without a null check.
	 */
	public void init(Properties curDocProps, ExecutionContext cxt)
	{
		m_cxt = cxt;
		m_isSubConversion = false;
		m_curDocProps = curDocProps;
		m_recurseCnt = 0;
		m_convData = new ConversionDataManager(m_cxt);
		m_wait = (ThreadWaitManager)m_cxt.getCachedObject("waitManager");
		AgentData agentData = (AgentData)m_cxt.getCachedObject("AgentData");
		m_logger = agentData.getAgentLogger();
		// These per-document values are reset because steps may set them and
		// computeFinalConversionResults reads AdditionalRenditions at the end.
		m_cxt.setCachedObject("AdditionalRenditions", "");
		m_cxt.setCachedObject("makePDFFinal", Boolean.FALSE);
		m_secondaryStepConversionName = SharedObjects.getEnvironmentValue("SecondaryConversionStepName");
		m_useLightweightPSConversion = SharedObjects.getEnvValueAsBoolean("UseLightweightToPostscriptStep", false);
		m_maxRecursiveLevel = SharedObjects.getEnvironmentInt("MaxNumRecursiveStepDefinitions", 6);
		m_scriptEvaluator = new ConversionScriptEvaluator(m_cxt);
		m_scriptEvaluator.mergerToBinder(m_curDocProps);
		m_scriptEvaluator.mergerToBinder(SharedObjects.getSecureEnvironment());
		
		// Published in the context so step handlers created later can reach this same evaluator
		// and its accumulated variables.
		m_cxt.setCachedObject("ConversionScriptEvaluator", m_scriptEvaluator);
		m_cresult = new ConversionResult();
	}

	public void mergeConversionData(DataBinder binder)
	{
		m_scriptEvaluator.appendToScriptCmds(binder);
	}

	public ConversionResult getCurrentConversionResult()
	{
		return m_cresult;
	}

	/**
	 * Runs one conversion level; only the outermost call (m_isSubConversion false) finalizes
	 * results, while nested calls leave finalizing to their parent.
	 */
	public void convertDocument(String conversionName)
	  throws ServiceException, DataException
	{
		++m_recurseCnt;
		// Configuration is refreshed only on the first, outermost call, so nested conversions use
		// the same configuration snapshot.
		if (m_recurseCnt == 1)
		{
			m_convData.refreshConfigurationData();
		}
		// Lookup is case-insensitive from the caller's view: "pdf" and "PDF" both resolve to the
		// "PDF" definition.
		conversionName = conversionName.toUpperCase();
		m_currentConvData = m_convData.getConversionTypeData(conversionName);
		boolean doSteps = true;

		if (m_currentConvData == null)
		{
			m_cresult.forceFailure("!csConversionNotDefinedError," + conversionName);
			if (!m_isSubConversion)
			{
				finishConversion();
			}
			return;
		}

		// Determine if the conversion script is enabled
		String enableFlag = m_scriptEvaluator.evaluateScript(m_currentConvData.m_isEnabled);
		boolean isEnabled = StringUtils.convertToBool(enableFlag, false);
		// A disabled nested conversion is skipped without recording a failure; only a disabled
		// top-level conversion fails the result, which finishConversion still reports.
		if (!isEnabled)
		{
			if (!m_isSubConversion)
			{
				m_cresult.forceFailure("!csConversionNotEnabledError," + conversionName);
			}
			doSteps = false;
		}

		Vector steps = null;
		if (doSteps)
		{
			steps = computeSteps(m_currentConvData.m_stepList);
			if ((steps == null) || (steps.size() == 0))
			{
				m_cresult.forceFailure("!csConversionNoStepsDefinedError," + conversionName);
				doSteps = false;
			}

			// At the top level doSteps is reassigned from initFirstLevelConversion, so even after
			// a missing step list the native file check and pre-conversion still run; an empty
			// list then runs no steps.
			if (!m_isSubConversion)
			{
				doSteps = initFirstLevelConversion();
			}
		}

		if ((steps != null) && (doSteps))
		{
			processSteps(steps);
			// On abort the method returns before finishConversion, so no final properties are
			// written.
			if (m_wait.isAborting())
			{
				return;
			}
		}

		if (!m_isSubConversion)
		{
			finishConversion();
		}
	}

	/**
	 * Returns false only when the depth limit refuses the nested run. With the limit at 6 and
	 * m_recurseCnt at 6, the call proceeds and convertDocument raises it to 7; a further nested
	 * request at 7 is refused.
	 */
	public boolean processSubConversion(String subConversionName)
	  throws ServiceException, DataException
	{
		m_isSubConversion = true;
		boolean success = true;
		// The parent name must be stored before convertDocument replaces m_currentConvData with
		// the nested definition.
		addParentScriptData();
		if (m_recurseCnt <= m_maxRecursiveLevel)
		{
			convertDocument(subConversionName);
		}
		else
		{
			success = false;
			String errMsg = "!csConversionTooManyNestedStepsError";
			m_logger.logError(errMsg);
			m_cresult.forceFailure(errMsg);
		}
		if (!m_isReversed)
		{
			// A refused sub-conversion never entered convertDocument, so the depth stays as it is.
			if (success)
			{
				--m_recurseCnt;
			}
			// Once the depth is back at 1, the outermost level is no longer marked as a
			// sub-conversion, so its own convertDocument call will run finishConversion.
			if (m_recurseCnt == 1)
			{
				m_isSubConversion = false;
			}
		}
		else
		{
			m_isSubConversion = false;
		}
		return success;
	}

	/**
	 * Stops at the first undefined step, on abort or reversal, on a failed secondary step, or when
	 * the latest recorded result is negative and the step is not optional.
	 */
	protected void processSteps(Vector steps)
	{
		StepData currentStepData = null;
		boolean allowSecondaryConversion = SharedObjects.getEnvValueAsBoolean("AllowSecondaryConversion", false);
		for (int i = 0; i < steps.size(); ++i)
		{
			String sname = (String)steps.elementAt(i);
			sname = sname.trim();
			if (sname.length() == 0)
			{
				continue;
			}
			currentStepData = m_convData.getStepData(sname);
			Report.trace("refinery", "Starting step: " + sname, null);
			if (currentStepData == null)
			{
				StepResult sr = new StepResult(sname);
				sr.forceFailure("!csConversionStepNotDefinedError," + sname);
				m_convData.addToStepHistory(sr);
				return;
			}

			// A fresh handler per step, so getAllResults below returns only this step's results.
			StepHandler sh = new StepHandler(this);

			try
			{
				// Step fields are exposed as script variables before execution so the step's own
				// scripts can refer to them.
				m_scriptEvaluator.addStepDataToScript(currentStepData);
				sh.executeStepByName(sname);

				if (m_wait.isAborting())
				{
					m_isReversed = true;
					return;
				}
			}
			catch (Exception e)
			{
				m_logger.logError(e);
				if (m_wait.isAborting())
				{
					return;
				}	

				// An exception is turned into a failed StepResult and recorded; a non-optional
				// step ends the run, while an optional one falls through and its handler's results
				// are still scanned.
				e.printStackTrace();
				StepResult resultErr = new StepResult(sname);
				resultErr.forceFailure(e.toString());
				m_convData.setPreviousStepResults(resultErr);
				m_convData.addToStepHistory(resultErr);
				m_logger.logError(resultErr.getLogEntry());
				m_logger.logInfoIfVerbose("!csCompletedStep," + sname);
				if (!currentStepData.compareCode("isOptional"))
				{
					return;
				}
			}

			boolean doSecondaryConversion = false;

			Vector results = sh.getAllResults();
			// For each result, ignoreStatus skips recording entirely; a negative code triggers a
			// secondary conversion when both the environment setting and the control code allow
			// it, is tolerated for optional steps, and otherwise stops the scan. With codes 0, -1,
			// 5 on a plain step, 0 and -1 are recorded and 5 is never seen.
			for (int r = 0; r < results.size(); ++r)
			{
				StepResult lastResult = (StepResult)results.elementAt(r);
				if (currentStepData.compareCode("ignoreStatus"))
				{
					continue;
				}

				m_scriptEvaluator.appendToScriptCmds(lastResult.getResultsBinder());
				m_convData.addToStepHistory(lastResult);
				m_convData.setPreviousStepResults(lastResult);

				if (lastResult.getResultCode() >= 0)
				{
					continue;
				}
				else if (allowSecondaryConversion && currentStepData.compareCode("onErrorAttemptSecondaryConversion"))
				{
					doSecondaryConversion = true;
					continue;
				}
				else if (currentStepData.compareCode("isOptional"))
				{
					continue;
				}

				break;
			}
			// The "docReversed" flag is read from the shared context, where a step may set it.
			Boolean isReversed = (Boolean) m_cxt.getCachedObject("docReversed");
			if (isReversed || m_wait.isAborting())
			{
				m_isReversed = true;
				return;				
			}
			// The secondary step is run on the same handler; a negative last result ends the run,
			// and a success is recorded as the previous result so the check below passes.
			if (doSecondaryConversion)
			{
				try
				{
					sh.executeStepByName(m_secondaryStepConversionName);
					results = sh.getAllResults();
					StepResult lastResult = (StepResult)results.lastElement();
					if (lastResult.getResultCode() < 0)
					{
						m_logger.logError(lastResult.getLogEntry());
						return;
					}
					m_logger.logInfoIfVerbose(lastResult.getLogEntry());
					m_scriptEvaluator.appendToScriptCmds(lastResult.getResultsBinder());
					m_convData.addToStepHistory(lastResult);
					m_convData.setPreviousStepResults(lastResult);
				}
				catch (Exception e)
				{
					Report.trace(null, null, e);
					m_logger.logError(e);
					return;
				}
			}
			// If ignoreStatus skipped every result, this is still the result of an earlier step,
			// which can end the run here.
			StepResult prevStepResult = m_convData.getPreviousStepResults();
			if (!currentStepData.compareCode("isOptional") && (prevStepResult != null) && (prevStepResult.getResultCode() < 0))
			{
				return;
			}
			if (m_wait.isAborting())
			{
				return;
			}

		}
	}

	// Analize the array of all of the steps executed, to determine the final results of the conversion
	protected void analizeStepResults()
	{
		StepData webViewableData = null;
		StepData lastNotSuccesfulData = null;
		StepData secondaryWebViewableData = null;
		Vector history = m_convData.getStepResultHistory();
		int numStepsToAnalize = history.size() - 1;
		int connversionState = 1;
		int numNotSuccessful = 0;

		// Every history entry is scanned and later entries overwrite earlier ones, so the last
		// required-webviewable step, the last secondary step and the last unsuccessful step win.
		for (int t = 0; t <= numStepsToAnalize; ++t)
		{
			StepResult sr = (StepResult)history.elementAt(t);
			Report.trace("refinery", sr.getName() + " ---- " + sr.getResultCode() + " ---- " + sr.getResultPath(), null);
			StepData sd = m_convData.getStepData(sr.getName());
			// An entry with no step definition, such as an undefined step, counts as unsuccessful
			// whatever its code.
			if (sd == null)
			{
				connversionState = sr.getResultCode();
				StepData dummy = new StepData();
				dummy.m_name = sr.getName();
				dummy.m_result = sr;
				lastNotSuccesfulData = dummy;
				++numNotSuccessful;
			}
			else
			{	
				sd.m_result = sr;
				if (sd.compareCode("producesRequiredWebviewable"))
				{
					webViewableData = sd;
				}
				else if (sd.m_name.equalsIgnoreCase(m_secondaryStepConversionName))
				{
					secondaryWebViewableData = sd;
				}

				if ((sd.m_result.getResultCode() < 0) || (sd.m_result.getResultCode() == DRErrors.CONVERSION_FORCE_INCOMPLETE))
				{
					connversionState = sd.m_result.getResultCode();
					lastNotSuccesfulData = sd;
					++numNotSuccessful;
				}
			}
		}

		String msg;
		// With a required webviewable step: a forced failure on a non-optional step fails the
		// result; a forced incomplete marks it incomplete; no failures at all copies the step
		// result as success; a successful webviewable step alongside failures gives incomplete.
		// For example, one other step at -1 produces a message naming that step, and three
		// failures produce the see-log message with count 3.
		if (webViewableData != null)
		{
			String stepErr = LocaleResources.localizeMessage(webViewableData.m_result.getMsg(), null);
			if ((webViewableData.m_result.getResultCode() == DRErrors.CONVERSION_FORCE_FAILURE) &&
				(!webViewableData.compareCode("isOptional")))
			{
				msg = LocaleUtils.encodeMessage("csConversionForceFailureByStep", null, webViewableData.m_name, stepErr);
				m_cresult.forceFailure(msg);
			}

			if (webViewableData.m_result.getResultCode() == DRErrors.CONVERSION_FORCE_INCOMPLETE)
			{
				msg = LocaleUtils.encodeMessage("csConversionForceIncompleteByStep", null, webViewableData.m_name, stepErr);
				m_cresult.setResultsFromStep(webViewableData.m_result, msg);
				m_cresult.m_resultCode = DRErrors.CONVERSION_FORCE_INCOMPLETE;
			}
			else
			{
				if (numNotSuccessful == 0)
				{
					m_cresult.setResultsFromStep(webViewableData.m_result, "!csStepSuccess");
					return;
				}

				if (webViewableData.m_result.getResultCode() == DRErrors.CONVERSION_GEN_SUCCESS)
				{
					String lastErr = LocaleResources.localizeMessage(lastNotSuccesfulData.m_result.getMsg(), null);
					String cIncomplete = null;
					if (numNotSuccessful == 1)
					{
						cIncomplete = LocaleUtils.encodeMessage("csConversionForceIncompleteByStep", null, lastNotSuccesfulData.m_name, lastErr);
					}
					else
					{
						cIncomplete = LocaleUtils.encodeMessage("csConversionReportErrorSeeLog", null, lastErr, Integer.toString(numNotSuccessful));
					}
					m_cresult.setResultsFromStep(webViewableData.m_result, cIncomplete);
					m_cresult.m_resultCode = DRErrors.CONVERSION_FORCE_INCOMPLETE;
				}
			}
		}
		else if ((secondaryWebViewableData != null) && (secondaryWebViewableData.m_result.getResultCode() == DRErrors.CONVERSION_GEN_SUCCESS))
		{
			m_cresult.setResultsFromStep(secondaryWebViewableData.m_result, "!csStepSuccessSecondary");
			m_cresult.m_resultCode = DRErrors.CONVERSION_SECONDARY_SUCCESS;
		}
		else if (lastNotSuccesfulData != null)
		{
			String lastErr = LocaleResources.localizeMessage(lastNotSuccesfulData.m_result.getMsg(), null);
			String cErr = null;

			if (connversionState == DRErrors.CONVERSION_FORCE_PASSTHRU)
			{
				cErr = LocaleUtils.encodeMessage("csConversionForcePassthruByStep", null, lastNotSuccesfulData.m_name, lastErr);
				m_cresult.setResultsFromStep(lastNotSuccesfulData.m_result, cErr);
				m_cresult.m_resultCode = connversionState;
			}
			else if ((connversionState == DRErrors.CONVERSION_FORCE_FAILURE) || (connversionState == DRErrors.CONVERSION_GEN_FAILURE))
			{
				cErr = LocaleUtils.encodeMessage("csConversionForceFailureByStep", null, lastNotSuccesfulData.m_name, lastErr);
				m_cresult.forceFailure(cErr);
			}
		}
	}

	protected void computeFinalConversionResults()
	{
		String conversionState = "Converted";
		int resultCode = m_cresult.m_resultCode;
		// Codes at or below zero become "Failed"; the incomplete and secondary-success codes
		// become "Incomplete"; anything else becomes "Converted".
		if (resultCode <= 0)
		{
			conversionState = "Failed";
		}
		else if ((m_cresult.m_resultCode == DRErrors.CONVERSION_FORCE_INCOMPLETE) || (m_cresult.m_resultCode == DRErrors.CONVERSION_SECONDARY_SUCCESS))
		{
			conversionState = "Incomplete";
		}

		String dMessage = LocaleResources.localizeMessage(m_cresult.m_resultMsg, null);
		String finalStatusMsg = LocaleUtils.encodeMessage("csConversionCompleted", null, dMessage); 
		if (m_cresult.m_resultCode > 0)
		{
			m_logger.logInfoIfVerbose(finalStatusMsg);
		}
		else
		{
			m_logger.logError(finalStatusMsg);
		}

		// The output path keeps the directory of the original WebFilePath but takes the file name,
		// and so the web extension, from the primary web rendition.
		String dOriginalName = FileUtils.getName(m_cresult.m_primaryWeb);
		String rendSteps = (String)m_cxt.getCachedObject("AdditionalRenditions");

		String webFilePath = m_curDocProps.getProperty("WebFilePath");

		// get the doc path
		webFilePath = FileUtils.getDirectory(webFilePath);
		webFilePath = webFilePath + "/" + dOriginalName;

		String dWebExtension = FileUtils.getExtension(webFilePath);

		Report.trace("refinery", "ConversionState = " + conversionState, null);
		Report.trace("refinery", "dConvMessage        = " + dMessage, null);
		Report.trace("refinery", "dExtension      = " + m_cresult.m_resultExtension, null);
		Report.trace("refinery", "dFormat         = " + m_cresult.m_resultFormat, null);
		Report.trace("refinery", "dWebExtension   = " + dWebExtension, null);
		Report.trace("refinery", "OutFile         = " + dOriginalName, null);
		Report.trace("refinery", "WebFilePath     = " + webFilePath, null);
		Report.trace("refinery", "Additional      = " + rendSteps, null);

		m_curDocProps.put("dConversionState", conversionState);
		m_curDocProps.put("dConvMessage", dMessage);
		m_curDocProps.put("dExtension", m_cresult.m_resultExtension);
		m_curDocProps.put("dFormat", m_cresult.m_resultFormat);
		m_curDocProps.put("WebFilePath", webFilePath);
		m_curDocProps.put("dWebExtension", dWebExtension);
		m_curDocProps.put("OutFile", dOriginalName);
		m_curDocProps.put("WebFilePath", webFilePath);

		if ((rendSteps != null) && (rendSteps.length() > 0))
		{
			m_curDocProps.put("AdditionalRenditions", rendSteps);
		}
	}

	/**
	 * Requires a conversion to have been loaded already, since it reads m_currentConvData's name.
	 */
	protected void addParentScriptData()
	{
		DataBinder db = new DataBinder();
		db.putLocal("parent#drConversion", m_currentConvData.m_name);
		m_scriptEvaluator.appendToScriptCmds(db);
	}

	// For backwards compatibility, run the legacy pre-conversion step when a preconversion path is configured
	protected boolean doLegacyPreConversion(ConversionResult cr)
	{
		boolean doSteps = true;
		String  str = CommonData.m_appProps.getProperty("PreconversionPath");

		if ((str != null) && (str.length() > 0))
		{
			try
			{
				StepHandler sh = new StepHandler(this);
				sh.executeStepByName("LegacyPreConversionStep");
			}
			catch (Exception legacyFailedErr)
			{
				legacyFailedErr.printStackTrace();
				String errMsg = "!csConversionLegacyPreConversonFailed," + legacyFailedErr.toString();
				cr.forceFailure(errMsg);
				m_logger.logError(errMsg);
				doSteps = false;
			}
		}
		return doSteps;
	}

	protected void doSimplePostPDFProcess(String postExe, String pdf)
	{
		// A non-zero check result means the post-processing executable is not usable; the PDF is
		// then left unprocessed and only an error is logged.
		int isValid = FileUtils.checkFile(postExe, true, false);
		if (isValid != 0)
		{
			m_logger.logError("!csConversionPostPDFBadPathError");
			return;
		}

		// The PDF path is passed to the executable as its argument, with timeouts taken from the
		// "PostConversionTimeOut" settings; a launch failure is logged and does not change the
		// conversion result.
		String paramDOS = DosFileUtils.switchToOldStyleSlashes(pdf, false);
		TimeOutData postPDFTimeOut = new TimeOutData("PostConversionTimeOut");
		ConverterLaunch launch = new ConverterLaunch(m_cxt);
		launch.setExeInfo(postExe, paramDOS);
		launch.setDefaultMsg("!csConversionPostPDFStatus", null);
		launch.setTimeOuts(postPDFTimeOut, paramDOS);
		try
		{
			launch.execute();
		}
		catch (ServiceException e)
		{
			m_logger.logError("!csConversionPostPDFError," + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when script evaluation fails; otherwise the evaluated text is split on commas,
	 * so "StepA, StepB" becomes two entries that processSteps trims.
	 */
	protected Vector computeSteps(String slist)
	{
		String val = m_scriptEvaluator.evaluateScript(slist);
		if (val != null)
		{
			// parse the comma separated list of step names
			return StringUtils.parseArrayEx(val, ',', ',', true);
		}
		return null;
	}

	/**
	 * Returns false only when the native input file is no longer usable; otherwise it records
	 * conversion data for scripts, logs a document header and runs legacy pre-conversion,
	 * returning true regardless of that step's outcome.
	 */
	protected boolean initFirstLevelConversion()
		throws ServiceException, DataException
	{
		String nativePath = m_curDocProps.getProperty("InFilePath");
		if (FileUtils.checkFile(nativePath, true, false) != 0)
		{
			m_cresult.forceFailure("!csConversionNativeRemovedError");
			return false;
		}

		m_scriptEvaluator.appendConversionDataToScript(m_currentConvData);
		String docLogData = "!csConversionStartMsg,";
		docLogData = docLogData + "!csLogConversionHeader," + m_curDocProps.get("InFilePath") + "," + m_curDocProps.get("WebFilePath") + ","
		  + m_curDocProps.getProperty("dConversion") + "," + m_curDocProps.get("dDocName") + "," + m_curDocProps.get("dDocTitle");

		m_logger.logDocDataIfVerbose(docLogData);

		doLegacyPreConversion(m_cresult);
		return true;

	}

	protected void finishConversion()
		throws ServiceException
	{
		// Analysis must come first so that m_cresult holds the primary web rendition and extension
		// checked below.
		analizeStepResults();

		// If we made a PDF and we have a post conversion script
		// let's run it. errors not from the script are reported, from the
		// script errors must be reported via the script itself
		if ((m_cresult.m_primaryWeb != null) &&
			(m_cresult.m_resultExtension.equalsIgnoreCase("pdf")))
		{
			String postExe = CommonData.m_appProps.getProperty("PostprocessPDFPath");
			// If there's a post script to run
			if ((postExe != null) && (postExe.length() > 0))
			{
				doSimplePostPDFProcess(postExe, m_cresult.m_primaryWeb);
			}
		}

		if (m_cxt.getCachedObject("makePDFFinal") == Boolean.TRUE)
		{
		}

		// If we have a post conversion action step
		// call that 
		String postConversionStep = m_scriptEvaluator.m_binder.getActiveAllowMissing("postConversionStep");
		if ((postConversionStep != null) && (postConversionStep.length() > 0))
		{
			Properties clear = new Properties();
			clear.setProperty("postConversionStep", "");
			m_scriptEvaluator.mergerToBinder(clear);
			try
			{
				StepHandler sh = new StepHandler(this);
				sh.executeStepByName(postConversionStep);
			}
			catch (Exception e)
			{
				Report.trace(null, null, e);
			}
		}

		computeFinalConversionResults();
	}
}
