package cymevik.convert.engines;

import cymevik.agent.AgentData;
import cymevik.convert.ConverterLaunch;
import cymevik.data.CommonData;
import cymevik.utils.DRCommonUtils;
import cymevik.utils.DRErrors;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.server.utils.SystemPropertiesEditor;
import intradoc.shared.SharedObjects;
import intradoc.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Converts an uploaded zip either by publishing a FrontPage, GoLive or Dreamweaver web through the
 * spider and BatchLoader, or by extracting it and handing one Office file to the WORD, EXCEL or
 * POWERPOINT sub-step.
 */
public class ZipConverter extends BaseCodeStep
{
	protected boolean m_isFrontPg = false;
	protected boolean m_isGoLive = false;
	protected boolean m_isDreamweaver = false;
	protected boolean m_isOfficeDoc = false;
	protected String m_dataExchangeDir;

	protected String m_zipFile;
	protected Vector m_zipFileEntries; // All entities contained in the zip file.  Note this include the filenanes


	public ZipConverter()
	{
		super();
	}

	public void initStep()
	{
		m_zipFileEntries = new Vector();

		m_zipFile = m_convProps.getProperty("InFilePath");

		m_dataExchangeDir = CommonData.m_appProps.getProperty("dataExchangePath");
	}

	public void convert()
		throws Exception
	{
		AgentData adata = (AgentData)m_cxt.getCachedObject("AgentData");
		adata.setCurrentStatusMsg("!csConvertingZipFile");

		loadListOfZippedFiles();

		// Determin if this zip is a FrontPage, GoLive or Dreamweaver site
		writeLogEntry("!csCheckingForWeb");
		// Sets at most one of the web flags; m_isOfficeDoc may also be set alongside one.
		determinZipContentType();

		// If it is a web
		if(m_isFrontPg || m_isGoLive || m_isDreamweaver)
		{
			boolean isLMCInstalled = DRCommonUtils.isComponentServerLoaded("LightlyManagedContent");
			if(isLMCInstalled == true)
			{
				// Remove Unwanted or problen files from the list of files to extract
				removeJunkFromWeb();

				// Extract the web to the weblayout directory
				String idcWebDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
				String contentID = m_convProps.getProperty("dDocName");

				String websDir = idcWebDir + "webs/" + contentID.toLowerCase() + "/";

				// Remove the assumed existing web directory
				File dir = new File(websDir);
				// Clears files left by an earlier extraction of the same content ID before the new
				// web is written.
				FileUtils.deleteDirectory(dir, true);

				// Create the new web directory
				FileUtils.checkOrCreateDirectory(websDir, 1);

				// Extract the files
				writeLogEntry("!csUnzipWebToPath," + websDir);
				ZipFunctions.extractZipFilesEx(m_zipFile, websDir, entriesInsideDir(websDir), true);

				// Run the spider on the files just extraced
				loadAndRunSpider(websDir);
				// Stops before the zip is copied to weblayout when the step is being aborted or a
				// launch timed out.
				if(m_wait.isAborting() || m_stepResult.getResultCode() == DRErrors.CONVERSION_GEN_FAILURE)
					return;

				// Copy the original zip file to the weblayout location
				copyZipToWeblayout();
			}
			else
			{
				m_stepResult.forceFailure("!csLMCEnabledError");
				return;
			}
		}
		else if(m_isOfficeDoc)
		{
			if(CommonData.m_isNativeInstalled == true)
			{
				// Determin the file to open and convert it
				if(!processZipedOfficeFiles())
					return;
			}
			else
			{
				m_stepResult.forceFailure("!csOfficeZipRequiresPDFConverter");
				return;
			}
		}
		else
		{
			m_stepResult.forceFailure("!csNoZipActionTaken");
			return;
		}

		// Continue processing
		m_format = m_convProps.getProperty("dFormat");
		m_convertedFile = m_convProps.getProperty("WebFilePath");

		// Reached only when the web or Office branch finished without returning early.
		m_stepResult.setErrorCode(DRErrors.CONVERSION_GEN_SUCCESS);
	}

	protected void loadListOfZippedFiles()
		throws ServiceException
	{
		ZipFile zfile = null;
		try
		{
			zfile = new ZipFile(m_zipFile);

			// Add all file names to a list
			Enumeration e = zfile.entries();
			while (e.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)e.nextElement();

				// Directory entries are listed as well as files.
				m_zipFileEntries.addElement(entry.getName());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			String msg = LocaleUtils.encodeMessage("syZipFileReadError", null, m_zipFile);
			throw new ServiceException(msg);
		}
		finally
		{
			if(zfile != null)
			{
				try
				{
					zfile.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
	}

	protected void determinZipContentType()
	{
		int size = m_zipFileEntries.size();
		for(int i=0; i<size; i++)
		{
			String filename = (String)m_zipFileEntries.elementAt(i);
			filename = filename.toLowerCase();

			// Is it an office doc?
			if((filename.indexOf(".doc") > 0) ||
			   (filename.indexOf(".xls") > 0) ||
			   (filename.indexOf(".ppt") > 0))
			{
				writeLogEntry("!csConvertingOfficeDoc");
				m_isOfficeDoc = true;
			}

			// Is it a web?
			if(filename.indexOf("deptodoc.btr") > 0)
			{
				writeLogEntry("!csConvertingFrontPage");
				m_isFrontPg = true;
				break;
			}
			else if(filename.indexOf(".site") > 0)
			{
				writeLogEntry("!csConvertingAdobeGoLive");
				m_isGoLive = true;
				break;
			}
			else if(filename.indexOf(".dwt") > 0)
			{
				writeLogEntry("!csConvertingDreamweaver");
				m_isDreamweaver = true;
				break;
			}

		}

		if((m_isFrontPg == false) && (m_isGoLive == false) && (m_isDreamweaver == false) && (m_isOfficeDoc == false))
		{
			writeLogEntry("!csNoWebOrOfficeFiles");
		}
	}

	protected void removeJunkFromWeb()
	{
		// Entries are re-added in Hashtable key order, so after filtering the list no longer keeps
		// the zip's order.
		writeLogEntry("!csRemovingJunkDataFromWeb");
		String junkFilter = null;

		if(m_isFrontPg == true)
			junkFilter = "_vti";
		else if(m_isGoLive == true)
			junkFilter = "site trash";

		if(junkFilter != null)
		{
			Hashtable copyOfZipEntries = new Hashtable();

			int size = m_zipFileEntries.size();
			for(int i=0; i<size; i++)
			{
				String filename = (String)m_zipFileEntries.elementAt(i);
				copyOfZipEntries.put("" + i, filename);
			}

			m_zipFileEntries.removeAllElements();

			Enumeration enumer = copyOfZipEntries.keys();
			while(enumer.hasMoreElements())
			{
				String indx = (String)enumer.nextElement();
				String zipEntry = (String)copyOfZipEntries.get(indx);

				String lowerCaseZipEntry = zipEntry.toLowerCase();

				// Matched case-insensitively anywhere in the path, so "Site Trash/a.htm" and
				// "x/_vti_cnf/y" are both dropped.
				if(lowerCaseZipEntry.indexOf(junkFilter) == -1)
					m_zipFileEntries.addElement(zipEntry);
			}
		}
	}

	protected void loadAndRunSpider(String websDir)
		throws ServiceException, IOException
	{
		String idcDir = CommonData.m_appProps.getProperty("IntradocDir");

		// Delete lmc log files in the case they exist
		FileUtils.deleteFile(idcDir + "data/work/bulkloads/webs/delete.qdt");
		FileUtils.deleteFile(idcDir + "data/work/bulkloads/webs/lockwait.dat");
		FileUtils.deleteFile(idcDir + "data/work/bulkloads/webs/update.qdt");

		// Load the intradoc.cfg params needed for spidering
		String idcCfg = idcDir + "bin/intradoc.cfg";
		Properties idcProps = new Properties();
		FileUtils.loadProperties(idcProps, idcCfg);

		String esd = idcProps.getProperty("ExternalStyleDirectory");
		String userName = idcProps.getProperty("BatchLoaderUserName");

		// If we do not have esd and username, lets set them
		if((esd == null) || (userName == null))
		{
			writeLogEntry("!csLMCConfigurationError");

			// The values to merge into the config
			Properties newprops = new Properties();
			newprops.put("ExternalStyleDirectory", " ");
			newprops.put("SpiderFileFilter", " ");
			newprops.put("BatchLoaderUserName", "sysadmin");

			// construct a props editor instace
			SystemPropertiesEditor editor = new SystemPropertiesEditor();
			editor.setFilepaths(idcCfg, null);
			editor.initIdc();
			editor.mergePropertyValuesEx(newprops, null, true);

			editor.saveIdc();
		}

		// Construct the proper spider call parameters
		String val = idcProps.getProperty("SpiderMapping");
		String params = null;

		// /spider /lmc /D<directory> /MDefaultMapping /N<hdapath> /Cwebs /I*.htm,*.asp,*.html /Q
		String workingHDA = m_dataExchangeDir + "webs.hda";
		// When SpiderMapping is configured, /M is omitted; otherwise the spider is told to use
		// DefaultMapping.
		if(val != null)
		{
			params = "/spider /lmc /D" + websDir + " /N" + workingHDA + " /Cwebs /I*.htm,*.asp,*.html /Q";
		}
		else
		{
			params = "/spider /lmc /D" + websDir + " /MDefaultMapping /N" + workingHDA + " /Cwebs /I*.htm,*.asp,*.html /Q";
		}

		// Launch the spider
		writeLogEntry("!csLMCSpiderStarted");
		launchBatchloaderExe(params, "!csWaitingOnSpider");
		// BatchLoader does not run on the hda file of an aborted or timed-out spider.
		if(m_wait.isAborting() || m_stepResult.getResultCode() == DRErrors.CONVERSION_GEN_FAILURE)
			return;

		// Construct the proper batchloader call parameters
		// BatchLoader.exe /Q /N<hdafile>
		writeLogEntry("!csLMCBatchloaderStarted");
		// The BatchLoader reads the same hda file the spider just wrote, so it must run second.
		launchBatchloaderExe("/Q  /N" + workingHDA, "!csWaitingOnBatchloader");
	}

	protected void launchBatchloaderExe(String params, String statusMsg)
		throws ServiceException
	{
		String idcDir = CommonData.m_appProps.getProperty("IntradocDir");
		String batchLoaderExe = idcDir + "bin/BatchLoader.exe";

		writeLogEntry("!csLaunchingBatchloader," + batchLoaderExe + "," + params);

		ConverterLaunch launch = new ConverterLaunch(m_cxt);
		launch.setExeInfo(batchLoaderExe, params);
		launch.setTimeOuts(m_stepData.m_timeout, m_zipFile);
		launch.setDefaultMsg(statusMsg, null);

		launch.execute();

		if(m_wait.isAborting())
			return;
		// A timeout marks the step result as timed out; the callers then stop.
		if(launch.didProcessTimeOut() == true)
		{
			m_stepResult.timedOut();
			return;
		}
	}

	protected void copyZipToWeblayout()
	{
		String outPath = m_convProps.getProperty("WebFilePath");
		try
		{
			FileUtils.copyFile(m_zipFile, outPath);
		}
		catch(ServiceException e)
		{
			e.printStackTrace();
			m_stepResult.forceFailure("!csCopyNativeError," + m_zipFile + "," + outPath);
		}
	}

	protected boolean processZipedOfficeFiles()
		throws Exception
	{
		boolean retVal = true;

		// Determin the file to open
		String fileToOpen = findOfficeFile();
		if(fileToOpen != null)
		{
			// Use the extracted file as the input file
			m_convProps.put("InFilePath", fileToOpen);

			// Launche the approprate MS office automation conversion step
			String subStepName = null;
			if(fileToOpen.toLowerCase().indexOf(".doc") > 0)
			{
				writeLogEntry("!csStartSubConversion, ZIPFILES, WORD");
				subStepName = "WORD";
			}
			else if(fileToOpen.toLowerCase().indexOf(".xls") > 0)
			{
				writeLogEntry("!csStartSubConversion, ZIPFILES, EXCEL");				subStepName = "EXCEL";
			}
			else if(fileToOpen.toLowerCase().indexOf(".ppt") > 0)
			{
				writeLogEntry("!csStartSubConversion, ZIPFILES, POWERPOINT");
				subStepName = "POWERPOINT";
			}

			executeSubConversion(subStepName);

			// Check the return code after processing; -99 is the result's initial not-completed
			// state, which a successful sub-conversion leaves in place
			if(m_stepResult.getResultCode() < 0 && m_stepResult.getResultCode() != DRErrors.CONVERSION_RESULTS_NOT_SET)
			{
				retVal = false;
			}
		}
		else
		{
			m_stepResult.forceFailure("!csZipNoOfficeFileToOpen");
			retVal = false;
		}

		return(retVal);
	}

	protected String findOfficeFile()
		throws ServiceException
	{
		String[] ext = {".doc", ".xls", ".ppt"};
		String fileToOpen = null;

		// First look for a file with .doc, .xls, or .ppt and name of dDocName, then with name of main
		for(int i=0; i<=1 && fileToOpen == null; i++)
		{
			String base = null;
			if(i == 0)
				base = m_convProps.getProperty("dDocName");
			else if(i == 1)
				base = "main";

			for(int j=0; j<ext.length; j++)
			{
				String fileToLookFor = base + ext[j];
				fileToOpen = findFileInZip(fileToLookFor);
				if(fileToOpen != null)
					break;
			}
		}

		// If a file was found, extract it to the workstring directory!
		if(fileToOpen != null)
		{
			// Extract all files
			ZipFunctions.extractZipFilesEx(m_zipFile, m_dataExchangeDir, entriesInsideDir(m_dataExchangeDir), true);
			// The name came from findFileInZip, as it stands in the zip.
			fileToOpen = m_dataExchangeDir + fileToOpen;
		}

		return(fileToOpen);
	}

	private Vector entriesInsideDir(String dir)
		throws ServiceException
	{
		Vector result = new Vector();
		try
		{
			// The trailing separator keeps a sibling such as "/webs/abc2" from passing as inside
			// "/webs/abc".
			String base = new File(dir).getCanonicalPath() + File.separator;
			int size = m_zipFileEntries.size();
			for(int i=0; i<size; i++)
			{
				String name = (String)m_zipFileEntries.elementAt(i);
				// Names that resolve outside dir after canonicalising, such as "a/../../x", are
				// left out of the extraction list.
				String path = new File(dir + name).getCanonicalPath();
				if(path.startsWith(base))
					result.addElement(name);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			String msg = LocaleUtils.encodeMessage("syZipFileReadError", null, m_zipFile);
			throw new ServiceException(msg);
		}
		return(result);
	}

	protected String findFileInZip(String fileToFind)
	{
		// Make seachable string to lowercase
		fileToFind = fileToFind.toLowerCase();

		int size = m_zipFileEntries.size();
		for(int i=0; i<size; i++)
		{
			String filename = (String)m_zipFileEntries.elementAt(i);

			// Substring match, so "main.doc" also matches "old/main.docx"; the first hit in list
			// order is returned.
			if(filename.toLowerCase().indexOf(fileToFind) != -1)
				return(filename);
		}

		return(null);
	}

}
