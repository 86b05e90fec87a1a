/*
 * Expires old jobs from every agent's post-converted queue on a background thread.
 * startQueueMonitor checks that the document conversion directory exists and opens a FileQueue on
 * it, then starts a thread named ConvertedQueueMonitor. On each pass that thread walks the agent
 * result set, locks each agent's queue, and deletes messages whose TimeConverted is older than the
 * expiration time. It logs each removal and, when transfer clean-up is on, deletes the job's data
 * directory. It then sleeps for the configured interval and repeats without end.
 */
package cymevik.queue;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;

import intradoc.common.FileMessageHeader;
import intradoc.common.FileQueue;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataResultSet;
import intradoc.refinery.RefineryUtils;
import intradoc.server.DirectoryLocator;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.util.Properties;

/*
 * The post conversion processor manages the post conversion queue for each agent.
 */


public class PostConvertedRefineryQueueProcessor
{	
	protected		FileQueue		m_docQueue;
	
	public void startQueueMonitor() throws ServiceException
	{
		String docQueueDir = DirectoryLocator.getDocConversionDirectory();
		FileUtils.validateDirectory(docQueueDir, "!csErrorQueue," + docQueueDir);
		m_docQueue = new FileQueue(docQueueDir);

		Runnable runMonitorConvertedQueue = new Runnable()
		{
			public void run()
			{
				convertedQueueMonitor();
			}
		};
		Thread proc = new Thread( runMonitorConvertedQueue );
		proc.setName( "ConvertedQueueMonitor" );
		proc.start();
	}	
	
	public void convertedQueueMonitor( )
	{
		// Both settings are in milliseconds: 7,200,000 by default for the interval and 86,400,000
		// for the expiration.
		long interval = SharedObjects.getTypedEnvironmentInt( "PostConversionQueueCleanup", 
				2*60*60*1000, 20, 18 );		// Check converted queue every 2 hours
		long expirationTime = SharedObjects.getTypedEnvironmentInt( "PostConversionJobExpirationTime", 
				24*60*60*1000, 20, 18 );	// Document may live in the converted queue for 24 hours
		while ( true )	// check for expiration of jobs
		{
			DataResultSet drset = AgentManager.getAgentAsResultSet();
			drset.first();
			while ( drset.isRowPresent() )
			{
				String agentName = drset.getStringValueByName( "AgentName" );
				AgentData adata = AgentManager.getAgent( agentName );
				QueueData queues = adata.getQueueData();
				FileQueue	queue = queues.getPostConvertedQueue();
				// The queue stays reserved while it is scanned; the finally block releases it even
				// after an exception.
				queue.reserve();
				try
				{
					int count = queue.getCount( "postconverted" );
					// Scanning from the last index down keeps the indexes of messages not yet read
					// valid after a deletion.
					for ( int i=count-1; i>=0; i-- )
					{
						FileMessageHeader h = new FileMessageHeader();
						String msg = queue.getMessageByIndex( i, "postconverted", h, false );
						// Messages whose header state is 0 are skipped and never expire.
						if ( h.m_state == 0 )
							continue;
						Properties props = new Properties();
						StringUtils.parseProperties(props, msg);
						String timeConvertedStr = props.getProperty( "TimeConverted" );
						long timeConverted = LocaleUtils.parseODBC( timeConvertedStr ).getTime(); 
						long curTime = System.currentTimeMillis();
						// With the default expiration, a job converted at time T is removed on the
						// first pass after T + 86,400,000 ms.
						if ( ( timeConverted + expirationTime ) < curTime )
						{
							queue.deleteMessage( "postconverted", h.m_id );
							String dDocName = props.getProperty( "dDocName" );
							String errMsg = LocaleUtils.encodeMessage( "csConvertedDocumentExpired", null, dDocName,
									agentName, timeConvertedStr );
							SystemUtils.info( errMsg );
							adata.getAgentLogger().logMsg( errMsg );
							if ( RefineryUtils.m_refineryTransferCleanUp )
							{
								String conversionJobID = props.getProperty("dConvJobID");
								String dir = RefineryUtils.getJobDataDir( agentName, conversionJobID );
								FileUtils.deleteDirectory( new File( dir ), true );
							}
						}
					}
				}
				catch( Exception e )
				{
					// Any exception ends this agent's scan for the current pass; the loop still
					// moves on to the next agent.
					SystemUtils.trace( null, 
						"Unable to check expirated converted job on agent '" + agentName + "'" );
				}
				finally
				{
					queue.release();
				}
				drset.next();
			}
			// The sleep runs once after all agents are checked, not after each agent.
			SystemUtils.sleep( interval );
		}
	}
}
