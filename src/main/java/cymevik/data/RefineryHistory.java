package cymevik.data;

import intradoc.data.DataResultSet;
import intradoc.refinery.HistoryManager;
import intradoc.server.DirectoryLocator;

/**
* Contains the attributes necessary to record the results of a document conversion process.
*/
public class RefineryHistory extends HistoryManager
{
	protected final String HISTORY_FILE = "history.hda";
	protected final String HISTORY_SET_NAME = "ConversionHistory";

	/**
	HISTORY_COLUMNS holds the names of Column values that may be used
	in a history object.
	dConvJobID - This ID refers to a specific conversion job.
	dID - This is the ID value of the particular data item that is being
	used in a conversion.
	dDocName - This is the unique name for the checked in docuemnt.
	dDocTitle - This is the user-visible title of the checked in document.
	dDocType - This is the type definition of a checked in document.
	dRevLabel - The string label used to indicate the document's version.
	dSecurityGroup - The security group classification for a document.
	dDocAccount - The security account for a document.
	dFormat - The format string that defines the baseline web-rendition.
	dConversion - The name of the overall conversion method.
	OutFile The basic name of the original file to convert.
	InFile The full path to the file that was converted.
	dInDate The date that the conversion was time-stamped.
	dConvMessage - The CSF-style message that is the result of the overall conversion.
	It usually indicates success or failure.
	TimeConverted The time when the conversion process was complete.
	conversionParams The extra parameters specified with named conversion.
	dOriginalName This indicates the original name of the document.
	*/
	public static String HISTORY_COLUMNS[] =
	{
		"dConvJobID",
		"dDocName",
		"dDocTitle",
		"dDocType",
		"dRevLabel",
		"dSecurityGroup",
		"dDocAccount",
		"dConversion",
		"OutFile",
		"dInDate",
		"dConvMessage",
		"TimeConverted",
		"conversionParams",
		"dID",
		"dFormat",
		"dOriginalName",
		"InFile"
	};


	/**
	* The manager needs to know the name of the agent that owns the given
	* data table.
	*/
	public RefineryHistory(String agentName)
	{
		// Each agent keeps its history in its own folder under the application data directory:
		// agents/<agentName>/history.hda.
		m_dataDir = DirectoryLocator.getAppDataDirectory() + "agents/" + agentName +
					"/";
		// A fresh empty set is created here; loading existing rows is up to the HistoryManager
		// calls made through setNames and later.
		m_set = new DataResultSet(HISTORY_COLUMNS);
		setNames(HISTORY_FILE, HISTORY_SET_NAME, HISTORY_COLUMNS);
	}
	
	/**
	* Get the directory where the history log is maintained
	*/
	public String getLogDir()
	{
		return m_dataDir;
	}

}
