package epic.mychart.android.library.location.interfaces;

import android.location.Location;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Notifies listener of location changes.
 */
public interface ArrivalLocationListener {

    /**
     * Called when the location has changed.
     *
     * @param location Device's current location
     */
    void onLocationChanged(Location location);

    /**
     * Called when connected.
     */
    void onConnected();

    /**
     * Called if the connection is lost.
     */
    void onConnectionSuspended();

    /**
     * Called if the connection cannot be established.
     *
     * @param resolvable The resolvable exception the failed connection gave.
     */
    void onConnectionFailed(ResolvableApiException resolvable);
}
