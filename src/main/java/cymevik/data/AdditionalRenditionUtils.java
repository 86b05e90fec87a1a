/*
 * Works out which additional rendition a conversion produces and where its file goes, using a
 * renditions table shared through the execution context. A caller first fixes the rendition by
 * extension, label or production step; these setters fill the extension and label fields, which
 * getRenditionFilePath and computeRenditionOrder then read. The table is loaded lazily, and the
 * lookups give up with false, null or no change while it stays unavailable.
 */
package cymevik.data;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.shared.AdditionalRenditions;
import intradoc.shared.DocumentPathBuilder;

import java.util.Properties;

/**
	This is a utility class to help out with the Addition Renditions metadata
**/

public class AdditionalRenditionUtils
{
	protected ExecutionContext m_cxt;
	protected Properties m_convProps; // current document properties, contains all of the document information
	/**
	 * Loaded on first use and reused afterwards; null means neither the context cache nor
	 * conversiondata.hda supplied a table.
	 */
	protected AdditionalRenditions m_rendTbl = null;
	public String m_renFlag = null;
	public String m_renExtension = null;
	public String m_renLable = null;
	public String m_renProductionStep = null;

	public AdditionalRenditionUtils(ExecutionContext cxt)
	{
		m_cxt = cxt;
		m_convProps = (Properties)m_cxt.getCachedObject("currentDocProps");
	}

	/**
	 * Builds a thumbnail label from the extension: "png" gives THUMBNAIL_PNG, while "jpg" in any
	 * case gives plain THUMBNAIL. The extension is stored first, so the label setter skips its
	 * table lookup and returns true.
	 */
	public boolean setAdditionRenditionByExtension(String ext)
	{
		m_renExtension = ext;
		String suffix = ext.toUpperCase();
		if(ext.equalsIgnoreCase("jpg"))
		{
			suffix = "";
		}

		String renLabel = "THUMBNAIL";
		if(suffix.length() > 0)
		{
			renLabel = renLabel+"_"+suffix;
		}

		return(setAdditionRenditionByLable(renLabel));
	}

	public boolean setAdditionRenditionByLable(String renLable)
	{
		m_renLable = renLable;
		// The table is consulted only when no extension was set earlier, so an extension chosen by
		// another setter is kept.
		if(m_renExtension == null)
		{
			try
			{
				loadAdditionalRenditionsTable();
				if(m_rendTbl == null)
					return(false);
				m_renExtension = m_rendTbl.getExtensionByLabel(renLable);
			}
			catch(DataException badRendData)
			{
				SystemUtils.dumpException("refinery", badRendData);
				return(false);
			}
		}
		return(true);
	}

	/**
	 * Resolves the step name to an extension, then reuses setAdditionRenditionByExtension so the
	 * label follows the same rule; returns false when the table is missing or the lookup throws.
	 */
	public boolean setAdditionRenditionByProdStep(String renProductionStep)
	{
		loadAdditionalRenditionsTable();
		if(m_rendTbl != null)
		{
			try
			{
				m_renExtension = m_rendTbl.getExtensionFromProductionStepName(renProductionStep);
			}
			catch(DataException badRendData)
			{
				SystemUtils.dumpException("refinery", badRendData);
				return(false);
			}
			return(setAdditionRenditionByExtension(m_renExtension));
		}
		return(false);
	}

	public String getRenditionFilePath()
	{
		String docName = m_convProps.getProperty("dDocName");
		String revLabel = m_convProps.getProperty("dRevLabel");

		try
		{
			loadAdditionalRenditionsTable();
			if(m_rendTbl == null)
				return(null);
			// The flag is looked up by extension, so one of the setters must have run before this
			// call.
			m_renFlag = m_rendTbl.getFlag(m_renExtension);
		}
		catch(DataException badRendData)
		{
			SystemUtils.dumpException("refinery", badRendData);
			return(null);
		}

		// The rendition file is placed in the data exchange directory; null is returned if the
		// table is missing or the flag lookup fails.
		String rendFileName = DocumentPathBuilder.computeRenditionFilename(docName, m_renFlag, revLabel, m_renExtension);

		String dir = (String)m_cxt.getCachedObject("dataExchangePath");
		return(dir + rendFileName);
	}

	/**
	 * Inserts this rendition's production step into the comma-separated list in the context: with
	 * "WEB" present, a THUMBNAIL_PNG step yields "THUMBNAIL_PNG,WEB" and a ZIP step yields
	 * "WEB,ZIP"; with an empty list the step stands alone.
	 */
	public void computeRenditionOrder()
	{
		String newRendOrder = null;

		String newprodStep = null;
		try
		{
			loadAdditionalRenditionsTable();
			if(m_rendTbl == null)
				return;
			newprodStep = m_rendTbl.getProductionStepName(m_renExtension);
		}
		catch(DataException badRendData)
		{
			SystemUtils.dumpException("refinery", badRendData);
			return;
		}
										// e.g. AdditionaRenditions = "WEB"
		String rendSteps = (String)m_cxt.getCachedObject("AdditionalRenditions");
		if((rendSteps != null) && (rendSteps.length() > 0))
		{
			if(newprodStep.startsWith("THUMBNAIL"))
				newRendOrder = newprodStep + "," + rendSteps;
			else
				newRendOrder = rendSteps + "," + newprodStep;
		}
		else
			newRendOrder = newprodStep;

		// e.g. AdditionaRenditions = "THUMBNAIL_PNG,WEB,ZIP"
		m_cxt.setCachedObject("AdditionalRenditions", newRendOrder);
	}

	public void clearAdditionalRenditions()
	{
		m_cxt.setCachedObject("AdditionalRenditions", "");
	}

	/**
	 * Tries the context cache first, then reads the AdditionalRenditions result set from
	 * conversiondata.hda and caches it, so later instances sharing the context skip the file; load
	 * errors are only logged, leaving the table null.
	 */
	public void loadAdditionalRenditionsTable()
	{
		if(m_rendTbl == null)
		{
			m_rendTbl = (AdditionalRenditions)m_cxt.getCachedObject("AdditionalRenditionsTable");
			
		}
		if(m_rendTbl == null)
		{
        	String dir = (String)m_cxt.getCachedObject("dataExchangePath");
        	if(FileUtils.checkFile(dir + "conversiondata.hda", true, false) == 0)
			{
				try
				{
					DataBinder binder = new DataBinder();

			        ResourceUtils.serializeDataBinder(dir, "conversiondata.hda", binder, false, true);
			        ResultSet rs = binder.getResultSet("AdditionalRenditions");
			        AdditionalRenditions renSet = new AdditionalRenditions();
			        renSet.loadEx(rs, null);

					m_cxt.setCachedObject("AdditionalRenditionsTable", renSet);
					m_rendTbl = renSet;
				}
				catch(Exception exp)
				{
					SystemUtils.dumpException("refinery", exp);
				}
			}
			else
			{
				String jobID = m_convProps.getProperty("dConvJobID");
				SystemUtils.trace("refinery", "Unable to load Additional Rendition table for job " + jobID + " the file '" + dir + "conversiondata.hda' is not present");
				m_rendTbl = null;
			}
		}
	}
}
