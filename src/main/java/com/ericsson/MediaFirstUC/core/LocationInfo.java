/*
 * Keeps the device's last known latitude, longitude and altitude in fields that callers poll
 * through the getters. The private constructor seeds those fields from the cached fix of the
 * preferred provider, network before GPS, and creates a single "LocationWorker" handler thread.
 * startListenLocationInfo and stopListenLocationInfo post their register and unregister work to
 * that thread, so the work runs in the order the methods are called. Once registered,
 * onLocationChanged refreshes the fields as updates arrive. Obtain the object with getInstance
 * before calling either method.
 */
package com.ericsson.MediaFirstUC.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Class which manage the geo location information
 * <p>
 * Obtain the instance via getInstance and call startListenLocationInfo to obtain geo location information from the device.
 */
public class LocationInfo implements LocationListener
{
    /**
     * Set by getInstance. The posted runnables pass it as the listener, so registration and
     * removal refer to the same object.
     */
    private static LocationInfo instance;
    private String TAG = "LocationInfo";
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Minimum time between updates in milliseconds, here one minute.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 60000;
    /**
     * Minimum distance between updates in metres.
     */
    private static final int LOCATION_UPDATE_DISTANCE = 500;
    /**
     * Sentinel stored until a fix is known, and for altitude when a fix has none. It lies outside
     * any real latitude or longitude range.
     */
    private static final double LOCATION_INVALID_COORDINATE = -1000.0;

    private LocationManager locationManager;
    /**
     * Enabled providers, read once in the constructor. Providers enabled or disabled later don't
     * change which one getInitLocation or startListenLocationInfo picks.
     */
    private List<String> loProviders;
    private HandlerThread workerThread;
    private Handler workHandler;

    /**
     * Get a singleton instance of the class.
     */
    public static synchronized LocationInfo getInstance() {
        if (instance == null) {
            instance = new LocationInfo();
        }
        return instance;
    }

    private LocationInfo() {
        latitude = LOCATION_INVALID_COORDINATE;
        longitude = LOCATION_INVALID_COORDINATE;
        altitude = LOCATION_INVALID_COORDINATE;
        // The handler is bound to the worker looper, so everything posted to it runs serially on
        // that one thread.
        workHandler = new Handler(getWorkerLooper());
        locationManager = (LocationManager) Helper.getContext().getSystemService(Context.LOCATION_SERVICE);

        // Without a location service the provider list stays null and both provider checks fall
        // through, so no fix and no updates are requested.
        if (locationManager != null) {
            loProviders = locationManager.getProviders(true);
            getInitLocation();
        }
    }

    /**
     * Seeds the fields from a cached fix without waiting for a new one. For example, if only GPS
     * is enabled, the GPS last fix is used; if that returns null, the fields keep the sentinel.
     */
    private void getInitLocation() {
        Location location = null;
        try {
            if ((loProviders != null) && (loProviders.contains(LocationManager.NETWORK_PROVIDER))) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else if ((loProviders != null) && (loProviders.contains(LocationManager.GPS_PROVIDER))) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location not enabled on the device");
        }

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.hasAltitude() ? location.getAltitude() : LOCATION_INVALID_COORDINATE;
            Log.d(TAG, "init location: " + latitude + " " + longitude + " " + altitude);
        } else {
            Log.d(TAG, "init location unknown");
        }
    }

    /**
     * Requests location updates based on the default provider.
     */
    public synchronized void startListenLocationInfo() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String locationProvider = "";
                if ((loProviders != null) && (loProviders.contains(LocationManager.NETWORK_PROVIDER))) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                } else if ((loProviders != null) && (loProviders.contains(LocationManager.GPS_PROVIDER))) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                }

                // An empty name means neither network nor GPS was enabled at construction. In that
                // case nothing is registered, and the log line below shows an empty provider.
                if (locationProvider.length() != 0) {
                    try {
                        // This overload takes no looper, so callbacks arrive on the calling
                        // thread's looper. Here that is the worker thread, so onLocationChanged
                        // runs there.
                        locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE, LocationInfo.instance);
                    } catch (SecurityException e) {
                        Log.e(TAG, "Location not enabled on the device");
                    }
                }
                Log.d(TAG, "register to listen geo info on: " + locationProvider);
            }
        });
    }

    /**
     * Requests to stop listening to location updates based on the default provider.
     */
    public synchronized void stopListenLocationInfo() {
        Log.d(TAG, "stop listening geo info");

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is posted on the same handler as the registration, so a stop that follows a
                // start runs after the registration it undoes.
                locationManager.removeUpdates(LocationInfo.instance);
            }
        });
    }

    /**
     * Gets the last updated latitude.
     *
     * @return   The latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the last updated longitude.
     *
     * @return   The longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets the last updated altitude.
     *
     * @return   The altitude
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Invoked when location has changed.
     */
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Altitude falls back to the sentinel when the fix carries none, so an old altitude is
        // never paired with a new position.
        altitude = location.hasAltitude() ? location.getAltitude() : LOCATION_INVALID_COORDINATE;
        Log.d(TAG, "new location: " + latitude + " " + longitude + " " + altitude);
    }

    /**
     * Invoked when provider has been disabled.
     */
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "location provider disabled");
    }

    /**
     * Invoked when provider has been enabled.
     */
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "location provider enabled");
    }

    /**
     * Invoked when provider status has changed.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Creates and starts the worker thread on the first call and reuses it afterwards. getLooper
     * waits until the started thread's looper is ready. Returns null if the thread cannot be
     * created.
     */
    private synchronized Looper getWorkerLooper()
    {
        if (workerThread == null)
        {
            try
            {
                workerThread = new HandlerThread("LocationWorker");
                workerThread.start();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error creating Location worker thread: " + e.getMessage());
                return null;
            }
        }
        return workerThread.getLooper();
    }
}
