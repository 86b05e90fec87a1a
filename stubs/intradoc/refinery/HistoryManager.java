// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.refinery;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.resource.ResourceUtils;

import java.util.Properties;
import java.util.Vector;

/** A history table kept in an HDA file of its directory, cached after the first read and appended row by row. */
public class HistoryManager
{
	protected String m_dataDir;
	protected DataResultSet m_set;
	protected String m_fileName;
	protected String m_setName;
	protected String[] m_columns;
	protected boolean m_isLoaded;

	public void setNames(String fileName, String setName, String[] columns)
	{
		m_fileName = fileName;
		m_setName = setName;
		m_columns = columns;
	}

	public synchronized DataResultSet getCached() throws ServiceException
	{
		if (!m_isLoaded)
		{
			DataBinder binder = new DataBinder();
			if (ResourceUtils.serializeDataBinder(m_dataDir, m_fileName, binder, false, false)
				&& binder.getResultSet(m_setName) != null)
			{
				m_set.copy(binder.getResultSet(m_setName));
			}
			m_isLoaded = true;
		}
		return m_set;
	}

	/** Adds a row from the properties (missing columns empty) and writes the file. */
	public synchronized void appendCached(Properties props) throws ServiceException
	{
		getCached();
		Vector row = new Vector();
		for (int i = 0; i < m_columns.length; i++)
		{
			row.add(props.getProperty(m_columns[i], ""));
		}
		m_set.addRow(row);
		DataBinder binder = new DataBinder();
		binder.addResultSet(m_setName, m_set);
		ResourceUtils.serializeDataBinder(m_dataDir, m_fileName, binder, true, false);
	}
}
