/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
