package cymevik.queue;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.convert.ConversionDriver;
import cymevik.convert.ThreadWaitManager;
import cymevik.data.CommonData;
import cymevik.data.RefineryHistory;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileMessageHeader;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.NativeOsUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.refinery.QueueMonitor;
import intradoc.refinery.RefineryUtils;
import intradoc.resource.ResourceUtils;
import intradoc.server.DataUtils;
import intradoc.shared.SharedObjects;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Pulls jobs for one agent from its preconverted queue, runs the conversion, and moves each job to
 * the converted queue.
 */
public class PreConvertedRefineryQueueMonitor extends QueueMonitor
{ 
	protected NativeOsUtils m_utils;
	protected long m_mutexHandle;
	protected final String MUTEX_NAME = "IDC_Refinery";	// OS mutex name
	
	protected ThreadWaitManager m_wait			= null;
	protected QueueData 		m_docQueueData	= null;	// agent data specificly for doc queue
	protected AgentData			m_agentData;
	protected Logger			m_logger;
	protected ExecutionContext 	m_cxt			= null;
	
	public void init()
	{
		m_utils = new NativeOsUtils();
		m_curDocProps = new Properties();
		m_isExiting = false;
		m_curMsgHeader = null;
		m_isBgInit = false;
		m_wait = new ThreadWaitManager();
		
		// Create execution context used by calls down to post processing step
		m_refineryQueueContext = new ExecutionContextAdaptor();
		m_refineryQueueContext.setCachedObject( "isAborting", Boolean.FALSE );
		m_refineryQueueContext.setCachedObject("waitManager", m_wait);
		// The OS mutex exists only on Win32 with asynchronous conversion off. prepForConversion
		// checks CommonData.m_isAsyncConversionEnabled rather than this environment value, so the
		// two settings must agree.
		if ( m_utils != null && m_utils.isWin32() &&
				!SharedObjects.getEnvValueAsBoolean( "EnableAsynchronousConversion", false ) )
			m_mutexHandle = m_utils.createMutex( MUTEX_NAME );
	}

	public void stopPreConvertedQueueMonitor()
	{
		m_isExiting = true;
		if ( m_docPreConvertedQueue != null )
			m_docPreConvertedQueue.release();
	}
	
	public void startPreConvertedQueueMonitor( AgentData agentData ) throws ServiceException
	{
		m_agentData		= agentData;
		m_docQueueData 	= agentData.getQueueData();
		m_docPreConvertedQueue		= m_docQueueData.getPreConvertedQueue();
		m_logger 		= agentData.getAgentLogger();
		String qName	= m_docQueueData.m_agentName;
		m_refineryQueueContext.setCachedObject( "AgentData", m_agentData );
		// The thread is started only once per monitor. Later calls only replace the agent, queue
		// and logger fields.
		if ( !m_isBgInit )
		{
			m_isBgInit = true;
			try
			{
				Runnable runProcessDocs = new Runnable()
				{
					public void run()
					{
						monitorRefineryPreConverterQueue();
					}
				};
				Thread processThread = new Thread( runProcessDocs );
				processThread.setName( "MonitorPreconverterQueue[" + qName + "]" );
				processThread.start();
			}
			catch (Throwable t)
			{
				String errMsg = LocaleResources.localizeMessage("!csUnexpectedError", null);
				ServiceException se = new ServiceException(t);
				m_logger.logError( errMsg + se);
				// A thread that failed to start marks the monitor as exiting, so no queue work
				// happens.
				m_isExiting = true;
			}
		}
	}
	
	public void monitorRefineryPreConverterQueue()
	{
		while( !m_isExiting )
		{
			try
			{
				FileMessageHeader msgHeader = new FileMessageHeader();
				String msg = m_docPreConvertedQueue.getFirstAvailableMessage( 
						"preconverted", false, msgHeader );
				if ( msg == null )
				{					
					SystemUtils.sleep( m_queueWatchRestTime );	// Monitor period during idle
					continue;
				}
				// We have a document to convert. Capture queue header credentials to persist later
				cacheOrClearCurrentQueueHeader( msgHeader );	// If not null then it is 'in progress'
				parseQueueMsg( msg );
				// Reversed items skip conversion but are still moved to the converted queue.
				if ( !m_curMsgHeader.m_isReversed )
					handleCurrentQueueItem();
				// On exit the current item is left in the preconverted queue rather than
				// transferred.
				if ( m_isExiting )
					break;
				afterQueueItemHandled();					// Remove from preconverted queue, add to converted queue
			}
			catch( Exception err )
			{
				// Any failure, including missing conversion data, marks the job Failed and moves
				// it on. This keeps the loop from picking the same message up forever.
				Report.trace( null, null, err );
				transferUnconvertedJob();
			}
		}  
		Report.trace( null, "This PreConvertedQueue thread is teminating", null );
	}
	
	public void dispose()
	{
		if ( m_docPreConvertedQueue != null )
			m_docPreConvertedQueue.release();
		m_isExiting = true;
		// Aborting is flagged in the context before the wait manager is woken, so a running
		// conversion sees the abort when it resumes.
		m_refineryQueueContext.setCachedObject( "isAborting", Boolean.TRUE );

		if ( m_wait != null )
		{
			m_wait.setAborting();		// Bail from timeout lock on conversion
			m_wait.waitFinished();
		}
	}
	
	protected void handleCurrentQueueItem() throws ServiceException, DataException
	{
		// dataExchangePath is the input and output directory for the conversion data
		String conversionJobID = m_curDocProps.getProperty("dConvJobID");
		String jobDir = RefineryUtils.getJobDataDir( m_agentData.getAgentName(), conversionJobID );
		// loadConversionData reads the job directory from the context, so this must be set before
		// the load.
		CommonData.m_appProps.put("dataExchangePath", jobDir);
		m_refineryQueueContext.setCachedObject( "dataExchangePath", jobDir );

		// *.HDA file specific for dConvJobID should exist at this point
		DataBinder conversionBinder = loadConversionData();
		if ( conversionBinder == null )
			throw new DataException("csDocumentDataError");
		// From here m_curDocProps is the binder's local data, not the parsed queue message.
		m_curDocProps = conversionBinder.getLocalData();
		String inFileName = m_curDocProps.getProperty("InFile");	
		String outFileName = m_curDocProps.getProperty("OutFile");
		String conversionType = m_curDocProps.getProperty("dConversion");
		if (inFileName == null || outFileName == null || conversionType == null)
			throw new DataException("csDocumentDataError");
		boolean inFileStoredInTempDir = DataUtils.getBoolean( conversionBinder, 
				"InFileStoredInTempDir", false );
		// A file held in the temp directory keeps the InFilePath given by the binder.
		// afterQueueItemHandled deletes that file later.
		if ( !inFileStoredInTempDir )
			m_curDocProps.put("InFilePath", jobDir + inFileName );
		m_curDocProps.put("WebFilePath", jobDir + outFileName );
		// Between this call and prepForConversion(false), the mutex, when used, is held.
		prepForConversion( true );									// Enter critical section, if win-based
		try
		{
			m_agentData.setCurrentJobData( m_curDocProps );

			ConversionDriver convDrvr = new ConversionDriver();
			convDrvr.init( m_curDocProps, m_refineryQueueContext );
			convDrvr.mergeConversionData( conversionBinder );
			convDrvr.convertDocument( conversionType );
				
			// Capture the time at which conversion ended, used for expiration of converted job
			Date dte = new Date();
			// TimeConverted is a UTC ODBC timestamp. The post-conversion processor parses it to decide
			// when the job expires.
			String timeConverted = LocaleResources.m_utcOdbcFormat.format(dte, LocaleResources.m_utc);
			m_curDocProps.put("TimeConverted", timeConverted);
		
			// Still may be failure condition here. Set success only in sense that there was
			// no communication problem, etc.
			m_curItemSuccess = true;
		}
		finally
		{
			// The mutex is released also when the conversion throws.
			prepForConversion( false );
		}
		m_agentData.setCurrentJobData( null );
		m_agentData.setCurrentStatusMsg( "csProgressIdle" );		
	}
	
	/**
	 * Stamps the failed job with a time and message so it can be recorded and expire like a
	 * converted job.
	 */
	protected void transferUnconvertedJob()
	{	
		Date dte = new Date();
		String timeConverted = LocaleResources.m_utcOdbcFormat.format(dte, LocaleResources.m_utc);
		String conversionJobID = m_curDocProps.getProperty("dConvJobID");
		String errMsg = LocaleResources.getString("csRefineryJobRemovedFromQueue",null,conversionJobID );
		m_curDocProps.put("TimeConverted", timeConverted);		
		m_curDocProps.put("dConvMessage", errMsg);
		m_curDocProps.put("dConversionState", "Failed");
		try
		{
			afterQueueItemHandled();
		}
		catch (Exception deleteError)
		{
			Report.trace(null, null, deleteError);
		}
	}
	
	/*
	 * Read in the conversion DataBinder from the job's data exchange directory.
	 * Returns null if the file is missing or cannot be read.
	 */
	protected DataBinder loadConversionData()
	{
		String fileName = "conversiondata.hda";
		String dir = (String) m_refineryQueueContext.getCachedObject("dataExchangePath");		
		// conversiondata.hda is read for the conversion.
		DataBinder binder = null;
		// A result of 0 means the file is present. Any other result, or a read failure, leads to a
		// null return.
		if (FileUtils.checkFile(dir+fileName, true, false) ==0)
		{			
			try
			{
				binder = new DataBinder();
				ResourceUtils.serializeDataBinder(dir, fileName, binder, false, true);
			}
			catch (Exception exp)
			{
				Report.trace("refinery", "unable to load conversion data", exp);
			}
		}
		else
		{
			String jobID = m_curDocProps.getProperty("dConvJobID");
			Report.trace( "refinery", 
				"Unable to load conversion data for job " + jobID +
				" the file '" + dir + fileName + "' is not present", null );
		}
		return binder;
	}
	
	/*
	 * Transfer message header and document properties to done queue and record
	 * the job in the agent history.
	 */	
	protected void afterQueueItemHandled() throws ServiceException, IOException
	{
		// If the transfer throws, the history is not appended and the temp input file is kept.
		transferToDoneQueue();
		AgentData adata = (AgentData)m_refineryQueueContext.getCachedObject(
			"AgentData");
		RefineryHistory history = adata.getHistory();
		history.appendCached(m_curDocProps);
		
		// The in file may have been copied into the temp scratch directory. Now that we
		// are done with the file it may be deleted.
		boolean inFileStoredInTempDir = StringUtils.convertToBool( 
			m_curDocProps.getProperty( "InFileStoredInTempDir" ), false );
		if ( inFileStoredInTempDir )
		{
			String tmpInFilePath = m_curDocProps.getProperty("InFilePath");
			FileUtils.deleteFile( tmpInFilePath );
		}
	}
	
	protected void transferToDoneQueue() throws IOException
	{
		// Move msg to done queue and save doc props
		m_docQueueData.transferMsgFromPreConvertedToConvertedQueue( 
			m_curMsgId, m_curDocProps, 
			m_curMsgHeader.m_isReversed );
		cacheOrClearCurrentQueueHeader( null );
	}
	
	/**
	 * When asynchronous conversion is disabled, an OS mutex serializes conversions:
	 * beginning waits for the mutex, ending releases it.
	 * @param begin
	 * @throws ServiceException
	 */
	protected synchronized void prepForConversion( boolean begin ) throws ServiceException
	{
		// docReversed is FALSE while converting and TRUE once a conversion ends.
		setReversalState( !begin );
		if ( begin )
		{
			if ( !CommonData.m_isAsyncConversionEnabled && m_utils != null )
			{
				String rpStr = LocaleResources.getString( "csWaitingToConvert",null );
				// The wait runs in 5000 ms slices and never gives up, even on WAIT_FAILED. Each
				// retry adds a dot to the status, so after two retries it reads the waiting text
				// plus "..".
				long rc = m_utils.waitMutex( m_mutexHandle, 5000 );
				while ( rc == NativeOsUtils.WAIT_TIMEOUT || rc == NativeOsUtils.WAIT_FAILED )
				{
					rpStr += ".";
					m_agentData.setCurrentStatusMsg( rpStr );
					rc = m_utils.waitMutex( m_mutexHandle, 5000 );
				}
			}
		}
		else
		{
			if ( !CommonData.m_isAsyncConversionEnabled && m_utils != null )
			{
				m_utils.releaseMutex( m_mutexHandle );
			}
		}
	}
	
	protected void setReversalState( boolean state )
	{
		if ( state )
			m_refineryQueueContext.setCachedObject( "docReversed", Boolean.TRUE );
		else
			m_refineryQueueContext.setCachedObject( "docReversed", Boolean.FALSE );
	}	
}
