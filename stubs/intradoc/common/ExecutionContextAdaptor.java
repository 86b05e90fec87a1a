// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.util.HashMap;
import java.util.Map;

/** A context that keeps its cached objects in a map; null values are kept as null. */
public class ExecutionContextAdaptor implements ExecutionContext
{
	protected Map<String, Object> m_cachedData = new HashMap<String, Object>();

	public Object getCachedObject(String key)
	{
		return m_cachedData.get(key);
	}

	public void setCachedObject(String key, Object obj)
	{
		m_cachedData.put(key, obj);
	}
}
