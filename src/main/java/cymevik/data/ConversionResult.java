package cymevik.data;

import cymevik.utils.DRErrors;

/**
* This class is used to store the final result of a document conversion.
* If a conversion list does not finish gracefully, then this class will
* represent a status result that indicates the conversion failed.
*/
public class ConversionResult
{
	public String m_conversionName;
	/**
	 * Until a step result is applied, these defaults describe a failed conversion.
	 */
	public String m_resultMsg 			= "!csCouldNotConvert";	// generic failure
	public String m_resultExtension     = "---";
	public String m_resultFormat 		= "application/x-unknown"; // uninitialized format
	public String m_primaryWeb 			= "---";  // this is the web-enabled file for the document
	public int m_resultCode;


	/**
	* This is a convenient utility method to set values to indicate a conversion
	* failure.  The result message is set to the given string code.
	* @param strCode The string code for a conversion failure.  This string 
	* should refer to a standard English phrase in the interface tables.  
	* This string can be checked by callers to determine if there is an 
	* error.
	*/
	public void forceFailure(String strCode)
	{
		m_resultExtension = "---";
		m_resultFormat = "application/x-unknown";
		m_primaryWeb = "---";
		m_resultMsg = strCode;
		// Failure always sets result code -3, which callers can test alongside the message code.
		m_resultCode = DRErrors.CONVERSION_FORCE_FAILURE;
	}

	/**
	* Take the result from the last step and apply it to the conversion result.
	* @param sr The StepResult of the last step performed.
	* @param msg The CSF-style message indicating the success or failure to 
	* perform the last step.
	*/
	public void setResultsFromStep(StepResult sr, String msg)
	{
		// All five fields are overwritten from the step, including any values left by an earlier
		// forceFailure.
		m_resultCode = sr.getResultCode();
		m_primaryWeb = sr.getResultPath(); 
		m_resultExtension = sr.getExtension();
		m_resultFormat = sr.getFormat();
		m_resultMsg = msg;
	}

}
