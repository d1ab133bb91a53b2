/*
 * Process-wide crash handler installed by AdManagerLoader: when a crash's stack trace points into
 * tv.freewheel classes, it deletes the downloaded fpk and marks the current fpk version bad so the
 * next load uses the built-in one, then passes every crash on to the previous default handler.
 */
package tv.freewheel.loader;

import tv.freewheel.loader.utils.Logger;

class FWUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Logger logger = Logger.getLogger(this);

    private AdManagerLoader loader;

    public FWUncaughtExceptionHandler(AdManagerLoader loader) {
        this.loader = loader;
    }

    public void uncaughtException(Thread t, Throwable e) {

        if (isFreeWheelException(e)) {
            logger.warn("A FreeWheel related exception happened: ");
            e.printStackTrace();
            // Cleanup failures are caught so the crash still reaches the previous handler.
            try {
                this.loader.deleteDownloadedFpk();
                this.loader.markCurrentFpkBad();
            } catch (Throwable t2) {
                logger.warn("FreeWheel uncaughtException failed: ");
                t2.printStackTrace();
            }
        }

        if (AdManagerLoader.defaultUEH != null) {
            AdManagerLoader.defaultUEH.uncaughtException(t, e);
        }
    }

    /**
     * Checks only the direct cause, or the exception itself when there is none. Frames are scanned
     * from the top and the first match decides: for frames [tv.freewheel.X, junit.framework.Y],
     * the result is true.
     */
    private boolean isFreeWheelException(Throwable e) {

        e.printStackTrace();
        Throwable rootException = e.getCause();
        if (rootException == null) {
            rootException = e;
        }

        StackTraceElement[] steArray = rootException.getStackTrace();

        if (steArray != null && steArray.length > 0) {
            for (int i = 0; i < steArray.length; i++) {
                StackTraceElement ste = steArray[i];
                String steClassName = ste.getClassName();

                // exceptions raised under junit don't count, so the downloaded
                // fpk is not deleted
                if (steClassName.startsWith("junit.framework")) {
                    return false;
                }

                if (steClassName.startsWith("tv.freewheel")) {
                    return true;
                }
            }
        }

        return false;
    }
}
