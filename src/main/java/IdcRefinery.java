/*
 * Command-line entry point for the refinery: init starts the shared static RefServerManager and
 * then its two queue monitors unless configuration turns them off. Any startup failure is dumped,
 * reported as fatal, printed localized to stderr, and ends the process with exit code -1.
 */
import cymevik.server.RefServerManager;

import intradoc.common.LocaleResources;
import intradoc.common.SystemUtils;
import intradoc.shared.SharedObjects;

public class IdcRefinery
{
	protected static RefServerManager m_refManager = new RefServerManager();
	protected static int m_port;

	public static void main(String[] args)
	{
		IdcRefinery idcRefinery = new IdcRefinery();
		try
		{
			idcRefinery.init();
		} catch (Throwable t)
		{
			SystemUtils.dumpException(null, t);
			SystemUtils.fatal(t, "!csFailedToInitServer");
			System.err.println(LocaleResources.localizeMessage(t.getMessage(), null));
			System.exit(-1);
		}
	}

	public void init()
		throws Exception
	{
		// Initialize and start the refinery server
		m_refManager.init();
		m_refManager.serviceStart(0, 0);

		boolean startRefineryThread = true;
		// Defaults to true, so the monitors start unless StartRefineryQueueMonitorThread is
		// explicitly false.
		startRefineryThread = SharedObjects.getEnvValueAsBoolean("StartRefineryQueueMonitorThread",
			startRefineryThread);
		if (startRefineryThread)
		{
			// Start the queue monitor thread
			m_refManager.startIncomingQueueMonitor();
			m_refManager.startConvertedQueueMonitor();
		}
		else
		{
			SystemUtils.trace(null,
				"*** Queue monitoring threads have been DISABLED -- NO CONVERSIONS WILL BE PROCESSED ***");
		}
	}
}
