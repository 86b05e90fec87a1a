// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public interface ExecutionContext
{
	Object getCachedObject(String key);

	void setCachedObject(String key, Object obj);
}
