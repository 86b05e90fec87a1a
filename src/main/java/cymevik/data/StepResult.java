/*
 * Records the outcome of one conversion step: a result code, message, output extension, format and
 * file path, optional additional data, a running log, and a DataBinder holding the result fields.
 * A new instance starts in the not-set state, with a localized message naming the step. Results
 * arrive either from a step's result file through setResultsFromExternalStep, or through
 * setResults, which keeps a message that is already non-empty. forceFailure, timedOut and
 * forcePassthru overwrite both message and code and also append the message to the log.
 */
package cymevik.data;

import cymevik.utils.DRErrors;

import intradoc.common.LocaleResources;
import intradoc.common.Report;
import intradoc.data.DataBinder;
import intradoc.data.DataException;

import java.io.BufferedReader;
import java.io.FileReader;

public class StepResult
{
	protected String			m_stepName;
	protected String			m_resultMsg			= null;
	protected String			m_resultExtension	= null;
	protected String			m_resultFormat		= null;
	protected String			m_resultFile		= null;
	protected int				m_resultCode;
	protected String			m_resultLogEntries	= null;
	protected String			m_additionalData	= null;
	/**
	 * Filled by parsing the external result file, or by setResults with the keys ErrorStatusCode,
	 * LastErrorDescription, OutExtension, OutFormat and ResultFilePath.
	 */
	protected DataBinder		m_results;
	public boolean				m_makePDFFinal		= false;

	public StepResult(String sname)
	{
		m_stepName = sname;
		m_resultCode = DRErrors.CONVERSION_RESULTS_NOT_SET;		// Initialize in "not completed state"
		m_resultMsg = LocaleResources.getString("csStepClassNoResultsError2", null, sname);
		m_results = new DataBinder();
	}

	/**
	 * This will parse the result header for the executable step and load the data into the in-memory result binder.
	 */
	public void setResultsFromExternalStep(String dir, String file) throws Exception
	{
		// The path is a plain concatenation, so dir must already end with a separator.
		BufferedReader br = new BufferedReader(new FileReader(dir + file));
		try
		{
			m_results.receive(br);
		}
		finally
		{
			br.close();
		}
		try
		{
			// DataBinder.get throws DataException when a key is missing, so the fields read before
			// the missing key keep their new values and the later ones keep their old ones. A
			// non-numeric code throws NumberFormatException, which is not caught here and leaves
			// the method.
			String errCodeStr = m_results.get("ErrorStatusCode").trim();
			m_resultCode = Integer.parseInt(errCodeStr);
			m_resultMsg = m_results.get("LastErrorDescription").trim();
			m_resultExtension = m_results.get("OutExtension").trim();
			m_resultFormat = m_results.get("OutFormat").trim();
			m_resultFile = m_results.get("ResultFilePath").trim();
			// AdditionalData is optional: an empty value becomes null, otherwise it is trimmed, so
			// "  x " becomes "x".
			m_additionalData = m_results.getAllowMissing("AdditionalData");
			if (m_additionalData != null)
			{
				if (m_additionalData.length() == 0)
				{
					m_additionalData = null;
				}
				else
				{
					m_additionalData = m_additionalData.trim();
				}
			}
		}
		catch (DataException resultReadErr)
		{
			Report.trace(null, null, resultReadErr);
		}
	}

	/**
	 * Enforces the rule that once resultMsg is set it can not be overwritten. Overwritting of the resultMsg is
	 * allowed through the forceXXX methods.
	 */
	public void setResults(String resultMsg, String resultExtension, String resultFormat, String resultFile, int resultCode, String additionalData)
	{
		// Prevent overwritting an already initialized result message
		if ((m_resultMsg == null) || ((m_resultMsg != null) && (m_resultMsg.length() == 0)))
		{
			m_resultMsg = resultMsg;
		}
		m_resultExtension = resultExtension;
		m_resultFormat = resultFormat;
		m_resultFile = resultFile;
		m_resultCode = resultCode;
		m_additionalData = additionalData;
		// Ensure the local data of the result binder gets set
		if (m_resultMsg == null)
		{
			// Guarantees a non-null message string before it is written to the binder.
			m_resultMsg = "";
		}
		// AdditionalData is not written to the binder, only to the field; a code of 0 is stored as
		// "0".
		m_results.putLocal("ErrorStatusCode", Integer.toString(m_resultCode));
		m_results.putLocal("LastErrorDescription", m_resultMsg);
		m_results.putLocal("OutExtension", m_resultExtension);
		m_results.putLocal("OutFormat", m_resultFormat);
		m_results.putLocal("ResultFilePath", m_resultFile);
	}

	public void setErrorCode(int errCode)
	{
		m_resultCode = errCode;
	}

	public void copyResults(StepResult newCopy)
	{
		// Only the scalar results are copied; the step name, log entries and results binder of
		// newCopy are left unchanged.
		newCopy.m_resultMsg = m_resultMsg;
		newCopy.m_resultExtension = m_resultExtension;
		newCopy.m_resultFormat = m_resultFormat;
		newCopy.m_resultFile = m_resultFile;
		newCopy.m_resultCode = m_resultCode;
		newCopy.m_additionalData = m_additionalData;
	}

	public void forceFailure(String strCode)
	{
		// Unlike setResults, this replaces any existing message.
		m_resultMsg = strCode;
		m_resultCode = DRErrors.CONVERSION_FORCE_FAILURE;
		appendLog(m_resultMsg);
	}

	public void timedOut()
	{
		m_resultMsg = "!csStepTimedOutError";
		m_resultCode = DRErrors.CONVERSION_GEN_FAILURE;
		appendLog(m_resultMsg);
	}

	public void forcePassthru(String strCode)
	{
		m_resultMsg = strCode;
		m_resultCode = DRErrors.CONVERSION_FORCE_PASSTHRU;
		appendLog(m_resultMsg);
	}

	public int getResultCode()
	{
		return m_resultCode;
	}

	public String getResultPath()
	{
		return m_resultFile;
	}

	public DataBinder getResultsBinder()
	{
		return m_results;
	}

	public String getName()
	{
		return m_stepName;
	}

	public String getMsg()
	{
		return m_resultMsg;
	}

	public String getFormat()
	{
		return m_resultFormat;
	}

	public String getExtension()
	{
		return m_resultExtension;
	}

	public String getLogEntry()
	{
		return m_resultLogEntries;
	}

	public String getAdditionalData()
	{
		return m_additionalData;
	}

	public void appendLog(String msg)
	{
		if (m_resultLogEntries == null)
		{
			// Each entry is followed by the "!csLinefeed" marker, so appending "a" then "b" gives
			// "a!csLinefeed" followed by "b!csLinefeed".
			m_resultLogEntries = msg + "!csLinefeed";
		}
		else
		{
			m_resultLogEntries = m_resultLogEntries + msg + "!csLinefeed";
		}
	}
}
