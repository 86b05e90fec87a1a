package cymevik.data;

/**
* Fundamental information about an input to output file name conversion.  This information
* is used to define a particular group of steps for a conversion type.
*/
public class ConversionTypeData
{
	public String m_name;
	public String m_stepList;
	public String m_description;
	public String m_isEnabled;

	/**
	 * Values are stored as given; the enabled flag stays a raw string and is not converted to a
	 * boolean.
	 */
	public void init(String name, String steps, String desc, String enabledFlag)
	{
		m_name = name;
		m_stepList = steps;
		m_description = desc;
		m_isEnabled = enabledFlag;
	}
}
