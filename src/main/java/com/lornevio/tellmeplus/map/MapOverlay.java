/*
 * Holds the map markers and draws the walking route between them. addItem anchors each marker by
 * its bottom centre and refreshes the base class's item list. draw paints the markers, then joins
 * consecutive route points with straight segments. onTouchEvent hit-tests each marker's box on a
 * press and hands the click to the first item whose listener accepts it.
 */
package com.lornevio.tellmeplus.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.lornevio.adlibrary.Reversed;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TellMePlusApplication;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.LinkedList;

public class MapOverlay extends ItemizedOverlay<MapItem> {
	final private static String TAG = "MapOverlay";
	private final ArrayList<MapItem> mItems;
	private LinkedList<GeoPoint> mRoad;
	private final Paint mRoadPaint;

	public MapOverlay() {
		// ItemizedOverlay needs a default marker, so the app icon anchored at its bottom centre is
		// used for items that have none.
		super(
				boundCenterBottom(TellMePlusApplication.getAppContext()
						.getResources().getDrawable(R.drawable.icon)));

		mItems = new ArrayList<MapItem>();
		mRoad = new LinkedList<GeoPoint>();
		mRoadPaint = new Paint();
		mRoadPaint.setDither(true);
		// Semi-transparent blue at alpha 180 of 255, so the map shows through the line.
		mRoadPaint.setColor(Color.argb(180, 13, 113, 180));
		mRoadPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mRoadPaint.setStrokeJoin(Paint.Join.ROUND);
		mRoadPaint.setStrokeCap(Paint.Cap.ROUND);
		mRoadPaint.setStrokeWidth(3);
	}

	@Override
	protected MapItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	public void addItem(MapItem item) {

		// Marker state 0 is re-bounded so its bottom centre sits on the item's geographic point.
		// onTouchEvent's hit box assumes this anchoring.
		Drawable drawable = item.getMarker(0);
		drawable = boundCenterBottom(drawable);
		item.setMarker(drawable);
		mItems.add(item);
		// populate must follow every addition so the base class calls size and createItem again.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws anything, so markers and the route are painted once per
		// frame.
		if (shadow == false) {
			super.draw(canvas, mapView, false);

			if (mRoad != null) {
				Projection projection = mapView.getProjection();

				GeoPoint lastPoint = null;
				// Each consecutive pair of points becomes one segment. An empty list or a single
				// point draws nothing.
				for (GeoPoint currentPoint : mRoad) {
					// On passe d'un point à un autre
					if (lastPoint != null) {
						Point lastViewPoint = new Point();
						Point currentViewPoint = new Point();
						Path path = new Path();
						projection.toPixels(lastPoint, lastViewPoint);
						projection.toPixels(currentPoint, currentViewPoint);

						// Création de la path pour dessiner l'ensemble des
						// points
						path.moveTo(currentViewPoint.x, currentViewPoint.y);
						path.lineTo(lastViewPoint.x, lastViewPoint.y);

						// Dessin de la path à l'écran
						canvas.drawPath(path, mRoadPaint);
					}
					lastPoint = currentPoint;
				}
			}
		}
	}

	public void setRoad(LinkedList<GeoPoint> points) {
		mRoad = points;
	}

	public void clearItems() {
		mItems.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {

		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;

		if (action == MotionEvent.ACTION_DOWN) {
			Projection projection = mapView.getProjection();
			Point point = new Point();
			// The press is tested against the items in the order the Reversed wrapper gives them.
			Reversed<MapItem> items = new Reversed<MapItem>(mItems);

			for (MapItem item : items) {
				GeoPoint pt = item.getPoint();
				projection.toPixels(pt, point);

				Drawable drawable = item.getMarker(0);
				final int width = drawable.getIntrinsicWidth();
				final int height = drawable.getIntrinsicHeight();
				// The hit box is the marker's intrinsic size, its bottom centre on the projected
				// point, as addItem anchors it.
				Rect itemRect = new Rect(point.x - width / 2, point.y - height,
						point.x + width / 2, point.y);

				result = itemRect.contains(x, y);

				if (result) {
					result = item.performClick();
					if (result) {
						// Every path returns false, so the touch also reaches the map for panning
						// even after a click is handled.
						return false;
					}
				}
			}
		}
		return false;
	}
}
