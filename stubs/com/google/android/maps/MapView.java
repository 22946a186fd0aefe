// Stand-in for the Google Maps v1 add-on's com.google.android.maps.MapView, written for this
// project. No map is drawn: the view keeps a centre and a zoom level, converts GeoPoints to
// pixels and back (Web Mercator, 256-pixel world at zoom 0), draws its overlays, hands touches
// and taps to them, and places child views that carry MapView.LayoutParams at their GeoPoint.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double TILE_SIZE = 256;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private float downX;
	private float downY;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in) - worldX(center) + viewWidth() / 2);
			out.y = (int) Math.round(worldY(in) - worldY(center) + viewHeight() / 2);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize(zoom);
			double wx = x - viewWidth() / 2 + worldX(center);
			double wy = y - viewHeight() / 2 + worldY(center);
			double lon = (wx / world - 0.5) * 360;
			double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / world) * 2 * Math.PI)) - Math.PI / 2);
			return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		}
	};

	/**
	 * The real MapView throws IllegalArgumentException when no API key is given in the layout
	 * attributes, but this stub reads no key and accepts any attributes.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return zoom;
	}

	/** The view's size, or one tile while it has not been laid out. */
	int viewWidth() {
		return getWidth() > 0 ? getWidth() : (int) TILE_SIZE;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : (int) TILE_SIZE;
	}

	/** Pixels covered by a span of spanE6 microdegrees at a zoom level. */
	static double pixels(int spanE6, int zoomLevel) {
		return spanE6 / 360E6 * worldSize(zoomLevel);
	}

	private static double worldSize(int zoomLevel) {
		return TILE_SIZE * Math.pow(2, zoomLevel);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 360E6 + 0.5) * worldSize(zoom);
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize(zoom);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).mode == LayoutParams.MODE_MAP
					&& ((LayoutParams) params).point != null) {
				LayoutParams mapParams = (LayoutParams) params;
				projection.toPixels(mapParams.point, point);
				int horizontal = mapParams.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = mapParams.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				left = horizontal == Gravity.LEFT ? point.x : horizontal == Gravity.RIGHT ? point.x - width : point.x - width / 2;
				top = vertical == Gravity.TOP ? point.y : vertical == Gravity.BOTTOM ? point.y - height : point.y - height / 2;
			}
			child.layout(left, top, left + width, top + height);
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * The real MapView pans the map when it is dragged. This stub never moves the centre on touch:
	 * overlays see the event first, and a press and release within the touch slop becomes a tap.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		ArrayList<Overlay> current = new ArrayList<Overlay>(overlays);
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = current.size() - 1; i >= 0; i--) {
					if (current.get(i).onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}

	/** Places a child view at a GeoPoint; alignment says which point of the view sits on it. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM = Gravity.BOTTOM;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
