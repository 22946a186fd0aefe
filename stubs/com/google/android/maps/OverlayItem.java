// Stand-in for the Google Maps v1 add-on's com.google.android.maps.OverlayItem, written for this
// project: a marker at a GeoPoint.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The marker given to setMarker (null if none), whatever the state. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
