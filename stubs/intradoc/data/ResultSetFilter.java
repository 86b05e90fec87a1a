// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

import java.util.Vector;

public interface ResultSetFilter
{
	/** Returns 1 to include the row, 0 to skip it. */
	int checkRow(String val, int curNumRows, Vector row);
}
