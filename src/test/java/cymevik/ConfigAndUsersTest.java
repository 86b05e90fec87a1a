/*
 * These tests start a TestServer in its own directory, log in, post service requests as name and
 * value pairs over HTTP, and check both the values that come back and the files the services write
 * under the server's directory. The first test saves and loads each set of configuration options
 * and checks the admin role. The second changes the admin password and checks it after a restart.
 * The third covers how logins are marked as external users and how their locale and time zone
 * settings are stored. Each server is closed by try-with-resources, so every test starts from a
 * fresh server.
 */
package cymevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The configuration pages and the user services, over HTTP. */
public class ConfigAndUsersTest
{
	@Test
	public void configurationPagesLoadAndSave() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			server.login("refadmin", "idc");
			// The line written to the file lists only the types posted as 1, in posted order
			// (PDF,XML), and loading returns no TIFF value at all rather than 0.
			server.post("IdcService", "SAVE_WEBVIEWABLE_OPTIONS", "PDF", "1", "TIFF", "0", "XML", "1");
			assertTrue(Files.readString(server.m_dir.resolve("data/config/webviewable-options.cfg")).startsWith("PrimaryWebviewable=PDF,XML"));
			Properties viewable = server.post("IdcService", "LOAD_WEBVIEWABLE_OPTIONS");
			assertEquals("1", viewable.getProperty("PDF"));
			assertEquals(null, viewable.getProperty("TIFF"));

			// Nothing in this test saves thumbnail options, so both values read here are the
			// server's starting settings.
			Properties thumbnail = server.post("IdcService", "LOAD_THUMBNAIL_OPTIONS");
			assertEquals("1", thumbnail.getProperty("UseImageExport"));
			assertEquals("1", thumbnail.getProperty("UseImageAlchemy:disable"));

			server.post("IdcService", "SAVE_JAWS_OPTIONS", "JawsPDFVersion", "1.4", "ExtraJawsPSParams", "-dSAFER");
			// The saved line joins the posted extra parameters with -dP1.4, which comes from
			// JawsPDFVersion 1.4, but loading gives back only the posted part.
			assertTrue(Files.readString(server.m_dir.resolve("data/config/jaws-options.cfg")).contains("ExtraJawsPSParams=-dSAFER -dP1.4"));
			assertEquals("-dSAFER", server.post("IdcService", "LOAD_JAWS_OPTIONS").getProperty("ExtraJawsPSParams"));

			// Only the DefaultTimeout rows are posted; the check on DocConverterTimeOut#max shows
			// that rows not posted keep 300.
			server.post("IdcService", "SAVE_TIMEOUT_OPTIONS", "DefaultTimeout#min", "45", "DefaultTimeout#max", "90", "DefaultTimeout#factor", "2");
			Properties timeouts = server.post("IdcService", "LOAD_TIMEOUT_OPTIONS");
			assertEquals("45", timeouts.getProperty("DefaultTimeout#min"));
			assertEquals("300", timeouts.getProperty("DocConverterTimeOut#max"), "unsaved rows keep the table's value");

			// PASSTHRU is not posted as allowed, so its handshake is refused with 0, while PDF,
			// allowed with PDF_max 0, is still accepted with 2.
			server.post("IdcService", "SAVE_CONVERSIONS_ALLOWED", "PDF", "1", "PDF_max", "0", "PASSTHRU_max", "0", "MaxJobAllowedQueued", "10",
				"RefineryBusyTimeSeconds", "30");
			Properties refused = server.post("IdcService", "SUBMIT_JOB_DATA", "Agent_Name", "cs1", "dConvJobID", "x", "dConversion", "PASSTHRU");
			assertEquals("0", refused.getProperty("JobAcceptStatus"));
			assertEquals("2", server.post("IdcService", "SUBMIT_JOB_DATA", "Agent_Name", "cs1", "dConvJobID", "y", "dConversion", "PDF")
				.getProperty("JobAcceptStatus"));

			// login returns the server, so the next request runs as the new user.
			assertEquals("-1", server.login("nobody", "x").post("IdcService", "LOAD_TIMEOUT_OPTIONS").getProperty("StatusCode"),
				"an external user without the admin role may not use the pages");
		}
	}

	@Test
	public void passwordChangeWorksAtTheNextLoginAndSurvivesRestart() throws Exception
	{
		// The users table is edited before start, so the server reads a first password other than
		// the shipped one.
		TestServer first = new TestServer();
		Path users = first.m_dir.resolve("resources/refinery_users.hda");
		Files.writeString(users, Files.readString(users).replace("\nidc\n", "\nfirst\n"));
		first.m_adminPassword = "first";
		try (TestServer server = first.start())
		{
			assertEquals("-1", server.login("refadmin", "idc").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"),
				"the first password is the one in the shipped users table");
			server.login("refadmin", "first");
			Properties meta = server.post("IdcService", "LOAD_USER_METADATA");
			assertEquals("-----", meta.getProperty("dPassword"));
			assertEquals("English-US", meta.getProperty("dUserLocale"));
			// send returns the raw response, so result sets such as the locale list can be
			// checked; post gives only single values.
			assertTrue(new String(server.send("application/x-www-form-urlencoded", "IdcService=LOAD_USER_METADATA".getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8).contains("@ResultSet UserLocaleList"));

			// Posting the masked value shown by LOAD_USER_METADATA is accepted with status 0.
			assertEquals("0", server.post("IdcService", "UPDATE_USER_PASSWORD", "dName", "refadmin", "dPassword", "-----").getProperty("StatusCode"));
			assertEquals("0", server.post("IdcService", "UPDATE_USER_PASSWORD", "dName", "refadmin", "dPassword", "s3cret").getProperty("IsProxiedUser"));
			assertEquals("-1", server.login("refadmin", "idc").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"));
			assertEquals("0", server.login("refadmin", "s3cret").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"));
			// m_adminPassword is updated before restart so it matches the changed password; the
			// login after restart shows the change was stored.
			server.m_adminPassword = "s3cret";
			server.restart();
			assertEquals("0", server.login("refadmin", "s3cret").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"));
		}
	}

	@Test
	public void loginFilterMarksUsersAndGrantsTheAdminRole() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			// The sysadmin login succeeds with any password and reaches an admin service.
			Properties sysadmin = server.login("sysadmin", "any").post("IdcService", "GET_AGENT_STATUS_LIST", "dFullName", "System Administrator");
			assertEquals("0", sysadmin.getProperty("StatusCode"), "sysadmin is given the admin role");
			server.login("refadmin", "idc");
			// IsProxiedUser 1 shows sysadmin was stored as an external user, while refadmin below
			// answers 0 as a local user.
			assertEquals("1", server.post("IdcService", "UPDATE_USER_PASSWORD", "dName", "sysadmin", "dPassword", "new").getProperty("IsProxiedUser"),
				"sysadmin was stored as an external user");
			assertEquals("0", server.post("IdcService", "UPDATE_USER_PASSWORD", "dName", "refadmin", "dPassword", "-----").getProperty("IsProxiedUser"));
			assertEquals("0", server.post("IdcService", "UPDATE_USER_LOCALE", "dName", "refadmin", "dUserLocale", "English-UK").getProperty("StatusCode"));
			// The new locale is written to refusers.hda as a line of its own.
			assertTrue(Files.readString(server.m_dir.resolve("data/users/refusers.hda")).contains("\nEnglish-UK\n"));
			Properties unknown = server.post("IdcService", "UPDATE_USER_LOCALE", "dName", "refadmin", "dUserLocale", "Klingon");
			assertEquals("-1", unknown.getProperty("StatusCode"));
			assertEquals("The locale Klingon is not known.", unknown.getProperty("StatusMessage"));
			assertEquals("0", server.post("IdcService", "UPDATE_USER_LOCALE", "dName", "refadmin", "dUserLocale", "English-UK",
				"dUserTimeZone", "Europe/London").getProperty("StatusCode"));
			assertTrue(Files.readString(server.m_dir.resolve("data/users/refusers.hda")).contains("\nEurope/London\n"));
			// An empty locale posted together with a time zone is still accepted.
			assertEquals("0", server.post("IdcService", "UPDATE_USER_LOCALE", "dName", "refadmin", "dUserLocale", "",
				"dUserTimeZone", "UTC").getProperty("StatusCode"), "a cleared locale with a time zone");

			assertTrue(Files.readString(server.m_dir.resolve("data/users/config/usermeta.hda")).contains("@ResultSet UserMetaDefinition"));
			// guest is refused the admin service but, as the next check shows, can still call
			// CHECK_FOR_CONVERTED_WORK.
			assertEquals("-1", server.login("guest", "x").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"),
				"other external users get no admin role");
			Properties guest = server.login("guest", "x").post("IdcService", "CHECK_FOR_CONVERTED_WORK", "Agent_Name", "a");
			assertEquals("0", guest.getProperty("StatusCode"), guest.toString());
		}
	}
}
