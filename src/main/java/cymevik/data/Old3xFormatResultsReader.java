package cymevik.data;

import intradoc.common.LocaleResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
* This class is used to process the results of a custom eagent from the
* previous generation of the Refinery System.  Custom processing
* agents used to communicate with the Refinery agent by writing their
* results to a text file.
*/
public class Old3xFormatResultsReader
{
	private String m_resultFile = null;
	public String m_outFileExtension = null;
	public String m_outFormatType = null;
	public String m_errMsg = null;

	public Old3xFormatResultsReader(String resultFile)
	{
		m_resultFile = resultFile;
	}

	/**
	* The results file from a pre-conversion seems to only have one line for
	* the error message.
	*/
	public void readPreConversionResults() throws Exception
	{
		String resultData = readFile();
		int len = resultData.length();
		if(len > 3)
		{
			// This drops the last two characters, which assumes a two-character line ending; text
			// of three characters or fewer is treated as bad.
			m_errMsg = resultData.substring(0, len-2); // trims off the trail newline
		}
		else
		{
			m_errMsg = LocaleResources.localizeMessage("!csBadLegacyPreResultsError", null);
		}
	}

	public void readCustomResults() throws Exception
	{
		String resultData = readFile();
		int length = resultData.length();

		try
		{
			// Expected layout: extension, format, then the message, each ending in a two-character
			// line break, so the character before each newline is cut off.
			int index = resultData.indexOf("\n");
			m_outFileExtension = resultData.substring(0, index-1);
			int index2 = resultData.indexOf("\n",index+1);
			m_outFormatType = resultData.substring(index+1, index2-1);
			m_errMsg = resultData.substring(index2+1, length-2);
		} catch(Exception badData)
		{
			m_outFileExtension = "---";
			m_outFormatType = "application/x-unknown";
			m_errMsg = LocaleResources.localizeMessage("!csBadLegacyCustomResultsError", null);
		}
	}


	private String readFile() throws Exception
	{
		File resultFile = new File(m_resultFile);
		byte buf[] = new byte[1024];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is not closed if a read throws.
		FileInputStream statStream = new FileInputStream(resultFile);
		int nread = 0;
       	while((nread = statStream.read(buf)) > 0) 
		{ 
			// The bytes are decoded with the platform default charset once all are read, so a
			// multibyte character split across a 1024-byte boundary stays whole.
			bytes.write(buf, 0, nread); 
		}
		statStream.close();
		return bytes.toString();
	}
}
