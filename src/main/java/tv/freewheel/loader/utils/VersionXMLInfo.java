/*
 * Holds the fields read from a version XML; fileSize stays 0 when the XML has none.
 */
package tv.freewheel.loader.utils;

public class VersionXMLInfo {
	public static final String CHECKSUM_ALGOR_MD5 = "MD5";
	public String checksum = null;
	public String checksumAlgorithm;
	public int fileSize;
	public String apkVersion;
	public String apiVersion;
}
