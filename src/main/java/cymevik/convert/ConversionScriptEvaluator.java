/*
 * Keeps one DataBinder of script variables for a conversion and evaluates script text against it
 * through a PageMerger. Every merge, whether direct or through the helpers for properties,
 * conversion data and step data, adds the new values to the binder, builds a new PageMerger over
 * it and republishes both in the execution context. Evaluation therefore needs at least one merge
 * first, since the PageMerger is only created there.
 */
package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.data.ConversionTypeData;
import cymevik.data.StepData;

import intradoc.common.EnvUtils;
import intradoc.common.ExecutionContext;
import intradoc.common.ScriptCommonEvaluations;
import intradoc.common.ScriptContext;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.PageMerger;

import java.util.Properties;

// This class handles all the idoc script evaluations for the conversion steps
public class ConversionScriptEvaluator
{
	protected ExecutionContext  m_cxt;
	protected PageMerger        m_pageMerger;
	protected DataBinder        m_binder;

	public ConversionScriptEvaluator(ExecutionContext cxt)
	{
		m_cxt = cxt;
		m_binder = new DataBinder();

		ScriptContext context = new ScriptContext();
		ScriptCommonEvaluations evaluations = new ScriptCommonEvaluations();
		evaluations.load(context);
		setConversionScriptEnvironment();
	}

	/**
	 * OS name and family are each exposed under two variable names so scripts can use either.
	 */
	public void setConversionScriptEnvironment()
	{
		Properties env = new Properties();
		String osName = EnvUtils.getOSName();
		String osFamily = EnvUtils.getOSFamily();

		env.put("OS", osName);
		env.put("PLATFORM", osName);
		env.put("OSFAMILY", osFamily);
		env.put("PLATFORMFAMILY", osFamily);

		m_binder.setEnvironment(env);
	}

	public DataBinder getScriptBinder()
	{
		return m_binder;
	}

	public String evaluateScript(String script)
	{
		return evaluateScriptEx(script, false);
	}

	/**
	 * Returns the trimmed result, or null on any evaluation error; hideError suppresses the logged
	 * error unless tracing is verbose.
	 */
	public String evaluateScriptEx(String script, boolean hideError)
	{
		String val = null;
		try
		{
			val = m_pageMerger.evaluateScriptReportError(script);
			val = val.trim();
			SystemUtils.trace("refinery", "Script: " + script + '\n' + "Evaluated to: " + val);
		}
		catch (Exception err)
		{
			if (SystemUtils.m_verbose || !hideError)
			{
				// The error goes to the agent log only when AgentData is present in the context;
				// the trace dump happens either way.
				AgentData adata = (AgentData)m_cxt.getCachedObject("AgentData");
				if (adata != null)
				{
					Logger logger = adata.getAgentLogger();
					String errStr = "!csConversionParseIdocForStepError," + script + "," + err.getLocalizedMessage();
					logger.logError(errStr);
				}
				SystemUtils.traceDumpException("refinery", "script error", err);
			}
		}
		return val;
	}

	public void mergerToBinder(Properties props)
	{
		DataBinder binder = new DataBinder();
		binder.setLocalData(props);
		appendToScriptCmds(binder);
	}

	public DataResultSet getConversionDataTable(String tblName)
	{
		return (DataResultSet)m_binder.getResultSet(tblName);
	}

	// Merges the binder into the script data and rebuilds the page merger
	protected void appendToScriptCmds(DataBinder binder)
	{
		m_binder.merge(binder);
		m_pageMerger = new PageMerger(m_binder, m_cxt);
		m_pageMerger.init(m_cxt);
		m_cxt.setCachedObject("PageMerger", m_pageMerger);
		m_cxt.setCachedObject("DataBinder", m_binder);
	}

	protected void appendConversionDataToScript(ConversionTypeData convData)
	{
		DataBinder db = new DataBinder();
		db.putLocal("drConversion", convData.m_name);
		db.putLocal("drDescription", convData.m_description);
		appendToScriptCmds(db);
	}

	/**
	 * Called before each step so the step's scripts can read its fields as drStep variables.
	 */
	protected void addStepDataToScript(StepData sdata)
	{
		DataBinder db = new DataBinder();
		db.putLocal("drStep", sdata.m_name);
		db.putLocal("drStepType", sdata.m_type);
		db.putLocal("drStepAction", sdata.m_action);
		db.putLocal("drStepParameters", sdata.m_parameters);
		db.putLocal("drStepReport", sdata.m_report);
		db.putLocal("drStepControlCodes", sdata.m_controlCodes);
		db.putLocal("drStepDescription", sdata.m_description);
		appendToScriptCmds(db);
	}
}
