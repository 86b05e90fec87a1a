// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

public class ScriptContext
{
}
