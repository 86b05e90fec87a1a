/*
 * These tests play the sending server against a TestServer over HTTP. A job goes through a
 * handshake with SUBMIT_JOB_DATA, is submitted as a zip, and is polled with
 * CHECK_FOR_CONVERTED_WORK until converted. It is then pulled as a zip and signed off, which
 * removes it from the queue. Other tests check the handshake's acceptance rules, the refusal of
 * zip entries that reach outside the job directory, and the agent admin services. Jobs come from
 * passthruZip and, when queue monitoring is disabled, stay unconverted in the queue.
 */
package cymevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sending server's job services and the agent admin, over HTTP. */
public class JobServicesTest
{
	@TempDir
	Path m_tmp;

	/**
	 * For job j1 the zip holds conversiondata.hda (document J1, PASSTHRU, input j1.txt, web file
	 * j1_web.txt) and j1.txt with the text "native text of j1".
	 */
	Path passthruZip(String jobId) throws Exception
	{
		return TestServer.zip(m_tmp.resolve(jobId + ".zip"),
			"conversiondata.hda", TestServer.conversionData("dConvJobID", jobId, "dDocName", jobId.toUpperCase(),
				"dConversion", "PASSTHRU", "InFile", jobId + ".txt", "OutFile", jobId + "_web.txt", "dFormat", "text/plain"),
			jobId + ".txt", "native text of " + jobId);
	}

	/**
	 * Each entry is read in full as UTF-8 text; if two entries share a name, the later one wins.
	 */
	static Map<String, String> unzip(byte[] zip) throws Exception
	{
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
			{
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void jobGoesThroughHandshakeConversionPullAndSignOff() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			// JobAcceptStatus 2 is what every accepted handshake in these tests returns.
			Properties shake = server.post("IdcService", "SUBMIT_JOB_DATA", "Agent_Name", "cs1", "dConvJobID", "j1", "dConversion", "PASSTHRU");
			assertEquals("2", shake.getProperty("JobAcceptStatus"));
			assertEquals("1", shake.getProperty("JobCanAccept"));
			assertEquals("1", shake.getProperty("IsValidRefinery"));

			assertEquals("1", server.submit("cs1", "j1", "PASSTHRU", passthruZip("j1")).getProperty("JobAccepted"));
			// waitFor polls until its check is true and returns whether that happened in time, so
			// the assert fails if conversion never finishes.
			assertTrue(TestServer.waitFor(() -> "0".equals(server.post("IdcService", "CHECK_FOR_CONVERTED_WORK",
				"Agent_Name", "cs1").getProperty("IsAgentPostConvertedQueueEmpty"))));

			// send gives the raw bytes, which here are a zip with the web file and conversion.hda.
			Map<String, String> pulled = unzip(server.send("application/x-www-form-urlencoded",
				"IdcService=PULL_CONVERTED_WORK&Agent_Name=cs1&dConvJobID=j1".getBytes(StandardCharsets.UTF_8)));
			assertEquals("native text of j1", pulled.get("j1_web.txt"));
			Properties converted = TestServer.locals(pulled.get("conversion.hda").getBytes(StandardCharsets.UTF_8));
			assertEquals("Converted", converted.getProperty("dConversionState"));
			assertEquals("txt", converted.getProperty("dWebExtension"));

			// The job was already pulled, so a second pull within the time-out gets no queue
			// message back.
			Properties again = server.post("IdcService", "PULL_CONVERTED_WORK", "Agent_Name", "cs1", "dConvJobID", "j1");
			assertNull(again.getProperty("ConversionQueueDataMsg"), "a second pull inside the time-out gets nothing");

			server.login("refadmin", "idc");
			String history = new String(server.send("application/x-www-form-urlencoded",
				"IdcService=GET_AGENT_HISTORY&Agent_Name=cs1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			// A history row holds the job id followed by the document name.
			assertTrue(history.contains("@ResultSet HISTORY_LIST") && history.contains("\nj1\nJ1\n"), history);

			// Signing off deletes the job directory, and the converted queue then reads as empty.
			assertEquals("true", server.post("IdcService", "SIGNOFF_CONVERTED_WORK", "Agent_Name", "cs1", "dConvJobID", "j1").getProperty("SuccessSignOff"));
			assertFalse(Files.exists(server.m_dir.resolve("queue/cs1/jobs/j1")));
			assertEquals("1", server.post("IdcService", "CHECK_FOR_CONVERTED_WORK", "Agent_Name", "cs1").getProperty("IsAgentPostConvertedQueueEmpty"));

			// The delete's outcome is read from the next status list; the agent's queue directory
			// is gone because its queue was empty.
			server.post("IdcService", "DELETE_AGENT", "Agent_Name", "cs1");
			assertEquals("1", server.post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("AgentSuccessfullyDeleted"));
			assertFalse(Files.exists(server.m_dir.resolve("queue/cs1")));
		}
	}

	@Test
	public void convertedJobWithoutItsWebFileIsReportedFailed() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			server.submit("cs1", "j2", "PASSTHRU", passthruZip("j2"));
			assertTrue(TestServer.waitFor(() -> "0".equals(server.post("IdcService", "CHECK_FOR_CONVERTED_WORK",
				"Agent_Name", "cs1").getProperty("IsAgentPostConvertedQueueEmpty"))));
			// The web file is removed after conversion, so the pull finds it missing and returns
			// the job as Failed, yet still RETURNED.
			Files.delete(server.m_dir.resolve("queue/cs1/jobs/j2/j2_web.txt"));
			Properties pulled = server.post("IdcService", "PULL_CONVERTED_WORK", "Agent_Name", "cs1", "dConvJobID", "j2");
			assertEquals("Failed", pulled.getProperty("dConversionState"));
			assertEquals("RETURNED", pulled.getProperty("ConversionQueueDataMsg"));
		}
	}

	@Test
	public void handshakeRejectsByTheRules() throws Exception
	{
		// With monitoring disabled, submitted jobs are never converted, so each one keeps counting
		// toward the queue limits below.
		try (TestServer server = new TestServer("DisableQueueMonitoring=true").start())
		{
			// An empty conversion answers -1, while an unknown one answers 0 and cannot be
			// accepted.
			assertEquals("-1", handshake(server, "").getProperty("JobAcceptStatus"));
			Properties unknown = handshake(server, "NO_SUCH_CONVERSION");
			assertEquals("0", unknown.getProperty("JobAcceptStatus"));
			assertEquals("0", unknown.getProperty("JobCanAccept"));

			server.login("refadmin", "idc");
			// PASSTHRU has a maximum but is not posted as allowed, so it is refused.
			server.post("IdcService", "SAVE_CONVERSIONS_ALLOWED", "PASSTHRU_max", "1", "MaxJobAllowedQueued", "2");
			assertTrue(handshake(server, "PASSTHRU").getProperty("JobAcceptStatusMsg").contains("is not accepted"));

			// PASSTHRU_max 1 with a queue of 2: the first handshake is accepted, after q1 the
			// answer is 3 with the busy time of 45, and after q2 the queue is full.
			server.post("IdcService", "SAVE_CONVERSIONS_ALLOWED", "PASSTHRU", "1", "PASSTHRU_max", "1", "MaxJobAllowedQueued", "2",
				"RefineryBusyTimeSeconds", "45");
			assertEquals("2", handshake(server, "PASSTHRU").getProperty("JobAcceptStatus"));
			server.submit("cs1", "q1", "PASSTHRU", passthruZip("q1"));
			Properties tooMany = handshake(server, "PASSTHRU");
			assertEquals("3", tooMany.getProperty("JobAcceptStatus"));
			assertTrue(tooMany.getProperty("JobAcceptStatusMsg").contains("too many PASSTHRU jobs"));
			assertEquals("45", tooMany.getProperty("RefineryBusyTimeSeconds"));

			server.submit("cs1", "q2", "PASSTHRU", passthruZip("q2"));
			assertTrue(handshake(server, "PASSTHRU").getProperty("JobAcceptStatusMsg").contains("the queue is full"));
		}
	}

	/**
	 * Every handshake uses the same job id, next, so only the conversion name varies.
	 */
	static Properties handshake(TestServer server, String conversion) throws Exception
	{
		return server.post("IdcService", "SUBMIT_JOB_DATA", "Agent_Name", "cs1", "dConvJobID", "next", "dConversion", conversion);
	}

	@Test
	public void zipEntryOutsideTheJobDirectoryIsRefused() throws Exception
	{
		try (TestServer server = new TestServer("DisableQueueMonitoring=true").start())
		{
			// The entry name climbs two levels above the job directory; the whole zip is refused,
			// so even conversiondata.hda is not written.
			Path zip = TestServer.zip(m_tmp.resolve("evil.zip"), "conversiondata.hda", TestServer.conversionData(), "../../evil.txt", "x");
			Properties answer = server.submit("cs1", "e1", "PASSTHRU", zip);
			assertEquals("-1", answer.getProperty("StatusCode"));
			assertTrue(answer.getProperty("StatusMessage").contains("outside"), answer.toString());
			assertFalse(Files.exists(server.m_dir.resolve("queue/cs1/evil.txt")));
			assertFalse(Files.exists(server.m_dir.resolve("queue/cs1/jobs/e1/conversiondata.hda")));
		}
	}

	@Test
	public void agentAdminListsQueuesKeepsOptionsAndRefusesBusyDelete() throws Exception
	{
		try (TestServer server = new TestServer("DisableQueueMonitoring=true").start())
		{
			server.submit("cs1", "a1", "PASSTHRU", passthruZip("a1"));
			server.login("refadmin", "idc");
			String status = new String(server.send("application/x-www-form-urlencoded",
				"IdcService=GET_AGENT_STATUS_LIST".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			// A status row lists the agent, its state and its verbose-log flag, 0 here.
			assertTrue(status.contains("\ncs1\ncsWaitingForContent\n0\n"), status);

			String queue = new String(server.send("application/x-www-form-urlencoded",
				"IdcService=GET_AGENT_QUEUE_STATUS&Agent_Name=cs1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			assertTrue(queue.contains("preconverted-hasContents=1") && queue.contains("preconverted-size=1"), queue);
			assertTrue(queue.contains("@ResultSet preconvertedDocs") && queue.contains("\na1\nA1\n"), queue);

			// Deletion is refused because job a1 is still waiting in the queue.
			Properties delete = server.post("IdcService", "DELETE_AGENT", "Agent_Name", "cs1");
			assertEquals("0", delete.getProperty("AgentCanBeDelete"));
			assertTrue(Files.exists(server.m_dir.resolve("queue/cs1")));
			assertEquals("0", server.post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("AgentSuccessfullyDeleted"));

			// The verbose-log flag set before restart still reads 1 afterwards.
			server.post("IdcService", "CONFIGURE_AGENTS", "cs1_verboseLog", "1");
			server.restart();
			status = new String(server.send("application/x-www-form-urlencoded",
				"IdcService=GET_AGENT_STATUS_LIST".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			assertTrue(status.contains("\ncs1\ncsWaitingForContent\n1\n"), status);
			assertEquals("-1", server.login("refadmin", "wrong").post("IdcService", "GET_AGENT_STATUS_LIST").getProperty("StatusCode"));
		}
	}
}
