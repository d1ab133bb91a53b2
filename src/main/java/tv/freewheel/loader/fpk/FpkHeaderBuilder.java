/*
 * Command-line tool that writes a standalone FPK header file. The file holds one format-version
 * byte, then, for version 1, the uncompressed and compressed version-XML lengths as big-endian
 * shorts, 5 bytes in all. main parses the three arguments and hands them to writeFPKFile.
 * writeFPKFile packs the lengths into a map, calls writeFormat with the fixed version 1, and then
 * closes the stream.
 */
package tv.freewheel.loader.fpk;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class FpkHeaderBuilder {
	private static final int FpkCurrentFormatVersion = FpkFormat.FPK_VERSION_V1;
	private static final String UsageString = "java FpkHeaderBuilder <version-xml-length> <compressed-version-xml-length> <output-file-name>";
	private String outputFileName;
	
	public FpkHeaderBuilder(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	private void writeFormatVersion1(DataOutputStream ds, HashMap<String, Object>map) throws IOException {
		Integer i;
		
		i = (Integer)map.get("versionXMLLength");
		// Only the low 16 bits are written, and the parser reads them back unsigned, so lengths
		// must stay within 0..65535.
		ds.writeShort(i);
		i = (Integer)map.get("compressedVersionXMLLength");
		ds.writeShort(i);
	}
	
	private void writeFormat(DataOutputStream ds, int version, HashMap<String, Object>map) throws IOException {
		ds.writeByte(version);
		// For any other version only the format byte is written, so the header would be 1 byte
		// long.
		if(version == FpkFormat.FPK_VERSION_V1) {
			writeFormatVersion1(ds, map);
		}
	}
	
	public void writeFPKFile (int versionXMLLength, int compressedVersionXMLLength) {
		
		try {
			// The FileOutputStream opened next creates or truncates the file, so an existing file
			// of that name is overwritten.
			new File (outputFileName).createNewFile ();
			FileOutputStream os = new FileOutputStream(outputFileName);
			DataOutputStream ds = new DataOutputStream(os);
			
			// The lengths travel by key name, and writeFormatVersion1 casts each value back to
			// Integer, so these key strings must match the ones it looks up.
			HashMap<String, Object> map = new HashMap<String, Object> ();
			map.put ("versionXMLLength", versionXMLLength);
			map.put ("compressedVersionXMLLength", compressedVersionXMLLength);
			
			writeFormat(ds, FpkCurrentFormatVersion, map);
			ds.close();
		}
		catch (IOException e) {
			// On an I/O failure the stack trace is printed and the method returns before the
			// success message below.
			e.printStackTrace();
			return;
		}
				
		System.out.println ("FpkHeaderBuilder: written FPK header file " + "\"" + outputFileName + "\"" + ", " + "with versionXMLLength: " + versionXMLLength + ", " + "with compressedVersionXMLLength: " + compressedVersionXMLLength);
	}
	
	public static void main (String[] argv) {
		if (argv.length != 3) {
			System.err.println ("wrong number of params, usage: \n" + UsageString);
			return;
		}
		
		// Integer.parseInt throws NumberFormatException for non-numeric input, which ends main
		// with a stack trace.
		int versionXMLLength = Integer.parseInt(argv[0]);
		int compressedVersionXMLLength = Integer.parseInt(argv[1]);
		String outputFileName = argv[2];
		
		FpkHeaderBuilder fpkHeaderBuilder = new FpkHeaderBuilder (outputFileName);
		fpkHeaderBuilder.writeFPKFile (versionXMLLength, compressedVersionXMLLength);
		
		
	}
}
