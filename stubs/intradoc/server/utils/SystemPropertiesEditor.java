// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server.utils;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/** Edits intradoc.cfg in place: changed keys keep their line, new keys are appended. */
public class SystemPropertiesEditor
{
	protected String m_idcFile;
	protected Vector<String> m_lines = new Vector<String>();

	/**
	 * cfgFile is ignored, so only intradoc.cfg is edited, whereas the framework's editor also
	 * edits config.cfg and uses isIdc to pick the target file.
	 */
	public void setFilepaths(String idcFile, String cfgFile)
	{
		m_idcFile = idcFile;
	}

	public void initIdc() throws ServiceException
	{
		m_lines.clear();
		try (BufferedReader r = FileUtils.openDataReader(m_idcFile))
		{
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				m_lines.add(line);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csUnableToReadConfigFile," + m_idcFile, e);
		}
	}

	public void mergePropertyValuesEx(Properties values, Object extra, boolean isIdc)
	{
		for (String key : values.stringPropertyNames())
		{
			String line = key + "=" + values.getProperty(key);
			int i = 0;
			while (i < m_lines.size() && !m_lines.elementAt(i).trim().startsWith(key + "="))
			{
				i++;
			}
			if (i < m_lines.size())
			{
				m_lines.set(i, line);
			}
			else
			{
				m_lines.add(line);
			}
		}
	}

	public void saveIdc() throws ServiceException
	{
		try (BufferedWriter w = FileUtils.openDataWriter(m_idcFile))
		{
			for (String line : m_lines)
			{
				w.write(line);
				w.newLine();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csUnableToWriteConfigFile," + m_idcFile, e);
		}
	}
}
