// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.resource;

public class TableMergeRule
{
	public String m_fromTable;
	public String m_toTable;
	public String m_column;
	public int m_loadOrder;

	public TableMergeRule(String fromTable, String toTable, String column, int loadOrder)
	{
		m_fromTable = fromTable;
		m_toTable = toTable;
		m_column = column;
		m_loadOrder = loadOrder;
	}
}
