// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EnvUtils
{
	public static String getOSName()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
		{
			return "win32";
		}
		if (os.startsWith("linux"))
		{
			return "linux";
		}
		if (os.startsWith("mac"))
		{
			return "macosx";
		}
		return os.replace(" ", "");
	}

	public static String getOSFamily()
	{
		return getOSName().equals("win32") ? "windows" : "unix";
	}

	public static String getPathSeparator()
	{
		return File.pathSeparator;
	}

	public static String convertPathToOSConventions(String path)
	{
		if (path == null)
		{
			return null;
		}
		return getOSFamily().equals("windows") ? path.replace('/', '\\') : path.replace('\\', '/');
	}

	public static String getExecutableFileSuffix()
	{
		return getOSFamily().equals("windows") ? ".exe" : "";
	}

	public static Map normalizeOSPath(String path, Map options)
	{
		Map result = new HashMap();
		if (path == null)
		{
			result.put("isSuccess", "0");
			return result;
		}
		path = path.replaceAll("/{2,}", "/");
		boolean isExe = options != null && options.containsKey("type_executable");
		if (isExe)
		{
			path = path + getExecutableFileSuffix();
		}
		File f = new File(path);
		boolean ok = f.exists() && (!isExe || f.canExecute());
		result.put("path", path);
		result.put("isSuccess", ok ? "1" : "0");
		return result;
	}
}
