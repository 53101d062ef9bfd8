/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException,
 * which the kit's AdvertiserIdGetter catches.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
