/*
 * Obtains a device location through the fused location provider, keeps the best fix seen, and
 * reports it to one ArrivalLocationListener. connectWithListener observes the caller's lifecycle,
 * stores the listener and checks location settings; on success it signals onConnected and calls
 * refreshLocation. refreshLocation reuses a cached fix that is at most ten minutes old, otherwise
 * asks for the last known location and falls back to requesting updates when there is none. Every
 * result passes through deliverLocation, which stops updates, keeps the better of the new and
 * stored fixes and reports the stored one. Destroying the observed owner drops the listener.
 */
package epic.mychart.android.library.location;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.location.interfaces.ArrivalLocationListener;

/**
 * Wraps up the location APIs into something that we can use
 */
public class DeviceLocationProvider implements DefaultLifecycleObserver {

    // singleton - use the getInstance method
    private static DeviceLocationProvider instance;

    // location data
    private Location lastLocation;

    /**
     * Only one listener is held: a later connectWithListener or a non-null bindListener replaces
     * it, and onDestroy clears it.
     */
    private ArrivalLocationListener listener;

    // google API stuff
    private FusedLocationProviderClient locationClient;

    /**
     * getInstance passes the application context here, so the singleton does not hold on to an
     * activity.
     */
    private final Context context;
    /**
     * Results from requested updates go to deliverLocation, which removes this callback, so each
     * request ends after its first result.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            deliverLocation(locationResult.getLastLocation());
        }
    };


    /**
     * Used only for the settings check. It covers a priority 100 request (10 s interval, 5 s
     * fastest) and a priority 102 request (one-hour interval, one-minute fastest).
     */
    private LocationSettingsRequest createLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        LocationRequest highAccuracy = LocationRequest.create()
                .setPriority(100)
                .setInterval(10000)
                .setFastestInterval(5000);

        LocationRequest lowAccuracy = LocationRequest.create()
                .setPriority(102)
                .setInterval(3600000)
                .setFastestInterval(60000);

        builder.addLocationRequest(highAccuracy).addLocationRequest(lowAccuracy);
        return builder.build();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; once it exists, later
     * calls ignore their context argument.
     */
    public synchronized static DeviceLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLocationProvider(context.getApplicationContext());
        }

        return instance;
    }

    public DeviceLocationProvider(Context context) {
        this.context = context;

        if (this.locationClient == null) {
            this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * getResult rethrows a failed check as ApiException. Status 6 is cast to
     * ResolvableApiException and passed to onConnectionFailed; any other failure reports
     * onConnectionSuspended, and refreshLocation runs only on success.
     */
    private void onLocationSettingsResult(Task<?> task) {
        try {
            task.getResult(ApiException.class);
            if (listener != null) {
                listener.onConnected();
            }

            refreshLocation();
        } catch (ApiException apiException) {
            if (apiException.getStatusCode() == 6) {
                if (listener != null) {
                    listener.onConnectionFailed((ResolvableApiException) apiException);
                }
            } else {
                if (listener != null) {
                    listener.onConnectionSuspended();
                }
            }
        }
    }

    /**
     * With no last known fix, this requests priority 100 updates (10 s interval) so that
     * deliverLocation receives the first fix that arrives.
     */
    private void onLastLocation(Location location) {
        if (location == null) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(100)
                    .setInterval(10000)
                    .setFastestInterval(5000);

            // The main looper makes the callback, and therefore the listener call, run on the main
            // thread.
            locationClient.requestLocationUpdates(request, this.locationCallback, context.getMainLooper());
        } else {
            deliverLocation(location);
        }
    }

    /**
     * A failed lookup is reported as onLocationChanged(null), so listeners must accept a null
     * location.
     */
    private void onLocationError(Exception e) {
        if(listener != null) {
            //If we can't get a location signal error to the listener
            listener.onLocationChanged(null);
        }
    }

    /**
     * Example: the stored fix is at t=0 with 50 m accuracy and the new one is at t=60 s with 300
     * m. Then timeDelta=60000 is not significant and accuracyDelta=250, so the fix is
     * significantly less accurate and both flags end false: rejected. The same fix at t=180 s is
     * accepted outright as significantly newer.
     */
    private boolean isBetterLocation(Location location) {

        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        // Two minutes is 120000 ms, in either direction.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        // Accuracy is a radius in metres, so a larger value is worse. The int cast truncates, so
        // fixes less than 1 m apart count as equally accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // A newer fix that is no less accurate also counts as more accurate.
        isMoreAccurate = isMoreAccurate || isNewer && !isLessAccurate;
        // A newer fix loses its newness if it is more than 200 m less accurate.
        isNewer = isNewer && !isSignificantlyLessAccurate;

        // Determine location quality using a combination of timeliness and accuracy
        boolean isSignificantlyBetter = isMoreAccurate || isNewer;

        return isSignificantlyBetter;
    }

    /**
     * A missing fix counts as stale, as does one more than ten minutes (600000 ms) older than the
     * wall clock.
     */
    private boolean isLocationStale(Location location) {
        if (location == null) {
            return true;
        }

        return (System.currentTimeMillis() - location.getTime()) > (1000 * 60 * 10);
    }

    /**
     * Does nothing without a client or a granted location permission, so the listener gets no
     * callback in that case. A fresh cached fix is reported without a new request.
     */
    private void refreshLocation() {
        if(locationClient != null && PermissionUtil.isAnyGroupPermissionGranted(context, PermissionGroup.LOCATION)) {
            if (isLocationStale(lastLocation)) {
                locationClient.getLastLocation().addOnSuccessListener(this::onLastLocation).addOnFailureListener(this::onLocationError);
            } else if (listener != null) {
                listener.onLocationChanged(lastLocation);
            }
        }
    }

    /**
     * Used only by getLastLocation's async fetch. It skips isBetterLocation, and it ignores null
     * so an existing fix is kept.
     */
    private void updateLastLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        }
    }

    /**
     * Asynchronous; the outcome arrives in onLocationSettingsResult.
     */
    private void checkLocationSettings() {

        LocationServices.getSettingsClient(this.context)
                .checkLocationSettings(this.createLocationSettingsRequest())
                .addOnCompleteListener(this::onLocationSettingsResult);
    }

    /**
     * Updates are removed first so that a pending request ends. The listener always receives the
     * stored fix, so a rejected new fix re-reports the previous one.
     */
    private void deliverLocation(Location location) {
        if(this.locationClient != null) {
            this.locationClient.removeLocationUpdates(this.locationCallback);
        }

        if (isBetterLocation(location)) {
            this.lastLocation = location;
        }

        if (listener != null) {
            listener.onLocationChanged(this.lastLocation);
        }
    }

    /**
     * Detaching and clearing the listener stops the long-lived singleton from calling back into a
     * destroyed screen.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        owner.getLifecycle().removeObserver(this);
        listener = null;
    }

    /**
     * Refreshes without registering an observer, skips the settings check and keeps any listener
     * already set.
     */
    public void connect(LifecycleOwner owner) {

        bindListener(owner, null);
    }

    /**
     * Location is refreshed only after the settings check succeeds, in onLocationSettingsResult.
     */
    public void connectWithListener(LifecycleOwner owner, ArrivalLocationListener listener) {

        owner.getLifecycle().addObserver(this);
        this.listener = listener;
        checkLocationSettings();
    }

    /**
     * Returns the cached value at once. When there is none, it starts an async fetch that fills
     * the cache for later calls, so the first call can return null.
     */
    public Location getLastLocation() {
        if (lastLocation == null && PermissionUtil.isGroupGranted(context, PermissionGroup.LOCATION)) {
            locationClient.getLastLocation().addOnSuccessListener(this::updateLastLocation);
        }

        return this.lastLocation;
    }

    /**
     * A null listener keeps the current listener and lifecycle registration and only triggers a
     * refresh.
     */
    public void bindListener(LifecycleOwner owner, ArrivalLocationListener listener) {

        if(listener != null) {
            owner.getLifecycle().addObserver(this);
            this.listener = listener;
        }
        refreshLocation();
    }
}
