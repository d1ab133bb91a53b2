package tv.freewheel.staticlib.ad;

import android.app.Activity;

import tv.freewheel.ad.interfaces.IAdManager;

/**
 * Stand-in for the ad manager SDK that a host app links statically; ad services are not rebuilt.
 * It only keeps what the loader hands it, so a host can see which one it got.
 */
public class AdManager implements IAdManager {
	private final Activity activity;
	private final int logLevel;
	private String version;
	private String apiVersion;

	public AdManager(Activity activity, int logLevel) {
		this.activity = activity;
		this.logLevel = logLevel;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	@Override
	public String toString() {
		return getClass().getName() + "{version=" + version + ", apiVersion=" + apiVersion + "}";
	}
}
