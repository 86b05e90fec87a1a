package cymevik.data;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.ConverterLaunch;
import cymevik.convert.PathUtils;

import intradoc.common.EnvUtils;
import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class handles the details of dealing with the Export Library
 * "templates", more formally known as "resources".
 */
public class ExsimpleUtils
{
	/**
	* Used to provide convenient local caches to configuration information
	*/
	protected ConversionScriptEvaluator m_scriptEvaluator = null;

	/**
	* Used to resolve resource file paths
	*/
	protected PathUtils				m_pathUtils = null;


	protected Properties m_props = null;
	protected String m_exportResourcePath;
	protected String m_exportStdErr = null;
	/**
	 * Set by each write method before the resource is built; it records which export kind was
	 * prepared last.
	 */
	protected String m_exportSuffix; // either XX or IX
	

	/**
	* Construct the ExsimpleUtils object with default parameters, and 
	* leave the resource initialization process in a non-ready state.
	*/
	public ExsimpleUtils() 
	{};

	/**
	* Construct the ExsimpleUtils object with an existing cached script 
	* evaluator and initialize the local variables.
	*/
	public ExsimpleUtils(ConversionScriptEvaluator scriptEvaluator) 
	{
		m_scriptEvaluator = scriptEvaluator;
		m_pathUtils = new PathUtils(m_scriptEvaluator);
		m_pathUtils.init();
	};


	/**
	* Older *.cfg files can have some different setting names, and different setting
	* phrases to describe other options.  One can update a given *.cfg file by renaming
	* the old setting tags to the new name.  Likewise, certain settings also required
	* values to be updated.  This process describes all of those changes in one method.
	*/
	public boolean updateLegacyImageExportSettings(Properties props)
	{
		boolean updated;
		// Old keys are renamed first, so the sizing value checked next may come from
		// ThumbnailSizingMethod.
		updated = swapOldSettings(props, IX_LEGACY_MAP);
		String sizing = props.getProperty("graphicsizemethod");
		for( int i=0; i<SIZING_LEGACY_MAP.length; i++)
		{
			String oldValue = SIZING_LEGACY_MAP[i][0];
			if(oldValue.equals(sizing))
			{
				updated = true;
				// Only the first matching old sizing value is rewritten; values already in the new
				// form are left alone.
				props.put("graphicsizemethod", SIZING_LEGACY_MAP[i][1]);	
				break;
			}
		}
		return updated;
	}

	public boolean updateLegacyXmlExportSettings(Properties props)
	{
		boolean updated;

		// All three passes always run, so the result is true when any of them changed something.
		updated = swapOldSettings(props, XX_LEGACY_MAP);
		if(swapOldSettingsWithDefault(props, FLAVOR_LEGACY_MAP))
		{
			updated = true;
		} 
		if(swapOldSettingsWithDefault(props, REFERENCE_LEGACY_MAP))
		{
			updated = true;
		} 
		return updated;
	}


	/**
	* Create an image export resource object, based on the setting found in the 
	* ExsimpleUtils object.  The image export resource is used to manage out bound
	* exports to the export library.  This method only serves as a way to prepare
	* the parameters passed in the export library.  No export processing is done
	* in this method.
	* @param height The image height in pixels
	* @param width The image width in pixels
	* @param pageSource Normally the number of the page to convert in the primary file.
	* @param format The name of the target export format (ex. GIF, JPG)
	*/
	public void writeIXResourceForConversion(String height, String width, String pageSource, String format)
		throws IOException
	{
		m_exportSuffix = "ix";
		// "jpg" becomes "FI_JPEG", and any other name is just upper-cased and prefixed, so "gif"
		// becomes "FI_GIF".
		format = format.toUpperCase();
		if(format.equals("JPG"))
		{
			format = "JPEG";
		}
		format = "FI_" + format;

		// Loading replaces m_props entirely, so values from an earlier export never carry over.
		loadIXResource(); 
		m_props.put("outputid", format);

		// A page of "0" or null keeps the resource's own page range; any other value selects that
		// single page.
		if(pageSource != null && !pageSource.equals("0"))
		{
			m_props.put("exportstartpage", pageSource);
			m_props.put("exportendpage", pageSource);
			m_props.put("whattoexport", "range");
		}

		m_props.put("graphicheightlimit", height);
		m_props.put("graphicwidthlimit", width);

		// The edited resource is written to the data exchange path rather than back over the
		// source template.
		m_exportResourcePath = CommonData.m_appProps.getProperty("dataExchangePath") + "ix.cfg";

		writeResource(); 
	}

	/**
	* Create an XML export resource object, based on the settings found in the 
	* ExsimpleUtils object.  The XML export resource is used to manage out bound
	* exports to the export library.  This method only serves as a way to prepare
	* the parameters passed in the export library.  No export processing is done
	* in this method.
	* @param xmlFlavor The output id of the XML format to convert to, or null to keep the resource setting.
	* @param referencePath The XML definition reference, or null to keep the resource setting.
	*/
	public void writeXXResourceForConversion(String xmlFlavor, String referencePath) 
		throws IOException
	{
		m_exportSuffix = "xx";
		loadXXResource(); 
		if(xmlFlavor != null)
		{
			m_props.put("outputid" , xmlFlavor);
		}
		if(referencePath != null)
		{
			m_props.put("xmldefreference" , referencePath);
		}
		m_exportResourcePath = CommonData.m_appProps.getProperty("dataExchangePath") + "xx.cfg";

		writeResource(); 
	}

	public String getProcessStdErr()
	{
		// This holds stderr text from the last launch, or the not-found message.
		return m_exportStdErr;
	}

	/**
	* Run the exsimple program in the export library with the parameters
	* that have been cached in this object.  This method is in control of executing
	* the program as a separate process and returning the results.
	* @param srcFile The file to convert
	* @param convertFile The file to write the converted output to
	* @param msg The default message for the launch
	* @param timeout The time-out settings for the process
	* @param cxt The execution context
	* @return The exit value of the process, or -1 if the program was not found
	*/
	public int executeEngine(String srcFile, String convertFile, String msg, 
				TimeOutData timeout, ExecutionContext cxt) throws ServiceException
	{
		String libPath = SharedObjects.getEnvironmentValue("ExportLibraryBaseDirectory");
		if(libPath == null)
		{
			// Without a configured directory, a relative library path is used, resolved against
			// the process working directory.
			libPath = "lib/contentaccess/";
		} else
		{
			libPath = FileUtils.directorySlashes(libPath);
		}

		String exeName = "exsimple";

		Map options = new HashMap();
		options.put("type_executable", "type_executable");
		// The path is normalized for the platform's executable naming, so the bare name "exsimple"
		// is resolved here.
		Map map = EnvUtils.normalizeOSPath(libPath + "/" + exeName, options);
		boolean isSuccess = StringUtils.convertToBool((String)map.get("isSuccess"), false);
		if (isSuccess)
		{
			String exportProgramPath = (String)map.get("path");
			String exportProgramDir = FileUtils.getDirectory(exportProgramPath);
	
			// Arguments are joined with spaces without quoting, so a path containing spaces splits
			// into extra arguments.
			String engineParams = srcFile + " " + convertFile + " " + m_exportResourcePath;

			ConverterLaunch launch = new ConverterLaunch(cxt);
			launch.setExeInfo(exportProgramPath, engineParams);
			// The engine runs from its own directory.
			launch.setEnvironment(null, exportProgramDir);
			launch.setDefaultMsg(msg, null);
			launch.setTimeOuts(timeout, srcFile);
			launch.execute();
			m_exportStdErr = launch.getStdErrText();
			return launch.getExitValue();
		} 
		else
		{
			m_exportStdErr = LocaleUtils.encodeMessage("csFileNotFoundErr", null, exeName);
			// -1 marks a missing program; other values are the process exit code.
			return -1;
		}
	}

	protected void loadIXResource() throws IOException
	{
		String path = m_pathUtils.computePath("ix.cfg");
		loadResource(path);
	}

	protected void loadXXResource() throws IOException
	{
		String path = m_pathUtils.computePath("xx.cfg");
		loadResource(path);
	}

	/**
	* Swap out old setting names with new names that correspond to the current 
	* ImageExport Library engine.  The values of the swapped settings are kept.
	*/
	protected boolean swapOldSettings(Properties props, String[][] map)
	{
		boolean updated = false;
		for( int i=0; i<map.length; i++)
		{
			String oldKey = map[i][0];
			String value = props.getProperty(oldKey);
			if(value != null)
			{
				updated = true;
				props.remove(oldKey);
				props.put(map[i][1], value);
			}
		}
		return updated;
	}

	/**
	* Swap out old setting names with a new name and a default setting value
	* that corresponds to the current ImageExport Library engine.  We expect
	* that this process may be repeated for all of the keys.  One may define
	* a new key, an old key, and a key value.
	*/
	protected boolean swapOldSettingsWithDefault(Properties props, String[][] map)
	{
		boolean updated = false;
		// Row 0 holds the new key and its default value; the later rows hold old flag keys and the
		// value each implies.
		String newKey = map[0][0];

		for( int i=1; i<map.length; i++)
		{
			String oldKey = map[i][0];
			String value = props.getProperty(oldKey);
			// Only old flags that are set to true are converted; a false flag is left in place and
			// is not removed.
			if(value != null && StringUtils.convertToBool(value, false))
			{
				updated = true;
				props.remove(oldKey);
				value = map[i][1];
				// When several old flags are true, the last one in the map sets the value.
				props.put(newKey, value);
			}
		}
		// The default is only added when nothing was swapped and the new key is absent, so an
		// existing setting is kept.
		if(!updated)
		{
			String value = props.getProperty(newKey);
			if(value == null)
			{
				updated = true;
				String newDefault = map[0][1];
				props.put(newKey, newDefault);
			}
		}
		return updated;
	}

	/**
	* Take the values contained within the member m_props settings and write
	* them out to a resource file (a.k.a the cfg files).  This process just 
	* assumes that the resource path has already been set.
	*/
	protected void writeResource() throws IOException
	{
		// tempdir is always forced to the data exchange path before anything is written.
		m_props.put("tempdir" , CommonData.m_appProps.getProperty("dataExchangePath"));

		StringBuffer buffer = new StringBuffer();
		Enumeration e = m_props.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			// A non-empty environment setting with the same key overrides the resource value for
			// every key.
			String value = SharedObjects.getEnvironmentValue(key);
			if (value == null || value.length() == 0)
			{
				value = m_props.getProperty(key);
			}

			// Each line is written as key TAB value, the format loadResource reads back.
			String line = key + "\t" + value + "\n";
			buffer.append(line);
		}
		// The old file is deleted first, so a failed write leaves no resource behind.
		FileUtils.deleteFile(m_exportResourcePath);

		BufferedWriter writer = FileUtils.openDataWriter(m_exportResourcePath);
		writer.write(buffer.toString());
		writer.close();
	}

	/**
	* Read the Export Library resource files.  Simply put, read the lines in the
	* given file path and split key and value onto a map.  The key's are separate
	* by TAB characters, and leading white space is be ignored.  Trailing 'spaces'
	* will be trimmed, as well.
	*/
	protected void loadResource(String resourceFile) throws IOException
	{
		m_props = new Properties();
		BufferedReader br = FileUtils.openDataReader(resourceFile);
		String line = br.readLine();
		while (line != null)
		{
			int length = line.length();
			// Empty lines and lines starting with '#' are skipped as comments.
			if (length > 0 && line.charAt(0) != '#')
			{
				String key = "";
				int i = 0;
				boolean whitespace = false;
				char ch;
				while (i < length)
				{
					ch = line.charAt(i);
					if (ch == ' ' || ch == '\t')
					{
						if (ch == '\t')
						{
							whitespace = true;
						}
						break;
					}
					key = key + ch;
					i++;
				} 
				// A line holding only a key has no value and is skipped; otherwise this reads the
				// separator character.
				if (i == length)
				{
					line = br.readLine();
					continue;
				}
				ch = line.charAt(i++);
				while (ch == ' ' && i + 1 < length)
				{
					ch = line.charAt(i++);
				} 
				// A space separator leaves i one position ahead, so it is stepped back before the
				// value is cut; the trims that follow remove the extra spaces.
				if (!whitespace)
				{
					i--;
				}
				String value = line.substring(i);
				key = key.trim();
				value = value.trim();
                SystemUtils.trace("ref-exportUtils", "export parameters: "  
									+ key + "=" + value);
				// Entries with an empty key or value are dropped, so a setting cannot be stored as
				// blank.
				if (key.length() > 0 && value.length() > 0)
				{
					m_props.put(key, value);
				}
			}
			line = br.readLine();
		} 
		br.close();
	}


	protected final String[][] IX_LEGACY_MAP =
	{
		{ "ThumbnailSizingMethod", 			"graphicsizemethod"},
		{ "ThumbnailSourcePage", 			"exportstartpage"},
		{ "ThumbnailJPEGQuality", 			"jpegquality"},
		{ "ThumbnailDBSourceShowGrid",		"dbshowgridlines"},
		{ "ThumbnailDBSourceShowHeadings", 	"dbshowheadings"},
		{ "ThumbnailSSSourceShowGrid", 		"ssshowgridlines"},
		{ "ThumbnailSSSourceShowHeadings", 	"ssshowheadings"}
	};

	protected final String[][] SIZING_LEGACY_MAP =
	{
		{ "QuickSizing",		"quick"},
		{ "SmoothSizing",		"smooth"},
		{ "GraySizing",			"grayscale"}
	};

	final String[][] XX_LEGACY_MAP =
	{
		{ "UseXmlPStyleNames",		"pstylenamesflag"},
		{ "UseXmlEmbeddings",		"embeddingsflag"},
		{ "UseXmlNoReference",		"noxmldeclarationflag"}
	};

	final String[][] FLAVOR_LEGACY_MAP =
	{
		{ "xmlflavor",				"FI_XML_FLEXIONDOC4"}, // default value
		{ "UseFlexionSchema",		"FI_XML_FLEXIONDOC4"},
		{ "UseSearchML",			"FI_SEARCHML"}
	};

	final String[][] REFERENCE_LEGACY_MAP =
	{
		{ "xmldefmethod",			"NONE"},
		{ "UseXmlNoDTD",			"NONE"},
		{ "IncludeXmlFlexionDocType", "DTD"},
		{ "UseXmlSchemaDTD",		"DTD"},
		{ "UseXmlExtensibleDTD",	"XSD"}
	};
}
