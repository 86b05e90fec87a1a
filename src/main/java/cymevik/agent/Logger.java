package cymevik.agent;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.Log;
import intradoc.common.ServiceException;
import intradoc.server.DirectoryLocator;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * logger for each Agent
 */
public class Logger {
	public Logger( AgentData agentData )
	{
		m_agentData = agentData;
		m_logName = m_agentData.getAgentName();
	}

	public String getLogDir()
	{
		// Log files live in a per-agent directory named after the agent.
		return FileUtils.directorySlashes( DirectoryLocator.getLogDirectory( m_logName ) );
	}

	/**
	 * Creates the agent's log directory and registers its log file.
	 */
	public void initLog()
		throws ServiceException
	{
		String logHeader = "Inbound Refinery for Agent '" + m_logName + "'";
		String logDir = getLogDir();
		// Must run before any logging under this log name, since it registers the directory and
		// start file.
		FileUtils.checkOrCreateDirectory( logDir, 5 );
		Log.setLogInfo( m_logName, logDir, m_logStartFile, "refinery", logHeader );
	}
	/**
	 * set whether log is in Verbose mode or not
	 *
	 *@param  isVerboseMode boolean
	 */
	public void setLogMode(boolean isVerboseMode) 	{
		m_isVerbose = isVerboseMode;
	}

	/**
	 * log the conversion results
	 *@param  errCode   int
	 *@param  dataExchangeDir String
	 */
	public void logResults(int errCode, String dataExchangeDir) 	{
		//without more information being set in the log file,
		//there is currently no reason to log an entry when
		//there is no error and we are not in verbose mode.
		if(m_isVerbose || errCode < 0) 		{
			m_agentData.setCurrentStatusMsg("!csProgressWriteLog");
			// The sublog templog.txt is read from the data exchange directory, which must end in a
			// separator.
			String logSnipit = getLogSnipit(dataExchangeDir);
			if(errCode >= 0)
			{
				Log.infoEx( logSnipit, m_logName );
			} else {
				Log.errorEx( logSnipit, m_logName );
			}
		}
	}

	/**
	* Logs the doc data to the agent's log if verbose logging is enabled.
	*/
	public void logDocDataIfVerbose( String docData )
	{
		logInfoIfVerbose( docData );
		if( m_isVerbose )
		{
			// Marked only when the text was actually logged.
			m_isDocDataLogged = true;
		}
	}

	public void logMsg( String msg )
	{
		Log.infoEx( msg, m_logName );
	}

	public void logInfoIfVerbose( String msg )
	{
		if( m_isVerbose )
		{
			Log.infoEx( msg, m_logName );
		}
	}

	public void logError( String msg )
	{
		msg = LocaleResources.localizeMessage( msg, null );
		Log.errorEx( msg, m_logName );
	}

	public void logError( Throwable t )
	{
		String msg = getFullErrorMessage( t );
		Log.errorEx( msg, m_logName );
	}

	public String getFullErrorMessage( Throwable t )
	{
		try
		{
			if( t == null )
			{
				return LocaleResources.localizeMessage( "!csBadError", null );
			}
			String msg = null;

			CharArrayWriter chW = new CharArrayWriter();
			PrintWriter writer = new PrintWriter( chW );
			t.printStackTrace( writer );
			msg = LocaleResources.localizeMessage( "!csErrorPrefix", null );
			msg += chW.toString();
			return msg;
		}
		catch( Throwable errorProcessingError )
		{
			//dump out what we can since we don't have the time to deal with further problems.
			return LocaleResources.localizeMessage( "!csBadError", null );
		}
	}

	public void resetLogBlock()
	{
		m_logLines = new Vector();
	}

	public void buildLogBlock( String msg )
	{
		// Lines that are not message keys get the "!$" prefix so localization shows them as
		// literal text; "abc" becomes "!$abc".
		if( msg.length() == 0 || msg.charAt( 0 ) != '!' )
		{
			msg = "!$" + msg;
		}
		m_logLines.addElement( msg );
	}

	public String buildLogBlock()
	{
		String block = "";
		int sz = m_logLines.size();
		for( int i = 0; i < sz; i++ )
		{
			String msg = (String)m_logLines.elementAt( i );
			// Every line, the last one included, ends with a line-feed key.
			block += msg + "!csLinefeed";
		}
		return block;
	}


	public String localizeIfRequested( String str )
	{
		if( str != null )
		{
			// Only strings that start with '!' are localized; null and plain text come back
			// unchanged.
			if( ( str.length() > 0 ) && ( str.charAt( 0 ) == '!' ) )
			{
				str = LocaleResources.localizeMessage( str, null );
			}
		}
		return str;
	}


	protected String getLogSnipit( String dir )
	{
		String subLogFileName = "templog.txt";
		String logFile = dir + subLogFileName;

		int isValid = FileUtils.checkFile( logFile, true, false );
		// A missing sublog gives a localized notice, not an exception.
		if( isValid != 0 )
		{
			return LocaleResources.localizeMessage( "!csLogNativeSubLogMissing", null );
		}

		try
		{
			resetLogBlock();
			BufferedReader br = FileUtils.openDataReader( logFile );
			try
			{
				String in = br.readLine();
				while( in != null )
				{
					buildLogBlock( in );
					in = br.readLine();
				}
			}
			finally
			{
				// Closed also when a read fails; the catch below then returns an error message.
				br.close();
			}

			String nativeLog = buildLogBlock();
			return nativeLog;
		}
		catch( Exception e )
		{
			// The file path is added as a parameter to the error message key.
			return LocaleResources.localizeMessage( "!csLogNativeLogProcessingError," + logFile, null );
		}
	}

	protected boolean m_isVerbose = false;
	protected AgentData m_agentData;
	protected String m_logName;
	protected Vector m_logLines;
	protected boolean m_isDocDataLogged = false;

	protected final String m_logStartFile = "IdcRefLog.htm";
}
