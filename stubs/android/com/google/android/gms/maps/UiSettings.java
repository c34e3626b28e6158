/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps;

public final class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
