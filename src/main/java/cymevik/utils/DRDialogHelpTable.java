package cymevik.utils;

import intradoc.common.StringUtils;

/**
 * Class holds the mapping table between dialog help labels and help pages
 * or a subtemplate, if no help window needs to be generated.
 * Use 'getHelpPage' to get the help page corresponding to the help label.
 * If this method returns null then a dalog help window does not
 * need to be generated (a subtemplate will be displayed instead).
 */
public class DRDialogHelpTable 
{
	/**
	 * Each row is a label followed by a help page; labels ending in -unix select the UNIX variant
	 * of a page.
	 */
	protected static final String[][] HELP_PAGES_MAP =
	{
		// dialog help label, help file name
	    {"ContentsHelpMenu", "wh_start.htm"},
		{ "LocalConfiguration", "ibr/local_config.htm" },
		{ "ThumbnailOptions", "ibr/thumb_options.htm" },
	    {"PdfOptionsNative", "pdfconverter/pdfoptionnative.htm"},
	    {"PdfOptionsOO", "pdfconverter/pdfoptionoo.htm"},
	    {"PdfOptionsOIX", "pdfconverter/pdfoptionoix.htm"},
	    {"XmlOptions", "xmlconverter/xmloptions.htm"},
		{ "SharedConfiguration", "ibr/shared_config.htm" },
		{ "AddNewRefineryConnection", "ibr/refinery_connection_win32.htm" },
		{ "VerifyRemoteVaults", "ibr/verify_vaults_win32.htm" },
		{"AddNewRefineryConnection-unix", "ibr/refinery_connection_unix.htm"},	// for running on UNIX
		{"VerifyRemoteVaults-unix", "ibr/verify_vaults_unix.htm"},	// for running on UNIX
	}; // HELP_PAGES_MAP

	public static String getHelpPage(String helpTag)
	{
		// An empty mapped value is turned into null, so null means either no entry or no help
		// window.
		String tempStr = StringUtils.getPresentationString(HELP_PAGES_MAP, helpTag);
		
		if(null != tempStr)
		{
			if(0 == tempStr.length() )
			{
				tempStr = null;
			}
		
		}
		return(tempStr);
	} // getHelpPage


} // DRDialogHelpTable
