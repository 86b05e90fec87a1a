/*
 * Starts the server as a separate JVM through TestServer and checks its console output, HTTP
 * answers, files in the copied instance and exit codes. One case starts normally and one turns
 * queue monitoring off with a config setting. The failing cases put a plain file where the data
 * directory must be created. The IdcRefineryNT main is expected to record its outcome in
 * bin/IdcRefineryNTstatus.dat, or to print it instead when given -console.
 */
package cymevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The two mains start the server on an instance, or report why they cannot. */
public class StartTest
{
	@Test
	public void refineryStartsAndServes() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			String out = server.output();
			assertTrue(out.contains("Feature Refinery version 10.1.3.3.2 (level 8.0.4.3) started."), out);
			assertTrue(out.contains("Waiting for connections on port " + server.m_port + ", process id " + server.m_process.pid()), out);

			// No login has been made, so this request goes without an Authorization header, yet an
			// unknown service still gets an HDA answer with StatusCode -1.
			Properties answer = server.post("IdcService", "NO_SUCH_SERVICE");
			assertEquals("-1", answer.getProperty("StatusCode"));
			assertEquals("The service NO_SUCH_SERVICE is not defined.", answer.getProperty("StatusMessage"));

			String users = Files.readString(server.m_dir.resolve("data/users/refusers.hda"));
			assertTrue(users.contains("\nrefadmin\n"), users);
			assertFalse(users.contains("\nidc\n"), "the password is stored encoded");
			assertEquals("-1", server.login("refadmin", "wrong").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"));
		}
	}

	@Test
	public void monitoringCanBeTurnedOff() throws Exception
	{
		try (TestServer server = new TestServer("StartRefineryQueueMonitorThread=false").start())
		{
			// start returns once the version line is seen and refadmin answers, which can be
			// before the monitoring notice is printed, so the test pauses first.
			Thread.sleep(500);
			assertTrue(server.output().contains("Queue monitoring threads have been DISABLED"), server.output());
			assertEquals("0", server.login("refadmin", "idc").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"));
		}
	}

	@Test
	public void brokenInstanceExitsWithError() throws Exception
	{
		try (TestServer server = new TestServer())
		{
			// A plain file named data makes creating that directory fail, and start returns early
			// because its waits end when the process dies.
			Files.writeString(server.m_dir.resolve("data"), "not a directory");
			assertNotEquals(0, server.start().waitForExit());
			assertTrue(server.output().contains("Unable to create the directory"), server.output());
		}
	}

	@Test
	public void launcherStartWritesItsStatus() throws Exception
	{
		try (TestServer server = new TestServer().start("IdcRefineryNT"))
		{
			Path status = server.m_dir.resolve("bin/IdcRefineryNTstatus.dat");
			// start can return before the status file exists, so this polls up to 50 times 100 ms,
			// and the file's whole content must be "0".
			for (int i = 0; i < 50 && !Files.exists(status); i++)
			{
				Thread.sleep(100);
			}
			assertEquals("0", Files.readString(status));
		}
		try (TestServer server = new TestServer())
		{
			Files.writeString(server.m_dir.resolve("data"), "not a directory");
			assertNotEquals(0, server.start("IdcRefineryNT").waitForExit());
			String status = new String(Files.readAllBytes(server.m_dir.resolve("bin/IdcRefineryNTstatus.dat")), StandardCharsets.UTF_8);
			assertTrue(status.contains("csUnableToCreateDir") || status.contains("Unable to create"), status);
		}
		try (TestServer server = new TestServer())
		{
			Files.writeString(server.m_dir.resolve("data"), "not a directory");
			// With -console the error is expected on the console, with no status file written.
			assertNotEquals(0, server.start("IdcRefineryNT", "-console").waitForExit());
			assertTrue(server.output().contains("csUnableToCreateDir"), server.output());
			assertFalse(Files.exists(server.m_dir.resolve("bin/IdcRefineryNTstatus.dat")));
		}
	}
}
