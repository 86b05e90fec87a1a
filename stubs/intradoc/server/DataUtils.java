// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.StringUtils;
import intradoc.data.DataBinder;

public class DataUtils
{
	public static boolean getBoolean(DataBinder binder, String key, boolean dflt)
	{
		return StringUtils.convertToBool(binder.getAllowMissing(key), dflt);
	}
}
