/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_RED = 0.0f;
	public static final float HUE_ORANGE = 30.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
