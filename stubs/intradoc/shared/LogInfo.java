// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.data.DataResultSet;

public class LogInfo extends DataResultSet
{
	public static final String m_tableName = "LogInfo";

	public LogInfo()
	{
		super(new String[] { "logName", "logDir" });
	}

	public void init()
	{
	}
}
