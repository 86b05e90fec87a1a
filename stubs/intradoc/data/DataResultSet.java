// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** A table held in memory: field names, rows of string values and a current-row cursor. */
public class DataResultSet implements ResultSet
{
	protected Vector m_fieldNames = new Vector();
	protected Vector m_rows = new Vector();
	protected int m_currentRow = 0;

	public DataResultSet()
	{
	}

	public DataResultSet(String[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			m_fieldNames.addElement(fields[i]);
		}
	}

	public void addRow(Vector row)
	{
		fitRow(row);
		m_rows.addElement(row);
	}

	public int getNumRows()
	{
		return m_rows.size();
	}

	public int getNumFields()
	{
		return m_fieldNames.size();
	}

	public String getFieldName(int i)
	{
		return (String)m_fieldNames.elementAt(i);
	}

	public int getFieldIndex(String name)
	{
		return m_fieldNames.indexOf(name);
	}

	public boolean first()
	{
		m_currentRow = 0;
		return isRowPresent();
	}

	public boolean next()
	{
		if (m_currentRow < m_rows.size())
		{
			m_currentRow++;
		}
		return isRowPresent();
	}

	public boolean isRowPresent()
	{
		return m_currentRow >= 0 && m_currentRow < m_rows.size();
	}

	public Vector getCurrentRowValues()
	{
		return isRowPresent() ? (Vector)m_rows.elementAt(m_currentRow) : null;
	}

	public Properties getCurrentRowProps()
	{
		Properties props = new Properties();
		Vector row = getCurrentRowValues();
		if (row != null)
		{
			for (int i = 0; i < m_fieldNames.size(); i++)
			{
				Object val = row.elementAt(i);
				if (val != null)
				{
					props.put(m_fieldNames.elementAt(i), val);
				}
			}
		}
		return props;
	}

	public List getCurrentRowAsList()
	{
		Vector row = getCurrentRowValues();
		return row == null ? null : new ArrayList(row);
	}

	public Vector getRowValues(int i)
	{
		return (Vector)m_rows.elementAt(i);
	}

	public String getStringValue(int col)
	{
		Vector row = getCurrentRowValues();
		return row == null ? null : (String)row.elementAt(col);
	}

	public String getStringValueByName(String name)
	{
		int index = getFieldIndex(name);
		return index < 0 ? null : getStringValue(index);
	}

	public void setCurrentValue(int col, String val)
	{
		getCurrentRowValues().setElementAt(val, col);
	}

	/** Leaves the cursor on the first row whose column equals val and returns that live row, else null. */
	public Vector findRow(int col, String val)
	{
		for (m_currentRow = 0; m_currentRow < m_rows.size(); m_currentRow++)
		{
			Vector row = (Vector)m_rows.elementAt(m_currentRow);
			if (val == null ? row.elementAt(col) == null : val.equals(row.elementAt(col)))
			{
				return row;
			}
		}
		return null;
	}

	public void deleteCurrentRow()
	{
		if (isRowPresent())
		{
			m_rows.removeElementAt(m_currentRow);
		}
	}

	public void removeFields(String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			int index = getFieldIndex(names[i]);
			if (index < 0)
			{
				continue;
			}
			m_fieldNames.removeElementAt(index);
			for (int r = 0; r < m_rows.size(); r++)
			{
				((Vector)m_rows.elementAt(r)).removeElementAt(index);
			}
		}
	}

	public void appendFields(Vector fieldNames)
	{
		for (int i = 0; i < fieldNames.size(); i++)
		{
			String name = (String)fieldNames.elementAt(i);
			if (getFieldIndex(name) < 0)
			{
				m_fieldNames.addElement(name);
			}
		}
		for (int r = 0; r < m_rows.size(); r++)
		{
			fitRow((Vector)m_rows.elementAt(r));
		}
	}

	public void mergeFields(DataResultSet other)
	{
		appendFields(other.m_fieldNames);
	}

	public void copy(ResultSet src)
	{
		Vector names = new Vector();
		for (int i = 0; i < src.getNumFields(); i++)
		{
			names.addElement(src.getFieldName(i));
		}
		Vector rows = new Vector();
		if (src instanceof DataResultSet)
		{
			Vector srcRows = ((DataResultSet)src).m_rows;
			for (int r = 0; r < srcRows.size(); r++)
			{
				rows.addElement(new Vector((Vector)srcRows.elementAt(r)));
			}
		}
		else
		{
			for (boolean more = src.first(); more; more = src.next())
			{
				Vector row = new Vector();
				for (int i = 0; i < names.size(); i++)
				{
					row.addElement(src.getStringValue(i));
				}
				rows.addElement(row);
			}
		}
		m_fieldNames = names;
		m_rows = rows;
		m_currentRow = 0;
	}

	/** Copies the rows of src accepted by the filter; the filter sees (and may change) a copy of each row. */
	public void copyFiltered(DataResultSet src, String filterField, ResultSetFilter filter)
	{
		int index = src.getFieldIndex(filterField);
		Vector names = new Vector(src.m_fieldNames);
		Vector rows = new Vector();
		for (int r = 0; r < src.m_rows.size(); r++)
		{
			Vector row = new Vector((Vector)src.m_rows.elementAt(r));
			String val = index < 0 ? null : (String)row.elementAt(index);
			if (filter.checkRow(val, rows.size(), row) == 1)
			{
				rows.addElement(row);
			}
		}
		m_fieldNames = names;
		m_rows = rows;
		m_currentRow = 0;
	}

	/** Replaces (unless isAppendOnly) or appends the rows of other, matched on keyField (null: first column). */
	public void merge(String keyField, ResultSet other, boolean isAppendOnly) throws DataException
	{
		if (keyField == null)
		{
			if (getNumFields() == 0)
			{
				throw new DataException("!csRequiredFieldMissing,");
			}
			keyField = getFieldName(0);
		}
		int key = ResultSetUtils.getIndexMustExist(this, keyField);
		int otherKey = ResultSetUtils.getIndexMustExist(other, keyField);
		int numOther = other.getNumFields();
		Vector newNames = new Vector();
		for (int i = 0; i < numOther; i++)
		{
			newNames.addElement(other.getFieldName(i));
		}
		appendFields(newNames);
		int[] map = new int[numOther];
		for (int i = 0; i < numOther; i++)
		{
			map[i] = getFieldIndex(other.getFieldName(i));
		}
		Vector otherRows = new Vector();
		for (boolean more = other.first(); more; more = other.next())
		{
			Vector values = new Vector();
			for (int i = 0; i < numOther; i++)
			{
				values.addElement(other.getStringValue(i));
			}
			otherRows.addElement(values);
		}
		for (int r = 0; r < otherRows.size(); r++)
		{
			Vector values = (Vector)otherRows.elementAt(r);
			Vector row = findRowValues(key, (String)values.elementAt(otherKey));
			if (row == null)
			{
				row = new Vector();
				fitRow(row);
				m_rows.addElement(row);
			}
			else if (isAppendOnly)
			{
				continue;
			}
			for (int i = 0; i < numOther; i++)
			{
				row.setElementAt(values.elementAt(i), map[i]);
			}
		}
	}

	public DataResultSet shallowClone()
	{
		DataResultSet rset = new DataResultSet();
		initShallow(rset);
		return rset;
	}

	/** The target gets a copy of the field list and shares this set's rows. */
	protected void initShallow(DataResultSet target)
	{
		target.m_fieldNames = new Vector(m_fieldNames);
		target.m_rows = m_rows;
		target.m_currentRow = 0;
	}

	private Vector findRowValues(int col, String val)
	{
		for (int r = 0; r < m_rows.size(); r++)
		{
			Vector row = (Vector)m_rows.elementAt(r);
			Object cur = row.elementAt(col);
			if (val == null ? cur == null : val.equals(cur))
			{
				return row;
			}
		}
		return null;
	}

	/** Pads the row with "" (or trims it) to the field count. */
	private void fitRow(Vector row)
	{
		int num = m_fieldNames.size();
		while (row.size() < num)
		{
			row.addElement("");
		}
		if (row.size() > num)
		{
			row.setSize(num);
		}
	}
}
