/*
 * Creates IAdManager instances by reflection from a loaded class. newAdManager looks up the
 * class's constructor that takes an Activity and an int, and passes it the host activity and the
 * current Logger log level. It then calls the instance's public setVersion and setApiVersion with
 * the stored version strings. getAdManagerInstance caches one instance in a static field that
 * every builder shares, so later builders return that first instance until resetAdManagerInstance
 * clears it.
 */
package tv.freewheel.loader.utils;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.loader.AdManagerLoader;

public class AdManagerBuilder {
	private Class<?> adManagerClass = null;
	public String apkVersionString;
	public String apiVersionString;
	private Activity hostActivity;
	private static IAdManager adManagerInstance;
	
	public AdManagerBuilder (Class<?> adManagerClass, String apiVersionString, String apkVersionString, Activity hostActivity)  {
		this.adManagerClass = adManagerClass;
		this.apiVersionString = apiVersionString;
		this.apkVersionString = apkVersionString;
		this.hostActivity = hostActivity;
	}

	public IAdManager newAdManager() throws AdManagerLoader.FpkBrokenException {
		Constructor<?> ctor;
		IAdManager am;

		try {
			Class<?>[] parameterTypes = new Class<?>[] { Activity.class, int.class };
			ctor = adManagerClass.getDeclaredConstructor(parameterTypes);
			am = (IAdManager) ctor.newInstance(hostActivity, Logger.getLogLevel());
			initAdManagerInstance(adManagerClass, am);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new AdManagerLoader.FpkBrokenException("newAdManager() failed, possibly API incompatible: " + e.getMessage());
		}

		return am;
	}
	
	public IAdManager getAdManagerInstance() throws AdManagerLoader.FpkBrokenException {
		if (adManagerInstance == null) {
			adManagerInstance = newAdManager();
		}
		return adManagerInstance;
	}
	
	public void resetAdManagerInstance () {
		adManagerInstance = null;
	}

	private void initAdManagerInstance(Class<?> c, IAdManager am) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// setVersion and setApiVersion
		Method setVersionMethod;
		Class<?>[] parameterTypes = new Class<?>[] {String.class};
		setVersionMethod = c.getMethod("setVersion", parameterTypes);
		setVersionMethod.invoke(am, apkVersionString);
		setVersionMethod = c.getMethod("setApiVersion", parameterTypes);
		setVersionMethod.invoke(am, apiVersionString);
	}
}
