// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.data.DataResultSet;

import java.util.Hashtable;

/** Features by name, with their version. */
public class Features
{
	protected static Hashtable<String, String> m_features = new Hashtable<String, String>();

	public static void registerFromResultSet(DataResultSet features, String componentName)
	{
		for (features.first(); features.isRowPresent(); features.next())
		{
			m_features.put(features.getStringValue(0), features.getStringValue(1));
		}
	}
}
