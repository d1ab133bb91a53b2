package tv.freewheel.loader.fpk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import tv.freewheel.loader.utils.VersionXMLInfo;
import tv.freewheel.loader.utils.VersionXMLParser;

/**
 * An FPK holds a 5-byte header (format byte, uncompressed and compressed XML lengths as big-endian
 * unsigned shorts), then the gzip-compressed version XML, then the APK bytes.
 */
public class FpkParser {
	private static final String FPK_PARSER_USER_AGENT="FW-SDK-Anroid-20100712";
	private static final int FW_MAX_FPK_HEADER_SIZE = FpkFormat.FPK_HEADER_SIZE_V1 + 65535;
	private static final int FW_FPK_PARSER_BUFFER_SIZE = 1024;

	private int formatVersion;
	private int versionXMLLength;
	private int compressedVersionXMLLength;
	private String versionXML;
	
	private URL url = null;
	private String filename = null;
	private InputStream is = null;

	/**
	 * create a FPK parser based on URL linking to the fpk file,
	 * subsequent operations will get FPK contents through the URL
	 * 
	 * @param url
	 */

	public FpkParser (URL url) throws IOException {
		this.url = url;
		URLConnection conn = url.openConnection();
		conn.setRequestProperty("User-Agent", FPK_PARSER_USER_AGENT);
		// The range end is inclusive, so this asks for one byte more than the largest header: 5 bytes
		// plus at most 65535 compressed XML bytes. A server that ignores Range sends the whole file,
		// but only the header part is read.
		conn.setRequestProperty("Range", "bytes=0-" + FW_MAX_FPK_HEADER_SIZE);
		
		this.is = conn.getInputStream();
	}

	/**
	 * create a FPK parser based on local FPK file.
	 * @param filename
	 * @throws IOException 
	 */
	public FpkParser (String filename) throws IOException {
		this.filename = filename;
		this.is = new FileInputStream(filename);
	}
	
	private void deCompressGzipString (byte[]compressedVersionXML) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressedVersionXML);
		GZIPInputStream gis = new GZIPInputStream(byteArrayInputStream);
		// The buffer is sized from the header's uncompressed length, and decompressed bytes past
		// that length are not read. The String uses the platform default charset.
		byte[] decompressedVersionXML = new byte[versionXMLLength];
		new DataInputStream(gis).readFully (decompressedVersionXML, 0, versionXMLLength);
		
		this.versionXML = new String(decompressedVersionXML);
	}
	
	/**
	 * probe the fpk file, make the internal FPK header parsed.
	 * 
	 * @throws IOException
	 */
	public void probeHeader () throws IOException {
		try {
			DataInputStream dis = new DataInputStream(is);
			formatVersion = dis.readByte();
			// both lengths are unsigned 16-bit numbers, as FpkHeaderBuilder writes them
			versionXMLLength = dis.readUnsignedShort();
			compressedVersionXMLLength = dis.readUnsignedShort();

			byte[] compressedVersionXML = new byte[compressedVersionXMLLength];
			dis.readFully (compressedVersionXML, 0, compressedVersionXMLLength);
			deCompressGzipString(compressedVersionXML);
		} finally {
			is.close();
		}
	}

	public int getFormatVersion () {
		return formatVersion;
	}

	public int getVersionXMLLength () {
		return versionXMLLength;
	}
	
	public int getCompressedVersionXMLLength () {
		return compressedVersionXMLLength;
	}

	public String getVersionXML () {
		return versionXML;
	}

	/**
	 * Opens a fresh stream because probeHeader closed the first one. For a URL this is a new
	 * connection without the Range header, so the whole file is fetched.
	 */
	private void saveToFile(String filename, int skip) throws IOException {
		OutputStream os = new FileOutputStream(filename);
		InputStream fpkInputStream;
		if (this.filename != null) {
			fpkInputStream = new FileInputStream(this.filename);
		} else {
			fpkInputStream = this.url.openConnection().getInputStream();
		}

		byte buf[] = new byte[FW_FPK_PARSER_BUFFER_SIZE];
		int len;
		
		try {
			if (skip > 0)
				new DataInputStream(fpkInputStream).readFully (new byte[skip]);
			
			while ((len = fpkInputStream.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			os.close();
			fpkInputStream.close();
		}
	}

	public void saveApkToFile(String outfilename) throws IOException {
		// Skips the 5 header bytes plus the compressed XML. For example, 400 compressed bytes put
		// the APK at offset 405.
		saveToFile(outfilename, FpkFormat.FPK_HEADER_SIZE_V1 + getCompressedVersionXMLLength());
	}
	
	public void saveFpkToFile(String outfilename) throws IOException {
		saveToFile(outfilename, 0);
	}

	public static void main(String[] argv) {
		FpkParser fpkParser;
		final String UsageString = "java FpkParser <fpk-file/url-name> <output-apk-file-name>";
		
		if (argv.length != 2) {
			System.err.println("wrong number of params, usage: \n" + UsageString);
			return;
		}
		
		try {
			try {
				// An argument that is not a well-formed URL is treated as a local file path.
				URL url = new URL(argv[0]);
				fpkParser = new FpkParser(url);
			} catch (MalformedURLException e1) {
				fpkParser = new FpkParser(argv[0]);
			}
			fpkParser.probeHeader();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		System.out.println(
				"parsed fpk file with formatVersion: " + fpkParser.getFormatVersion() 
				+ ", version xml length:  " + fpkParser.getVersionXMLLength() 
				+ ", compressed version xml length:  " + fpkParser.getCompressedVersionXMLLength() 
				+ "\nversion xml: " + fpkParser.getVersionXML().length() + "\n" 
				+ "------------------------------\n" 
				+ fpkParser.getVersionXML() 
				+ "------------------------------"
		);

		VersionXMLParser vxp = new VersionXMLParser();
		VersionXMLInfo vxi;
		try {
			vxi = vxp.parse(fpkParser.getVersionXML());
			System.out.println ("vxi.apkVersion: " + vxi.apkVersion);
		} catch (VersionXMLParser.IllegalVersionXMLException e) {
			e.printStackTrace();
		}
		
		try {
			fpkParser.saveApkToFile(argv[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
