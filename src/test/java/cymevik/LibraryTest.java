/*
 * Tests the library's helper classes in the test JVM, each against input built here. The inputs
 * are a MacBinary file assembled byte by byte with its header CRC, DOS-style paths, parameter
 * strings and a components table, the dialog help table, a log written through intradoc's Log, and
 * legacy export settings plus a config template. Every file goes into the per-test directory in
 * m_tmp. Several tests set static state through SharedObjects, CommonData.m_appProps and Log
 * before calling the code they test.
 */
package cymevik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.data.CommonData;
import cymevik.data.ExsimpleUtils;
import cymevik.utils.DRCommonUtils;
import cymevik.utils.DRDialogHelpTable;
import cymevik.utils.DosFileUtils;
import cymevik.utils.LogUtils;
import cymevik.utils.mac.InputStreamSubset;
import cymevik.utils.mac.MacBinaryDecoder;
import cymevik.utils.mac.MacInfo;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.Log;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library classes, each on input made for it. */
public class LibraryTest
{
	/**
	 * JUnit injects a new empty directory here for each test method and removes it afterwards, so
	 * files written by one test never reach another.
	 */
	@TempDir
	Path m_tmp;

	/** A MacBinary II file: header, data fork, resource fork at the next 128-byte boundary. */
	static byte[] macBinary(byte[] data, byte[] resource, boolean isMacBinary3)
	{
		// The size is the 128-byte header, then the data fork rounded up to whole 128-byte blocks,
		// then the unpadded resource fork. For the 330-byte data and 13-byte resource used below,
		// (330 + 127) / 128 = 3 blocks, so the file is 128 + 384 + 13 = 525 bytes and the resource
		// starts at 512.
		byte[] file = new byte[128 + ((data.length + 127) / 128) * 128 + resource.length];
		byte[] name = "Report.txt".getBytes(StandardCharsets.US_ASCII);
		file[1] = (byte)name.length;
		System.arraycopy(name, 0, file, 2, name.length);
		// Eight bytes from 0x41 hold the type "TEXT" followed by the creator "ttxt".
		System.arraycopy("TEXTttxt".getBytes(StandardCharsets.US_ASCII), 0, file, 0x41, 8);
		putInt(file, 0x53, data.length);
		putInt(file, 0x57, resource.length);
		putInt(file, 0x5b, 86400);
		file[0x49] = 0x01;
		file[0x65] = 0x20;
		// The "mBIN" signature at 0x66 and the byte at 0x7b are set only here, and the test
		// expects getMacBinaryLevel to give 3 with them and 2 without.
		if (isMacBinary3)
		{
			System.arraycopy("mBIN".getBytes(StandardCharsets.US_ASCII), 0, file, 0x66, 4);
			file[0x7b] = (byte)0x81;
		}
		// This is a CRC-16 with polynomial 0x1021 and start value 0, taken most significant bit
		// first over bytes 0 to 123. It must run after every header byte is set, because all the
		// fields written above lie below 124.
		int crc = 0;
		for (int i = 0; i < 124; i++)
		{
			crc ^= (file[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
			{
				// The int shift can carry past bit 15, so each step masks back to 16 bits before
				// the next bit is tested.
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
			}
		}
		file[0x7c] = (byte)(crc >> 8);
		file[0x7d] = (byte)crc;
		System.arraycopy(data, 0, file, 128, data.length);
		// Because the array was sized for it, copying to the array's end puts the resource exactly
		// on the padded block boundary, and the padding between the forks stays zero.
		System.arraycopy(resource, 0, file, file.length - resource.length, resource.length);
		return file;
	}

	/**
	 * Writes v as four big-endian bytes from b[at]; 86400 = 0x00015180 gives 00 01 51 80.
	 */
	static void putInt(byte[] b, int at, int v)
	{
		b[at] = (byte)(v >> 24);
		b[at + 1] = (byte)(v >> 16);
		b[at + 2] = (byte)(v >> 8);
		b[at + 3] = (byte)v;
	}

	File write(String name, byte[] content) throws Exception
	{
		Path p = m_tmp.resolve(name);
		Files.write(p, content);
		return p.toFile();
	}

	@Test
	public void macBinaryIsDecodedIntoForksAndInfo() throws Exception
	{
		// 33 characters repeated ten times give 330 bytes, so the data fork spans three blocks and
		// ends in padding that getDataFork must not return.
		byte[] data = "the data fork, 300 bytes and more".repeat(10).getBytes(StandardCharsets.US_ASCII);
		byte[] resource = "resource fork".getBytes(StandardCharsets.US_ASCII);
		MacBinaryDecoder decoder = new MacBinaryDecoder(write("a.bin", macBinary(data, resource, false)));
		assertTrue(decoder.isMacBinary());
		assertEquals(2, decoder.getMacBinaryLevel());
		MacInfo info = decoder.getMacInfo();
		assertEquals("Report.txt", info.getOriginalFilename());
		assertEquals("TEXT", info.getType());
		assertEquals("ttxt", info.getCreator());
		assertEquals(86400, info.getCreatedDate());
		assertEquals(0x0120, info.getFlags(), "0x49 holds the high byte of the Finder flags, 0x65 the low");
		try (InputStream fork = decoder.getDataFork())
		{
			assertArrayEquals(data, fork.readAllBytes());
		}
		try (InputStream fork = decoder.getResourceFork())
		{
			assertArrayEquals(resource, fork.readAllBytes());
		}
		// With a 4-byte buffer, the single read leaves 3 bytes buffered, and
		// BufferedInputStream.skip then returns at most those 3 when asked for 10. The subset's
		// offset counts from the current position, so the expected bytes start at data index 1 +
		// 10 = 11.
		try (BufferedInputStream buffered = new BufferedInputStream(new ByteArrayInputStream(data), 4))
		{
			buffered.read();
			InputStream subset = new InputStreamSubset(buffered, 10, 5);
			assertEquals(new String(data, 11, 5, StandardCharsets.US_ASCII), new String(subset.readAllBytes(), StandardCharsets.US_ASCII),
				"a source that skips fewer bytes than asked still starts the subset at its offset");
		}

		assertEquals(3, new MacBinaryDecoder(write("b.bin", macBinary(data, resource, true))).getMacBinaryLevel());
		byte[] badCrc = macBinary(data, resource, false);
		badCrc[0x7d] ^= 1;
		assertFalse(new MacBinaryDecoder(write("c.bin", badCrc)).isMacBinary());
		// For 180 bytes of plain text, the test expects no MacBinary detection and a null data
		// fork rather than the whole file.
		MacBinaryDecoder plain = new MacBinaryDecoder(write("plain.txt", "just text".repeat(20).getBytes(StandardCharsets.US_ASCII)));
		assertFalse(plain.isMacBinary());
		assertNull(plain.getDataFork());
	}

	@Test
	public void dosPathHelpers()
	{
		assertEquals("c:\\a\\b\\c.txt", DosFileUtils.switchToOldStyleSlashes("c:/a//b\\c.txt", false));
		assertEquals("\\a\\b/", DosFileUtils.switchToOldStyleSlashes("/a/b", true));
		assertEquals("c.txt", DosFileUtils.getFileName("/a/b/c.txt"));
		assertEquals("/a/b/", DosFileUtils.getPath("/a/b/c.txt"));
		assertEquals("/a/b/c.pdf", DosFileUtils.changeFileExt("/a/b/c.txt", "pdf"));
		// The dot sits in a directory name, so nothing is stripped and the path comes back whole.
		assertEquals("/a.d/b", DosFileUtils.getBaseFileName("/a.d/b"));
		assertEquals("", DosFileUtils.getFileExtension("/a/.profile"));
		assertEquals("gz", DosFileUtils.getFileExtension("x.tar.gz"));
		// The drive colon is kept, while '*', '|', a later colon and even the dot in "a:b.txt"
		// become '_'.
		assertEquals("c:x_y_", DosFileUtils.makeCleanDOSName("c:x*y|"));
		assertEquals("c:a_b_txt", DosFileUtils.makeCleanDOSName("c:a:b.txt"));
	}

	@Test
	public void commonUtilsReadParametersListsAndComponents() throws Exception
	{
		assertEquals("WebviewableTiff", DRCommonUtils.getValueFromParameters("size=\"10\" action=\"WebviewableTiff\"", "action"));
		assertNull(DRCommonUtils.getValueFromParameters("action=\"unclosed", "action"));
		assertNull(DRCommonUtils.getValueFromdrStepParams("other=\"x\"", "action"));
		// Membership ignores case and the spaces around both the items and the searched value.
		assertTrue(DRCommonUtils.isInList("pdf, Tiff ,xml", " tiff"));
		assertFalse(DRCommonUtils.isInList("pdf,tiff", "gif"));
		assertNull(DRCommonUtils.getProps(m_tmp.resolve("missing.cfg").toString()));

		// This is an HDA result set: the field count, then the field names, then each row's values
		// one per line up to @end.
		Files.writeString(m_tmp.resolve("components.hda"), "@ResultSet Components\n2\nname\nlocation\n"
			+ "LightlyManagedContent\ncomponents/lmc.hda\n@end\n");
		// ConfigDir is given with a trailing slash and components.hda sits at its root, and the
		// lookup is expected to match the name regardless of case.
		SharedObjects.putEnvironmentValue("ConfigDir", m_tmp + "/");
		assertTrue(DRCommonUtils.isComponentServerLoaded("lightlymanagedcontent"));
		assertFalse(DRCommonUtils.isComponentServerLoaded("Other"));
	}

	@Test
	public void helpTableMapsLabelsToPages()
	{
		assertEquals("ibr/thumb_options.htm", DRDialogHelpTable.getHelpPage("ThumbnailOptions"));
		assertEquals("ibr/verify_vaults_unix.htm", DRDialogHelpTable.getHelpPage("VerifyRemoteVaults-unix"));
		assertNull(DRDialogHelpTable.getHelpPage("NoSuchDialog"));
	}

	@Test
	public void logUtilsWritesHeaderOnceAndTheConverterLog() throws Exception
	{
		Log.setDefaultLogInfo(m_tmp.toString(), "log.htm", "cymevik", "test log");
		Properties doc = new Properties();
		doc.put("InFilePath", "/in/doc.txt");
		doc.put("WebFilePath", "/web/doc.pdf");
		doc.put("dConversion", "PDF");
		doc.put("dDocName", "DOC7");
		doc.put("dDocTitle", "Seventh");
		LogUtils.setDocData(doc);
		LogUtils.logError("!$first failure");
		LogUtils.logError("!$second failure");
		// logResults is expected to copy every line of templog.txt from the given directory into
		// the main log.
		Files.writeString(m_tmp.resolve("templog.txt"), "converter line one\n!$already literal\n");
		LogUtils.logResults(-1, m_tmp + "/");
		LogUtils.setLogMode(false);
		LogUtils.logInfoIfVerbose("!$not logged");

		String log = Files.readString(m_tmp.resolve("log.htm"));
		// Splitting with limit -1 keeps trailing empty parts, so pieces minus one counts every
		// "DOC7", even one at the very end. The two errors logged after one setDocData must show
		// the document only once.
		assertEquals(1, log.split("DOC7", -1).length - 1, log);
		assertTrue(log.contains("first failure") && log.contains("second failure"), log);
		assertTrue(log.contains("converter line one") && log.contains("already literal"), log);
		assertFalse(log.contains("not logged"));
	}

	@Test
	public void exportSettingsAreUpdatedAndWritten() throws Exception
	{
		Properties ix = new Properties();
		ix.put("ThumbnailSizingMethod", "QuickSizing");
		ix.put("ThumbnailJPEGQuality", "60");
		// The legacy keys are expected to be renamed and removed, with QuickSizing becoming quick
		// and the JPEG quality copied unchanged.
		assertTrue(new ExsimpleUtils().updateLegacyImageExportSettings(ix));
		assertEquals("quick", ix.getProperty("graphicsizemethod"));
		assertEquals("60", ix.getProperty("jpegquality"));
		assertNull(ix.getProperty("ThumbnailSizingMethod"));

		Properties xx = new Properties();
		xx.put("UseXmlEmbeddings", "true");
		xx.put("UseSearchML", "1");
		xx.put("UseXmlNoDTD", "0");
		assertTrue(new ExsimpleUtils().updateLegacyXmlExportSettings(xx));
		assertEquals("true", xx.getProperty("embeddingsflag"));
		assertEquals("FI_SEARCHML", xx.getProperty("xmlflavor"));
		assertEquals("NONE", xx.getProperty("xmldefmethod"), "no true reference flag: the default is added");
		assertEquals("0", xx.getProperty("UseXmlNoDTD"), "a false flag stays");

		// The template mixes a comment, a tab-separated pair, a space-separated pair, a key with
		// an empty value and a key alone.
		Files.writeString(m_tmp.resolve("xx.cfg"), "# template\noutputid\tFI_XML_FLEXIONDOC4\nxmldefreference   NONE\nempty\t\nkeyonly\n");
		// Registers the template in PathResourceLocations under its name with the ISFILE flag,
		// which is where the writer is expected to find it.
		DataResultSet paths = new DataResultSet(new String[] { "prlName", "prlPath", "prlFlags" });
		Vector row = new Vector();
		row.add("xx.cfg");
		row.add(m_tmp + "/xx.cfg");
		row.add("ISFILE");
		paths.addRow(row);
		SharedObjects.putTable("PathResourceLocations", paths);
		CommonData.m_appProps = new Properties();
		CommonData.m_appProps.put("dataExchangePath", m_tmp + "/job/");
		Files.createDirectories(m_tmp.resolve("job"));
		// The copy in the job directory is expected to swap outputid for the requested flavor,
		// write pairs with one tab, add tempdir as the exchange path and drop lines without a
		// value.
		new ExsimpleUtils(new ConversionScriptEvaluator(new ExecutionContextAdaptor())).writeXXResourceForConversion("FI_SEARCHML", null);
		String written = Files.readString(m_tmp.resolve("job/xx.cfg"));
		assertTrue(written.contains("outputid\tFI_SEARCHML\n") && written.contains("xmldefreference\tNONE\n")
			&& written.contains("tempdir\t" + m_tmp + "/job/\n") && !written.contains("empty") && !written.contains("keyonly"), written);
	}
}
