/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
