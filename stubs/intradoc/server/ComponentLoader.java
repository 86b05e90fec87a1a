// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import java.util.Vector;

public class ComponentLoader
{
	public static boolean m_quiet = false;
	/** TableMergeRule entries applied when the resource tables load. */
	public static Vector m_mergeRules = new Vector();
}
