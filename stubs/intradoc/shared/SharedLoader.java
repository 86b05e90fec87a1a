// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;

public class SharedLoader
{
	/** data/config/tracing.hda may turn verbose tracing on. */
	public static void configureTracing(DataBinder tracing)
	{
		if (StringUtils.convertToBool(tracing.getLocal("TraceIsVerbose"), false))
		{
			SystemUtils.m_verbose = true;
		}
	}

	public static void configureComponentTracing()
	{
	}
}
