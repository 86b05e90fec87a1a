// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

import intradoc.serialize.DataBinderSerializer;

public class DataSerializeUtils
{
	protected static DataBinderSerializer m_serializer;

	public static void setDataSerialize(DataBinderSerializer s)
	{
		m_serializer = s;
	}

	public static DataBinderSerializer getDataSerialize()
	{
		return m_serializer;
	}
}
