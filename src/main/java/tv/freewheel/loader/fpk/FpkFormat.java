/*
 * Holds the FPK format version numbers and the byte size of a version 1 header.
 */
package tv.freewheel.loader.fpk;

public class FpkFormat {
	public static final int FPK_VERSION_V1 = 1;
	public static final int FPK_VERSION_V2 = 2;
	public static final int FPK_HEADER_SIZE_V1 = 5;
}
