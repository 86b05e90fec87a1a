/*
 * Holds one agent's state: its name, Logger, RefineryHistory and QueueData, the job being
 * converted, a status message, and options. The options are persisted as agent_options.hda in the
 * agent's folder under the doc conversion directory. loadOptions replaces the options from that
 * file and then reapplies the VerboseLogging option to the logger. saveOptions writes the current
 * options back to the same file.
 */
package cymevik.agent;

import cymevik.data.RefineryHistory;
import cymevik.queue.QueueData;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;

import java.util.Properties;

public class AgentData
{

	public AgentData( String name )
	{
		m_name = name;
		// m_name must be set first, because the Logger constructor reads the agent name back from
		// this object.
		m_logger = new Logger( this );
		m_history = new RefineryHistory( m_name );
		m_currentConversionJob = null;
		m_queueData = new QueueData( m_name, m_logger );
		m_options = new Properties();
	}

	public void loadOptions()
		throws ServiceException
	{
		// The name is appended directly to the doc conversion directory with no separator added,
		// matching how AgentManager.init builds agent paths.
		String queueDir = DirectoryLocator.getDocConversionDirectory() + m_name;
		DataBinder tmpbinder = new DataBinder();
		try
		{
			ResourceUtils.serializeDataBinder( queueDir, DATA_OPTIONS, tmpbinder, false, false );
		}
		catch( ServiceException e )
		{
			throw e;
		}
		// The file's local data replaces m_options entirely, so no option set earlier survives a
		// reload.
		m_options = tmpbinder.getLocalData();

		// handle the special case of one option:
		initVerboseLogging();
	}

	public void saveOptions()
		throws ServiceException
	{
		String queueDir = DirectoryLocator.getDocConversionDirectory() + m_name;
		DataBinder tmpbinder = new DataBinder();
		tmpbinder.setLocalData( m_options );
		ResourceUtils.serializeDataBinder( queueDir, DATA_OPTIONS, tmpbinder, true, false );
	}

	public String getAgentName()
	{
		return m_name;
	}

	public Properties getJobData()
	{
		return m_currentConversionJob;
	}

	public String getCurrentStatusMsg()
	{
		return m_currentStatusMsg;
	}

	public void setCurrentStatusMsg( String statusMsg )
	{
		this.m_currentStatusMsg = statusMsg;
	}

	public Logger getAgentLogger()
	{
		return m_logger;
	}

	public RefineryHistory getHistory()
	{
		return m_history;
	}

	public boolean getIsVerboseLogging()
	{
		String isVerboseStr = m_options.getProperty( "VerboseLogging" );
		// A missing VerboseLogging value counts as false.
		return StringUtils.convertToBool( isVerboseStr, false );
	}

	public void setVerboseLogging( boolean isVerbose )
		throws ServiceException
	{
		// Registers the agent's log before setting the mode. The choice is stored as "true" or
		// "false" so a later saveOptions persists it.
		m_logger.initLog();
		m_logger.setLogMode( isVerbose );

		m_options.put( "VerboseLogging", "" + isVerbose );
	}

	public void setCurrentJobData( Properties jobData )
	{
		m_currentConversionJob = jobData;
	}

	public QueueData getQueueData()
	{
		return m_queueData;
	}

	public boolean isQueueMonitorRunning()
	{
		if( m_queueData != null )
		{
			return m_queueData.isMonitored();
		}
		return false;
	}

	public Object idcVersionInfo( Object arg )
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}

	protected void initVerboseLogging()
		throws ServiceException
	{
		boolean isVerbose = getIsVerboseLogging();
		setVerboseLogging( isVerbose );
	}

	protected String m_name;
	protected Logger m_logger;		//Individual log files for agents.
	protected RefineryHistory m_history;
	protected String m_currentStatusMsg;
	protected Properties m_currentConversionJob;
	protected QueueData m_queueData;
	protected final String DATA_OPTIONS = "agent_options.hda";
	protected Properties m_options;
}
