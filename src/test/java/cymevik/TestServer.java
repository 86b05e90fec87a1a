/*
 * Sets up a disposable server instance and talks to it over HTTP. The constructor copies
 * bin/intradoc.cfg, config and resources from the instance directory under the working directory
 * into a new temp directory and picks a free port. It appends the port, shared and export
 * directories and the caller's settings to config/config.cfg, and links bin/BatchLoader.exe to the
 * batchloader script. start launches a child JVM, pumps its output into m_output and waits for a
 * "Version " line and a working refadmin call. login only stores credentials that send puts in a
 * Basic header. close kills the process and deletes the directory, so instances belong in
 * try-with-resources.
 */
package cymevik;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of the shipped instance in a temp directory, on a free port, started as its own process
 * the way the README starts it, and an HTTP client that posts forms to it.
 */
public class TestServer implements AutoCloseable
{
	public final Path m_dir;
	public final int m_port;
	public Process m_process;
	/**
	 * Holds the child's output lines, appended by the pump thread and read by output(), both
	 * synchronized on this list, which is also the monitor start waits on.
	 */
	public final List<String> m_output = new ArrayList<String>();
	/**
	 * While this is null, send adds no Authorization header.
	 */
	public String m_user;
	public String m_password;
	public String m_adminPassword = "idc";

	public TestServer(String... settings) throws IOException
	{
		m_dir = Files.createTempDirectory("Refinery");
		for (String part : new String[] { "bin/intradoc.cfg", "config", "resources" })
		{
			copy(Paths.get("instance", part), m_dir.resolve(part));
		}
		// Binding port 0 lets the system pick a free port, and the socket closes at once so the
		// server can bind that number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			m_port = socket.getLocalPort();
		}
		// The converter stand-ins stay in the repo: point the settings and BatchLoader.exe at them.
		Path bin = Paths.get("stubs/shared/os/linux/bin").toAbsolutePath();
		Files.createSymbolicLink(m_dir.resolve("bin/BatchLoader.exe"), bin.resolve("batchloader"));
		// The leading newline keeps the first setting on its own line even if config.cfg lacks a
		// final newline. SharedDir is three levels above bin, so .../shared/os/linux/bin gives
		// .../shared/.
		StringBuilder cfg = new StringBuilder("\nIntradocServerPort=" + m_port + "\nSharedDir=" + bin.resolve("../../..").normalize()
			+ "/\nExportLibraryBaseDirectory=" + bin + "/\n");
		for (String setting : settings)
		{
			cfg.append(setting).append('\n');
		}
		// APPEND is given without CREATE, so config/config.cfg must already exist in the copied
		// config directory.
		Files.write(m_dir.resolve("config/config.cfg"), cfg.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path p : (Iterable<Path>)paths::iterator)
			{
				// Files.walk also yields the start path, which relativizes to an empty path, so
				// its target is to itself. Copying bin/intradoc.cfg therefore creates bin and
				// writes m_dir/bin/intradoc.cfg. Files.copy fails if a target already exists.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.createDirectories(target.getParent());
					Files.copy(p, target);
				}
			}
		}
	}

	/** Starts the main class with the instance's bin directory and waits for its start to end. */
	public TestServer start(String mainClass, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// The child uses the same java, the tests' class path, and the instance bin directory
		// through idc.binDir.
		cmd.add("-Didc.binDir=" + m_dir.resolve("bin"));
		cmd.add(mainClass);
		for (String arg : args)
		{
			cmd.add(arg);
		}
		m_process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8));
		// Reads until the child closes its output, and notifyAll wakes the waiting loop after each
		// line. The thread is a daemon so that a reader blocked on a live child cannot keep the
		// test JVM running.
		Thread pump = new Thread(() -> {
			try
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					synchronized (m_output)
					{
						m_output.add(line);
						m_output.notifyAll();
					}
				}
			}
			catch (IOException ignore)
			{
			}
		});
		pump.setDaemon(true);
		pump.start();
		long end = System.currentTimeMillis() + 60000;
		synchronized (m_output)
		{
			// wait releases m_output so the pump can append. The loop ends on the marker, on the
			// child's death or after 60 s, and raises no error in any of these cases.
			while (!output().contains("Version ") && m_process.isAlive() && System.currentTimeMillis() < end)
			{
				m_output.wait(200);
			}
		}
		// The users are set up just after the provider reports; wait until refadmin can log in.
		for (int i = 0; i < 100 && m_process.isAlive(); i++)
		{
			String user = m_user;
			login("refadmin", m_adminPassword);
			Properties answer = post("IdcService", "GET_AGENT_STATUS_LIST");
			login(user, m_password);
			if ("0".equals(answer.getProperty("StatusCode")))
			{
				break;
			}
			Thread.sleep(200);
		}
		// Returned even if the server never became ready; callers check the output or the exit
		// code themselves.
		return this;
	}

	public TestServer start() throws Exception
	{
		return start("IdcRefinery");
	}

	public String output()
	{
		synchronized (m_output)
		{
			return String.join("\n", m_output);
		}
	}

	public TestServer login(String user, String password)
	{
		m_user = user;
		m_password = password;
		return this;
	}

	/** Posts the fields (name, value, name, value, ...) and reads the HDA answer's local values. */
	public Properties post(String... fields) throws Exception
	{
		// Names and values alternate and each is URL-encoded, so ("IdcService", "A B") becomes
		// IdcService=A+B. An odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
				.append('=').append(java.net.URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return locals(send("application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** Posts a multipart form; a value "@path" uploads that file. */
	public byte[] postMultipart(String... fields) throws Exception
	{
		String boundary = "----refinerytest" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
		{
			// Each part is a boundary line, its headers, a blank line, the content and CRLF, and
			// the closing boundary ends with "--". A file part is named after the path's last
			// element.
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"";
			byte[] content;
			if (fields[i + 1].startsWith("@"))
			{
				File file = new File(fields[i + 1].substring(1));
				head += "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream";
				content = Files.readAllBytes(file.toPath());
			}
			else
			{
				content = fields[i + 1].getBytes(StandardCharsets.UTF_8);
			}
			body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	public byte[] send(String contentType, byte[] body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + m_port + "/"))
			.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
		if (m_user != null)
		{
			String pair = m_user + ":" + m_password;
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		// Uses a new client per request and returns the body whatever the HTTP status.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** The LocalData section of an HDA answer. */
	public static Properties locals(byte[] hda)
	{
		Properties props = new Properties();
		boolean inLocals = false;
		for (String line : new String(hda, StandardCharsets.UTF_8).split("\n"))
		{
			// Any line starting with @ opens a section, and only lines inside @Properties
			// LocalData are kept. The key runs up to the first '=', so "StatusCode=-1" gives
			// StatusCode and -1. Lines without '=', or starting with it, are skipped.
			if (line.startsWith("@"))
			{
				inLocals = line.startsWith("@Properties LocalData");
			}
			else if (inLocals && line.indexOf('=') > 0)
			{
				props.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		return props;
	}

	/** Stops the server and starts it again on the same instance. */
	public TestServer restart() throws Exception
	{
		stop();
		synchronized (m_output)
		{
			// Clearing the old output keeps start from taking the previous run's "Version " line
			// for the new start.
			m_output.clear();
		}
		return start();
	}

	/** A zip of (entry name, content) pairs. */
	public static Path zip(Path zipPath, String... entries) throws IOException
	{
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(zipPath)))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
				zip.closeEntry();
			}
		}
		return zipPath;
	}

	/** A conversiondata.hda holding these (key, value) pairs. */
	public static String conversionData(String... keyValues)
	{
		StringBuilder hda = new StringBuilder("@Properties LocalData\n");
		for (int i = 0; i < keyValues.length; i += 2)
		{
			hda.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
		}
		return hda.append("@end\n").toString();
	}

	/** Submits a job the way the sending server does, with its zip. */
	public Properties submit(String agent, String jobId, String conversion, Path zip) throws Exception
	{
		// dDocName is the job id in upper case, and the zip is sent as a file part named ZipFile.
		return locals(postMultipart("IdcService", "SUBMIT_JOB_FOR_CONVERSION", "Agent_Name", agent,
			"dConvJobID", jobId, "dConversion", conversion, "dDocName", jobId.toUpperCase(), "ZipFile", "@" + zip));
	}

	/** Waits up to 30 seconds for the condition. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// Checks 300 times 100 ms apart, and an exception from the condition ends the wait and
		// propagates.
		for (int i = 0; i < 300; i++)
		{
			if (condition.call())
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public int waitForExit() throws InterruptedException
	{
		// If the child still runs after 60 s, exitValue throws IllegalThreadStateException.
		m_process.waitFor(60, TimeUnit.SECONDS);
		return m_process.exitValue();
	}

	public void stop() throws Exception
	{
		if (m_process != null)
		{
			// This is a forced kill with no orderly shutdown, and it does nothing before start.
			m_process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
	}

	public void close() throws Exception
	{
		stop();
		try (Stream<Path> paths = Files.walk(m_dir))
		{
			// Reverse order deletes children before their directories, so each directory is empty
			// by its turn. Failed deletes are ignored, and the BatchLoader.exe link goes without
			// touching its target.
			paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
