/*
 * Stand-in for Google Play services' fused location provider (play-services-location): the last
 * fix is the platform LocationManager's last known location of its fused provider, or null.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) throws SecurityException {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
    }
}
