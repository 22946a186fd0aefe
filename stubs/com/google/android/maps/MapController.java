// Stand-in for the Google Maps v1 add-on's com.google.android.maps.MapController, written for
// this project: moves a MapView's centre and changes its zoom level (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * Takes the largest zoom level at which the spans (microdegrees) fit in the view. Spans that
	 * are not positive leave the zoom as it is.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (latSpanE6 <= 0 && lonSpanE6 <= 0) {
			return;
		}
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (MapView.pixels(latSpanE6, zoom) > mapView.viewHeight() || MapView.pixels(lonSpanE6, zoom) > mapView.viewWidth())) {
			zoom--;
		}
		mapView.setZoom(zoom);
	}
}
