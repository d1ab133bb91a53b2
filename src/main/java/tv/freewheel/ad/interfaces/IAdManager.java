package tv.freewheel.ad.interfaces;

/**
 * An ad manager, as built by the loader from the class that an fpk's apk holds.
 */
public interface IAdManager {
}
