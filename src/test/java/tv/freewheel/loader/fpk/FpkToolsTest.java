/*
 * Round-trips the fpk format between the test assembler and the real tools. FpkHeaderBuilder's
 * header must parse back to the same format version and lengths, and the XML must decompress
 * unchanged. FpkParser's main must also extract exactly the apk bytes.
 */
package tv.freewheel.loader.fpk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FpkToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headerWrittenByBuilderIsReadBackByParser() throws Exception {
		String xml = FpkAssembler.versionXML("6.0.0", "apiVersion", FpkAssembler.APK);
		// lengths above 32767 still fit the header's 16 bits
		String padded = xml.replace("</product>", " ".repeat(40042 - xml.length()) + "</product>");
		for (String versionXML : new String[] { xml, padded }) {
			File fpk = FpkAssembler.write(tmp.newFile(), versionXML, FpkAssembler.APK);
			FpkParser parser = new FpkParser(fpk.getPath());
			parser.probeHeader();
			assertEquals(FpkFormat.FPK_VERSION_V1, parser.getFormatVersion());
			assertEquals(versionXML.length(), parser.getVersionXMLLength());
			// The file size must equal header plus compressed XML plus apk, so nothing extra is
			// written between or after the parts.
			assertEquals(fpk.length(), FpkFormat.FPK_HEADER_SIZE_V1 + parser.getCompressedVersionXMLLength()
					+ FpkAssembler.APK.length);
			assertEquals(versionXML, parser.getVersionXML());
		}
	}

	@Test
	public void parserWritesExactlyTheApkPart() throws Exception {
		File fpk = FpkAssembler.write(tmp.newFile("a.fpk"), "6.0.0");
		File apk = new File(tmp.getRoot(), "out.apk");
		// main takes the fpk path first, then the path where the apk is written.
		FpkParser.main(new String[] { fpk.getPath(), apk.getPath() });
		assertArrayEquals(FpkAssembler.APK, Files.readAllBytes(apk.toPath()));
	}
}
