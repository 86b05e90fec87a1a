// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.LocaleResources;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import intradoc.shared.Users;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * A request's service: a fresh instance per request runs the service's actions by reflection on
 * the request binder, then answers through doResponse.
 */
public class Service extends ExecutionContextAdaptor
{
	public DataBinder m_binder;
	public ServiceHttpImplementor m_httpImplementor;
	protected ServiceData m_serviceData;
	protected Workspace m_workspace;
	protected OutputStream m_output;
	protected UserData m_userData;

	public void init(Workspace ws, OutputStream output, DataBinder binder, ServiceData serviceData)
	{
		m_workspace = ws;
		m_output = output;
		m_binder = binder;
		m_serviceData = serviceData;
	}

	public void createHttpImplementor()
	{
		if (m_httpImplementor == null)
		{
			m_httpImplementor = new ServiceHttpImplementor(null);
		}
	}

	/** Runs the request named by IdcService and sends the answer. */
	public static void executeRequest(DataBinder binder, ServiceHttpImplementor http)
	{
		binder.setEnvironment(SharedObjects.getSafeEnvironment());
		ServiceData data = ServiceData.getService(binder.getLocal("IdcService"));
		Service service = null;
		ServiceException error = null;
		try
		{
			if (data == null)
			{
				throw new ServiceException("!csServiceNotDefined," + binder.getLocal("IdcService"));
			}
			service = (Service)Class.forName(data.m_classID).getDeclaredConstructor().newInstance();
			service.init(null, null, binder, data);
			service.m_httpImplementor = http;
			service.checkSecurity();
			service.executeActions();
		}
		catch (Exception e)
		{
			Throwable t = (e instanceof InvocationTargetException) ? e.getCause() : e;
			error = (t instanceof ServiceException) ? (ServiceException)t : new ServiceException(t);
		}
		if (service == null)
		{
			service = new Service();
			service.init(null, null, binder, data);
			service.m_httpImplementor = http;
		}
		if (error != null)
		{
			String msg = LocaleResources.localizeMessage(error.getMessage(), service);
			binder.putLocal("StatusCode", "-1");
			binder.putLocal("StatusMessage", (msg == null) ? error.toString() : msg);
		}
		else if (binder.getLocal("StatusCode") == null)
		{
			binder.putLocal("StatusCode", "0");
		}
		try
		{
			service.doResponse(error != null, error);
		}
		catch (ServiceException e)
		{
			http.sendError(e);
		}
	}

	/**
	 * Logs the caller in from its Basic credentials: a local user of the Users table must give its
	 * password; any other name is an external user vouched for by the sending server. The
	 * user-attributes filter then runs, and the service's role is required.
	 */
	protected void checkSecurity() throws ServiceException, DataException
	{
		String[] login = m_httpImplementor.getBasicCredentials();
		if (login != null)
		{
			Users users = (Users)SharedObjects.getTable("Users");
			UserData user = users.getUserData(login[0]);
			if (user == null || "EXTERNAL".equalsIgnoreCase(user.getProperty("dUserAuthType")))
			{
				user = (user == null) ? new UserData(login[0]) : user;
				DataBinder attributes = new DataBinder();
				attributes.setLocalData((Properties)m_binder.getLocalData().clone());
				attributes.putLocal("dPassword", null);
				setCachedObject("afterLoadNoWorkspaceUserAttributesParams", new Object[] { attributes });
			}
			else if (!users.checkPassword(user, login[1]))
			{
				m_httpImplementor.m_isLoginFailed = true;
				throw new ServiceException("!csUserLoginFailed," + login[0]);
			}
			setCachedObject("TargetUserData", user);
			PluginFilters.filter("afterLoadNoWorkspaceUserAttributes", m_workspace, m_binder, this);
			m_userData = user;
			setCachedObject("UserData", user);
			m_binder.putLocal("dUser", user.m_name);
		}
		String role = m_serviceData.m_accessRole;
		if (role.length() > 0 && (m_userData == null || !SecurityUtils.isUserOfRole(m_userData, role)))
		{
			m_httpImplementor.m_isLoginFailed = true;
			throw new ServiceException("!csUserInsufficientAccess," + m_serviceData.m_name);
		}
		String target = m_binder.getLocal("dName");
		if (target != null)
		{
			UserData targetUser = ((Users)SharedObjects.getTable("Users")).getUserData(target);
			setCachedObject("TargetUserData", (targetUser == null) ? new UserData(target) : targetUser);
		}
	}

	protected void executeActions() throws Exception
	{
		for (int i = 0; i < m_serviceData.m_actions.size(); i++)
		{
			// Each action name is run only as a public no-argument method of this class, whereas
			// the framework's service actions can also be database queries or other action types
			// and carry parameters and error flags, none of which this stub reads.
			getClass().getMethod((String)m_serviceData.m_actions.elementAt(i)).invoke(this);
		}
	}

	public boolean isConditionVarTrue(String name)
	{
		return StringUtils.convertToBool(m_binder.getAllowMissing(name), false);
	}

	/**
	 * Both arguments are ignored and the binder is always sent as is, whereas the framework's
	 * service merges an HTML template page for browser requests unless data is asked for, as with
	 * IsJava=1.
	 */
	public void doResponse(boolean isError, ServiceException err) throws ServiceException
	{
		sendDataBinder(isError);
	}

	public void sendDataBinder(boolean isError) throws ServiceException
	{
		m_httpImplementor.sendBinder(m_binder);
	}

	/** No page builder here: the page answer is the binder too. */
	public void buildResponsePage(boolean isError) throws ServiceException
	{
		sendDataBinder(isError);
	}
}
