package cymevik.data;

import intradoc.data.DataResultSet;

import java.util.Vector;

/**
* Contains the ConversionSteps table: one row of step attributes for each named conversion step.
*/
public class DocumentConversionsSteps extends DataResultSet
{
	/**
	 * The row values are passed to StepData.init by index in this order, so reordering the columns
	 * changes which value lands in which field.
	 */
	public static final String[] m_columns =
	{
		"drStep",
		"drStepType",
		"drStepAction",
		"drStepParameters",
		"drStepTimeOut",
		"drStepReport",
		"drStepControlCodes",
		"drStepDescription",
		"drIsEnabledFlag"
	};

	/**
	* Search for the step with the given name, ignoring case as conversion names do.  If a match
	* is found then a new instance of StepData is constructed with the record data and returned;
	* otherwise null is returned.
	*/
	public synchronized StepData getStepData(String stepName)
	{
		int numrows = getNumRows();
		for (int i = 0; i < numrows; i++)
		{
			Vector v = getRowValues(i);
			// The first case-insensitive match wins, so only the first of duplicate names is used;
			// a null stepName throws.
			if (stepName.equalsIgnoreCase((String)v.elementAt(0)))
			{
				StepData stepData = new StepData();
				stepData.init((String)v.elementAt(0), (String)v.elementAt(1), (String)v.elementAt(2),
					(String)v.elementAt(3), (String)v.elementAt(4), (String)v.elementAt(5),
					(String)v.elementAt(6), (String)v.elementAt(7), (String)v.elementAt(8));
				return stepData;
			}
		}
		return null;
	}
}
