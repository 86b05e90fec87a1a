/*
 * Runs the same startup as the console refinery, plus a status handshake through a file. Unless
 * "-console" is among the arguments, a successful init writes "0" to IdcRefineryNTstatus.dat in
 * the bin directory. A failed start writes the exception text there instead. With -console, a
 * failure is printed to stdout instead.
 */
import cymevik.server.RefServerManager;

import intradoc.common.FileUtils;
import intradoc.common.SystemUtils;
import intradoc.shared.SharedObjects;

import java.io.FileOutputStream;

public class IdcRefineryNT
{
	protected static RefServerManager m_refManager = new RefServerManager();
	protected static int m_port;

	public static void main(String[] args)
	{
		IdcRefineryNT refinery = new IdcRefineryNT();

		boolean report = true;
		// -console may appear at any position; the loop stops at the first match.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-console"))
			{
				report = false;
				break;
			}
		}

		try
		{
			refinery.init(report);
		} catch (Exception e)
		{
			SystemUtils.fatal(e, "Failed to initialize the Inbound Refinery.");
			if (report)
			{
				// Falls back to toString when there is no message, because reportToLauncher turns
				// a null report into "0", the success value.
				refinery.reportToLauncher((e.getMessage() != null) ? e.getMessage() : e.toString());
			}
			else
			{
				System.out.println(e.getMessage());
			}
			System.exit(-1);
		}
	}

	public void init(boolean report)
		throws Exception
	{
		// Initialize and start the refinery server
		m_refManager.init();
		m_refManager.serviceStart(0, 0);

		boolean startRefineryThread = true;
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

		if (report)
		{
			reportToLauncher("0");
		}
	}

	protected void reportToLauncher(String report)
	{
		FileOutputStream fos = null;
		boolean success = false;
		int count = 0;
		int maxCount = 10;

		if (report == null)
		{
			// A null message is reported as "0"; a failed start always passes a message.
			report = "0";
		}

		// Each failed attempt closes its stream and sleeps a random 0–2000 ms before retrying.
		// After ten failures a message goes to stdout.
		while ((!success) && (count < maxCount))
		{
			try
			{
				count++;
				String binDir = SystemUtils.getBinDir();
				fos = new FileOutputStream(binDir + "/IdcRefineryNTstatus.dat");
				fos.write(report.getBytes());
				success = true;
			} catch (Exception e)
			{
				FileUtils.closeFiles(fos, null);
				SystemUtils.sleepRandom(0, 2000);
			}
		}

		if (!success)
		{
			System.out.println("Unable to report status back to the Launcher.  Fatal error.");
		}

		// Closes the last stream opened; earlier attempts were closed when their write threw.
		FileUtils.closeFiles(fos, null);
	}
}
