// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class VersionInfo
{
	public static String getProductVersion()
	{
		return "11.1.0.0";
	}

	/** A message key; callers encode it. */
	public static String getProductCopyright()
	{
		return "csProductCopyright";
	}
}
