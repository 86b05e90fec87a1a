package cymevik.data;

import intradoc.data.DataResultSet;

import java.util.Vector;

/**
* Contains a collection of rows of data that associates a steps list ID with a conversion name.
*/
public class DocumentConversions extends DataResultSet
{
	public static final String m_tableName = "DocumentConversions";

	public static final String[] m_columns = 
	{
		"drConversion", 
		"drSteps", 
		"drDescription", 
		"drIsEnabledFlag"
	};

	/**
	 * Returns the subclass type so shallow clones keep the conversion lookup methods.
	 */
	public DataResultSet shallowClone()
	{
		DocumentConversions rset = new DocumentConversions();
		initShallow(rset);
		return rset;
	}

	/**
	* Search for conversion data that applies to the given conversion name.  If a match 
	* is found then a new instance of ConversionTypeData is constructed with the record
	* data and returned; otherwise null is returned.
	*/
	public ConversionTypeData getConversionData(String conversionName)
	{
		// The scan moves the shared result set cursor, so it leaves the cursor on the matching row
		// or past the end.
		first();
		int numrows = getNumRows();
		for( int i=0; i<numrows; i++)
		{
			Vector v = getCurrentRowValues();
			// Columns are read by position and must keep the order of m_columns.
			String drConversion = (String)v.elementAt(0);
			// Matching ignores case, and the returned name is the table's spelling rather than the
			// caller's.
			if(conversionName.equalsIgnoreCase(drConversion))
			{			
				ConversionTypeData convData = new ConversionTypeData();
				convData.init(drConversion, (String)v.elementAt(1), (String)v.elementAt(2), (String)v.elementAt(3));
				return convData;
			}
			next();
		} 
		return null;
	}
}
