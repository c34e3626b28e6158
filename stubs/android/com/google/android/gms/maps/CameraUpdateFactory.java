/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(new CameraUpdate.Move() {
			public CameraPosition from(CameraPosition current) {
				return position;
			}
		});
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate(new CameraUpdate.Move() {
			public CameraPosition from(CameraPosition current) {
				return new CameraPosition(target, current.zoom, current.bearing);
			}
		});
	}
}
