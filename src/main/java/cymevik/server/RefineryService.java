/*
 * Handles the requests of a conversion server: admin views of agents and their queues, agent
 * deletion, and the exchange of conversion jobs with agents. An agent's job goes through
 * submitJobData (accept or reject), then submitJobForConversion (extract the upload and queue it),
 * then pullConvertedWork (package the result as a zip), then signOffConvertedWork (delete it from
 * the post-converted queue). A static map shared by all instances records which jobs were handed
 * out, so a job is not returned twice within a timeout. Admin deletes pass state across requests:
 * prepareDeleteAgent sets AgentCanBeDelete for deleteAgent, and deleteAgent leaves environment
 * values that getAgentStatusList reports once. doResponse streams the zip only when
 * pullConvertedWork built one.
 */
package cymevik.server;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.data.DocumentConversions;
import cymevik.data.RefineryHistory;
import cymevik.queue.QueueData;

import intradoc.common.DataStreamWrapper;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileMessageHeader;
import intradoc.common.FileQueue;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.Log;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.refinery.RefineryUtils;
import intradoc.resource.ResourceUtils;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;
import intradoc.zip.ZipFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RefineryService extends Service
{
  /**
   * Set to true only by pullConvertedWork after a zip is packaged; doResponse then streams the
   * file instead of sending the normal binder or page response.
   */
  protected boolean m_isSendFile = false;
  /**
   * Full path of the packaged zip, built as the job data directory plus m_resultFileName;
   * doResponse passes it, the name and the format below to DataStreamWrapper.
   */
  protected String m_resultFilePath = null;
  protected String m_resultFileName = null;
  protected String m_resultFileFormat = null;

  /**
   * Codes written to JobAcceptStatus by submitJobData: ERROR for an empty conversion name,
   * NEVER_ACCEPT for an undefined or disabled conversion, BUSY when a queue limit would be
   * exceeded, and ACCEPT otherwise.
   */
  protected final int ERROR = -1;
  protected final int NEVER_ACCEPT = 0;
  protected final int ACCEPT_CONDITIONALLY = 1;
  protected final int ACCEPT = 2;
  protected final int BUSY = 3;

  /**
   * Shared by every service instance: maps "agentName_jobID" to the time in milliseconds when that
   * job's converted work was handed out; read and written only while holding m_syncObj.
   */
  protected static HashMap m_returnedJob = new HashMap();
  /**
   * Value -1 means ReturnedJobTimeoutInMillis has not been read yet; it is loaded on first use,
   * defaulting to 60000.
   */
  protected static long m_returnedJobTimeout = -1;
  protected static Object m_syncObj = new Object();

  public RefineryService()
  {
  }

  ////////////////////////////////////////////////////////////////////
  // Admin related services
  ////////////////////////////////////////////////////////////////////

  /**
   * gets the conversion status for all agents
   */
  public void getAgentStatusList() throws ServiceException, DataException
  {
    // Each agent in the list yields one row of name, status message key and verbose flag.
    Properties agents = AgentManager.getAgentList();
    String []fields = {"curAgentName", "curStatus", "curIsVerboseLog"};
    DataResultSet curAgents = new DataResultSet(fields);
    for(Enumeration e=agents.keys(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      AgentData adata = (AgentData)agents.get(name);
      QueueData qdata = adata.getQueueData();
      // The same QueuesAreMonitored local is rewritten for every agent, so after the loop it holds
      // the value of the last agent enumerated.
      computeQueueMonitorStatus(qdata);
      Vector statusRow = new Vector();
      statusRow.add(name);
      statusRow.add(buildStatusMsg(adata));
      statusRow.add(adata.getIsVerboseLogging()?"1":"0");
      curAgents.addRow(statusRow);
    }
    m_binder.addResultSet("AgentStatus", curAgents);

    // These environment values are left by deleteAgent in an earlier request, so the outcome of a
    // delete shows on a later status list.
    boolean attemptedAgentDelete =
         SharedObjects.getEnvValueAsBoolean("AttemptedAgentDelete", false);
    m_binder.putLocal("AttemptedAgentDelete",
         attemptedAgentDelete ? "1" : "0");
    if (attemptedAgentDelete == true)
    {
      boolean agentSuccessfullyDeleted =
         SharedObjects.getEnvValueAsBoolean("AgentSuccessfullyDeleted", false);
      m_binder.putLocal("AgentSuccessfullyDeleted",
         agentSuccessfullyDeleted ? "1" : "0");
      String attemptedAgentDeleteName =
         SharedObjects.getEnvironmentValue("AttemptedAgentDeleteName");
      m_binder.putLocal("AttemptedAgentDeleteName",
         attemptedAgentDeleteName);

      // Removing the values makes the delete outcome appear only on the first status list after
      // the delete.
      SharedObjects.removeEnvironmentValue("AttemptedAgentDelete");
      SharedObjects.removeEnvironmentValue("AgentSuccessfullyDeleted");
      SharedObjects.removeEnvironmentValue("AttemptedAgentDeleteName");
    }
  }

  /**
   * Writes "1" or "0" into QueuesAreMonitored, depending on whether the given queue data reports
   * it is monitored.
   */
  protected void computeQueueMonitorStatus(QueueData qdata)
  {
    m_binder.putLocal("QueuesAreMonitored", qdata.isMonitored()?"1":"0");
  }

  /**
   * sets agent verbose logging on and off
   */
  public void configureAgents() throws ServiceException, DataException
  {
    Properties agents = AgentManager.getAgentList();
    for(Enumeration e=agents.keys(); e.hasMoreElements(); )
    {
      String curAgentName = (String)e.nextElement();
      AgentData adata = AgentManager.getAgent(curAgentName);
      // The flag for each agent comes from a request field named "<agentName>_verboseLog"; when
      // the field is missing, verbose logging is switched off, so an agent left out of the request
      // is turned off.
      String enableVerbose = m_binder.getAllowMissing(curAgentName + "_verboseLog");
      boolean isVerboseLog = false;
      if (enableVerbose != null)  // if no entry then verbose logging is off
      {
        isVerboseLog = StringUtils.convertToBool(enableVerbose, false);
      }
      adata.setVerboseLogging(isVerboseLog);
      // Options are saved for each agent in turn, so each agent's setting persists separately.
      adata.saveOptions();
    }
  }

  /**
   * checks whether an agent can be deleted and, if so,
   * reports its log, history and queue directories
   */
  public void prepareDeleteAgent() throws ServiceException, DataException
  {
    String agentName = m_binder.get("Agent_Name");
    AgentData adata = AgentManager.getAgent(agentName);
    // Starts as "1"; getQueueDetails, called through agentQueueStatus, drops it to "0" when either
    // queue holds messages.
    m_binder.putLocal("AgentCanBeDelete", "1");

    agentQueueStatus();

      boolean canBeDeleted = StringUtils.convertToBool(m_binder.getLocal("AgentCanBeDelete"), false);
      if (canBeDeleted == true)
      {
        // The directories are reported only when both queues are empty, which is the case in which
        // deleteAgent will go on to delete.
        m_binder.putLocal("LogDir", adata.getAgentLogger().getLogDir());
        m_binder.putLocal("HistoryDir", adata.getHistory().getLogDir());
        m_binder.putLocal("QueueDir", adata.getQueueData().getQueueDir());
      }
  }

  /**
   * get the jobs in queues not yet completed for agent
   */
  public void agentQueueStatus() throws ServiceException, DataException
  {
      String agentName = m_binder.get("Agent_Name");
      AgentData adata = AgentManager.getAgent(agentName);
      QueueData qdata = adata.getQueueData();
      computeQueueMonitorStatus(qdata);

      // Both queue names are used as message queue names inside the agent's FileQueue objects, and
      // each produces its own "-hasContents", "-size" and "Docs" entries.
      getQueueDetails("preconverted", qdata.getPreConvertedQueue());
      getQueueDetails("postconverted", qdata.getPostConvertedQueue());
  }

  /**
   * delete an agent if it has no queued jobs
   */
  public void deleteAgent() throws ServiceException, DataException
  {
      String agentName = m_binder.get("Agent_Name");
      // The attempt is recorded in shared environment values instead of the binder, because
      // getAgentStatusList reads them in a later request.
      SharedObjects.putEnvironmentValue("AttemptedAgentDelete", "1");
      SharedObjects.putEnvironmentValue("AttemptedAgentDeleteName", agentName);
      String canBeDeleted = m_binder.getLocal("AgentCanBeDelete");
      // AgentCanBeDelete must already be in the binder, as set by prepareDeleteAgent; with "0",
      // only the attempt is recorded and no delete is made.
      if (canBeDeleted.equals("1"))
      {
        boolean agentSuccessfullyDeleted = AgentManager.deleteAgent(agentName);
        // Concatenation stores "true" or "false", which getAgentStatusList reads back with
        // getEnvValueAsBoolean.
        SharedObjects.putEnvironmentValue("AgentSuccessfullyDeleted", "" + agentSuccessfullyDeleted);
      }
  }

  protected void getQueueDetails(String queueName, FileQueue fqueue)
    throws ServiceException
  {
    // For an empty queue, only "<queueName>-hasContents" = "0" is set; no size, result set or
    // change to AgentCanBeDelete follows.
    boolean qIsEmpty = fqueue.isQueueEmpty(queueName);
    m_binder.putLocal(queueName + "-hasContents", qIsEmpty?"0":"1");
    if (qIsEmpty == false)
    {
      m_binder.putLocal("AgentCanBeDelete", "0");
      String []fields =
        {"dConvJobID", "dDocName", "dDocTitle", "dDocType",
         "dSecurityGroup", "dDocAccount", "dConversion"};
      DataResultSet docsInQueue = new DataResultSet(fields);

      try
      {
        // The queue is reserved while the count and indexed messages are read, and released in the
        // finally block so the reservation ends even when a read throws.
        fqueue.reserve();
        int qSize = fqueue.getCount(queueName);
        // The size counts every message, while rows are added only for messages that pass the
        // state check below, so the size can exceed the number of rows.
        m_binder.putLocal(queueName + "-size", "" + qSize);
        for (int i=0; i < qSize; ++i)
        {
          FileMessageHeader msgHeader = new FileMessageHeader();
          String msg = fqueue.getMessageByIndex(i, queueName, msgHeader, false);
          // Only messages whose header state is 1 and whose body is present are listed.
          if (msgHeader.m_state == 1 && msg != null)
          {
            Properties props = new Properties();
            StringUtils.parseProperties(props, msg);
            Vector row = new Vector(fields.length);
            for (int f=0; f < fields.length; ++f)
            {
              String key = fields[f];
              String val = props.getProperty(key);
              // A missing property becomes an empty string, so every row has exactly seven columns
              // in field order.
              if (val == null)
              {
                val = "";
              }
              row.add(f, val);
            }
            docsInQueue.addRow(row);
          }
        }
        m_binder.addResultSet(queueName + "Docs", docsInQueue);
      }
      catch (IOException ioexp)
      {
        Report.debug(null, null, ioexp);
        throw new ServiceException(ioexp);
      }
      finally
      {
        fqueue.release();
      }
    }
  }


  /**
   * gets the conversion status for the agent
   */
  public void getCurrentStatus() throws ServiceException, DataException
  {
    String agentName = m_binder.get("Agent_Name");
    Properties agents = AgentManager.getAgentList();
    // The agent is looked up directly in the agent list, so an unknown name gives a null
    // AgentData.
    AgentData adata = (AgentData)agents.get(agentName);
    computeQueueMonitorStatus(adata.getQueueData());
    Properties curDocProps = adata.getJobData();
    // Current job properties are merged into the response so the status page can show the document
    // in progress next to the status message.
    if (curDocProps != null) // can be null if there is no current job data
    {
      DataBinder tmp = new DataBinder();
      tmp.setLocalData(curDocProps);
      m_binder.merge(tmp);
    }
    String statusMsg = buildStatusMsg(adata);
    m_binder.putLocal("statusMessage", statusMsg);
  }

  protected String buildStatusMsg(AgentData adata)
  {
    // A null or empty status falls back to the key csWaitingForContent.
    String statusMsg = adata.getCurrentStatusMsg();
    if (statusMsg == null || statusMsg.length() == 0)
    {
      statusMsg = "csWaitingForContent";
    }
    return statusMsg;
  }

  ////////////////////////////////////////////////////////////////////
  // Agent related services
  ////////////////////////////////////////////////////////////////////

  /**
   * service to handshake/validate a conversion job and
   * decide whether it can be accepted
   */
  public void submitJobData()
    throws ServiceException, DataException
  {
    // Run first so the response always carries IsValidRefinery and IsAgentPostConvertedQueueEmpty,
    // whatever the accept decision.
    checkForConvertedWork();
    String agentName = m_binder.getLocal("Agent_Name");
    String jobId = m_binder.getLocal("dConvJobID");
    String dConversion = m_binder.getLocal("dConversion");

    boolean acceptJob = true;
    int status = ACCEPT;
    String statusMsg = LocaleResources.getString("csJobAcceptedByAgent", this, jobId, agentName);

    DocumentConversions docConversions =
      (DocumentConversions)SharedObjects.getTable("DocumentConversions");

    // AllowedConversions table is of the form:
    // <conversion_name> <max_num_of_this_conversion_allowed_to_queue> <accept_this_conversion>
    // if found then the row is an override setting specific to one conversion type.
    Vector allowedRow = null;
    // Row columns are read by index below: 0 is the conversion name, 1 the maximum number queued,
    // 2 the accept flag.
    DataResultSet allowedConversions = SharedObjects.getTable("AllowedConversions");
    if (allowedConversions != null)
    {
      allowedRow = allowedConversions.findRow(0, dConversion);
    }

    // Once acceptJob is false, every later check is skipped, so the first rejection decides both
    // the status and the message.
    if (dConversion.length() == 0)
    {
      acceptJob = false;
      statusMsg = LocaleResources.getString("csJobRejectedConversionNotKnown", this, jobId, agentName);
      status = ERROR;
    }
    if (acceptJob == true)
    {
      // dConversion is checked against the defined document conversions
      Vector matchRow = docConversions.findRow(0, dConversion);
      if (matchRow == null)
      {
        acceptJob = false;
        statusMsg = LocaleResources.getString("csJobRejectedNotDefined", this, new Object[] { jobId, agentName, dConversion });
        status = NEVER_ACCEPT;
      }
    }

    if (acceptJob == true && allowedRow != null)
    {
      // check if specific conversion override is disabling this conversion
      String acceptingConversion = (String)allowedRow.elementAt(2);
      // The flag parses with a default of false, so a value that is not a recognised boolean also
      // disables the conversion.
      if (StringUtils.convertToBool(acceptingConversion, false) == false)
      {
        acceptJob = false;
        statusMsg = LocaleResources.getString("csJobRejectedNotAccepted", this, new Object[] { jobId, agentName, dConversion });
        status = NEVER_ACCEPT;
      }
    }

    // Queue limits apply only when QueueLoadDataPresent is set; buildCurrentJobLoadStatus sets it
    // along with TotalNumInPreconvertedQueued and TotalQueuedJobs, which are read below.
    boolean useQLoadData =
        StringUtils.convertToBool(m_binder.getLocal("QueueLoadDataPresent"), false);
    if (acceptJob == true && useQLoadData == true)
    {
      String intStr = SharedObjects.getEnvironmentValue("MaxJobAllowedQueued");
      int maxJobs = NumberUtils.parseInteger(intStr, 0);
      // A missing, unparsable or zero MaxJobAllowedQueued gives 0 and turns off both the total and
      // the per-conversion limits.
      if (maxJobs > 0)
      {
        // total num jobs queued is sent along with the job
        intStr = m_binder.getLocal("TotalNumInPreconvertedQueued");
        int numInQueue = Integer.parseInt(intStr);

        // check that if we take job, we will still have below limit
        if (numInQueue + 1 > maxJobs)
        {
          acceptJob = false;
          statusMsg = LocaleResources.getString("csJobRejectedQueueFull", this, jobId, agentName);
          status = BUSY;
        }

        if (acceptJob == true)
        {
          // check number of queued jobs of this conversion type
          DataResultSet totalQueuedJobs = (DataResultSet)m_binder.getResultSet("TotalQueuedJobs");
          Vector jobRow = totalQueuedJobs.findRow(0, dConversion);
          // When no job of this conversion is queued, the job is accepted without a per-conversion
          // check; that check runs only when both a queued-count row and an AllowedConversions row
          // exist.
          if (jobRow == null)
          {
            acceptJob = true;
            status = ACCEPT;
          }
          else if (allowedRow != null)
          {
            intStr = (String)allowedRow.elementAt(1);
            int maxConversionsAllowed = Integer.parseInt(intStr);

            // A per-conversion maximum of 0 or less means no limit. Example: maximum 3 with 3
            // queued gives 3 + 1 > 3, so the job is BUSY.
            if (maxConversionsAllowed > 0)
            {
              // check that if we take job, we will still have below limit
              intStr = (String)jobRow.elementAt(1);
              int numConversionsQueued = Integer.parseInt(intStr);
              if (numConversionsQueued + 1 > maxConversionsAllowed)
              {
                acceptJob = false;
                statusMsg = LocaleResources.getString("csJobRejectedTooManySpecificConversion", null, new Object[] { jobId, agentName, dConversion });
                status = BUSY;
              }
            }
          }
        }
      }
    }

    Log.info(statusMsg);
    m_binder.putLocal("JobAcceptStatus", status + "");
    m_binder.putLocal("JobAcceptStatusMsg", statusMsg);
    m_binder.putLocal("JobCanAccept", acceptJob ? "1" : "0");

    // A retry delay is sent only with BUSY; every other status sends 0.
    int busySeconds = 0;
    if (status == BUSY)
    {
      busySeconds = SharedObjects.getTypedEnvironmentInt(
          "RefineryBusyTimeSeconds", 120, 24, 24);
    }
    m_binder.putLocal("RefineryBusyTimeSeconds", "" + busySeconds);
  }

  /**
   * Build the queue load status for each agent and for the entire pool
   */
  public void buildCurrentJobLoadStatus()
      throws DataException
  {
    // Sets QueueLoadDataPresent, which turns on the queue-limit checks in submitJobData.
    m_binder.putLocal("QueueLoadDataPresent", "1");
    DataResultSet agentLoad = AgentManager.getAgentAsResultSet();
    Vector fldinfo = ResultSetUtils.createFieldInfo(new String[] {"CurrentQueueSize"}, 0);
    agentLoad.appendFields(fldinfo);

    // to compute total jobs for entire pool
    Hashtable totJobsLoad = new Hashtable();
    long totQueueLoad = 0;

    // go through each agent and build a result set of jobs for each
    // agent. Total pooled load is also computed.

    for (agentLoad.first(); agentLoad.isRowPresent(); agentLoad.next())
    {
      String curAgent = agentLoad.getStringValueByName("AgentName");
      QueueData qdata = AgentManager.getAgentsQueueData(curAgent);

      // record number of conversion job queued for entire pool
      int qSize = qdata.getCurrentPreConvertedQueueSize();
      // The sum over all agents becomes TotalNumInPreconvertedQueued, the pool total that
      // submitJobData compares with MaxJobAllowedQueued.
      totQueueLoad += qSize;
      // The current pre-converted queue size is written at column index 1 of the current agent
      // row, where the code writes the appended CurrentQueueSize field.
      agentLoad.setCurrentValue(1, "" + qSize);

      // send over jobs for just this agent
      Hashtable jobLoadData = qdata.getJobLoadData();
      DataResultSet agentJobs = new DataResultSet(new String[] {"dConversion", "dConversionCnt"});
      long agentQSize = 0;
      for (Enumeration e = jobLoadData.keys(); e.hasMoreElements(); )
      {
        String dConversion = (String)e.nextElement();
        String numConversion = (String)jobLoadData.get(dConversion);
        agentQSize += Integer.parseInt(numConversion);
        Vector row = new Vector();
        row.add(dConversion);
        row.add(numConversion);
        agentJobs.addRow(row);
        // This agent's count for the conversion is folded into the pool-wide table, which
        // buildTotalQueuesJobsData turns into TotalQueuedJobs.
        QueueData.adjustJobLoadData(totJobsLoad, dConversion, Integer.parseInt(numConversion));
      }
      // Each agent gets its own result set named "<agentName>_Jobs" with one row per conversion
      // type.
      m_binder.addResultSet(curAgent + "_Jobs", agentJobs);
    }

    m_binder.putLocal("TotalNumInPreconvertedQueued", totQueueLoad + "");
    buildTotalQueuesJobsData(totJobsLoad);

    m_binder.addResultSet("AgentsQueuedJobs", agentLoad);
  }

  protected void buildTotalQueuesJobsData(Hashtable jobLoadData)
  {
    // Column 0 holds the conversion name and column 1 its count as a string, matching the
    // findRow(0, ...) lookup and the elementAt(1) parse in submitJobData.
    DataResultSet totJobsRS = new DataResultSet(new String[] {"dConversion", "dConversionCnt"});
    for (Enumeration e = jobLoadData.keys(); e.hasMoreElements(); )
    {
      String dConversion = (String)e.nextElement();
      String numConversion = (String)jobLoadData.get(dConversion);
      Vector row = new Vector();
      row.add(dConversion);
      row.add(numConversion);
      totJobsRS.addRow(row);
    }

    m_binder.addResultSet("TotalQueuedJobs", totJobsRS);
  }

  public void submitJobForConversion()
    throws ServiceException, DataException, IOException
  {
    String zipFile = m_binder.get("ZipFile:path");
    String tempDir = RefineryUtils.getJobDataDir(m_binder);
    FileUtils.checkOrCreateDirectory(tempDir, 3);

    // Every entry is checked before anything is extracted, so a single entry resolving outside the
    // job directory aborts the job with nothing written.
    checkZipEntriesInDir(zipFile, tempDir);
    ZipFunctions.extractZipFiles(zipFile, tempDir);

    String nativeFile = m_binder.getAllowMissing("NativeFile:path");
    if (nativeFile != null && nativeFile.length() > 0)
    {
      // When the native file arrives separately, the extracted conversiondata.hda is loaded by the
      // first call, given the file path and the temp-dir flag, and saved back by the second call.
      String fileName = "conversiondata.hda";
      DataBinder binder = new DataBinder();
      ResourceUtils.serializeDataBinder(tempDir, fileName, binder, false, true);
      binder.putLocal("InFilePath", nativeFile);
      binder.putLocal("InFileStoredInTempDir", "1");
      ResourceUtils.serializeDataBinder(tempDir, fileName, binder, true, true);
    }

    String agentName = m_binder.getLocal("Agent_Name");
    AgentData adata = AgentManager.addAgent(agentName);
    boolean jobAccepted = false;

    // A null agent or a null queue leaves JobAccepted at "0", and the job is not queued.
    if (adata != null)
    {
      QueueData qdata = adata.getQueueData();
      if (qdata != null)
      {
        // An unmonitored queue gets its monitor started before the job is added, so the queued job
        // is picked up.
        if (qdata.isMonitored() == false)
        {
          AgentManager.startIncomingQueueMonitorEx(adata, false);
        }
        qdata.addDocToConversionQueue(m_binder.getLocalData());
        // The uploaded zip is deleted only after the job is queued, and only when transfer
        // clean-up is on.
        if(RefineryUtils.m_refineryTransferCleanUp)
        {
          FileUtils.deleteFile(zipFile);
        }
        jobAccepted = true;
      }
    }

    m_binder.m_tempFiles = new Vector();
    setIdentityFlags();
    m_binder.putLocal("JobAccepted", (jobAccepted)? "1" : "0");
  }

  private void checkZipEntriesInDir(String zipFile, String dir)
    throws ServiceException, IOException
  {
    // Canonical paths resolve "." and "..", so an entry such as "../x" resolves to a path outside
    // the base.
    String base = new File(dir).getCanonicalPath();
    // The trailing separator stops a sibling such as "/jobs/12b" from passing as a child of base
    // "/jobs/12"; an entry that resolves to the base itself is allowed by the equals test.
    String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
    ZipFile zip = new ZipFile(zipFile);
    try
    {
      for (Enumeration e = zip.entries(); e.hasMoreElements(); )
      {
        ZipEntry entry = (ZipEntry)e.nextElement();
        String path = new File(base, entry.getName()).getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(basePrefix))
        {
          throw new ServiceException("Zip entry " + entry.getName() + " is outside of " + dir);
        }
      }
    }
    finally
    {
      // The zip is closed in the finally block even when an entry fails the check and the
      // exception is thrown.
      zip.close();
    }
  }

  public void checkForConvertedWork()
    throws ServiceException, DataException
  {
    setIdentityFlags();

    String agentName = m_binder.getLocal("Agent_Name");
    // The result is reported as "1" or "0" so the agent can tell whether converted work is waiting
    // to be pulled.
    boolean isEmptyQueue = isQueueEmpty("postconverted", agentName);
    m_binder.putLocal("IsAgentPostConvertedQueueEmpty", isEmptyQueue?"1":"0");
  }

  protected void setIdentityFlags()
  {
      m_binder.putLocal("IsValidRefinery", "1");
  }

  /**
   * Always reads the agent's post-converted FileQueue and uses queueType as the message queue name
   * within it; an unknown agent or a null queue is reported as empty.
   */
  protected boolean isQueueEmpty(String queueType, String agentName)
    throws ServiceException
  {
      boolean isQueueEmpty = true;
      QueueData qdata = AgentManager.getAgentsQueueData(agentName);
      if (qdata != null)
      {
        FileQueue agentQueue = qdata.getPostConvertedQueue();
        if (agentQueue != null)
        {
            isQueueEmpty = agentQueue.isQueueEmpty(queueType);
        }
      }

      return isQueueEmpty;
  }

  /**
   * send the conversion information and files via
   * zip file
   */

  public void pullConvertedWork()
    throws ServiceException, DataException, IOException
  {
    // Cleared first so doResponse streams a file only when this call packages one.
    m_isSendFile = false;
    String agentName = m_binder.getLocal("Agent_Name");
    String jobID = m_binder.getLocal("dConvJobID");

    boolean isPostConvertedQueueEmpty = isQueueEmpty("postconverted", agentName);
    boolean isProcessing = isConvertedWorkReturned(agentName, jobID);
    // Nothing is set when the queue is empty or the job was handed out within the timeout, so a
    // repeat pull inside that window gets neither a zip nor ConversionQueueDataMsg.
    if (isPostConvertedQueueEmpty == false && isProcessing == false)
    {
      QueueData qdata = AgentManager.getAgentsQueueData(agentName);
      FileQueue convertedQueue = qdata.getPostConvertedQueue();

      FileMessageHeader msgHeader = new FileMessageHeader();
      String qMsg = convertedQueue.findMessage("postconverted", jobID, false, msgHeader);
      if (qMsg != null)
      {
        Properties convertedProps = new Properties();
        StringUtils.parseProperties(convertedProps, qMsg);
        // The header's message id travels with the properties into the response and the manifest.
        convertedProps.put("MsgID", msgHeader.m_id);
        String dDocName = convertedProps.getProperty("dDocName");
        String jobDir = RefineryUtils.getJobDataDir(m_binder);

        String conversionState = convertedProps.getProperty("dConversionState");
        // The queued properties replace the binder's local data, so the response describes this
        // job.
        m_binder.setLocalData(convertedProps);

        if (conversionState.equalsIgnoreCase("Failed") == false)
        {
          String webFilePath = convertedProps.getProperty("WebFilePath");
          // A result of 0 is taken as the web-viewable file being present, and only then is a zip
          // built.
          if (FileUtils.checkFile(webFilePath, true, false) == 0)
          {
            m_isSendFile = true;
            // The file counter makes the zip name unique within the job directory.
            m_resultFileName = DataBinder.getNextFileCounter() + ".zip";
            m_resultFilePath = jobDir + m_resultFileName;
            m_resultFileFormat = "Application/zip";

            packageConvertedJob(convertedProps, jobDir);
          }
          else
          {
            String msg = "The post converted queue for agent: " + agentName +
                " states that Content ID: " + dDocName + " conversion state " +
                          "is: " + conversionState + " but converted primary " +
                          "webviewable was not located at " + webFilePath;
            Report.trace(null, msg, null);
            // With the converted file missing, the job is marked Failed with a message and no zip
            // is sent; the agent still receives the properties.
            convertedProps.put("dConversionState", "Failed");
            String dMessage = LocaleResources.getString("csJobCannotBeReturnedConvertedFileMissing", this, dDocName);
            convertedProps.put("dConvMessage", dMessage);
            String logMsg = LocaleUtils.encodeMessage("csJobCannotBeReturnedConvertedFileMissingDetails", null, agentName, dDocName);
            Log.error(logMsg);
          }
        }

        // IsValidRefinery is needed only when the binder itself is the response; a streamed zip
        // does not carry it.
        if (m_isSendFile == false)
        {
          setIdentityFlags();
        }

        // The job is marked as returned whether or not a zip was sent, so later pulls skip it
        // until sign-off or until the timeout expires.
        addOrDeleteConvertedWorkReturned(agentName, jobID, true);

        m_binder.putLocal("ConversionQueueDataMsg", "RETURNED");
      }
      else  // could not find queue message
      {
        setIdentityFlags();
        m_binder.putLocal("ConversionQueueDataMsg", "NONE");
      }
    }
  }

  /**
   * Example: with the default 60000 ms timeout, a job marked at 1000 ms and checked at 62000 ms
   * gives 61000 > 60000, so the entry is removed and false is returned, allowing the job to be
   * pulled again.
   */
  public boolean isConvertedWorkReturned(String agentName, String docID)
  {
    if (m_returnedJobTimeout == -1)
    {
      m_returnedJobTimeout = SharedObjects.getEnvironmentInt("ReturnedJobTimeoutInMillis", 60000);
    }
    String key = agentName + "_" + docID;
    Long value;
    synchronized (m_syncObj)
    {
      // Only the lookup holds the lock; an expired entry is removed later under a second lock.
      value = (Long)m_returnedJob.get(key);
    }
    long curTime = System.currentTimeMillis();
    boolean isReturned = false;
    if (value != null)
    {
      if (curTime - value > m_returnedJobTimeout)
      {
        addOrDeleteConvertedWorkReturned(agentName, docID, false);
      }
      else
      {
        isReturned = true;
      }
    }

    return isReturned;
  }

  /**
   * Adding overwrites any earlier time for the key with the current time; deleting a key that is
   * not present does nothing.
   */
  public void addOrDeleteConvertedWorkReturned(String agentName, String docID, boolean isAdd)
  {
    synchronized (m_syncObj)
    {
      String key = agentName + "_" + docID;
      Long returnedTime = (Long)m_returnedJob.get(key);
      if (isAdd == true)
      {
        long curTime = System.currentTimeMillis();
        m_returnedJob.put(key, new Long(curTime));
      }
      else
      {
        if (returnedTime != null)
        {
          m_returnedJob.remove(key);
        }
      }
    }
  }

  /**
   * Removes every entry older than the timeout, so marks for jobs never signed off do not stay in
   * the map.
   */
  public static void cleanupReturnedConvertedWorksHash()
  {
    if (m_returnedJobTimeout == -1)
    {
      m_returnedJobTimeout = SharedObjects.getEnvironmentInt("ReturnedJobTimeoutInMillis", 60000);
    }
    synchronized (m_syncObj)
    {
      Set keySet = m_returnedJob.keySet();
      Iterator i = keySet.iterator();
      long curTime = System.currentTimeMillis();
      while (i.hasNext())
      {
        String key = (String)i.next();
        Long time = (Long)m_returnedJob.get(key);
        if (curTime - time > m_returnedJobTimeout)
        {
          // Removal goes through the iterator, which avoids a ConcurrentModificationException
          // during the loop.
          i.remove();
        }
      }
    }
  }

  /**
   * signoff of the converted work by deleting it
   * from the postconverted queue
   */
  public void signOffConvertedWork()
    throws ServiceException, DataException, IOException
  {
    setIdentityFlags();
    String agentName = m_binder.getLocal("Agent_Name");
    String msgID = m_binder.getLocal("dConvJobID");

    //remove job from returned HashMap
    addOrDeleteConvertedWorkReturned(agentName, msgID, false);

    QueueData qdata = AgentManager.getAgentsQueueData(agentName);
    FileQueue convertedQueue = qdata.getPostConvertedQueue();
    boolean deleted = convertedQueue.deleteMessage("postconverted", msgID);

    // With clean-up on, the whole job directory is deleted, which is where pullConvertedWork wrote
    // the zip and the manifest.
    if(RefineryUtils.m_refineryTransferCleanUp)
    {
      String dir = RefineryUtils.getJobDataDir(m_binder);
      FileUtils.deleteDirectory(new File(dir), true);
    }
    // The result is written as "true" or "false".
    m_binder.putLocal("SuccessSignOff", "" + deleted);
  }

  protected void packageConvertedJob(Properties convertedProps, String jobDir)
    throws ServiceException, DataException, FileNotFoundException
  {
    // Each row pairs the name an entry gets inside the zip with the file path it is read from.
    DataResultSet fileSet = new DataResultSet(ZipFunctions.ZIP_FILE_COLUMNS);
    Vector row = new Vector();

    String outFile = convertedProps.getProperty("OutFile");
    String webFilePath = convertedProps.getProperty("WebFilePath");
    row.addElement(outFile);
    row.addElement(webFilePath);
    fileSet.addRow(row);

      String additionalRenditions = convertedProps.getProperty("AdditionalRenditions");
      if (additionalRenditions != null && additionalRenditions.length() > 0)
      {
          // AdditionalRenditions is a comma-separated list of production steps, each handled in
          // turn.
          Vector rendList = StringUtils.parseArray(additionalRenditions, ',', ',');

          ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
          cxt.setCachedObject("dataExchangePath", jobDir);
          cxt.setCachedObject("currentDocProps", convertedProps);
          AdditionalRenditionUtils rendUtils = new AdditionalRenditionUtils(cxt);
          for (int i = 0; i < rendList.size(); ++i)
          {
              String renProductionStep = (String)rendList.elementAt(i);
              // Only renditions the helper reports as converted are added to the zip.
              boolean rendConverted = rendUtils.setAdditionRenditionByProdStep(renProductionStep);
              if (rendConverted == true)
              {
                  String rendPath = rendUtils.getRenditionFilePath();
                  row = new Vector();
                  String rendFileName = FileUtils.getName(rendPath);
                  row.addElement(rendFileName);
                  row.addElement(rendPath);
                  fileSet.addRow(row);
                  // The rendition file name is stored in the properties before the manifest is
                  // written, so the manifest lists every packaged rendition.
                  convertedProps.put(renProductionStep + ":filename", rendFileName);
              }
          }
      }

      DataBinder binder = new DataBinder();
      binder.setLocalData(convertedProps);
      // The counter keeps manifest files unique in the job directory, while the zip entry is
      // always named conversion.hda.
      String manifestName = DataBinder.getNextFileCounter() + "_conversion.hda";
      ResourceUtils.serializeDataBinder(jobDir, manifestName, binder, true, false);
      row = new Vector();
      row.addElement("conversion.hda");
      row.addElement(jobDir + manifestName);
      fileSet.addRow(row);

      ZipFunctions.createZipFile(m_resultFilePath, fileSet);
  }

  ////////////////////////////////////////////////////////////////////
  // Recent history related services
  ////////////////////////////////////////////////////////////////////
  public void getHistory() throws ServiceException
  {
    String agentName = m_binder.getLocal("Agent_Name");
      AgentData adata = AgentManager.getAgent(agentName);
      // An unknown agent leaves out HISTORY_LIST and raises no error.
      if(adata != null)
      {
          RefineryHistory historyMgr = adata.getHistory();
          DataResultSet history = historyMgr.getCached();
          m_binder.addResultSet("HISTORY_LIST", history);
      }
  }

  /**
   * streams the packaged zip file when one was prepared,
   * otherwise uses the standard response
   */
  public void doResponse(boolean isError, ServiceException err)
    throws ServiceException
  {
    if (m_isSendFile)
    {
      // If an error happens after a zip was prepared, Java clients get the binder and other
      // clients get the response page, and the zip is not sent.
      if (isError)
      {
        if (m_binder.m_isJava)
        {
           sendDataBinder(isError);
        }
        else
        {
          buildResponsePage(isError);
        }
        return;
      }
      DataStreamWrapper streamWrapper =
        new DataStreamWrapper(m_resultFilePath, m_resultFileName, m_resultFileFormat);
      // On success, the packaged zip is streamed in place of the binder response.
      m_httpImplementor.sendStreamResponse(m_binder, streamWrapper);
    }
    else
    {
      // When no zip was packaged, the standard response of the base service is used.
      super.doResponse(isError, err);
    }
  }
}
