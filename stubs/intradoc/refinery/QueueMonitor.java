// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.refinery;

import intradoc.common.ExecutionContext;
import intradoc.common.FileMessageHeader;
import intradoc.common.FileQueue;
import intradoc.common.StringUtils;
import intradoc.shared.SharedObjects;

import java.util.Properties;

/** The state of a queue monitor thread and the queue message it is working on. */
public class QueueMonitor
{
	public boolean m_isExiting;
	protected boolean m_isBgInit;
	protected Properties m_curDocProps;
	protected FileMessageHeader m_curMsgHeader;
	protected String m_curMsgId;
	protected boolean m_curItemSuccess;
	protected ExecutionContext m_refineryQueueContext;
	protected FileQueue m_docPreConvertedQueue;
	/** The rest between looks at an empty queue, from RefineryQueueWatchRestTime (milliseconds). */
	protected long m_queueWatchRestTime = SharedObjects.getEnvironmentInt("RefineryQueueWatchRestTime", 2000);

	protected void cacheOrClearCurrentQueueHeader(FileMessageHeader header)
	{
		m_curMsgHeader = header;
		m_curMsgId = (header == null) ? null : header.m_id;
	}

	protected void parseQueueMsg(String msg)
	{
		m_curDocProps = new Properties();
		StringUtils.parseProperties(m_curDocProps, msg);
		m_curItemSuccess = false;
	}
}
