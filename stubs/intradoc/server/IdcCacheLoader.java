// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

/** A start-up hook of the host framework; nothing to do here. */
public class IdcCacheLoader
{
	public static void addUserFilteredSubject(String subject)
	{
	}
}
