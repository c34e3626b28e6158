/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** The area a 256 x 256 pixel map shows around the camera: 360 / 2^zoom degrees wide. */
public final class Projection {

	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double half = 180.0 / Math.pow(2, camera.zoom);
		LatLng target = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(target.latitude - half, target.longitude - half),
				new LatLng(target.latitude + half, target.longitude + half)));
	}
}
