/*
 * Plain holder for one additional rendition's flag, extension, description, label and production
 * step; init sets all five together, and each stays null until then.
 */
package cymevik.data;

public class AdditionRenditions
{

	public String m_renFlag = null;
	public String m_renExtension = null;
	public String m_renDescription = null;
	public String m_renLabel = null;
	public String m_renProductionStep = null;

	public void init(String renFlag, String renExtension, String renDescription, String renLabel, String renProductionStep)
	{
		m_renFlag = renFlag;
		m_renExtension = renExtension;
		m_renDescription = renDescription;
		m_renLabel = renLabel;
		m_renProductionStep = renProductionStep;
	}

}
