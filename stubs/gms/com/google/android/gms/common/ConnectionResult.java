/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base), for builds and tests
 * off a device: the served library talks only to the Google Play services app. The stand-in
 * client never fails to connect, so nothing creates one; HomeActivity only names the type.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
