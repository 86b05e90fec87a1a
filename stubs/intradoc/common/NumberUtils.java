// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class NumberUtils
{
	public static int parseInteger(String s, int dflt)
	{
		try
		{
			return (s == null) ? dflt : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	public static long parseLong(String s, long dflt)
	{
		try
		{
			return (s == null) ? dflt : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}
}
