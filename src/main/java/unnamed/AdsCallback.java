package unnamed;

/**
 * Marker passed to ContentScreen.requestAds; no member is called on it.
 */
public interface AdsCallback {
}
