package cymevik.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SecurityUtils;
import intradoc.shared.UserAttribInfo;
import intradoc.shared.UserData;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs after user attributes load. It tags the user LOCAL or EXTERNAL, records external users in
 * refusers, and grants temporary admin roles.
 */
public class RefineryUserAttributesMap implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    // get the target user data from the context
    UserData userData = (UserData) cxt.getCachedObject("TargetUserData");
    if (userData != null)
    {
      // check to see if user name exists: if unauthenticated, then that name
      // does not exist
      String user = userData.m_name;
      // Any non-empty, non-anonymous name is external except refadmin, which is local; names are
      // compared ignoring case.
      String userAuthType = "EXTERNAL";
      if ((user != null) && (user.length() != 0)
          && !user.equalsIgnoreCase("anonymous"))
      {
        if (user.equalsIgnoreCase(RefUserServiceUtils.REF_ADMIN_USER))
        {
          userAuthType = "LOCAL";
        }
      }
      else
      {
        // user is anonymous, or userName not passed in, so do not assert an
        // authType
        userAuthType = null;
      }

      if (userAuthType != null)
      {
        // User is being authenticated and is either local or external so
        // setting the user auth type
        userData.setProperty("dUserAuthType", userAuthType);
        if (userAuthType.equals("EXTERNAL"))
        {
          // we retrieve the extra user metadata since we are an
          // external account
          Object[] params = (Object[]) cxt
              .getCachedObject("afterLoadNoWorkspaceUserAttributesParams");
          DataBinder newData = null;
          // Without the cached params, external users are tagged but not copied into refusers.
          if (params != null)
          {
            newData = (DataBinder) params[0];
            Properties extendedProps = newData.getLocalData();

            // copy all field data attached to user onto userData
            Enumeration e = extendedProps.keys();
            while (e.hasMoreElements())
            {
              String key = (String) e.nextElement();
              String value = extendedProps.getProperty(key);
              userData.setProperty(key, value);
            }
            
            // insert these modifications into refusers
            RefUserServiceUtils.insertExternalUser(userData);
          }
        }
      }

      // temporarily set admin roles on users with Refinery Admin roles and
      // "sysadmin" USER NAME
      boolean isRefAdminRole = SecurityUtils.isUserOfRole(userData,
          "refineryadmin");
      // refineryadmin role holders gain admin; a user named sysadmin gains both admin and
      // refineryadmin.
      if (isRefAdminRole || (user != null && user.equalsIgnoreCase("sysadmin")))
      {
        // temporarily cache this role to userData only
        grantTemporaryRole(userData, "admin", 8);

        if (!isRefAdminRole)
        {
          grantTemporaryRole(userData, "refineryadmin", 8);
        }
      }
    }

    return 0;
  }

  /**
   * Adds the role to this UserData's in-memory role list only. A role already present under any
   * letter case is not added twice.
   */
  protected void grantTemporaryRole(UserData userData, String roleName,
      int privilege) throws ServiceException
  {
    Vector roleData = userData.getAttributes("role");
    if (roleData == null)
    {
      roleData = new Vector();
      userData.putAttributes("role", roleData);
    }
    UserAttribInfo extendedRole = new UserAttribInfo();
    extendedRole.m_attribType = "role";
    extendedRole.m_attribName = roleName;
    extendedRole.m_attribPrivilege = privilege;

    // check to see if the user already has this role
    boolean extendRole = true;
    for (int i = 0; i < roleData.size(); i++)
    {
      UserAttribInfo info = (UserAttribInfo) roleData.elementAt(i);
      String curRole = info.m_attribName;
      if (curRole.equalsIgnoreCase(extendedRole.m_attribName))
      {
        extendRole = false;
        break;
      }
    }

    // if the role is not yet present, grant extendedRole
    if (extendRole)
    {
      roleData.add(extendedRole);
      SystemUtils.trace("userstorage",
          "System granted '" + extendedRole + "' role to " + userData.m_name);
    }
  }

  public Object idcVersionInfo(Object cxt)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 57205 $";
  }
}
