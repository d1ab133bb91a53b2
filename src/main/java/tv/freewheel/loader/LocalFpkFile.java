/*
 * Opens a local fpk package, extracts its version XML and the apk embedded in it, checks the apk
 * against the size and MD5 recorded in that XML, and loads the AdManager class from the apk
 * through a DexClassLoader. If that class is missing, it falls back to a statically linked class
 * in the host app. Every extraction refreshes versionXMLInfo, and the version getters and
 * checkApkIntegrity read that field, so they return null or throw until an extract call has run.
 * The apk goes to a temporary file beside the fpk, which is deleted after each check or load, and
 * a loaded class is cached for later calls.
 */
package tv.freewheel.loader;

import android.app.Activity;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import tv.freewheel.loader.AdManagerLoader.FpkBrokenException;
import tv.freewheel.loader.fpk.FpkParser;
import tv.freewheel.loader.utils.Logger;
import tv.freewheel.loader.utils.VersionXMLInfo;
import tv.freewheel.loader.utils.VersionXMLParser;
import tv.freewheel.loader.utils.VersionXMLParser.IllegalVersionXMLException;

public class LocalFpkFile extends File {
    private static final long serialVersionUID = 267370249776948939L;
    /**
     * Filled by extractVersionInfo and replaced on every extraction; while null, checkApkIntegrity
     * always throws.
     */
    private VersionXMLInfo versionXMLInfo = null;
    /**
     * Cache of the loaded class; stays null after a failed load, so the next call extracts and
     * checks again.
     */
    private Class<?> adManagerClass = null;
    /**
     * Supplies the files directory used for dex output and cleanup, and the class loader used as
     * the parent and as the fallback.
     */
    private Activity hostActivity = null;
    private Logger logger = Logger.getLogger(this);

    /**
     * Picks the dex cache files that clearDexCacheFiles removes; any other file in the files
     * directory that matches the same prefix and suffix is removed too.
     */
    class DEXFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.startsWith("FWAdManager") && name.endsWith(".dex");
        }
    }

    public LocalFpkFile(String path, Activity hostActivity) {
        super(path);
        this.hostActivity = hostActivity;
    }

    /**
     * Extracts the apk from the fpk and verifies its size and checksum.
     *
     * @throws FpkBrokenException if the fpk is broken and should be removed
     */
    protected void checkFpkIntegrity() throws FpkBrokenException {
        // Extraction also reloads versionXMLInfo, which the check below compares against.
        File extractedApkFile = extractVersionInfoAndApkFile();
        try {
            checkApkIntegrity(extractedApkFile);
        }
        finally {
            // Runs even when the check throws, so the temporary apk is never left beside the fpk;
            // the result of delete is not checked.
            extractedApkFile.delete();
        }
    }

    /**
     * 
     * @return Class of tv.freewheel.ad.AdManager if success
     * @throws FpkBrokenException if the fpk is broken or the class cannot be found
     */
    protected Class<?> loadAdManagerClass() throws FpkBrokenException {
        logger.debug("loadAdManagerClass");
        // The check and the load below run only on a first or retried call; once a class is
        // cached, no extraction happens.
        if (adManagerClass == null) {
            File extractedApkFile = extractVersionInfoAndApkFile();
            try {
                checkApkIntegrity(extractedApkFile);
                // Loading happens only after the check passes, so a size or checksum mismatch
                // surfaces as FpkBrokenException before any code is loaded.
                adManagerClass = loadLocalApk(extractedApkFile);
            }
            finally {
                extractedApkFile.delete();
            }
        }

        return adManagerClass;
    }


    /**
     * The boolean from renameTo is discarded, so the caller cannot see a failure; as with any
     * java.io.File, this object keeps naming the old path.
     */
    protected void renameTo(String dst) {
        File destFile = new File(dst);
        renameTo(destFile);
    }

    /**
     * Returns null until an extraction has filled versionXMLInfo.
     */
    protected String getApkVersion() {
        if (versionXMLInfo == null) {
            return null;
        }
        else {
            return versionXMLInfo.apkVersion;
        }
    }

    protected String getApiVersion() {
        if (versionXMLInfo == null) {
            return null;
        }
        else {
            return versionXMLInfo.apiVersion;
        }
    }

    /**
     * Streams the file through a DigestInputStream in 8192-byte reads and returns the digest as 32
     * lowercase hex digits, or null if any exception occurs.
     */
    private String calcApkFileMd5sum(File extractedApkFile) {
        InputStream is = null;
        try {
            is = new FileInputStream(extractedApkFile);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            DigestInputStream digestInputStream = new DigestInputStream(is, digest);
            byte[] buffer = new byte[8192];
            // The loop body is empty because each read feeds the digest as a side effect.
            while (digestInputStream.read(buffer) != -1)
                ; // finish digest
            byte[] md5sum = digest.digest();

            // Signum 1 makes the bytes read as a positive number, and %032x restores leading zeros
            // that BigInteger drops, so a digest whose first byte is 0x00 still gives 32 digits.
            return String.format("%032x", new BigInteger(1, md5sum));
        }
        catch (Exception ex) {
            logger.error("calcApkFileMd5sum failed: " + ex.toString());
        }
        finally {
            try {
                if (is != null)
                    is.close();
            }
            catch (IOException ignored) {
            }
        }

        return null;
    }

    /**
     * The checks run in order: version info present, size equal, MD5 checksum present, digest
     * equal. The first failure throws, so a size mismatch is reported before any hashing.
     */
    protected void checkApkIntegrity(File extractedApkFile) throws FpkBrokenException {
        if (versionXMLInfo != null) {
            VersionXMLInfo vxi = versionXMLInfo;
            logger.debug("checkApkIntegrity: fileSize: " + vxi.fileSize
                    + ", checksum: " + vxi.checksum + ", vxi.checksumAlgorithm: " + vxi.checksumAlgorithm);
            if (extractedApkFile.length() == vxi.fileSize) {
                // Any algorithm other than MD5 is treated the same as a missing checksum.
                if (vxi.checksum != null && vxi.checksumAlgorithm.equals(VersionXMLInfo.CHECKSUM_ALGOR_MD5)) {
                    String md5sum = calcApkFileMd5sum(extractedApkFile);
                    // A null result from calcApkFileMd5sum never matches here, so a hashing
                    // failure becomes FpkBrokenException.
                    if (vxi.checksum.equalsIgnoreCase(md5sum)) {
                        // file ok
                    }
                    else {
                        throw new FpkBrokenException("checkApkIntegrity failed, md5sum: "
                                + md5sum + ", checksum in xml info: " + vxi.checksum);
                    }
                }
                else {
                    throw new FpkBrokenException("checkApkIntegrity: no checksum in vxi");
                }

            }
            else {
                throw new FpkBrokenException("checkApkIntegrity failed, filesize: " + extractedApkFile.length()
                        + ", filesize in xml info: " + vxi.fileSize);
            }

        }
        else {
            throw new FpkBrokenException("checkApkIntegrity failed: no version xml info");
        }

    }


    private void clearDexCacheFiles() {
        FilenameFilter filter = new DEXFilenameFilter();
        // listFiles returns null if the directory cannot be read, and the loop condition handles
        // that.
        File dir = hostActivity.getFilesDir();
        File[] files = dir.listFiles(filter);
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Returns the parser so the caller can save the apk from the same parse; I/O errors and bad
     * XML both become FpkBrokenException carrying this file's path.
     */
    protected FpkParser extractVersionInfo() throws FpkBrokenException {
        try {
            FpkParser fpkParser = new FpkParser(this.getAbsolutePath());
            fpkParser.probeHeader();
            VersionXMLParser vxp = new VersionXMLParser();
            versionXMLInfo = vxp.parse(fpkParser.getVersionXML());

            return fpkParser;
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new FpkBrokenException("extractVersionInfo IOException: "
                    + this.getAbsolutePath() + ", error: " + e.getMessage());
        }
        catch (IllegalVersionXMLException e) {
            throw new FpkBrokenException("extractVersionInfo IllegalVersionXMLException: "
                    + this.getAbsolutePath() + ", error: " + e.getMessage());
        }
    }

    protected File extractVersionInfoAndApkFile() throws FpkBrokenException {

        // For example, /dir/FWAdManager_x.fpk extracts to /dir/FWAdManager_x.fpk.apk, so an
        // earlier extract of the same fpk is overwritten.
        final String extractedApkFilePath = this.getAbsolutePath() + ".apk";
        try {
            File extractedApkFile = new File(extractedApkFilePath);
            FpkParser fpkParser = extractVersionInfo();
            fpkParser.saveApkToFile(extractedApkFilePath);
            return extractedApkFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new FpkBrokenException("extractVersionAndApkFile IOException: "
                    + extractedApkFilePath + ", error: " + e.getMessage());

        }
        catch (FpkBrokenException e) {
            throw new FpkBrokenException("extractVersionAndApkFile FpkBrokenException: "
                    + extractedApkFilePath + ", error: " + e.getMessage());
        }


    }

    private Class<?> loadLocalApk(File extractedApkFile) throws FpkBrokenException {
        logger.debug("Android version:" + Build.VERSION.RELEASE);
        try {
            // Locks on AdManagerLoader.class so one load cannot clear the dex output that another
            // load is writing.
            synchronized (AdManagerLoader.class) {
                clearDexCacheFiles();
                DexClassLoader dexClassLoader =
                        new DexClassLoader(extractedApkFile.getAbsolutePath(), hostActivity
                                .getFilesDir().getAbsolutePath(), null, hostActivity.getClass().getClassLoader());

                // Passing true runs the class's static initializers before it is returned.
                return Class.forName("tv.freewheel.ad.AdManager", true, dexClassLoader);
            }
        }
        catch (ClassNotFoundException e2) {
            // fall back to the statically linked AdManager in the host app
            try {
                // Uses the host's own class loader, so this path needs nothing from the extracted
                // apk.
                Class<?> localAdManagerClass =
                        Class.forName("tv.freewheel.staticlib.ad.AdManager", true, hostActivity
                                .getClass().getClassLoader());
                logger.info("load AdManager from static linked lib");
                return localAdManagerClass;
            }
            catch (ClassNotFoundException e1) {
                // Reports both lookup failures, from the apk and from the host app.
                throw new FpkBrokenException("AdManager Class not found in apk file: "
                        + extractedApkFile.getAbsolutePath()
                        + ", error: " + e2.getMessage() + " and " + e1.getMessage());
            }
        }
        finally {
            // Runs on every exit, whether the load succeeded, fell back or threw.
            clearDexCacheFiles();
        }
    }

}
