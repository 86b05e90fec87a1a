// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server.subject;

import intradoc.server.SubjectCallbackAdapter;

/** A subject whose data the refinery keeps in shared tables; refreshing has nothing to reload. */
public class UsersSubjectCallback extends SubjectCallbackAdapter
{
}
