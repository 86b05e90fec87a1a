// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Appends dated entries to the default log or to named logs. */
public class Log
{
	/** Each log is { dir, file, type, header }. */
	private static String[] m_defaultLog = null;
	private static final Map<String, String[]> m_logs = new HashMap<String, String[]>();

	public static synchronized void setDefaultLogInfo(String dir, String file, String type, String header)
	{
		m_defaultLog = new String[] { dir, file, type, header };
	}

	public static synchronized void setLogInfo(String name, String dir, String file, String type, String header)
	{
		m_logs.put(name, new String[] { dir, file, type, header });
	}

	public static synchronized void info(String msg)
	{
		write(m_defaultLog, "Info", msg);
	}

	public static synchronized void error(String msg)
	{
		write(m_defaultLog, "Error", msg);
	}

	public static synchronized void infoEx(String msg, String logName)
	{
		write(findLog(logName), "Info", msg);
	}

	public static synchronized void errorEx(String msg, String logName)
	{
		write(findLog(logName), "Error", msg);
	}

	private static String[] findLog(String logName)
	{
		String[] log = (logName == null) ? null : m_logs.get(logName);
		return (log != null) ? log : m_defaultLog;
	}

	private static void write(String[] log, String level, String msg)
	{
		String entry;
		try
		{
			String text = LocaleResources.localizeMessage(msg, null);
			String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			entry = stamp + " " + level + " " + text + "\n";
		}
		catch (RuntimeException e)
		{
			entry = level + " " + msg + "\n";
		}
		if (log != null)
		{
			File dir = new File(log[0]);
			dir.mkdirs();
			try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, log[1]), true),
				StandardCharsets.UTF_8))
			{
				w.write(entry);
				return;
			}
			catch (Exception e)
			{
				// falls through to System.err
			}
		}
		System.err.print(entry);
	}
}
