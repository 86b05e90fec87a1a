package cymevik.data;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.convert.ConversionScriptEvaluator;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.configpage.ConfigPageUtils;
import intradoc.data.DataException;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
* This class acts as a useful way to defer to shared object tables for configuration settings.
* Caching is not used here.
*/
public class ConversionDataManager
{
	/**
	* The conversion manager caches a reference to the ExecutionContext object for convenience.
	*/
	protected ExecutionContext m_cxt;

	/**
	* The table associationg named group of step names
	*/
	protected DocumentConversions m_docConvTable;

	/**
	* The table that associates step names to important attributes
	*/
	protected DocumentConversionsSteps m_convStepTable;

	/**
	* The history of steps completed for the current file.
	*/
	protected Vector m_stepResultHistory;

	/**
	* The results of the previous conversion step.
	*/
	protected StepResult m_prevStepResult;


	/**
	* Initialize the manager with information pertinent to a conversion.
	* @param cxt The execution context the agent is running in
	*/
	public ConversionDataManager(ExecutionContext cxt)
	{
		m_cxt = cxt;
		// The utility conversions are folded into the shared DocumentConversions table itself, so
		// every manager built afterwards sees the merged rows as well.
		DocumentConversions utilityConvTbl = (DocumentConversions)SharedObjects.getTable("UtilityConversions");
		m_docConvTable = (DocumentConversions)SharedObjects.getTable("DocumentConversions");
		try
		{
			// A failed merge is only dumped and ignored, leaving lookups limited to whatever the
			// document table already held.
			m_docConvTable.merge(null, utilityConvTbl, false);
		}
		catch(DataException ignore)
		{
			SystemUtils.dumpException("", ignore);
		}
		// Step definitions are read straight from the shared table on each lookup, so
		// configuration reloaded into that table takes effect without rebuilding this manager.
		m_convStepTable = (DocumentConversionsSteps)SharedObjects.getTable("ConversionSteps");
		// The history starts empty for each manager and only grows; nothing here clears it between
		// files.
		m_stepResultHistory = new Vector();
	}


	/**
	* This allows the refinery agent to refresh all relevant run-time configuration data during
	* a conversion, instead of requiring a full restart shutdown to activate the new configuration
	* settings.  After calling this method, all information that is useful to a running agent should be
	* found in the updated info.
	*/
	public void refreshConfigurationData() throws ServiceException
	{
		// get environment and config table settings
		CommonData.mergeProps(SharedObjects.getSafeEnvironment());
		// Configuration page options are merged after the environment, so a key present in both
		// ends up with the configuration page value.
		Properties refProps = ConfigPageUtils.loadConfigurationOptions();
		CommonData.mergeProps(refProps);

		// Update the ConversionScriptEvaluator access to these run-time properties.
		ConversionScriptEvaluator scriptEvaluator = 
				(ConversionScriptEvaluator)m_cxt.getCachedObject("ConversionScriptEvaluator");
		// The evaluator must already be cached under this name in the context, or the cast result
		// is null and this call fails.
		scriptEvaluator.mergerToBinder(CommonData.m_appProps);
	}

	/**
	* Find the data for a given conversion type.  Earlier versions of the
	* Refinery Agent may have referenced an older conversion name.  If an old conversion
	* name value was found then the new value is used and a message is logged.
	* @param conversion The conversion name
	* @return A ConversionTypeData with the reference information for a given conversion type 
	*/
	public ConversionTypeData getConversionTypeData(String conversion)
	{
		// Legacy names are mapped first, so a request for "hangul97" is looked up as "HANGUL".
		String conversionName = checkForLegacyConversionNames(conversion);
		// Returns null when no row matches the name.
		return m_docConvTable.getConversionData(conversionName);
	}

	/**
	* Find the data for a given conversion step type
	* @return A StepData with the reference information for a given type of conversion step
	*/
	public StepData getStepData(String stepName)
	{
		// Returns whatever the step table gives for this name, including null for an unknown step.
		return m_convStepTable.getStepData(stepName);
	}

	/**
	* Add this result to log with all the other results for collective examination.
	* @param result The StepResult of a finished step.
	*/
	public void addToStepHistory(StepResult result)
	{
		m_stepResultHistory.addElement(result);
	}

	/**
	* Get the entire Vector of results for the finished steps.
	* @return The Vector object that logs the result for all previous steps.
	*/
	public Vector getStepResultHistory()
	{
		// The live vector is returned, so callers that modify it change the manager's history.
		return m_stepResultHistory;
	}

	/**
	* Send in the results from a previous conversion step.
	* @param prevResult The StepResult object from a previous conversion step.
	*/
	public void setPreviousStepResults(StepResult prevResult)
	{
		m_prevStepResult = prevResult;
	}

	/**
	* Send out the results from a previous conversion step.
	* @return The StepResult object from a previous conversion step.
	*/
	public StepResult getPreviousStepResults()
	{
		return m_prevStepResult;
	}

	/**
	* Map an older conversion name to its new conversion name.  If the conversion
	* name is not found in the old conversion names list this function returns the
	* same conversion name without correcting it.
	*
	* @param conversionName The conversion name to check
	* @return The new conversion name
	*/
	protected String checkForLegacyConversionNames(String conversionName)
	{
		// Each row is an old name followed by its replacement; matching is case-insensitive on the
		// old name only.
		final String[][] oldConversions =
		{
			{"ALCHEMY", "IMAGETHUMBNAIL"},
			{"NTCOMPRESSION", "STELLENT COMPRESSION"},
			{"HANGUL97", "HANGUL"},
			{"PDFOPTIMIZATION", "PDF REFINEMENT"},
			{"IGRAFX", "OUTSIDEIN TECHNOLOGY"},
			{"PAGEMAKER", "INDESIGN"}
		};
		
		// Requires AgentData to be cached in the context; it is fetched even when no legacy name
		// matches.
		AgentData adata = (AgentData)m_cxt.getCachedObject("AgentData");
		Logger logger = adata.getAgentLogger();

		for( int i=0; i < oldConversions.length; i++)
		{
			String name = oldConversions[i][0];
			if(name.equalsIgnoreCase(conversionName))
			{
				/* display warning about depreciated conversion name */
				logger.logDocDataIfVerbose("!csConversionLegacyConversionName," 
						+ conversionName + "," + oldConversions[i][1]); 
				// Only one mapping is applied, so a replacement is never itself remapped.
				return oldConversions[i][1];
			}
		}
		// Unknown names, including ones that are already current, are returned unchanged.
		return conversionName;
	}

}
