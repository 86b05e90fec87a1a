package cymevik.utils;

import cymevik.data.CommonData;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.Log;
import intradoc.common.ReportProgress;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.server.DirectoryLocator;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * Static logging helpers for conversions.
 */

public class LogUtils
{
   /**
    * Set once the current document's header has been logged, so logError prints it at most once
    * per document.
    */
   protected static boolean m_isDocDataLogged = false;
   protected static ReportProgress m_rp = null;
   protected static boolean m_isVerbose = false;
   protected static Properties m_curDocProps = null;
   protected static boolean m_showConnName = false;
   protected static String m_connName = null;
   protected static String m_compName = null;
   /**
    * Stays null until resetLogBlock runs; the buildLogBlock methods need it to have been called
    * first.
    */
   protected static Vector m_logLines;

   public static final String m_subLogFileName = "templog.txt";
   protected static final String m_logHeader = "Inbound Refinery";	// Log title.
   protected static final String m_logStartFile = "index.htm";

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void init()
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		m_rp = null;
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void init( ReportProgress rp )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		m_rp = rp;
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void initConnName( String connName, String compName )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		// Once set, every entry is prefixed with the connection and component names, and nothing
		// in this class clears it.
		m_showConnName = true;
      m_connName = connName;
      m_compName = compName;
   }

   /**
    * Sets the default log to the cymevik log directory.
	 * @deprecated Use the Logger object in the AgentData
    */
	public static void setDefaultLogInfo() throws ServiceException
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		String logDir = DirectoryLocator.getLogDirectory( "cymevik" );
      int dirOK = FileUtils.checkFile( logDir, false, true );
		// A nonzero checkFile result means the directory is missing or unusable, so it is created
		// before the log is pointed at it.
		if( dirOK != 0 )
		{
			FileUtils.checkOrCreateDirectory( logDir, 0 );
		}
      Log.setDefaultLogInfo( logDir, m_logStartFile, "cymevik", m_logHeader );
   }

   /**
    * Adds the connectivity log in the shared directory.
	 * @deprecated Use the Logger object in the AgentData
    */
	public static void addLocalLogInfo() throws ServiceException
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		// Concatenated directly, so CommonData.m_sharedDir must already end with a separator.
		String logDir = CommonData.m_sharedDir + "connectLog";
      int dirOK = FileUtils.checkFile( logDir, false, true );
      if( dirOK != 0 )
      {
         FileUtils.checkOrCreateDirectory( logDir, 0 );
      }
      Log.setLogInfo( "refineryLocal", logDir, m_logStartFile, "connectivity", "IdcRefinery Connectivity Log" );
   }

   /**
    * Adds the Content Server log.
	 * @deprecated Use the Logger object in the AgentData
    */
	public static void addServerLogInfo( String refineryName, String logPath ) throws ServiceException
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		Log.setLogInfo( refineryName, logPath, "IdcLnLog.htm", "IdcLog","Content Server Log File" );
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void setLogMode( boolean isVerbose )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		m_isVerbose = isVerbose;
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void setDocData( Properties props )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		m_curDocProps = props;
      m_isDocDataLogged = false;
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void logResults( int convertResult, String dataExchangeDir )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		// Successful results are logged only in verbose mode. Failures, meaning negative codes,
		// are always logged.
		if( !m_isVerbose && convertResult >= 0 )
      {
         return;
      }

      LogUtils.reportProgress( "!csProgressWriteLog" );
		String prefix = getEntryPrefix();
		String logResult = getLogSnipit( dataExchangeDir );

      if( convertResult >= 0 )
		{
         Log.info( prefix + logResult );
      }
      else
      {
         Log.error( prefix + logResult );
      }
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void logDocDataIfVerbose( String entryMsg )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		if( m_isVerbose )
      {
         String prefix = getEntryPrefix();
         Log.info( prefix + entryMsg );
         // Marks the document data as logged so a later logError does not repeat the header.
         m_isDocDataLogged = true;
      }
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void logInfoIfVerbose( String entryMsg )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		if( m_isVerbose )
      {
         String prefix = getEntryPrefix();
         Log.info( prefix + entryMsg );
      }
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void logError( String entryMsg )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		// Always logs error message from this method.
      String prefix = getEntryPrefix();

      // The first error for a document is preceded by a header built from its properties. Later
      // errors, or any error after verbose document logging, go out alone.
      if( m_curDocProps != null && !m_isDocDataLogged )
		{
			String entryHeader = "!csConversionStartMsg,!csLogConversionHeader,"
				+ m_curDocProps.get("InFilePath") + "," + m_curDocProps.get("WebFilePath") + ","
				+ m_curDocProps.getProperty("dConversion") + "," + m_curDocProps.get("dDocName") + ","
				+ m_curDocProps.get("dDocTitle");

			// Localize message.
			entryHeader = LocaleResources.localizeMessage(entryHeader, null);
			entryMsg = LocaleResources.localizeMessage(entryMsg, null);

			Log.error( prefix + entryHeader + "\n" + entryMsg );
			// Reset only by setDocData, which starts a new document.
			m_isDocDataLogged = true;
      }
		else
		{
			// Localize message.
			entryMsg = LocaleResources.localizeMessage(entryMsg, null);
         Log.error( prefix + entryMsg );
		}
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void logError( Throwable t )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		String prefix = getEntryPrefix();
      String errMsg = getFullErrorMessage(t);

      Log.error( prefix + errMsg );
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static String getFullErrorMessage( Throwable t )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		try
      {
         if( t == null )
         {
            // A null throwable still produces a message instead of throwing.
            return( LocaleResources.localizeMessage("!csBadError", null) );
         }

         String msg = null;
         CharArrayWriter chW = new CharArrayWriter();
         PrintWriter writer = new PrintWriter( chW );
         t.printStackTrace( writer );
         msg = LocaleResources.localizeMessage("!csErrorPrefix", null);
         msg = msg + chW.toString();

         return( msg );
      }
      catch( Throwable errorProcessingError )
      {
         // Any failure while formatting falls back to the generic message, so callers never see an
         // exception from here.
         return( LocaleResources.localizeMessage("!csBadError", null) );
      }
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void reportProgress( String progressMessage )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		// Progress reporting is disabled; the message is ignored.
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void clearStatus()
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		reportProgress( "!csProgressIdle" );
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void resetLogBlock()
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		m_logLines = new Vector();
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static void buildLogBlock( String line )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		// Lines that are not already localization keys are marked as
      // literal text with the "!$" prefix.
      if( line.length() == 0 || line.charAt( 0 ) != '!' )
      {
         // Lines not starting with '!' get the "!$" prefix so localization shows them as literal
         // text. An empty line becomes just "!$".
         line = "!$" + line;
      }

      m_logLines.addElement( line );
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static String buildLogBlock()
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		String block = "";
      String msg;
      int sz = m_logLines.size();
      for( int i = 0; i < sz; ++i )
      {
			msg = (String)m_logLines.elementAt( i );
			// Each line is followed by the "!csLinefeed" key, so the block stays one localizable
			// message string.
			block = block + msg + "!csLinefeed";
      }

      return( block );
   }

	/**
	 * @deprecated Use the Logger object in the AgentData
	 */
	public static String localizeIfRequested( String line )
   {
		SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
		if( line != null && line.length() > 0 )
      {
         // Only strings that start with '!' are treated as message keys; anything else is returned
         // unchanged, and null stays null.
         if( line.charAt(0) == '!' )
         {
            line = LocaleResources.localizeMessage( line, null );
         }
      }
      return( line );
   }

   protected static String getEntryPrefix()
   {
      if( m_showConnName )
      {
         // The prefix is itself a localization key with arguments and ends in a comma, so the
         // message appended after it becomes part of that key string.
         return( "!csLogConnectionNamePrefix," + m_connName + "," + m_compName + "," );
      }
		return( "" );
   }

   protected static String getLogSnipit( String dataExchangeDir )
   {
      String logFile = dataExchangeDir + m_subLogFileName;
      // A nonzero result means the conversion's sub-log file is missing or unreadable, and a
      // localized notice is returned instead of its text.
      int isValid = FileUtils.checkFile( logFile, true, false );
      if( isValid != 0 )
		{
         return( LocaleResources.localizeMessage
           ("!csLogNativeSubLogMissing", null) );
      }
      try
      {
         // Replaces any lines collected for an earlier document before this file is read.
         resetLogBlock();
         BufferedReader br = FileUtils.openDataReader( logFile );
         try
         {
            for( String in = br.readLine(); in != null; in = br.readLine() )
            {
               buildLogBlock( in );
            }
         }
         finally
         {
            br.close();
         }

         String nativeLog = buildLogBlock();
         return( nativeLog );
      }
      catch( Exception e )
      {
         return( LocaleResources.localizeMessage( "!csLogNativeLogProcessingError," + logFile, null ) );
      }
   }

}
