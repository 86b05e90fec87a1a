// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

/** The users cache is the shared Users table itself, so there is nothing more to refresh. */
public class UserServiceHandler
{
	public void initInfo(Service service)
	{
	}

	public void updateCache()
	{
	}
}
