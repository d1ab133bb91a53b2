/*
 * Background singleton thread that checks an fpk source every 15 minutes. It compares the remote
 * apk version with the one AdManagerLoader has loaded and downloads the fpk when they differ. Each
 * result goes to a Handler as a Message whose Bundle holds CODE, MSG, FILENAME and ADMANAGER_URL.
 * newFpkAvailable stores the parser that downloadFpk then saves from, so the two must run in that
 * order. After a successful download the thread clears the singleton and ends.
 */
package tv.freewheel.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import tv.freewheel.loader.AdManagerLoader.FpkBrokenException;
import tv.freewheel.loader.fpk.FpkParser;
import tv.freewheel.loader.utils.Logger;
import tv.freewheel.loader.utils.VersionXMLInfo;
import tv.freewheel.loader.utils.VersionXMLParser;
import tv.freewheel.loader.utils.VersionXMLParser.IllegalVersionXMLException;

public class RemoteFpkDownloader extends Thread {
    /**
     * 15 * 60 * 1000 = 900000 ms between checks.
     */
    private final static int DOWNLOADER_CHECK_UPDATE_INTERVAL = 15 * 60 * 1000;// 15 mins
    private static volatile RemoteFpkDownloader instance = null;
    /**
     * Volatile because updateFpkUrl writes it from another thread while run reads it.
     */
    private volatile String fpkUrl;
    private Handler onCompleteHandler;
    private String fpkSaveDir = null;
    private Logger logger = null;
    /**
     * Set by newFpkAvailable and read by downloadFpk; it holds the parse from the most recent
     * check.
     */
    private FpkParser fpkParser = null;

    /**
     * Only the first call's arguments take effect; later calls return the existing thread and
     * ignore theirs. The thread is not started here.
     */
    static public RemoteFpkDownloader getInstance(String url, String saveDir,
            Handler onCompleteHandler) {
        if (instance == null) {
            instance = new RemoteFpkDownloader(url, saveDir, onCompleteHandler);
        }

        return instance;
    }

    /**
     * The interrupt wakes run from its sleep so the new URL is checked at once; if run is not
     * sleeping, the interrupt flag makes the next sleep throw immediately.
     */
    public void updateFpkUrl(String url) {
        fpkUrl = url;
        interrupt();
    }

    @Override
    public void run() {
        do {
            try {
                // Any Throwable from the version check, including FpkBrokenException, is reported
                // as ERROR and the loop continues.
                if (newFpkAvailable()) {
                    try {
                        String savedfilePath = downloadFpk();
                        sendCallBack("OK", savedfilePath, fpkUrl, "");
                        logger.debug("download fpk successfully, downloader exit");
                        // The singleton is cleared because a finished Thread cannot be restarted,
                        // so the next getInstance builds a new one.
                        instance = null;
                        return;
                    }
                    catch (IOException e) {
                        // After a failed download the loop sleeps and then checks and downloads
                        // again.
                        logger.error("create File or HTTP Get failed, exception: " + e.getMessage());
                        sendCallBack("ERROR", null, fpkUrl, "downloadFpk failed: "
                                + e.getMessage());
                    }
                }
            }
            catch (Throwable e) {
                sendCallBack("ERROR", null, fpkUrl, "check newFpkAvailable failed: "
                        + e.getMessage());
            }

            // sleep and wait for next round of iteration
            try {
                // Also reached when there is no new version or after an error.
                sleep(DOWNLOADER_CHECK_UPDATE_INTERVAL);
            }
            catch (InterruptedException e) {
                // The interrupt is swallowed and the loop goes straight to the next check.
                logger.debug("RemoteFpkDownloader interrupted, will continue the loop");
            }
        } while (true);
    }



    private RemoteFpkDownloader(String url, String saveDir, Handler onCompleteHandler) {
        updateFpkUrl(url);
        this.onCompleteHandler = onCompleteHandler;
        fpkSaveDir = saveDir;
        logger = Logger.getLogger(this);
    }

    /**
     * On success errorMsg is empty; on error fileName is null.
     */
    private void sendCallBack(String returnCode, String fileName, String url, String errorMsg) {
        // Checked only when assertions are enabled.
        assert (returnCode.equals("OK") || returnCode.equals("ERROR"));
        Message msg = onCompleteHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("CODE", returnCode);
        bundle.putString("MSG", errorMsg);
        bundle.putString("FILENAME", fileName);
        bundle.putString("ADMANAGER_URL", url);
        msg.setData(bundle);

        onCompleteHandler.sendMessage(msg);
    }

    private String downloadFpk() throws IOException {

        // A random UUID gives every download a new file name, so earlier downloads are never
        // overwritten.
        String fileName = "FWAdManager_" + UUID.randomUUID() + ".fpk";
        // The directory is joined without a separator, so saveDir needs a trailing one:
        // "/data/fpk/" + "FWAdManager_x.fpk".
        String filePath = fpkSaveDir + fileName;
        File fpkFile = new File(filePath);
        try {
            fpkFile.createNewFile();
            fpkParser.saveFpkToFile(filePath);
            return filePath;
        }
        catch (IOException e) {

            // Removes the partial file before rethrowing, so failed downloads leave nothing
            // behind.
            fpkFile.delete();
            throw e;
        }
    }

    /**
     * 
     * @return true if the remote fpk's apk version differs from the loaded one
     * @throws FpkBrokenException if the remote fpk cannot be parsed
     */
    private boolean newFpkAvailable() throws FpkBrokenException {
        try {
            try {
                // The string is tried as a URL first; if it is malformed, it is opened as a local
                // path instead.
                URL url = new URL(fpkUrl);
                fpkParser = new FpkParser(url);
            }
            catch (MalformedURLException e1) {
                fpkParser = new FpkParser(fpkUrl);
            }
            fpkParser.probeHeader();
        }
        catch (IOException e0) {
            String errorMsg = "parse fpk failed, , error:" + e0.toString();
            logger.error(errorMsg);
            throw new FpkBrokenException(errorMsg);
        }

        String localVersionString = null;
        // The version of an upgraded AdManager takes precedence over the one loaded at first.
        if (AdManagerLoader.upgradedAdManagerBuilder != null)
            localVersionString = AdManagerLoader.upgradedAdManagerBuilder.apkVersionString;
        else if (AdManagerLoader.adManagerBuilder != null)
            localVersionString = AdManagerLoader.adManagerBuilder.apkVersionString;

        VersionXMLParser vxp = new VersionXMLParser();
        try {
            VersionXMLInfo vxi = vxp.parse(fpkParser.getVersionXML());
            logger.debug("newFpkAvailable(): local apk version is: " + localVersionString
                    + ", remote apk version: " + vxi.apkVersion);
            if (localVersionString == null) {
                if (vxi.apkVersion != null) {
                    logger.error("remote not null, local apk version is null, force upgrade");
                    return true; // always upgrade if loaded version is null
                }
                else {
                    logger.error("remote is null, local apk version is null, do not upgrade");
                    return false; // remote fpk version is also null, do nothing
                }
            }
            else {
                if (vxi.apkVersion == null) {
                    logger.error("remote fpk version is: null, local apk version is: "
                            + localVersionString + ", do not upgrade");
                    return false;
                }
                else if (vxi.apkVersion.equals(localVersionString)) {
                    return false;
                }
                else {
                    logger.debug("remote fpk is not equal to local, download it");
                    return true;
                }
            }

        }
        catch (IllegalVersionXMLException e) {
            logger.error(e.getMessage());

            throw new FpkBrokenException(e.getMessage());
        }
    }
}
