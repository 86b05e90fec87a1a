// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.FileQueue;

public class QueueProcessor
{
	/** The named queue of an agent, in the agent's directory under the conversion directory. */
	public static FileQueue loadConversionQueue(String queueName, String agentName)
	{
		return new FileQueue(DirectoryLocator.getDocConversionDirectory() + agentName + "/" + queueName + "/");
	}
}
