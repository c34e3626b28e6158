/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Move {
		CameraPosition from(CameraPosition current);
	}

	final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}
}
