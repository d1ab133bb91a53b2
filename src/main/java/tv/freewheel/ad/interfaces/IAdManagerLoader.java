/*
 * Host-facing contract: start an asynchronous load that reports through handlers, then build ad
 * managers from the loaded or upgraded code.
 */
package tv.freewheel.ad.interfaces;

import android.os.Handler;

/**
 * The calls a host app makes on the loader of the ad manager.
 */
public interface IAdManagerLoader {
    String getVersion();

    void loadAdManager(String latestAdManagerUrl, Handler onAdManagerLoadedHandler,
            Handler onAdManagerUpgradedHandler);

    void loadAdManager(String latestAdManagerUrl, Handler onAdManagerLoadedHandler);

    void loadAdManager(Handler onAdManagerLoadedHandler);

    IAdManager newAdManager();

    IAdManager newUpgradedAdManager();
}
