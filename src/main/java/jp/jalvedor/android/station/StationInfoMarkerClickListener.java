/*
 * Sends every marker tap to the fragment's openMarkerInfoWindow, whichever marker was hit.
 */
package jp.jalvedor.android.station;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class StationInfoMarkerClickListener implements GoogleMap.OnMarkerClickListener {
	final StationInfoFragment fragment;

	StationInfoMarkerClickListener(StationInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		this.fragment.openMarkerInfoWindow();
		// Returning true consumes the event, so the map skips its default marker behaviour.
		return true;
	}
}
