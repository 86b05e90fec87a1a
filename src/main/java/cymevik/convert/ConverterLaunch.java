package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.data.TimeOutData;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.NativeOsUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Launches an external converter program for a step and waits for it, no longer than the step's
 * time-out and no longer than the agent keeps running.
 */
public class ConverterLaunch
{
	protected ExecutionContext m_cxt;
	protected ThreadWaitManager m_wait;
	protected AgentData m_agentData;

	protected String m_exePath;
	protected String m_params;
	protected Properties m_environment;
	protected String m_workingDir;
	protected String m_defaultMsg;
	protected String m_msgFile;

	/** Zero means no time-out. */
	protected long m_timeoutMillis = 0;
	protected boolean m_didTimeOut = false;
	protected int m_exitValue = -1;
	protected String m_stdErrText = "";

	public ConverterLaunch(ExecutionContext cxt)
	{
		m_cxt = cxt;
		m_wait = (ThreadWaitManager)cxt.getCachedObject("waitManager");
		m_agentData = (AgentData)cxt.getCachedObject("AgentData");
	}

	/**
	 * The program and its parameters; the parameters are split on white space, as the callers join
	 * them with spaces.
	 */
	public void setExeInfo(String exePath, String params)
	{
		m_exePath = exePath;
		m_params = params;
	}

	/**
	 * Extra environment values for the process (may be null) and the directory it runs in (null for
	 * the server's own). Values that the OS environment settings set are always passed on.
	 */
	public void setEnvironment(Properties env, String workingDir)
	{
		m_environment = env;
		m_workingDir = workingDir;
	}

	/**
	 * The message shown as the agent's status while the process runs, and the results file the
	 * process writes.
	 */
	public void setDefaultMsg(String msg, String msgFile)
	{
		m_defaultMsg = msg;
		m_msgFile = msgFile;
	}

	/**
	 * The time-out in seconds is factor seconds per megabyte of the file, at least min and at most
	 * max. A file that cannot be found counts as empty.
	 */
	public void setTimeOuts(TimeOutData timeout, String filePath)
	{
		double megabytes = 0;
		if (filePath != null)
		{
			megabytes = new File(filePath).length() / (1024.0 * 1024.0);
		}
		// The minimum is applied before the maximum, so max wins if min is larger. For example min
		// 45, max 90 and factor 2 give 60 seconds for a 30 MB file and are capped at 90 for a 50
		// MB file.
		double seconds = Math.min(timeout.m_max, Math.max(timeout.m_min, timeout.m_factor * megabytes));
		m_timeoutMillis = (long)(seconds * 1000);
	}

	public void execute()
		throws ServiceException
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(m_exePath);
		if (m_params != null && m_params.trim().length() > 0)
		{
			for (String param : m_params.trim().split("\\s+"))
			{
				cmd.add(param);
			}
		}
		ProcessBuilder builder = new ProcessBuilder(cmd);
		// The OS environment goes in first, so step values with the same name replace it.
		builder.environment().putAll(NativeOsUtils.getEnvironment());
		if (m_environment != null)
		{
			for (String key : m_environment.stringPropertyNames())
			{
				builder.environment().put(key, m_environment.getProperty(key));
			}
		}
		if (m_workingDir != null)
		{
			builder.directory(new File(m_workingDir));
		}
		if (m_agentData != null && m_defaultMsg != null)
		{
			m_agentData.setCurrentStatusMsg(m_defaultMsg);
		}
		Report.trace("refinery", "Launching " + cmd + " with a time-out of " + m_timeoutMillis + " ms", null);

		Process process;
		try
		{
			process = builder.start();
		}
		catch (IOException e)
		{
			String msg = LocaleUtils.encodeMessage("csConverterLaunchError", null, m_exePath, e.getMessage());
			throw new ServiceException(msg, e);
		}
		if (m_wait != null)
		{
			// Only reached after a successful start, so every setThreadStart is paired with the
			// notifyFinished in the finally block.
			m_wait.setThreadStart();
		}
		// Both readers start before the wait, so a process that fills a pipe cannot stall it.
		StreamReader stdErr = new StreamReader(process.getErrorStream());
		StreamReader stdOut = new StreamReader(process.getInputStream());
		try
		{
			long deadline = System.currentTimeMillis() + m_timeoutMillis;
			// Polling every 100 ms is what lets an abort or the time-out be noticed while the
			// process runs.
			while (!process.waitFor(100, TimeUnit.MILLISECONDS))
			{
				boolean isAborting = (m_wait != null) && m_wait.isAborting();
				if (m_timeoutMillis > 0 && System.currentTimeMillis() > deadline)
				{
					m_didTimeOut = true;
				}
				if (isAborting || m_didTimeOut)
				{
					// Children are listed and stopped while the process still lives, since once it
					// is gone they are no longer its descendants and would keep running.
					process.descendants().forEach(ProcessHandle::destroyForcibly);
					process.destroyForcibly();
					// Blocks until the process is dead, so the next waitFor in the loop condition
					// returns true and exitValue below cannot throw.
					process.waitFor();
				}
			}
			m_exitValue = process.exitValue();
			// Each reader gets at most 2 seconds, so the text may be incomplete if the pipe stays
			// open.
			stdErr.join(2000);
			stdOut.join(2000);
			m_stdErrText = stdErr.getText();
		}
		catch (InterruptedException e)
		{
			process.destroyForcibly();
			throw new ServiceException(e);
		}
		finally
		{
			if (m_wait != null)
			{
				m_wait.notifyFinished();
			}
		}
	}

	public boolean didProcessTimeOut()
	{
		return m_didTimeOut;
	}

	public int getExitValue()
	{
		return m_exitValue;
	}

	public String getStdErrText()
	{
		return m_stdErrText;
	}

	/** Reads one output stream of the process so that it never blocks on a full pipe. */
	protected static class StreamReader extends Thread
	{
		protected InputStream m_in;
		/**
		 * A StringBuffer, as the reader thread appends while the caller reads.
		 */
		protected StringBuffer m_text = new StringBuffer();

		public StreamReader(InputStream in)
		{
			m_in = in;
			// A daemon thread, so a reader blocked on a pipe does not keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run()
		{
			try
			{
				byte[] buf = new byte[4096];
				for (int n = m_in.read(buf); n >= 0; n = m_in.read(buf))
				{
					m_text.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
			}
			catch (IOException ignore)
			{
				// the process was stopped
			}
		}

		public String getText()
		{
			return m_text.toString();
		}
	}
}
