// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class FileMessageHeader
{
	public String m_id;
	public int m_state;
	public boolean m_isReversed;

	public FileMessageHeader()
	{
	}
}
