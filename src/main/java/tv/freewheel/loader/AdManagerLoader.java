/*
 * Loads an ad manager implementation from an fpk package file on a background thread and reports
 * each outcome to the caller's Handlers. loadAdManager starts a thread that, under a class-wide
 * lock, picks one source: a local path copied into the downloaded-file slot, a previously
 * downloaded fpk, or the fpk copied out of the app's assets. The result is kept in the static
 * adManagerBuilder, which newAdManager reads. When a remote URL was given, each load report starts
 * a downloader, and onFpkDownloadComplete verifies the new fpk or loads it into
 * upgradedAdManagerBuilder. Shared preferences keep a bad fpk version and the last loader version,
 * so crashing or stale downloads are dropped on the next load.
 */
package tv.freewheel.loader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IAdManagerLoader;
import tv.freewheel.loader.utils.AdManagerBuilder;
import tv.freewheel.loader.utils.Logger;

/**
 * This class implements IAdManagerLoader. It's the first class that client will
 * use to initialize IAdManager.
 * <p>
 * It's not safe to call AdManagerLoader from different threads, since it only
 * creates one Handler instance for background thread to communicate with UI
 * thread, that will lead to onAdManagerLoadedHandler/onAdManagerUpgradedHandler
 * object shared by all threads, and will conflict with each other.
 */
public class AdManagerLoader implements IAdManagerLoader {


    ////////////////////////////////////////////////
    // UncaughtExceptionHandler
    ////////////////////////////////////////////////

    protected static Thread.UncaughtExceptionHandler defaultUEH = null;
    /**
     * Both handlers are static, so only the first loader instance records the previous default and
     * creates the custom one; FWUncaughtExceptionHandler forwards every crash to defaultUEH.
     */
    protected static Thread.UncaughtExceptionHandler customUEH = null;


    ////////////////////////////////////////////////
    // Version
    ////////////////////////////////////////////////

    private static String mockVersion = null;

    /**
     * The value is saved by saveCurrentLoaderVersion and compared by isLoaderUpgraded, so changing
     * this literal makes the next load discard any downloaded fpk.
     */
    public final String getVersion() {
        if (mockVersion == null) {
            return "4.3.1-r7322-1110250856";
        }
        else {
            return mockVersion;
        }
    }

    /**
     * Static, so the override affects every loader instance until clearMockVersion runs.
     */
    protected static void setMockVersion(String version) {
        mockVersion = version;
    }

    protected static void clearMockVersion() {
        mockVersion = null;
    }

    /**
     * When non-null, getBuiltInFpkPath returns this instead of the path under fpkSaveDir; static
     * like mockVersion.
     */
    private static String mockBuiltInFpkPath = null;


    ////////////////////////////////////////////////
    // preferences
    ////////////////////////////////////////////////

    public final static String ADMANAGER_LOADER_PREFS_NAME = "tv.freewheel.loader";
    /**
     * Holds the apk version of an fpk recorded by markCurrentFpkBad; a missing key reads back as
     * an empty string.
     */
    public final static String BAD_ADMANAGER_VERSION = "badAdManagerVersion";
    public static final String PREVIOUS_LOADER_VERSION = "previousLoaderVersion";


    ////////////////////////////////////////////////
    // files / directories
    ////////////////////////////////////////////////

    private final static String DOWNLOAD_ADMANAGER_DIR = "freewheel";

    /**
     * Name of the fpk inside the app's assets; the two paths below are file names appended to
     * fpkSaveDir.
     */
    protected final static String IN_ASSET_ADMANAGER_NAME = "AdManager.fpk";
    protected final static String BUILT_IN_ADMANAGER_PATH = "FWAdManager_builtin.fpk";
    protected final static String DOWNLOADED_ADMANAGER_PATH = "FWAdManager_downloaded.fpk";

    private Activity hostActivity = null;

    private long startLoadTimeMillis;
    private long startLoadCPUTimeMillis;

    // fpkSaveDir is private data store dir of the host app, not the public
    // sdcard
    protected volatile static AdManagerBuilder adManagerBuilder = null;
    /**
     * Filled only by loadUpgradedFpkFile and kept apart from adManagerBuilder, so loading an
     * upgrade never disturbs the ad manager already in use.
     */
    protected volatile static AdManagerBuilder upgradedAdManagerBuilder = null;
    /**
     * Ends with "/" so the fpk file names can be appended directly.
     */
    protected String fpkSaveDir = null;
    private Logger logger = null;
    /**
     * Set only by loads that pass an http or https URL; once set, every later load report starts
     * or updates the downloader.
     */
    private String latestAdManagerUrl;


    ////////////////////////////////////////////////
    // exceptions
    ////////////////////////////////////////////////

    protected final static class FpkNotFoundException extends Exception {
        /**
         * Raised when an fpk cannot be copied into place or read; the load paths convert it to
         * FpkBrokenException, so callers see only that type.
         */
        private static final long serialVersionUID = 267370249776948949L;

        public FpkNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Raised when an fpk cannot be loaded or instantiated, and also thrown on purpose in
     * loadDownloadedOrBuiltInFpk to fall back to the built-in fpk.
     */
    public static final class FpkBrokenException extends Exception {
        private static final long serialVersionUID = 267370249776948948L;

        public FpkBrokenException(String msg) {
            super(msg);
        }
    }


    ////////////////////////////////////////////////
    // handlers
    ////////////////////////////////////////////////

    protected final static Handler defaultNoopHandler = new Handler() {
        // Does nothing. onFpkDownloadComplete compares identity with defaultNoopHandler to decide
        // whether an upgrade is only verified or also loaded.
        public void handleMessage(Message msg) {
        }
    };

    protected Handler onAdManagerLoadedHandler = defaultNoopHandler;
    protected Handler onAdManagerUpgradedHandler = defaultNoopHandler;

    /**
     * Installs the custom handler only when the current default is not already one, so building
     * several loaders never chains the handler onto itself.
     */
    public AdManagerLoader(Activity hostActivity) {

        this.hostActivity = hostActivity;

        File adManagerDir = hostActivity.getDir(DOWNLOAD_ADMANAGER_DIR, Context.MODE_PRIVATE);
        fpkSaveDir = adManagerDir.getAbsolutePath() + "/";
        logger = Logger.getLogger(this);

        if (defaultUEH == null) {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        if (customUEH == null) {
            customUEH = new FWUncaughtExceptionHandler(this);
        }
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof FWUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(customUEH);
        }
    }

    /**
     * Called from the uncaught-exception handler so the next load cannot pick up a downloaded fpk
     * that just crashed.
     */
    protected void deleteDownloadedFpk() {
        new File(getDownloadedFpkPath()).delete();
    }

    ////////////////////////////////////////////////
    // Preferences (saved under
    // /data/data/<packge>/shared_prefs/<preference name>.xml)
    ////////////////////////////////////////////////

    private SharedPreferences getSharedPreferences() {
        return hostActivity.getSharedPreferences(ADMANAGER_LOADER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when no builder is loaded. loadDownloadedOrBuiltInFpk later rejects any
     * downloaded file whose apk version matches the stored value.
     */
    protected void markCurrentFpkBad() {

        if (adManagerBuilder == null) {
            logger.warn("markCurrentFpkBad(): adManagerBuilder is null");
            return;
        }
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BAD_ADMANAGER_VERSION, adManagerBuilder.apkVersionString);
        editor.commit();
    }

    /**
     * Writes an empty string rather than removing the key; getBadFpkVersion returns the same empty
     * string for a missing key.
     */
    protected void clearBadFpkVersion() {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BAD_ADMANAGER_VERSION, "");
        editor.commit();
    }

    protected String getBadFpkVersion() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getString(BAD_ADMANAGER_VERSION, "");
    }

    /**
     * stores the current loader version, so the next load can tell whether the
     * loader has been upgraded.
     */
    protected void saveCurrentLoaderVersion() {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREVIOUS_LOADER_VERSION, getVersion());
        editor.commit();
    }

    /**
     * Returns null when nothing has been saved; isLoaderUpgraded treats that as an upgrade.
     */
    private String getPreviousLoaderVersion() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getString(PREVIOUS_LOADER_VERSION, null);
    }

    /**
     * if previous version equals current version, the loader is not upgraded.
     * Return false in this case. Otherwise (including when no previous version
     * is saved) return true.
     * 
     * @return true if previous version of Loader is missing or different with
     *         current version.
     */
    private boolean isLoaderUpgraded() {
        // For example, on a first run nothing is saved, so this returns true; if the saved value
        // equals getVersion(), it returns false.
        String previousLoaderVersion = getPreviousLoaderVersion();

        logger.debug("previous AdManagerLoader version is: " + previousLoaderVersion + ", current: " + getVersion());
        if (previousLoaderVersion != null) {
            boolean versionNotChanged = previousLoaderVersion.equals(getVersion());
            if (versionNotChanged) {
                return false;
            }
        }
        return true;
    }


    ////////////////////////////////////////////////
    // onUpgradedHandler
    ////////////////////////////////////////////////

    private void sendOnUpgradedMessage(boolean success, String stringMessage) {

        // Sends what 0 with the "success" and "message" keys; when no upgrade handler was given,
        // the no-op handler swallows it.
        Message msg = onAdManagerUpgradedHandler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        bundle.putString("message", stringMessage);
        msg.setData(bundle);

        msg.what = 0;
        onAdManagerUpgradedHandler.sendMessage(msg);
    }

    protected final Handler onFpkDownloadComplete = new Handler() {

        // The downloader reports CODE, MSG, FILENAME and ADMANAGER_URL. A missing CODE or any CODE
        // other than "OK" ends here; the caller hears about it only when MSG is present.
        public void handleMessage(Message msg) {

            String code = msg.getData().getString("CODE");
            String downloaderMsg = msg.getData().getString("MSG");

            if (code == null) {
                logger.error("onFpkDownloadComplete: no CODE in return message!");
                if (downloaderMsg != null) {
                    sendOnUpgradedMessage(false, downloaderMsg);
                }
                return;
            }
            else if (!code.equals("OK")) {
                logger.error("onFpkDownloadComplete: download failed, code: " + code);
                if (downloaderMsg != null) {
                    sendOnUpgradedMessage(false, downloaderMsg);
                }
                return;
            }

            String tmpFilePath = msg.getData().getString("FILENAME");
            String url = msg.getData().getString("ADMANAGER_URL");
            logger.debug("got tmp downloaded FileName: " + tmpFilePath + ", adManagerUrl: " + url);

            String downloadedFileName = getDownloadedFpkPath();
            LocalFpkFile tmpFpkFile = getLocalFpkFileInstance(tmpFilePath);

            try {
                // Without a caller-supplied upgrade handler, the file is only integrity-checked
                // and moved into the downloaded slot, where the next loadAdManager picks it up.
                if (onAdManagerUpgradedHandler == defaultNoopHandler) {
                    // without an upgrade handler, only verify the file, don't
                    // load it
                    logger.debug("no onAdManagerUpgradedHandler assigned, just check file integrity");
                    tmpFpkFile.checkFpkIntegrity();
                    tmpFpkFile.renameTo(downloadedFileName);
                }
                else {
                    // Loading comes before the rename, so an fpk that throws FpkBrokenException
                    // never takes the downloaded slot and the earlier download stays in place.
                    loadUpgradedFpkFile(tmpFpkFile);
                    tmpFpkFile.renameTo(downloadedFileName);
                    sendOnUpgradedMessage(true, "load upgraded AdManager successfully");
                }
            } catch (FpkBrokenException e) {
                String errorMsg = "download fpk file failed: " + e.toString();
                sendOnUpgradedMessage(false, errorMsg);
                logger.error(errorMsg);
            } finally {
                // Runs after the success and failure paths alike, so the temporary download is not
                // left behind when verification fails.
                tmpFpkFile.delete();
            }
        }
    };


    ////////////////////////////////////////////////
    // loadAdManager
    ////////////////////////////////////////////////

    protected void copyAssetFile(String assetName, String dst) throws IOException {
        // The opened asset stream is closed inside copyFileInputStream.
        InputStream assetStream = hostActivity.getAssets().open(assetName);
        copyFileInputStream(assetStream, dst);
    }

    /**
     * Overwrites dst in 1024-byte chunks until read returns 0 or -1, and closes the given input
     * stream as well, so callers hand over ownership of it.
     */
    protected static void copyFileInputStream(InputStream is, String dst) throws IOException {

        OutputStream os = null;

        try {
            os = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
        } finally {
            if (is != null) {
                is.close();
            }

            if (os != null) {
                os.close();
            }
        }
    }

    protected String getBuiltInFpkPath() {
        if (mockBuiltInFpkPath != null) {
            return mockBuiltInFpkPath;
        }
        return fpkSaveDir + BUILT_IN_ADMANAGER_PATH;
    }

    protected void setMockBuiltInFpkPath(String mockPath) {
        mockBuiltInFpkPath = mockPath;
    }

    protected void clearMockBuiltInFpkPath() {
        mockBuiltInFpkPath = null;
    }

    /**
     * The asset is copied out again on every call, overwriting the earlier copy. A missing asset
     * or an unreadable copy raises FpkNotFoundException; a fpk that fails to load raises
     * FpkBrokenException.
     */
    protected void loadBuiltInFpk() throws FpkBrokenException, FpkNotFoundException {

        String builtInFpkPath = getBuiltInFpkPath();
        LocalFpkFile builtInFpkFile = getLocalFpkFileInstance(builtInFpkPath);

        logger.debug("copying out " + IN_ASSET_ADMANAGER_NAME + " from asset");
        try {
            copyAssetFile(IN_ASSET_ADMANAGER_NAME, builtInFpkPath);
        } catch (IOException e) {
            throw new FpkNotFoundException("loadBuiltInFpk failed: " + e.toString());
        }
        if (!builtInFpkFile.exists() || !builtInFpkFile.canRead()) {
            throw new FpkNotFoundException("loadBuiltInFpk failed: " + builtInFpkPath);
        }

        loadLocalFpkFile(builtInFpkFile);
    }

    private void loadUpgradedFpkFile(LocalFpkFile fpkFile) throws FpkBrokenException {

        // The class is loaded outside the lock; only publishing the new builder is synchronized.
        // No instance is created here, unlike in preloadLocalFpkFile.
        Class<?> adManagerClass = fpkFile.loadAdManagerClass();

        synchronized (this) {
            upgradedAdManagerBuilder = new AdManagerBuilder(adManagerClass, fpkFile.getApiVersion(),
                    fpkFile.getApkVersion(), this.hostActivity);
        }
    }


    // does not send the loaded message; callers do that
    private void preloadLocalFpkFile(LocalFpkFile fpkFile) throws FpkBrokenException {
        // The builder is published before its first newAdManager call so that markCurrentFpkBad
        // can read its version if that call fails; the builder is then cleared and the exception
        // rethrown.
        if (adManagerBuilder == null) {
            Class<?> adManagerClass = fpkFile.loadAdManagerClass();

            AdManagerBuilder builder = new AdManagerBuilder(adManagerClass, fpkFile.getApiVersion(),
                    fpkFile.getApkVersion(), this.hostActivity);

            adManagerBuilder = builder;
            try {
                builder.newAdManager();
            } catch (FpkBrokenException e) {
                markCurrentFpkBad();
                adManagerBuilder = null;
                throw e;
            }
        }
        else {
            logger.warn("adManagerBuilder already initialized, version: " + adManagerBuilder.apkVersionString);
        }
    }

    private void loadLocalFpkFile(LocalFpkFile fpkFile) throws FpkBrokenException {
        // Loading and reporting happen under one lock, so the success message always follows a
        // completed preload.
        synchronized (this) {
            preloadLocalFpkFile(fpkFile);
            logger.debug("loaded: " + fpkFile.getPath());
            sendOnloadedMessage(true);
        }
    }

    private void sendOnloadedMessage(boolean success) {

        // Only the message text depends on success; the downloader is started for failed loads
        // too.
        if (success) {
            sendOnloadedMessage(success, "AdManager Successfully Loaded");
        }
        else {
            sendOnloadedMessage(success, "AdManager Load Failed");
        }
        // A URL is recorded only for remote loads, so local-path and null-URL loads never start
        // the downloader.
        if (latestAdManagerUrl != null) {
            startFpkDownloader(latestAdManagerUrl);
        }
    }

    private void sendOnloadedMessage(boolean success, String stringMessage) {

        // Both intervals run from the values taken in loadAdManager, in milliseconds of wall-clock
        // and process CPU time.
        long totalLoadTime = SystemClock.elapsedRealtime() - startLoadTimeMillis;
        long totalLoadCPUTime = android.os.Process.getElapsedCpuTime() - startLoadCPUTimeMillis;

        Message msg = onAdManagerLoadedHandler.obtainMessage();
        msg.what = 0;

        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        bundle.putString("message", stringMessage);
        bundle.putLong("totalLoadTime", totalLoadTime);
        bundle.putLong("totalLoadCPUTime", totalLoadCPUTime);
        msg.setData(bundle);

        logger.debug("totalLoadTime: " + totalLoadTime + "ms" + ", handler: " + onAdManagerLoadedHandler.toString()
                + ", noopHandler: " + defaultNoopHandler.toString());
        onAdManagerLoadedHandler.sendMessage(msg);
    }

    /**
     * Protected factory so every LocalFpkFile is created in one place that a subclass can replace.
     */
    protected LocalFpkFile getLocalFpkFileInstance(String path) {
        return new LocalFpkFile(path, this.hostActivity);
    }

    protected String getDownloadedFpkPath() {
        return fpkSaveDir + DOWNLOADED_ADMANAGER_PATH;
    }

    /**
     * When this function returns, means there will definitely be an
     * adManagerBuilder successfully loaded. Otherwise, will throw exception.
     * 
     * @throws FpkBrokenException
     */
    protected void loadDownloadedOrBuiltInFpk() throws FpkBrokenException {

        // Checks run in this order: loader upgraded, preload, bad version. Any FpkBrokenException
        // deletes the downloaded file, resets the builder and loads the built-in fpk instead.
        String downloadedFpkPath = getDownloadedFpkPath();
        LocalFpkFile downloadedFpkFile = getLocalFpkFileInstance(downloadedFpkPath);

        if (downloadedFpkFile.exists() && downloadedFpkFile.canRead()) {

            try {

                // If the saved loader version differs from getVersion(), the download belongs to
                // an older loader and is dropped. loadAdManager saves the version afterwards, so
                // only the first load after an upgrade takes this branch.
                if (isLoaderUpgraded()) {
                    downloadedFpkFile.delete();
                    throw new FpkBrokenException(
                            "AdManagerLoader upgraded, drop stale downloaded file, use built-in instead");
                }

                synchronized (this) {

                    // Preloading sets adManagerBuilder; if the bad-version check below then
                    // throws, the catch block resets it.
                    this.preloadLocalFpkFile(downloadedFpkFile); // may throw
                    // FpkBrokenException

                    String badFpkVersion = getBadFpkVersion();
                    logger.debug("downloadedFpkFile.getApkVersion(): " + downloadedFpkFile.getApkVersion()
                            + ", badFpkVersion: " + badFpkVersion);
                    // A downloaded fpk with the same apk version as one that crashed earlier is
                    // rejected even though it loaded.
                    if (downloadedFpkFile.getApkVersion().equals(badFpkVersion)) {
                        downloadedFpkFile.delete();
                        throw new FpkBrokenException("downloaded file marked bad, drop it and use built-in");
                    }

                    logger.debug("loaded: " + downloadedFpkFile.getPath());
                    sendOnloadedMessage(true);
                }
            } catch (FpkBrokenException e) {

                logger.error("load downloaded fpk failed: " + e.toString() + ", fall back to built-in");
                downloadedFpkFile.delete();
                // The reset is required because preloadLocalFpkFile skips loading while any
                // builder is set, so the built-in fpk would otherwise be ignored.
                resetAdManagerBuilder();

                try {
                    loadBuiltInFpk();// may throw FpkNotFoundException
                    // or FpkBrokenException

                } catch (FpkNotFoundException e1) {

                    // A missing built-in fpk is converted so callers only ever see
                    // FpkBrokenException.
                    throw new FpkBrokenException("load built-in fpk also failed" + e1.toString());
                }
            }
        }
        else {
            logger.debug("no downloaded file yet, use built-in fpk file");
            try {
                loadBuiltInFpk();// only throw FpkNotFoundException will fall
                // here
            } catch (FpkNotFoundException e) {
                logger.error("loadBuiltInFpk failed: " + e.toString());
                throw new FpkBrokenException("load built-in fpk failed" + e.toString());
            }
        }
    }


    private void startFpkDownloader(String latestAdManagerUrl) {
        // If the downloader thread is already running, only its URL is changed, so repeated loads
        // never start a second thread.
        RemoteFpkDownloader downloader = RemoteFpkDownloader.getInstance(latestAdManagerUrl, fpkSaveDir,
                onFpkDownloadComplete);
        if (!downloader.isAlive()) {
            logger.debug("RemoteFpkDownloader starting ...");
            downloader.start();
        }
        else {
            logger.debug("RemoteFpkDownloader already started");
            downloader.updateFpkUrl(latestAdManagerUrl);
        }
    }

    /**
     * latestAdManagerUrl: the url (could also be http style url, in case of the
     * cloud servers) of the latest fpk file. if null, then
     * adManagerBuilder.newAdManager() will use built-in fpk.
     * 
     * @throws FpkNotFoundException
     */
    private void loadAdManagerSync(String latestAdManagerUrl, Handler onAdManagerLoadedHandler,
            Handler onAdManagerUpgradedHandler) throws FpkBrokenException, FpkNotFoundException {

        logger.debug("loadAdManager: try to load fpk: " + latestAdManagerUrl + ", adManagerBuilder: "
                + adManagerBuilder);

        // These instance fields are overwritten on every call; the callbacks always go to the
        // handlers of the latest load.
        this.onAdManagerLoadedHandler = onAdManagerLoadedHandler;
        this.onAdManagerUpgradedHandler = onAdManagerUpgradedHandler;

        if (latestAdManagerUrl != null && !latestAdManagerUrl.endsWith(".fpk")) {
            throw new FpkBrokenException("invalid url: should have .fpk suffix");
        }

        // latestAdManagerUrl starting with "/" indicates a local file
        if (latestAdManagerUrl != null && latestAdManagerUrl.startsWith("/")) {

            String downloadedFpkPath = getDownloadedFpkPath();
            // A local path forces a reload: the active builder is dropped, the file replaces the
            // downloaded fpk, and it goes through the same loader-version and bad-version checks
            // as a real download.
            resetAdManagerBuilder();

            // emulate downloaded fpk by copying the given fpk to correct
            // downloaded location
            logger.error("copying file: " + latestAdManagerUrl + " as downloaded file");
            try {
                FileInputStream fis = new FileInputStream(latestAdManagerUrl);
                copyFileInputStream(fis, downloadedFpkPath);
            } catch (FileNotFoundException e) {
                throw new FpkNotFoundException(e.getMessage());
            } catch (IOException e) {
                // A copy failure is reported as a failed load and returns without recording a URL.
                sendOnloadedMessage(false);
                e.printStackTrace();
                return; // no need to start downloader again
            }
            loadDownloadedOrBuiltInFpk();
            return;
        }
        else if (latestAdManagerUrl != null && !latestAdManagerUrl.startsWith("http://")
                && !latestAdManagerUrl.startsWith("https://")) {
            throw new FpkBrokenException("not supported fpk location schema: " + latestAdManagerUrl);
        }

        // A builder loaded by an earlier call is reused: only the URL is recorded and success
        // reported, which also starts the downloader.
        if (adManagerBuilder == null) {

            // A null URL loads the built-in fpk directly and ignores any downloaded file.
            if (latestAdManagerUrl == null) {
                try {
                    loadBuiltInFpk();
                } catch (FpkNotFoundException e) {
                    throw new FpkBrokenException("built-in fpk not available: " + e.toString());
                }
            }
            else {
                this.latestAdManagerUrl = latestAdManagerUrl;
                loadDownloadedOrBuiltInFpk();
            }
        }
        else {
            // an adManagerBuilder is already loaded
            this.latestAdManagerUrl = latestAdManagerUrl;
            sendOnloadedMessage(true);
        }
    }

    public void loadAdManager(final String latestAdManagerUrl, final Handler onAdManagerLoadedHandler,
            final Handler onAdManagerUpgradedHandler) {

        // Timing starts on the caller's thread. The work then runs on a new thread that holds the
        // class lock, because the builders are static and shared by every instance. Any Throwable
        // becomes a failed load message, and the loader version is saved in every case.
        startLoadTimeMillis = SystemClock.elapsedRealtime();
        startLoadCPUTimeMillis = android.os.Process.getElapsedCpuTime();
        new Thread() {
            public void run() {
                try {
                    synchronized (AdManagerLoader.class) {
                        loadAdManagerSync(latestAdManagerUrl, onAdManagerLoadedHandler, onAdManagerUpgradedHandler);
                    }
                } catch (Throwable e) {
                    String msg = "Load AdManager Failed: " + e.toString();
                    logger.error(msg);
                    sendOnloadedMessage(false, msg);
                } finally {
                    saveCurrentLoaderVersion();
                }
            }
        }.start();
    }

    public void loadAdManager(String latestAdManagerUrl, Handler onAdManagerLoadedHandler) {
        // Uses the no-op upgrade handler, so downloaded upgrades are only verified and kept for
        // the next load.
        loadAdManager(latestAdManagerUrl, onAdManagerLoadedHandler, defaultNoopHandler);
    }

    public void loadAdManager(Handler onAdManagerLoadedHandler) {
        loadAdManager(null, onAdManagerLoadedHandler, defaultNoopHandler);
    }

    public IAdManager newAdManager() {
        // Returns null when nothing is loaded or instance creation fails; the builder is static,
        // so any loader instance can create ad managers after a load.
        if (adManagerBuilder == null) {
            return null;
        }
        try {
            return adManagerBuilder.newAdManager();
        } catch (FpkBrokenException e) {
            return null;
        }
    }

    public IAdManager newUpgradedAdManager() {
        // Stays null until a download completes while a caller-supplied upgrade handler is set.
        if (upgradedAdManagerBuilder == null) {
            return null;
        }
        try {
            return upgradedAdManagerBuilder.newAdManager();
        } catch (FpkBrokenException e) {
            return null;
        }
    }

    /**
     * reset the singleton builder.
     */
    protected void resetAdManagerBuilder() {
        // The builder's own instance is reset before the reference is dropped, so the next load
        // starts from an empty builder.
        if (adManagerBuilder != null) {
            adManagerBuilder.resetAdManagerInstance();
            adManagerBuilder = null;
        }
    }
}
