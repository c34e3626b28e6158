/*
 * Stand-in for the Google Maps Android API (Play services and Google's map renderer are not here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with no renderer: it keeps the markers, camera and listeners the app gives it so a run can
 * read them back, and takes the user's taps on a balloon or on the map through click methods.
 */
public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
	private boolean myLocationEnabled;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.move.from(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The user taps the balloon of a marker. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	/** The user taps the map at a point. */
	public void click(LatLng point) {
		if (mapClickListener != null)
			mapClickListener.onMapClick(point);
	}
}
