// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

public class UserAttribInfo
{
	public String m_attribType;
	public String m_attribName;
	public int m_attribPrivilege;

	public String toString()
	{
		return m_attribName;
	}
}
