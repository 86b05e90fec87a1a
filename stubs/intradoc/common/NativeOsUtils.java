// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Operating-system helpers. Environment changes cannot alter this JVM, so they are recorded
 * here and handed to converter processes started later (see getEnvironment). The Windows
 * registry and OS mutexes are not supported.
 */
public class NativeOsUtils
{
	public static final int WAIT_TIMEOUT = 258;
	public static final int WAIT_FAILED = -1;

	private static Hashtable m_envOverrides = new Hashtable();

	public NativeOsUtils()
	{
	}

	public boolean isWin32()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public boolean isWindowsRegistrySupported()
	{
		return false;
	}

	public String getEnv(String name)
	{
		if (name == null)
		{
			return null;
		}
		String val = (String)m_envOverrides.get(name);
		return (val != null) ? val : System.getenv(name);
	}

	public void setEnv(String name, String value)
	{
		if (name == null)
		{
			return;
		}
		if (value == null)
		{
			m_envOverrides.remove(name);
		}
		else
		{
			m_envOverrides.put(name, value);
		}
	}

	public static Map<String, String> getEnvironment()
	{
		return new HashMap<String, String>(m_envOverrides);
	}

	public long createMutex(String name)
	{
		return 0;
	}

	public long waitMutex(long handle, int millis)
	{
		return 0;
	}

	public void releaseMutex(long handle)
	{
	}

	public String getRegistryValue(String key)
	{
		return null;
	}

	public long setRegistryValue(String key, String value, String type)
	{
		return -1;
	}

	public String getErrorMessage(int code)
	{
		return "The Windows registry is not supported on this system (error code " + code + ").";
	}
}
