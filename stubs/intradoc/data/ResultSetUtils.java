// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

import java.util.Vector;

public class ResultSetUtils
{
	public static int getIndexMustExist(ResultSet rs, String field) throws DataException
	{
		int index = rs.getFieldIndex(field);
		if (index < 0)
		{
			throw new DataException("!csRequiredFieldMissing," + field);
		}
		return index;
	}

	/** The field descriptions are just the names; the type is ignored. */
	public static Vector createFieldInfo(String[] names, int type)
	{
		Vector info = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			info.addElement(names[i]);
		}
		return info;
	}

	public static String[][] createStringTable(ResultSet rs, String[] fields) throws DataException
	{
		int[] indexes = new int[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			indexes[i] = getIndexMustExist(rs, fields[i]);
		}
		Vector rows = new Vector();
		for (boolean more = rs.first(); more; more = rs.next())
		{
			String[] row = new String[fields.length];
			for (int i = 0; i < fields.length; i++)
			{
				row[i] = rs.getStringValue(indexes[i]);
			}
			rows.addElement(row);
		}
		String[][] table = new String[rows.size()][];
		rows.copyInto(table);
		return table;
	}
}
