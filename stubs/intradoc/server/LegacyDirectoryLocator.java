// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

public class LegacyDirectoryLocator
{
	public static String getVaultDirectory()
	{
		return DirectoryLocator.getDirectory("VaultDir");
	}
}
