/*
 * Stand-in for Google Play services' Api token (play-services-base): LocationServices.API is one,
 * handed to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {
}
