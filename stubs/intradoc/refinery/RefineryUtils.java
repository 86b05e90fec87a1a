// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.refinery;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.DirectoryLocator;
import intradoc.shared.SharedObjects;

public class RefineryUtils
{
	/** Whether a job's uploaded zip and job directory are removed once they are done with (RefineryTransferCleanUp). */
	public static boolean m_refineryTransferCleanUp = true;

	public static void initRefinerySystemOptions()
	{
		m_refineryTransferCleanUp = SharedObjects.getEnvValueAsBoolean("RefineryTransferCleanUp", true);
	}

	/** The job's directory: jobs/<job id>/ in the agent's directory. */
	public static String getJobDataDir(String agentName, String jobId)
	{
		return DirectoryLocator.getDocConversionDirectory() + agentName + "/jobs/" + jobId + "/";
	}

	public static String getJobDataDir(DataBinder binder) throws DataException
	{
		return getJobDataDir(binder.get("Agent_Name"), binder.get("dConvJobID"));
	}
}
