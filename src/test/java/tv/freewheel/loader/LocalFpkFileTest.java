/*
 * Checks that LocalFpkFile's integrity check compares the apk part against the fileSize and
 * checksum in its version XML. A matching fpk passes, while one with an edited size or checksum
 * throws FpkBrokenException whose message names the field.
 */
package tv.freewheel.loader;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.freewheel.loader.AdManagerLoader.FpkBrokenException;
import tv.freewheel.loader.fpk.FpkAssembler;

public class LocalFpkFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void assertRefused(String versionXML, String reason) throws Exception {
		File fpk = FpkAssembler.write(tmp.newFile(), versionXML, FpkAssembler.APK);
		try {
			new LocalFpkFile(fpk.getPath(), null).checkFpkIntegrity();
			fail("accepted: " + versionXML);
		} catch (FpkBrokenException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	@Test
	public void integrityCheckRefusesSizeAndChecksumMismatch() throws Exception {
		String xml = FpkAssembler.versionXML("6.0.0", "apiVersion", FpkAssembler.APK);
		new LocalFpkFile(FpkAssembler.write(tmp.newFile(), xml, FpkAssembler.APK).getPath(), null).checkFpkIntegrity();
		// Only the XML is edited and the apk bytes stay the same, so each case breaks exactly one
		// field; a size of 1 differs from the placeholder apk's length.
		assertRefused(xml.replaceAll("<fileSize>\\d+", "<fileSize>1"), "filesize");
		assertRefused(xml.replaceAll("<checksum>\\w+", "<checksum>0"), "md5sum");
	}
}
