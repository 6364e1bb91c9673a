/*
 * Sends every map tap, wherever it lands, to the fragment's openMarkerInfoWindow, ignoring the
 * tapped position.
 */
package jp.jalvedor.android.station;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class StationInfoMapClickListener implements GoogleMap.OnMapClickListener {
	final StationInfoFragment fragment;

	StationInfoMapClickListener(StationInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		this.fragment.openMarkerInfoWindow();
	}
}
