// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.configpage;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * Configuration pages, from the RefineryConfigPages table: pageName, loadService, saveService,
 * optionsFile, fields (comma-separated), loadAction and saveAction (methods of the service class).
 */
public class ConfigPageService extends Service
{
	/**
	 * Loads the page's options into CurrentConfigOptions-<page>, runs its load action and answers
	 * with them; a value the load action put in the binder stays.
	 */
	public void loadConfigPage() throws Exception
	{
		Properties page = getPage("loadService");
		String name = page.getProperty("pageName");
		String file = page.getProperty("optionsFile");
		Properties options = new Properties();
		if (file.length() > 0)
		{
			try
			{
				options = ConfigPageUtils.loadConfigOptions(file);
			}
			catch (ServiceException notSavedYet)
			{
				options = new Properties();
			}
		}
		setCachedObject("CurrentConfigOptions-" + name, options);
		runAction(page.getProperty("loadAction"));
		for (String key : options.stringPropertyNames())
		{
			if (m_binder.getLocal(key) == null)
			{
				m_binder.putLocal(key, options.getProperty(key));
			}
		}
	}

	/**
	 * Gathers the page's posted fields into properties and their order, puts { properties, order,
	 * file } into CustomConfigPostParams-<page>, runs the save action and writes the file.
	 */
	public void saveConfigPage() throws Exception
	{
		Properties page = getPage("saveService");
		String file = page.getProperty("optionsFile");
		Properties props = new Properties();
		Vector order = new Vector();
		Vector fields = StringUtils.parseArrayEx(page.getProperty("fields"), ',', ',', true);
		for (int i = 0; i < fields.size(); i++)
		{
			String value = m_binder.getLocal((String)fields.elementAt(i));
			if (value != null)
			{
				props.put(fields.elementAt(i), value);
				order.add(fields.elementAt(i));
			}
		}
		setCachedObject("CustomConfigPostParams-" + page.getProperty("pageName"), new Object[] { props, order, file });
		runAction(page.getProperty("saveAction"));
		if (file.length() > 0)
		{
			ConfigPageUtils.saveConfigOptions(file, props, order);
		}
	}

	/** A conversion name as a form field name: each character other than a letter or digit becomes '_'. */
	public String cleanConversionNameForWeb(String name)
	{
		return name.replaceAll("[^A-Za-z0-9]", "_");
	}

	protected Properties getPage(String serviceColumn) throws ServiceException
	{
		DataResultSet pages = SharedObjects.getTable("RefineryConfigPages");
		for (pages.first(); pages.isRowPresent(); pages.next())
		{
			if (m_serviceData.m_name.equals(pages.getStringValueByName(serviceColumn)))
			{
				return pages.getCurrentRowProps();
			}
		}
		throw new ServiceException("!csConfigPageNotDefined," + m_serviceData.m_name);
	}

	protected void runAction(String action) throws Exception
	{
		if (action != null && action.length() > 0)
		{
			getClass().getMethod(action).invoke(this);
		}
	}
}
