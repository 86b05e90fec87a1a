// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

public interface ResultSet
{
	boolean first();

	boolean next();

	boolean isRowPresent();

	int getNumFields();

	String getFieldName(int i);

	/** The index of the named field, or -1 when absent. */
	int getFieldIndex(String name);

	String getStringValue(int i);

	/** The current row's value of the named field, or null when there is no such field. */
	String getStringValueByName(String name);
}
