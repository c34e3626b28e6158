/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
