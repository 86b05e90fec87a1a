package cymevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversions run by the queue monitor from the shipped conversions, and expiry. */
public class ConversionTest
{
	static final String BIN = Paths.get("stubs/shared/os/linux/bin").toAbsolutePath() + "/";

	@TempDir
	Path m_tmp;

	/** Submits a job whose zip holds conversiondata.hda (the pairs given) and the named files. */
	Properties submit(TestServer server, String job, String conversion, String[] data, String... files) throws Exception
	{
		String[] entries = new String[files.length + 2];
		entries[0] = "conversiondata.hda";
		String[] base = { "dConvJobID", job, "dDocName", job.toUpperCase(), "dDocTitle", "Title of " + job,
			"dConversion", conversion, "dFormat", "text/plain" };
		String[] all = new String[base.length + data.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(data, 0, all, base.length, data.length);
		entries[1] = TestServer.conversionData(all);
		System.arraycopy(files, 0, entries, 2, files.length);
		return server.submit("cs1", job, conversion, TestServer.zip(m_tmp.resolve(job + ".zip"), entries));
	}

	Properties submit(TestServer server, String job, String conversion, String outFile, String nativeText) throws Exception
	{
		return submit(server, job, conversion, new String[] { "InFile", job + ".txt", "OutFile", outFile }, job + ".txt", nativeText);
	}

	/** Waits for the job to be converted and pulls it: the zip's entries, or the answer as conversion.hda. */
	static Map<String, String> pull(TestServer server, String job) throws Exception
	{
		Map<String, String> entries = new HashMap<String, String>();
		TestServer.waitFor(() -> {
			byte[] answer = server.send("application/x-www-form-urlencoded",
				("IdcService=PULL_CONVERTED_WORK&Agent_Name=cs1&dConvJobID=" + job).getBytes(StandardCharsets.UTF_8));
			if (answer.length > 2 && answer[0] == 'P' && answer[1] == 'K')
			{
				try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(answer)))
				{
					for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
					{
						entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
					}
				}
			}
			else if ("RETURNED".equals(TestServer.locals(answer).getProperty("ConversionQueueDataMsg")))
			{
				entries.put("conversion.hda", new String(answer, StandardCharsets.UTF_8));
			}
			return !entries.isEmpty();
		});
		return entries;
	}

	static Properties state(Map<String, String> pulled)
	{
		return TestServer.locals(pulled.get("conversion.hda").getBytes(StandardCharsets.ISO_8859_1));
	}

	String log(TestServer server) throws Exception
	{
		return Files.readString(server.m_dir.resolve("weblayout/groups/secure/logs/cs1/IdcRefLog.htm"));
	}

	@Test
	public void commandLineConverterMakesPdfAndLogsVerboseOnlyWhenAsked() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			submit(server, "p1", "PDF", "p1.pdf", "first line\nsecond line");
			Map<String, String> pulled = pull(server, "p1");
			assertEquals("Converted", state(pulled).getProperty("dConversionState"), pulled.get("conversion.hda"));
			assertEquals("pdf", state(pulled).getProperty("dWebExtension"));
			assertTrue(pulled.get("p1.pdf").startsWith("%PDF-") && pulled.get("p1.pdf").contains("second line"));
			assertTrue(Files.readString(server.m_dir.resolve("queue/cs1/jobs/p1/DocConverter.hda")).contains("InPath="));
			assertFalse(log(server).contains("Started step"));

			server.login("refadmin", "idc").post("IdcService", "CONFIGURE_AGENTS", "cs1_verboseLog", "1");
			submit(server, "p2", "PDF", "p2.pdf", "more text");
			assertEquals("Converted", state(pull(server, "p2")).getProperty("dConversionState"));
			assertTrue(log(server).contains("Started step DocConverter."), log(server));
		}
	}

	@Test
	public void legacyResultFilesPreconversionAndPostprocessing() throws Exception
	{
		try (TestServer server = new TestServer("PreconversionPath=" + BIN + "legacypre", "PostprocessPDFPath=" + BIN + "legacypost").start())
		{
			submit(server, "l1", "PDF", "l1.pdf", "text");
			Map<String, String> pdf = pull(server, "l1");
			assertTrue(pdf.get("l1.pdf").contains("%post-processed"), "PostprocessPDFPath ran on the PDF");
			assertTrue(Files.readString(server.m_dir.resolve("queue/cs1/jobs/l1/OldFormat.txt")).startsWith("No error"));

			submit(server, "l2", "LEGACY CUSTOM", "l2.htm", "custom <text>");
			Map<String, String> custom = pull(server, "l2");
			assertEquals("Converted", state(custom).getProperty("dConversionState"));
			assertTrue(custom.get("l2.htm").contains("custom &lt;text&gt;"), custom.get("l2.htm"));

			submit(server, "l3", "PASSTHRU POSTPROCESSED", "l3.txt", "plain");
			Map<String, String> post = pull(server, "l3");
			assertEquals("Converted", state(post).getProperty("dConversionState"), "ignoreStatus keeps the post step out of the result");
			assertTrue(post.get("l3.txt").startsWith("plain") && post.get("l3.txt").contains("%post-processed"));
		}
	}

	@Test
	public void optionalSecondaryAndPostConversionSteps() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			submit(server, "o1", "THUMBNAIL", "o1.txt", "no rendition table in this job");
			Map<String, String> thumbnailless = pull(server, "o1");
			Properties optional = state(thumbnailless);
			assertEquals("Incomplete", optional.getProperty("dConversionState"));
			assertTrue(optional.getProperty("dConvMessage").contains("CreateThumbnail"), optional.toString());
			assertEquals("no rendition table in this job", thumbnailless.get("o1.txt"), "the steps after the optional one ran");

			submit(server, "s1", "PDF OR PASSTHRU", new String[] { "InFile", "s1.bin", "OutFile", "s1.bin" }, "s1.bin", "bin\u0000ary");
			Map<String, String> secondary = pull(server, "s1");
			assertEquals("Incomplete", state(secondary).getProperty("dConversionState"));
			assertTrue(state(secondary).getProperty("dConvMessage").contains("step DocConverterWithFallback did not succeed"));
			assertEquals("bin\u0000ary", secondary.get("s1.bin"));
			submit(server, "s2", "PDF OR PASSTHRU", "s2.pdf", "fine\ntext");
			Map<String, String> converted = pull(server, "s2");
			assertEquals("Converted", state(converted).getProperty("dConversionState"), converted.get("conversion.hda"));
			assertTrue(converted.get("s2.pdf").startsWith("%PDF-") && converted.get("s2.pdf").contains("fine"));

			submit(server, "c1", "PASSTHRU", new String[] { "InFile", "c1.txt", "OutFile", "c1_web.txt",
				"postConversionStep", "LegacyPostProcess" }, "c1.txt", "stamped");
			assertTrue(pull(server, "c1").get("c1_web.txt").contains("%post-processed"));
		}
	}

	@Test
	public void subConversionNestingLimitAndTimeOut() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			submit(server, "n1", "NESTED PASSTHRU", "n1_web.txt", "nested");
			Map<String, String> nested = pull(server, "n1");
			assertEquals("Converted", state(nested).getProperty("dConversionState"));
			assertEquals("nested", nested.get("n1_web.txt"));
		}
		Path shared = m_tmp.resolve("shared");
		Files.createDirectories(shared.resolve("os/linux/bin"));
		Path slow = shared.resolve("os/linux/bin/docconverter");
		Files.writeString(slow, "#!/bin/sh\nenv > \"$(dirname \"$1\")/env.txt\"\nsleep 30\n");
		slow.toFile().setExecutable(true);
		try (TestServer server = new TestServer("MaxNumRecursiveStepDefinitions=0", "SharedDir=" + shared + "/").start())
		{
			submit(server, "n2", "NESTED PASSTHRU", "n2_web.txt", "too deep");
			Properties limit = state(pull(server, "n2"));
			assertEquals("Failed", limit.getProperty("dConversionState"));
			assertTrue(limit.getProperty("dConvMessage").contains("Too many nested conversions"), limit.toString());

			server.login("refadmin", "idc").post("IdcService", "SAVE_TIMEOUT_OPTIONS", "DocConverterTimeOut#min", "1",
				"DocConverterTimeOut#max", "1", "DocConverterTimeOut#factor", "1");
			long start = System.currentTimeMillis();
			submit(server, "t1", "PDF", "t1.pdf", "slow");
			assertEquals("Failed", state(pull(server, "t1")).getProperty("dConversionState"));
			assertTrue(System.currentTimeMillis() - start < 20000, "the converter was stopped at its time-out");
			assertTrue(Files.readString(server.m_dir.resolve("queue/cs1/jobs/t1/env.txt")).contains("IDC_REFINERY_SHARED_DIR=" + shared + "/"),
				"the OS environment settings reach the converter");
		}
	}

	@Test
	public void zipFilesArePublishedConvertedOrRefused() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			Files.writeString(server.m_dir.resolve("config/components.hda"),
				"@ResultSet Components\n2\nname\nlocation\nLightlyManagedContent\ncomponents/lmc.hda\n@end\n");
			String[] site = { "site/index.htm", "<html>home</html>", "site/page.html", "<html>page</html>",
				"site/template.dwt", "template", "site/_notes/x.txt", "notes" };
			submit(server, "w1", "ZIPFILE", new String[] { "InFile", "w1.zip", "OutFile", "w1_web.zip" },
				"w1.zip", new String(zipBytes(site), StandardCharsets.ISO_8859_1));
			Map<String, String> web = pull(server, "w1");
			assertEquals("Converted", state(web).getProperty("dConversionState"), web.get("conversion.hda"));
			assertEquals("<html>home</html>", Files.readString(server.m_dir.resolve("weblayout/webs/w1/site/index.htm")));
			String loaded = Files.readString(server.m_dir.resolve("queue/cs1/jobs/w1/update.qdt"));
			assertTrue(loaded.contains("index.htm") && loaded.contains("page.html") && !loaded.contains("template.dwt"), loaded);

			submit(server, "z1", "ZIPFILE", new String[] { "InFile", "z1.zip", "OutFile", "z1.pdf" },
				"z1.zip", new String(zipBytes(new String[] { "Z1.doc", "office text" }), StandardCharsets.ISO_8859_1));
			Map<String, String> office = pull(server, "z1");
			assertEquals("Converted", state(office).getProperty("dConversionState"), office.get("conversion.hda"));
			assertTrue(office.get("z1.pdf").startsWith("%PDF-") && office.get("z1.pdf").contains("office text"));

			submit(server, "z2", "ZIPFILE", new String[] { "InFile", "z2.zip", "OutFile", "z2.pdf" },
				"z2.zip", new String(zipBytes(new String[] { "notes.txt", "nothing to do" }), StandardCharsets.ISO_8859_1));
			Properties neither = state(pull(server, "z2"));
			assertEquals("Failed", neither.getProperty("dConversionState"));
			assertTrue(neither.getProperty("dConvMessage").contains("Nothing could be done with the zip file"), neither.toString());

			Path loader = server.m_dir.resolve("bin/BatchLoader.exe");
			Files.delete(loader);
			Files.writeString(loader, "#!/bin/sh\ncase \"$*\" in *spider*) sleep 30;; *) touch \"$0.loaded\";; esac\n");
			loader.toFile().setExecutable(true);
			server.login("refadmin", "idc").post("IdcService", "SAVE_TIMEOUT_OPTIONS", "BatchLoaderTimeOut#min", "1",
				"BatchLoaderTimeOut#max", "1", "BatchLoaderTimeOut#factor", "1");
			submit(server, "w2", "ZIPFILE", new String[] { "InFile", "w2.zip", "OutFile", "w2_web.zip" },
				"w2.zip", new String(zipBytes(site), StandardCharsets.ISO_8859_1));
			Properties timedOut = state(pull(server, "w2"));
			assertEquals("Failed", timedOut.getProperty("dConversionState"), timedOut.toString());
			assertFalse(Files.exists(server.m_dir.resolve("bin/BatchLoader.exe.loaded")), "no batch load after the spider timed out");
		}
	}

	static byte[] zipBytes(String[] entries) throws Exception
	{
		Path zip = TestServer.zip(Files.createTempFile("inner", ".zip"), entries);
		byte[] bytes = Files.readAllBytes(zip);
		Files.delete(zip);
		return bytes;
	}

	@Test
	public void thumbnailRenditionGoesBackWithTheJob() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			String renditions = "@ResultSet AdditionalRenditions\n5\nrenFlag\nrenExtension\nrenDescription\nrenLabel\nrenProductionStep\n"
				+ "T\njpg\nThumbnail\nTHUMBNAIL\nTHUMBNAIL\n@end\n";
			Path zip = TestServer.zip(m_tmp.resolve("r1.zip"), "conversiondata.hda",
				TestServer.conversionData("dConvJobID", "r1", "dDocName", "R1", "dConversion", "THUMBNAIL",
					"InFile", "r1.txt", "OutFile", "r1_web.txt", "dFormat", "text/plain") + renditions, "r1.txt", "picture source");
			server.submit("cs1", "r1", "THUMBNAIL", zip);
			Map<String, String> pulled = pull(server, "r1");
			assertEquals("Converted", state(pulled).getProperty("dConversionState"), pulled.get("conversion.hda"));
			assertEquals("THUMBNAIL", state(pulled).getProperty("AdditionalRenditions"));
			assertEquals("r1@t.jpg", state(pulled).getProperty("THUMBNAIL:filename"));
			assertTrue(pulled.get("r1@t.jpg").startsWith("\u00ff\u00d8"), "a JPEG image");
		}
	}

	@Test
	public void fdfFormIsFilledSubmittedAndMadePdf() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			Path template = server.m_dir.resolve("weblayout/groups/forms/order.pdf");
			Files.createDirectories(template.getParent());
			Files.writeString(template, "%PDF-1.4 form template");
			String fdf = "%FDF-1.2\n1 0 obj\n<< /FDF << /F (http://localhost/refinery/groups/forms/order.pdf)\n"
				+ "/Fields [ << /T (quantity) /V (12) >> << /T (dDocName) /V (old) >> ] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n";
			submit(server, "f1", "FDF", new String[] { "InFile", "f1.fdf", "OutFile", "f1.pdf", "dRevLabel", "3" }, "f1.fdf", fdf);
			Map<String, String> pulled = pull(server, "f1");
			assertEquals("Converted", state(pulled).getProperty("dConversionState"), pulled.get("conversion.hda"));
			String pdf = pulled.get("f1.pdf");
			assertTrue(pdf.startsWith("%PDF-") && pdf.contains("quantity: 12") && pdf.contains("dDocName: F1")
				&& pdf.contains("dRevLabel: 3"), pdf);
			assertTrue(state(pulled).getProperty("InFilePath").endsWith("/f1.fdf"), "the job's input is the FDF again, not the removed temporary form");
		}
	}

	@Test
	public void jobWithoutConversionDataFailsAndConvertedJobsExpire() throws Exception
	{
		try (TestServer server = new TestServer("PostConversionJobExpirationTime=3000", "PostConversionQueueCleanup=500").start())
		{
			server.submit("cs1", "m1", "PASSTHRU", TestServer.zip(m_tmp.resolve("m1.zip"), "m1.txt", "no data"));
			Properties missing = state(pull(server, "m1"));
			assertEquals("Failed", missing.getProperty("dConversionState"));
			assertEquals("Job m1 could not be converted and was removed from the queue.", missing.getProperty("dConvMessage"));

			assertTrue(TestServer.waitFor(() -> "1".equals(server.post("IdcService", "CHECK_FOR_CONVERTED_WORK",
				"Agent_Name", "cs1").getProperty("IsAgentPostConvertedQueueEmpty"))), "the converted job expired");
			assertFalse(Files.exists(server.m_dir.resolve("queue/cs1/jobs/m1")));
			assertTrue(log(server).contains("expired and was removed"), log(server));
		}
	}
}
