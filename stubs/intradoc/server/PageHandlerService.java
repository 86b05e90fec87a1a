// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

/** Rebuilds the page list at start; there are no pages here, so it only keeps its binder. */
public class PageHandlerService extends Service
{
	public void executePageService()
	{
	}
}
