// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.fdf;

public class FdfParseException extends Exception
{
	public FdfParseException(String msg)
	{
		super(msg);
	}
}
