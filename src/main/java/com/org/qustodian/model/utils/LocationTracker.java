package com.org.qustodian.model.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.org.qustodian.activities.R;

/**
 * Reads the device position from the network and GPS providers. The constructor takes the newest
 * last known fix of the enabled providers and registers for updates until stopUsingGPS. Without
 * a fix, latitude and longitude read 0.0. The context must be an Activity for showSettingsAlert.
 */
public class LocationTracker implements LocationListener {

	// minimum time (ms) and distance (m) between updates
	private static final long MIN_TIME_BW_UPDATES = 60000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context context;
	private LocationManager locationManager;
	private Location location = null;
	/**
	 * True when the network or the GPS provider is enabled, even if no fix is known yet.
	 */
	private boolean canGetLocation = false;

	public LocationTracker(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			boolean isNetworkEnabled = startProvider(LocationManager.NETWORK_PROVIDER);
			boolean isGPSEnabled = startProvider(LocationManager.GPS_PROVIDER);
			canGetLocation = isNetworkEnabled || isGPSEnabled;
		}
	}

	/**
	 * When provider is enabled, registers for its updates and keeps its last known fix if it is
	 * newer than the current one. A missing location permission only leaves the position unknown.
	 * @return whether the provider is enabled
	 */
	private boolean startProvider(String provider) {
		boolean enabled;
		try {
			enabled = locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			// unknown provider on this device
			return false;
		}
		if (enabled) {
			try {
				// the main looper delivers the updates whatever thread built the tracker
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			} catch (SecurityException e) {
				// no location permission: the position stays unknown
			}
		}
		return enabled;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0.0;
	}

	/**
	 * Asks the user to turn location on, and opens the location source settings if they agree.
	 */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context)
			.setTitle("Location is off")
			.setMessage("Turn on location to see the offers near you. Do you want to open the location settings?")
			.setPositiveButton(context.getResources().getString(R.string.menu_config),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							context.startActivity(intent);
						}
					})
			.setNegativeButton(context.getResources().getString(R.string.app_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
			.show();
	}

	/**
	 * Stops the updates; the position read so far stays available.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				// nothing was registered
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}
}
