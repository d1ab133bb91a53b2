/*
 * Pins VersionXMLParser's rules. A product root and a non-empty version are required, fileSize
 * must be numeric and the XML well-formed; otherwise IllegalVersionXMLException is thrown.
 * api-version is accepted for apiVersion, and an empty apiVersion reads as null.
 */
package tv.freewheel.loader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import tv.freewheel.loader.fpk.FpkAssembler;
import tv.freewheel.loader.utils.VersionXMLParser.IllegalVersionXMLException;

public class VersionXMLParserTest {
	private final VersionXMLParser parser = new VersionXMLParser();

	private void assertRefused(String xml) {
		try {
			parser.parse(xml);
			fail("accepted: " + xml);
		} catch (IllegalVersionXMLException expected) {
		}
	}

	@Test
	public void refusesXMLWithoutProductOrVersionOrWithBadFileSize() {
		assertRefused("<package><version>6.0.0</version></package>");
		assertRefused("<product><apiVersion>6.0</apiVersion></product>");
		assertRefused("<product><version></version></product>");
		assertRefused("<product><version>6.0.0</version><fileSize>abc</fileSize></product>");
		// The close tag is missing, so malformed XML is refused as well as bad content.
		assertRefused("<product><version>6.0.0</version>");
	}

	@Test
	public void takesApiDashVersionForApiVersionAndEmptyElementsAsAbsent() throws Exception {
		assertEquals(null, parser.parse("<product><version>6.0.0</version><apiVersion></apiVersion></product>").apiVersion);
		// Going through the assembler with the api-version spelling gives real checksum and
		// fileSize values to parse.
		VersionXMLInfo vxi = parser.parse(FpkAssembler.versionXML("6.0.0", "api-version", FpkAssembler.APK));
		assertEquals("6.0.0", vxi.apkVersion);
		assertEquals("6.0", vxi.apiVersion);
		assertEquals(FpkAssembler.APK.length, vxi.fileSize);
	}
}
