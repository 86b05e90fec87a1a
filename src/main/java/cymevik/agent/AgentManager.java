/*
 * Keeps a static registry of agents keyed by name. init registers each subdirectory of the doc
 * conversion directory as an agent, loading its saved options. deleteAgent unregisters an agent,
 * stops its queue monitor and deletes its log, history and queue directories.
 * startAllIncomingQueueMonitors walks the registry and, for each agent not yet monitored,
 * initializes its queues. It then attaches a PreConvertedRefineryQueueMonitor unless
 * DisableQueueMonitoring is set.
 */
package cymevik.agent;

import cymevik.queue.PreConvertedRefineryQueueMonitor;
import cymevik.queue.QueueData;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataResultSet;
import intradoc.server.DirectoryLocator;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* Singleton to handle all of the agents.
*
*/
public class AgentManager
{
	protected static Properties m_agentList = new Properties();

	public static void init()
		throws ServiceException
	{
		String rootQueueDir = DirectoryLocator.getDocConversionDirectory();

		File qRootDir = new File( rootQueueDir );
		String[] qDirs = qRootDir.list();

		if( qDirs != null )
		{
			for( int i = 0; i < qDirs.length; i++ )
			{
				String name = qDirs[i];
				String path = rootQueueDir + name;

				// Only entries that pass this checkFile test (result 0) become agents; other
				// entries in the root are skipped.
				if( FileUtils.checkFile( path, false, true ) == 0 )
				{
					addAgent( name );
				}
			}
		}
	}

	public static AgentData getAgent( String agentName )
	{
		// Returns null for an unknown name.
		return (AgentData)m_agentList.get( agentName );
	}

	public static Properties getAgentList()
	{
		return m_agentList;
	}

	public static DataResultSet getAgentAsResultSet()
	{
		DataResultSet rs = new DataResultSet( new String[]{ "AgentName" } );
		// Row order follows the Properties hash order, not insertion or name order.
		Enumeration e = m_agentList.keys();
		while( e.hasMoreElements() )
		{
			String name = (String)e.nextElement();
			Vector row = new Vector();
			row.addElement( name );
			rs.addRow( row );
		}
		return rs;
	}

	public static AgentData addAgent( String agentName )
		throws ServiceException
	{
		AgentData adata = (AgentData)m_agentList.get( agentName );
		// A duplicate name returns the existing agent without reloading its options. If
		// loadOptions throws, the agent is never registered.
		if( adata == null )
		{
			adata = new AgentData( agentName );
			adata.loadOptions();
			m_agentList.put( agentName, adata );
			adata.m_logger.logMsg( "!csAgentActive" );
		}
		return adata;
	}

	public static boolean deleteAgent( String agentName )
	{
		AgentData adata = (AgentData)m_agentList.get( agentName );
		if( adata != null )
		{
			// first remove it, then clean up all the data
			m_agentList.remove( agentName );
			QueueData qdata = adata.getQueueData();
			qdata.stopMonitor();

			try
			{
				String logDir = adata.getAgentLogger().getLogDir();
				String historyDir = adata.getHistory().getLogDir();
				String queueDir = adata.getQueueData().getQueueDir();

				FileUtils.deleteDirectory( new File( logDir ), true );
				FileUtils.deleteDirectory( new File( historyDir ), true );
				FileUtils.deleteDirectory( new File( queueDir ), true );
			}
			catch( ServiceException exp )
			{
				if( SystemUtils.m_verbose )
				{
					SystemUtils.dumpException( null, exp );
				}
				// On a delete failure the agent is already unregistered and its monitor stopped,
				// yet false is returned.
				return false;
			}
			return true;
		}
		// Also false when no agent has this name.
		return false;
	}

	public static QueueData getAgentsQueueData( String agentName )
	{
		QueueData qdata = null;
		AgentData adata = (AgentData)m_agentList.get( agentName );
		if( adata != null )
		{
			qdata = adata.getQueueData();
		}
		return qdata;
	}

	public static void startAllIncomingQueueMonitors()
		throws ServiceException, IOException
	{
		Enumeration e = m_agentList.keys();
		while( e.hasMoreElements() )
		{
			String name = (String)e.nextElement();
			AgentData adata = (AgentData)m_agentList.get( name );
			startIncomingQueueMonitor( adata );
		}
	}

	public static void startIncomingQueueMonitor( AgentData adata )
		throws ServiceException, IOException
	{
		startIncomingQueueMonitorEx( adata, true );
	}

	public static void startIncomingQueueMonitorEx( AgentData adata, boolean computeQueueLoad )
		throws ServiceException, IOException
	{
		boolean disableQueueMonitor = false;
		disableQueueMonitor = SharedObjects.getEnvValueAsBoolean( "DisableQueueMonitoring", disableQueueMonitor );

		// An agent that is already monitored is left untouched, so repeated calls never start a
		// second monitor. For an unmonitored agent the queues are initialized whatever
		// DisableQueueMonitoring says.
		if( !adata.isQueueMonitorRunning() )
		{
			QueueData qdata = adata.getQueueData();
			qdata.initQueues( computeQueueLoad );

			if( !disableQueueMonitor )
			{
				PreConvertedRefineryQueueMonitor qMonitor = new PreConvertedRefineryQueueMonitor();
				qMonitor.init();
				qMonitor.startPreConvertedQueueMonitor( adata );
				qdata.setMonitor( qMonitor );
				adata.m_logger.logMsg( "!csAgentLogIsMonitored" );
			}
			else
			{
				SystemUtils.trace( null, "Refinery is *NOT* monitoring queues for conversion -- DisableQueueMonitoring=true" );
			}
		}
	}

}
