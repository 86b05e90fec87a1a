package cymevik.data;

import intradoc.common.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
* A description of an individual conversion step.
*/

public class StepData
{
	public String m_name = null;
	public String m_type = null;
	public String m_action = null;
	public String m_parameters = null;
	public TimeOutData m_timeout = null;
	public String m_report = null;
	public String m_controlCodes = null;
	public String m_description = null;
	public String m_isEnabled = null;
	public StepResult m_result = null;

	public Hashtable m_controlCodeTable = null;

	protected void init(String name, String type, String action, String parameters, String timeoutName,
						String report, String controlCodes, String description, String isEnabled)
	{
		m_name = name;
		m_type = type;
		m_action = action;
		m_parameters = parameters;
		// A timeout object is always built from the name, even when the name is null.
		m_timeout = new TimeOutData(timeoutName);
		m_report = report;
		m_controlCodes = controlCodes;
		// A new table is created on every init, so codes from a previous init never remain.
		m_controlCodeTable = new Hashtable();
		m_description = description;
		m_isEnabled = isEnabled;
		createCodeTable();
	}

	/**
	* Step data my be populated with a number of control code conditions.  We simply want
	* to check whether a named code is set in the table.
	* @param keyCode The name of the key-code for which we want to find the value
	* @return Will return true if the code variable has been set to Y or 1.  If there is no
	* key-code matching the remaining values will return false.
	*/
	public boolean compareCode(String keyCode)
	{
		// A code that is absent gives false; any code listed in m_controlCodes is stored as "1"
		// and gives true.
		return StringUtils.convertToBool((String)m_controlCodeTable.get(keyCode), false);
	}

	// Each comma-separated control code is stored in the table as set.
	protected void createCodeTable()
	{
        // Codes are trimmed before they are stored, so "a, b" sets both "a" and "b".
        Vector codes = StringUtils.parseArray(m_controlCodes, ',', ',');
		int size = codes.size();
		for( int i=0; i<size; i++)
		{
            String str = (String)codes.elementAt(i);
			m_controlCodeTable.put(str.trim(), "1");
		}
	}
}
