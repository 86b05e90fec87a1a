// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class SystemUtils
{
	public static boolean m_verbose = "true".equals(System.getProperty("idc.verbose"));

	private static final Set<String> m_deprecatedReported = new HashSet<String>();

	/** The idc.binDir property, else user.dir; absolute, with '/' and no trailing '/'. */
	public static String getBinDir()
	{
		String dir = System.getProperty("idc.binDir");
		if (dir == null)
		{
			dir = System.getProperty("user.dir");
		}
		dir = new File(dir).getAbsolutePath().replace('\\', '/');
		while (dir.length() > 1 && dir.endsWith("/"))
		{
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}

	public static String getProcessIdString()
	{
		return Long.toString(ProcessHandle.current().pid());
	}

	/** The default (null) and "system" sections always print; the others only when verbose. */
	public static void trace(String section, String msg)
	{
		if (m_verbose || section == null || section.equals("system"))
		{
			System.out.println((section == null || section.length() == 0) ? msg : section + ": " + msg);
		}
	}

	public static void traceDirectToOutput(String section, String msg)
	{
		if (msg == null || msg.length() == 0)
		{
			System.out.println();
		}
		else
		{
			System.out.print(msg);
		}
	}

	public static void traceDumpException(String section, String msg, Throwable t)
	{
		if (m_verbose)
		{
			if (msg != null)
			{
				System.err.println((section == null || section.length() == 0) ? msg : section + ": " + msg);
			}
			if (t != null)
			{
				t.printStackTrace();
			}
		}
	}

	public static void dumpException(String section, Throwable t)
	{
		traceDumpException(section, null, t);
	}

	public static void info(String msg)
	{
		Log.info(msg);
	}

	public static void warn(Throwable t, String msg)
	{
		report(t, msg);
	}

	public static void err(Throwable t, String msg)
	{
		report(t, msg);
	}

	public static void fatal(Throwable t, String msg)
	{
		report(t, msg);
		if (m_verbose && t != null)
		{
			t.printStackTrace();
		}
	}

	public static void outln(String s)
	{
		System.out.println(s);
	}

	public static void reportDeprecatedUsage(String msg)
	{
		boolean isNew;
		synchronized (m_deprecatedReported)
		{
			isNew = m_deprecatedReported.add(String.valueOf(msg));
		}
		if (isNew)
		{
			trace("deprecated", msg);
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// ends the sleep quietly
		}
	}

	public static void sleepRandom(int minMillis, int maxMillis)
	{
		int range = maxMillis - minMillis;
		sleep(minMillis + ((range > 0) ? ThreadLocalRandom.current().nextInt(range + 1) : 0));
	}

	/** Logs the localized message, plus the throwable's message, as an error and prints it. */
	private static void report(Throwable t, String msg)
	{
		String text = (msg == null) ? "" : LocaleResources.localizeMessage(msg, null);
		String tmsg = (t == null) ? null : t.getMessage();
		if (tmsg != null)
		{
			tmsg = LocaleResources.localizeMessage(tmsg, null);
			text = (text.length() == 0) ? tmsg : text + " " + tmsg;
		}
		Log.error(LocaleUtils.appendMessage(null, text));
		System.err.println(text);
	}
}
