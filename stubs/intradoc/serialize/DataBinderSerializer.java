// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.serialize;

public class DataBinderSerializer
{
}
