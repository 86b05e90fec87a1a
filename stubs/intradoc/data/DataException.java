// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.data;

public class DataException extends Exception
{
	public DataException(String msg)
	{
		super(msg);
	}

	public DataException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
