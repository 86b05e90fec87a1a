// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

public class DocumentPathBuilder
{
	/** The rendition's file name: "<docname>@<flag>.<ext>", lower case. */
	public static String computeRenditionFilename(String docName, String flag, String revLabel, String extension)
	{
		return (docName + "@" + flag + "." + extension).toLowerCase();
	}
}
