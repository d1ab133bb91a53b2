/*
 * Builds fpk files in the same layout the real parser reads. FpkHeaderBuilder writes a header
 * recording the raw and gzip'd XML lengths to a side file. That header is then concatenated with
 * the gzip'd XML and the apk bytes. versionXML derives checksum and fileSize from the given apk,
 * so tests can edit one field to break it.
 */
package tv.freewheel.loader.fpk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

/**
 * Assembles fpk files for the tests as the README does: FpkHeaderBuilder's header, the gzip'd
 * version XML, then the apk.
 */
public class FpkAssembler {
	public static final byte[] APK = "placeholder apk bytes".getBytes(StandardCharsets.US_ASCII);

	public static String versionXML(String version, String apiElement, byte[] apk) throws NoSuchAlgorithmException {
		// BigInteger drops leading zeros, so %032x pads back to 32 hex digits; signum 1 keeps a
		// digest with its top bit set positive.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		return "<product><version>" + version + "</version><" + apiElement + ">6.0</" + apiElement + ">"
				+ "<checksum>" + md5 + "</checksum><checksumAlgorithm>MD5</checksumAlgorithm>"
				+ "<fileSize>" + apk.length + "</fileSize></product>";
	}

	public static File write(File fpk, String versionXML, byte[] apk) throws IOException {
		byte[] xml = versionXML.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer before gz.size() is taken for the header.
		try (GZIPOutputStream os = new GZIPOutputStream(gz)) {
			os.write(xml);
		}
		File header = new File(fpk.getPath() + ".header");
		// The raw length is the UTF-8 byte count, not the character count; for the ASCII XML built
		// here they agree, which FpkToolsTest relies on.
		FpkHeaderBuilder.main(new String[] { "" + xml.length, "" + gz.size(), header.getPath() });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Files.readAllBytes(header.toPath()));
		out.write(gz.toByteArray());
		out.write(apk);
		Files.write(fpk.toPath(), out.toByteArray());
		// The header side file is only scratch next to fpk and is removed once copied.
		header.delete();
		return fpk;
	}

	public static File write(File fpk, String version) throws IOException, NoSuchAlgorithmException {
		return write(fpk, versionXML(version, "apiVersion", APK), APK);
	}
}
