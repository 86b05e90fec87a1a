// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;

import java.util.Vector;

/** The sending server's rendition table: renFlag, renExtension, renDescription, renLabel, renProductionStep. */
public class AdditionalRenditions extends DataResultSet
{
	public void loadEx(ResultSet rs, String componentName) throws DataException
	{
		if (rs == null)
		{
			throw new DataException("!csUnableToLoadTable,AdditionalRenditions");
		}
		copy(rs);
	}

	public String getExtensionByLabel(String label) throws DataException
	{
		return lookup("renLabel", label, "renExtension");
	}

	public String getExtensionFromProductionStepName(String step) throws DataException
	{
		return lookup("renProductionStep", step, "renExtension");
	}

	public String getFlag(String extension) throws DataException
	{
		return lookup("renExtension", extension, "renFlag");
	}

	public String getProductionStepName(String extension) throws DataException
	{
		return lookup("renExtension", extension, "renProductionStep");
	}

	protected synchronized String lookup(String keyField, String key, String field) throws DataException
	{
		int keyIndex = getFieldIndex(keyField);
		int index = getFieldIndex(field);
		for (int i = 0; keyIndex >= 0 && index >= 0 && i < getNumRows(); i++)
		{
			Vector row = getRowValues(i);
			if (((String)row.elementAt(keyIndex)).equalsIgnoreCase(key))
			{
				return (String)row.elementAt(index);
			}
		}
		throw new DataException("!csRenditionNotFound," + keyField + "," + key);
	}
}
