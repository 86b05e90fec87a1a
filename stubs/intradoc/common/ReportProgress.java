// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public interface ReportProgress
{
	void reportProgress(int type, String msg, float p, float t);
}
