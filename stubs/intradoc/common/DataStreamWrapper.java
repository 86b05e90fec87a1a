// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class DataStreamWrapper
{
	public String m_filePath;
	public String m_clientFileName;
	public String m_dataType;

	public DataStreamWrapper(String filePath, String clientFileName, String dataType)
	{
		m_filePath = filePath;
		m_clientFileName = clientFileName;
		m_dataType = dataType;
	}
}
