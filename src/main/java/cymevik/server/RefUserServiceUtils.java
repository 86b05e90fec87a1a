package cymevik.server;

import intradoc.common.FileUtils;
import intradoc.common.IdcLocale;
import intradoc.common.IdcTimeZone;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcCacheLoader;
import intradoc.server.Service;
import intradoc.server.SubjectCallbackAdapter;
import intradoc.server.SubjectManager;
import intradoc.server.UserServiceHandler;
import intradoc.server.UserStorage;
import intradoc.server.subject.UsersSubjectCallback;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.RoleDefinitions;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import intradoc.shared.UserUtils;
import intradoc.shared.Users;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers that keep the refinery user list in m_userData and persist it as refusers.hda in
 * the user publish cache directory, plus service actions for the user pages. All static methods
 * share the one m_userData table.
 */
public class RefUserServiceUtils extends Service
{
  public static final String REF_ADMIN_USER = "refadmin";

  /**
   * Stays null until loadRefineryUsers reads the cache file or initUser builds it;
   * insertExternalUser and updateLocalUserField use it without a null check, so initUser must have
   * run first.
   */
  protected static DataResultSet m_userData;

  // these are the fields we track in refusers.hda
  protected static final String[] USER_FIELDS = { "dName", "dFullName",
      "dEmail", "dPasswordEncoding", "dPassword", "dUserType", "dUserAuthType",
      "dUserOrgPath", "dUserSourceOrgPath", "dUserSourceFlags",
      "dUserArriveDate", "dUserChangeDate", "dUserLocale", "dUserTimeZone" };

  // cache file name and table name
  protected static final String USER_CACHE_FILE = "refusers.hda";
  protected static final String USER_CACHED_TABLE = "RefineryUsers";

  // this provides an initial user with possible initial properties
  public static void initUser() throws ServiceException, DataException
  {
    // interrogate the environment override for password encoding to use, or
    // regular method
    String dPasswordEncoding = SharedObjects
        .getEnvironmentValue("DefaultPasswordEncoding");
    // An empty environment value counts as unset.
    if ((dPasswordEncoding == null) || (dPasswordEncoding.length() == 0))
    {
      dPasswordEncoding = "SHA1-CB";
    }

    String dPassword = null;
    boolean updateCache = false;

    loadRefineryUsers();

    // Still null here means no cache file was found, so this is the first start and the table is
    // built from the shipped RefineryUsersTable.
    if (m_userData == null)
    {
      updateCache = true;

      // doing one time initialize
      m_userData = SharedObjects.getTable("RefineryUsersTable");
      // The shipped table carries idcComponentName, which is not one of USER_FIELDS.
      m_userData.removeFields(new String[] { "idcComponentName" });

      // look for system defined refadmin to use in init
      Properties userProps = getUserProps(REF_ADMIN_USER);
      String userPasswordEncoding = userProps.getProperty("dPasswordEncoding");

      if ((userPasswordEncoding != null) && (userPasswordEncoding.length() > 0))
      {
        // use the custom password encoding, if it was defined
        dPasswordEncoding = userPasswordEncoding;
      }

      dPassword = userProps.getProperty("dPassword");

      // Only this first-start branch encodes the password; the three-column branch below keeps
      // dPassword as it was read from the cache.
      dPassword = UserUtils.encodePassword(REF_ADMIN_USER, dPassword,
          dPasswordEncoding);
    }
    else if (m_userData.getNumFields() == 3)
    {
      // fill in fields in local cache and interrogate the systemly defined
      // refadmin user to use in init
      Properties userProps = getUserProps(REF_ADMIN_USER);
      // A cached table with exactly three columns is rebuilt in the USER_FIELDS layout.
      // getUserProps has positioned on refadmin, so its encoding and password carry over into the
      // rebuilt table.
      String userPasswordEncoding = userProps.getProperty("dPasswordEncoding");

      if ((userPasswordEncoding != null) && (userPasswordEncoding.length() > 0))
      {
        // use the custom password encoding, if it was defined
        dPasswordEncoding = userPasswordEncoding;
      }
      dPassword = userProps.getProperty("dPassword");
      updateCache = true;
    }

    // Rows of the rebuilt table come from the shipped template, not from the previous cache
    // contents.
    if (updateCache)
    {
      m_userData = new DataResultSet(USER_FIELDS);
      DataResultSet usersTemplate = SharedObjects
          .getTable("RefineryUsersTable");
      usersTemplate.removeFields(new String[] { "idcComponentName" });
      m_userData.copy(usersTemplate);

      // refadmin must be a row of RefineryUsersTable, because updateLocalUserField writes into the
      // found row without checking for null.
      updateLocalUserPassword(REF_ADMIN_USER,
          dPasswordEncoding, dPassword);

      // create the arrive timestamp of the user in UTC
      Date dte = new Date();
      // Dates are stored as UTC in ODBC format, the same as dUserChangeDate.
      String dUserArriveDate = LocaleResources.m_utcOdbcFormat.format(dte,
          LocaleResources.m_utc);
      // update user arrival date
      updateLocalUserField(REF_ADMIN_USER, "dUserArriveDate", dUserArriveDate);
    }

    // Users is republished on every start, but the cache file is written only when the table was
    // rebuilt.
    updateSystemUsersTable(updateCache);

    // load the refinery role definitions
    DataResultSet roleDefsRS = SharedObjects.getTable("RefineryRoleDefintions");
    // Role definitions are published before the users subject below, which lists RoleDefinition.
    RoleDefinitions roleDef = new RoleDefinitions();
    roleDef.load(roleDefsRS);
    SharedObjects.putTable("RoleDefinition", roleDef);

    // register the users subject without a workspace
    SubjectCallbackAdapter usersCallback = new UsersSubjectCallback();
    usersCallback.setWorkspace(null);
    usersCallback.setLists(new String[] { "Users", "RoleDefinition",
        "SecurityGroups" }, null);

    SubjectManager.registerCallback("users", usersCallback);
    IdcCacheLoader.addUserFilteredSubject("users");

    UserServiceHandler userHandler = (UserServiceHandler) ComponentClassFactory.createClassInstance(
        "UserServiceHandler",
        "intradoc.server.UserServiceHandler",
        "!csUserServiceHandlerMissing");
    userHandler.initInfo(null);
    userHandler.updateCache();
  }

  /**
   * Builds a new Users object from m_userData on each call, so row edits show only after this
   * runs. Pass true to also write m_userData to refusers.hda; with false the changes live in
   * memory only.
   */
  public static void updateSystemUsersTable(boolean updateCache)
      throws ServiceException, DataException
  {
    // the roles table is not per user
    DataResultSet userAttribsRS = SharedObjects.getTable("RefineryRoles");

    // update from m_userData as appropriate
    Users users = new Users();
    users.load(m_userData);
    users.loadAllAttributes(userAttribsRS);
    SharedObjects.putTable("Users", users);

    if (updateCache)
    {
      // only update cache if user table changed
      DataBinder tmp = new DataBinder();
      tmp.addResultSet(USER_CACHED_TABLE, m_userData);
      ResourceUtils.serializeDataBinder(
          DirectoryLocator.getUserPublishCacheDir(), USER_CACHE_FILE, tmp,
          true, false);
    }
  }

  /**
   * Replaces any row whose first column matches the user name, so repeat logins never duplicate a
   * user. Properties the user lacks are stored as "". The cache file is not rewritten here.
   */
  public static void insertExternalUser(UserData userData)
      throws ServiceException, DataException
  {
    String dName = userData.m_name;

    // check to see if user is already defined: if so, we want to cleanly
    // overwrite the row
    Vector userRowData = m_userData.findRow(0, dName);
    if (userRowData != null)
    {
      // findRow leaves the current row on the match, which is the row this deletes.
      m_userData.deleteCurrentRow();
    }

    // pad the userRowData with the fields
    userRowData = new Vector();
    for (int i = 0; i < USER_FIELDS.length; i++)
    {
      String key = USER_FIELDS[i];
      String userVal = userData.getProperty(key);
      if (userVal == null)
      {
        userVal = "";
      }

      // Values are added by USER_FIELDS position, so this assumes m_userData columns are in
      // USER_FIELDS order.
      userRowData.add(i, userVal);
    }

    // append row to user data
    m_userData.addRow(userRowData);

    // refresh the system Users table
    updateSystemUsersTable(false);
  }

  public static void updateLocalUserPassword(String dName,
      String dPasswordEncoding, String dPassword) throws ServiceException,
      DataException
  {
    updateLocalUserField(dName, "dPasswordEncoding", dPasswordEncoding);
    updateLocalUserField(dName, "dPassword", dPassword);
  }

  /**
   * Sets one field and stamps dUserChangeDate in memory only; callers persist with
   * updateSystemUsersTable(true). getIndexMustExist throws DataException for a column the table
   * lacks.
   */
  public static void updateLocalUserField(String dName, String field,
      String data) throws DataException
  {
    Vector userDataRow = m_userData.findRow(0, dName);

    int fieldIndx = ResultSetUtils.getIndexMustExist(m_userData, field);
    userDataRow.setElementAt(data, fieldIndx); 
    
    int changeIndx = ResultSetUtils.getIndexMustExist(m_userData,
        "dUserChangeDate");
    // update change date of user
    Date dte = new Date();
    String dUserChangeDate = LocaleResources.m_utcOdbcFormat.format(dte,
        LocaleResources.m_utc);
    userDataRow.setElementAt(dUserChangeDate, changeIndx);
  }

  protected static Properties getUserProps(String dName) throws ServiceException
  {
    loadRefineryUsers();

    // position the current row on the user
    m_userData.findRow(0, dName);

    // Returns the props of the current row as findRow left it.
    return m_userData.getCurrentRowProps();
  }

  protected static String getPasswordEncoding(String dName)
      throws ServiceException
  {
    Properties userProps = getUserProps(dName);
    String enc = userProps.getProperty("dPasswordEncoding");
    if ((enc == null) || (enc.length() == 0))
    {
      // interrogate the environment override for password encoding to use, or
      // regular method
      enc = SharedObjects.getEnvironmentValue("DefaultPasswordEncoding");
      if ((enc == null) || (enc.length() == 0))
      {
        enc = "SHA1-CB";
      }
    }
    return enc;
  }

  protected static void loadRefineryUsers() throws ServiceException
  {
    String cacheDir = DirectoryLocator.getUserPublishCacheDir();
    if (m_userData == null)
    {
      // checkFile returns 0 when the file exists. Loading happens only while m_userData is null;
      // with no file it stays null.
      if (FileUtils.checkFile(cacheDir + USER_CACHE_FILE, true, true) == 0)
      {
        // load users from cache
        DataBinder tmp = new DataBinder();
        ResourceUtils.serializeDataBinder(cacheDir, USER_CACHE_FILE, tmp, false,
            true);
        m_userData = (DataResultSet) tmp.getResultSet(USER_CACHED_TABLE);
      }
    }
  }

  public void hidePassword()
  {
    String dashes = Users.getPasswordDash();
    // mask the stored password in the page
    m_binder.putLocal("dPassword", dashes);
  }

  // updates password hash if applicable
  public void updatePassword() throws ServiceException, DataException
  {
    // Passwords of external (proxied) users are not stored here.
    boolean isProxiedUser = isConditionVarTrue("IsProxiedUser");
    if (!isProxiedUser)
    {
      // get the raw password in cleartext
      String rawdPassword = m_binder.get("dPassword");

      // The dash mask, set by hidePassword, comes back unchanged when the user did not type a new
      // password.
      if (!rawdPassword.equals(Users.getPasswordDash()))
      {
        // password changed: store and persist change
        String dName = m_binder.get("dName");
        // Uses the user's stored encoding, else DefaultPasswordEncoding, else SHA1-CB.
        String dPasswordEncoding = getPasswordEncoding(dName);
        String encodedPassword = UserUtils.encodePassword(dName, rawdPassword,
            dPasswordEncoding);
        updateLocalUserPassword(dName, dPasswordEncoding, encodedPassword);

        // update system data: Users recreated each call so no need to null
        updateSystemUsersTable(true);

        UserServiceHandler userHandler = new UserServiceHandler();
        userHandler.updateCache();
        SubjectManager.notifyChanged("users");
      }
    }
  }

  public void setUserType()
  {
    // set the IsProxiedUser local var
    UserData userData = (UserData) getCachedObject("TargetUserData");
    String userAuthType = userData.getProperty("dUserAuthType");
    // Only dUserAuthType EXTERNAL, in any case, counts as proxied; null or any other value gives
    // 0.
    if ((userAuthType != null) && userAuthType.equalsIgnoreCase("EXTERNAL"))
    {
      m_binder.putLocal("IsProxiedUser", "1");
    }
    else
    {
      m_binder.putLocal("IsProxiedUser", "0");
    }
  }

  public void loadUserMetaData() throws ServiceException, DataException
  {
    String dUser = m_binder.get("dUser");
    Properties userProps = getUserProps(dUser);

    // transfer dUserLocale to initial m_binder itself
    String dUserLocale = userProps.getProperty("dUserLocale");
    m_binder.putLocal("dUserLocale", dUserLocale);

    // copy in optionList information
    m_binder.addResultSet("UserMetaDefinition", SharedObjects
        .getTable("UserMetaDefinition"));
    UserStorage.synchronizeOptionLists(m_binder, false, true);
  }

  // Update the user information with locale info, if applicable
  public void updateUserLocale() throws ServiceException, DataException
  {
    // get the target user data
    boolean isProxiedUser = isConditionVarTrue("IsProxiedUser");
    if (!isProxiedUser)
    {
      String dName = m_binder.get("dName");
      loadRefineryUsers();

      // get and Validate the dUserLocale
      IdcLocale locale = null;
      String dUserLocale = m_binder.get("dUserLocale");
      // An empty value passes validation and is not written below, so the stored locale stays as
      // it was.
      if ((dUserLocale != null) && (dUserLocale.length() > 0))
      {
        // locale exists, and is not cleared, so do sanity check
        locale = LocaleResources.getLocale(dUserLocale);
        if (locale == null)
        {
          String msg = LocaleUtils.encodeMessage("csLocaleNotFound", null,
              dUserLocale);
          throw new ServiceException(msg);
        }
      }

      // get and Validate the dUserTimeZone
      String dUserTimeZone = m_binder.getAllowMissing("dUserTimeZone");
      IdcTimeZone zone = null;
      if ((dUserTimeZone != null) && (dUserTimeZone.length() > 0))
      {
        // time zone exists, and is not cleared, so do sanity check; a cleared
        // locale parses it with the system locale
        IdcLocale zoneLocale = (locale != null) ? locale : LocaleResources.getLocale("SystemLocale");
        zone = zoneLocale.m_tzFormat.parseTimeZone(dUserTimeZone);
        if (zone == null)
        {
          String msg = LocaleUtils.encodeMessage("csUnableToFindTimeZone",
              null, dUserTimeZone);
          throw new ServiceException(msg);
        }
      }

      // make sure locale and zone exist before persisting and opening page with
      // new locale
      boolean updateCache = false;
      // Both values are validated before anything is written, so a bad time zone also leaves the
      // locale unchanged.
      if (locale != null)
      {
        setCachedObject("UserLocale", locale);
        updateLocalUserField(dName, "dUserLocale", dUserLocale);
        updateCache = true;
      }
      if (zone != null)
      {
        setCachedObject("UserTimeZone", zone);
        updateLocalUserField(dName, "dUserTimeZone", dUserTimeZone);
        updateCache = true;
      }

      if (updateCache)
      {
        updateSystemUsersTable(updateCache);
      }

      // page should always load  with user locale after setting user preferences!
      m_httpImplementor.setUpdateLocale(true);
    }
  }
}
