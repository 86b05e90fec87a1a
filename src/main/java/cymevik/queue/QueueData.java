package cymevik.queue;

import cymevik.agent.Logger;

import intradoc.common.FileMessageHeader;
import intradoc.common.FileQueue;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.server.DirectoryLocator;
import intradoc.server.QueueProcessor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Data holder for conversion queue.
 */
public class QueueData
{
  /** directory of where the queues are. */
  protected String m_qDir;

  /** the name of the agent */
  protected String m_agentName;

  /** the inited status */
  protected boolean m_queuesInited;

  /** Logger object for logging */
  protected Logger m_logger;

  /** the monitor for this queue */
  protected PreConvertedRefineryQueueMonitor m_queueMonitor;

  /** the current size of the preConvertedQueue */
  protected int m_curPreConvertedSize;

  /** provides load of jobs and job types */
  protected Hashtable m_jobLoadData;

  public QueueData(String name, Logger logger)
  {
    m_agentName     = name;
    // The queue directory is derived from the agent name, so the name must be assigned before this
    // call; reordering would build a path ending in "null/".
    m_qDir          = getQueueDir();
    m_logger        = logger;

    m_curPreConvertedSize = 0;

    m_jobLoadData = new Hashtable();
    m_queueMonitor = null;
    m_queuesInited = false;
  }

  /**
   * Get the directory where queues reside.
   */
  public String getQueueDir()
  {
    return DirectoryLocator.getDocConversionDirectory() + m_agentName + "/";
  }

  /**
   * Makes sure all the needed directories are created.
   */
  public void initQueues(boolean loadQueue)
    throws ServiceException, IOException
  {
    FileQueue preConvertedQueue = null;

    // Only the first call does any work; later calls return at once, even if the first one threw
    // after setting the flag.
    if(!m_queuesInited)
    {
      m_queuesInited = true;
    }
    else
    {
      return;
    }

    String dir = m_qDir + "preconverted/";
    // Both queue directories are created and prepared for locking before any queue is opened, so
    // later appends and deletes find them in place.
    FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 5, true);
    preConvertedQueue = new FileQueue(dir);

    dir = m_qDir + "postconverted/";
    FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 5, true);

    if((null != preConvertedQueue) && loadQueue)
    {
      // The size is read from disk once at startup; after this, the counter moves only through
      // computePreConvertedQueueLoad and is not re-synced with the files.
      m_curPreConvertedSize = preConvertedQueue.getCount("preconverted");
      // The per-type load is rebuilt by re-reading each queued message, so it agrees with the size
      // counter just read.
      loadCurrentQueueData(preConvertedQueue);
    }
  }

  /**
   * Set the queue monitor.
   */
  public void setMonitor(PreConvertedRefineryQueueMonitor monitor)
  {
    m_queueMonitor = monitor;
  }

  /**
   * Stop the monitor.
   */
  public void stopMonitor()
  {
    if(isMonitored())
    {
      m_queueMonitor.stopPreConvertedQueueMonitor();
      m_logger.logMsg("!csAgentLogIsNotMonitored");
    }
  }

  /**
   * Check if the queue is monitored by a monitor that is not exiting.
   */
  public boolean isMonitored()
  {
    if(null == m_queueMonitor)
    {
      return false;
    }
    else
    {
      return m_queueMonitor.m_isExiting == false;
    }
  }

  /**
   * Get refinery queue.
   */
  public FileQueue getConvertionQueue(String convertionQueueType)
  {
    String dir = m_qDir + convertionQueueType +  "/";
    FileQueue convQueue = new FileQueue(dir);
    return convQueue;
  }

  /**
   * Get preConverted queue.
   */
  public FileQueue getPreConvertedQueue()
  {
    return getConvertionQueue("preconverted");
  }

  /**
   * Get postConverted queue.
   */
  public FileQueue getPostConvertedQueue()
  {
    return getConvertionQueue("postconverted");
  }

  /**
   * Get job load data.
   */
  public Hashtable getJobLoadData()
  {
    return m_jobLoadData;
  }

  /**
   * Add job to conversion queue.
   */
  public void addDocToConversionQueue(
    Properties convertionParams) throws ServiceException, DataException
  {
    String agentName = convertionParams.getProperty("Agent_Name");
    String jobId = convertionParams.getProperty("dConvJobID");
    String dConversion = convertionParams.getProperty("dConversion");

    // The queue is looked up by the agent named in the parameters, which may differ from this
    // instance's own agent.
    FileQueue docQueue = QueueProcessor.loadConversionQueue("preconverted", agentName);

    String msg = StringUtils.convertToString(convertionParams);

    try
    {
      docQueue.appendMessage("preconverted", jobId, msg);
    }
    catch(IOException e)
    {
      // An append failure surfaces as DataException, and the load counters are left unchanged
      // because the update below is skipped.
      String errMsg = LocaleUtils.encodeMessage("csQueueUnableToAppend", e.getMessage());
      throw new DataException(errMsg);
    }
    // Counted only after a successful append, so size and per-type load rise by one together.
    computePreConvertedQueueLoad(dConversion, 1);
  }

  /**
   * Move a job from the preConverted queue into the postConverted queue.
   * On reversal the job is only removed from the preConverted queue.
   */
  public void transferMsgFromPreConvertedToConvertedQueue(String msgId,
    Properties convertionParams, boolean isReversal) throws IOException
  {
    FileQueue postConvertedQueue = getPostConvertedQueue();
    FileQueue preConvertedQueue = getPreConvertedQueue();
    // Both FileQueue objects are fresh per call, so this lock serializes nothing across calls;
    // cross-process exclusion rests on reserve and release.
    synchronized(postConvertedQueue)
    {
      // Both queues are reserved before any change, so the append and delete happen under the same
      // pair of locks.
      preConvertedQueue.reserve();
      postConvertedQueue.reserve();
      String msg = StringUtils.convertToString(convertionParams);
      String dConversion = convertionParams.getProperty("dConversion");

      try
      {
        if(!isReversal)
        {
          // The copy into postconverted comes before the delete, so a failure leaves the job still
          // in preconverted instead of losing it.
          postConvertedQueue.appendMessage("postconverted", msgId, msg);
        }
        preConvertedQueue.deleteMessage("preconverted", msgId);
        // Skipped if the append or delete throws, keeping the counters in step with what was
        // actually removed.
        computePreConvertedQueueLoad(dConversion, -1);
      }
      finally
      {
        preConvertedQueue.release();
        postConvertedQueue.release();
      }
    }
  }

  /**
   * Get the current size of preConvertedQueue.
   */
  public int getCurrentPreConvertedQueueSize()
  {
    return m_curPreConvertedSize;
  }

  /**
   * Update the current size of preConverted queue.
   */
  protected synchronized void computePreConvertedQueueLoad(String dConversionType, int factor)
  {
    // The factor is +1 on add and -1 on removal; nothing stops the count going below zero.
    m_curPreConvertedSize = m_curPreConvertedSize + factor;
    adjustJobLoadData(m_jobLoadData, dConversionType, factor);
  }

  /**
   * Adjust the number of jobs in queue of a specific converion type.
   */
  public static void adjustJobLoadData(Hashtable jobLoadData,
    String dConversionType, int factor)
  {
    int numJobs = 0;
    Object obj = jobLoadData.get(dConversionType);
    if(obj != null)
    {
      // Counts are stored as strings, for example "3"; a factor of -1 then stores "2".
      numJobs = Integer.parseInt((String)obj);
    }
    numJobs += factor;

    jobLoadData.put(dConversionType, numJobs + "");
  }

  /**
   * Load data for a specific queue from file.
   */
  protected void loadCurrentQueueData(FileQueue queue)
    throws IOException
  {
    for(int count = 0; count < this.m_curPreConvertedSize; count++)
    {
      FileMessageHeader header = new FileMessageHeader();
      // Messages are read by index 0 up to size-1, so this depends on the count read just before
      // being current.
      String msg = queue.getMessageByIndex(count, "preconverted", header, false);
      Properties params = new Properties();
      StringUtils.parseProperties(params, msg);
      String jobType = params.getProperty("dConversion");
      // A message without dConversion calls adjustJobLoadData with a null key, which Hashtable
      // rejects.
      adjustJobLoadData(m_jobLoadData, jobType, 1);
    }
  }

  public static Object idcVersionInfo(Object factory)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
