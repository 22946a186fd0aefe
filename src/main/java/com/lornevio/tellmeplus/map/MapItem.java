/*
 * A map marker with a label, an optional picture and a click callback. MapOverlay calls
 * performClick when a touch lands on the marker's box. The listener is held only weakly, so the
 * caller must keep its own reference for clicks to be delivered.
 */
package com.lornevio.tellmeplus.map;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.lang.ref.WeakReference;

public class MapItem extends OverlayItem {

	public interface OnClickListener {

		public void onClick(MapItem item);

	}

	protected WeakReference<OnClickListener> mOnClickListener = new WeakReference<OnClickListener>(
			null);

	/**
	 * Sets no marker here, so subclasses such as TfanMapItem must call setMarker themselves.
	 */
	public MapItem(GeoPoint point) {
		super(point, "", "");
	}

	/**
	 * The drawable built here is later re-bounded by MapOverlay.addItem.
	 */
	public MapItem(GeoPoint point, Bitmap bitmap, String label) {
		super(point, "", "");
		setMarker(new MapItemDrawable(bitmap, label));
	}

	/**
	 * Returns true only when a listener is still reachable. MapOverlay then stops hit-testing
	 * further items.
	 */
	public boolean performClick() {
		if (this.mOnClickListener.get() == null)
			return false;
		this.mOnClickListener.get().onClick(this);
		return true;
	}

	public void setOnClickListener(MapItem.OnClickListener onClickListener) {
		this.mOnClickListener = new WeakReference<MapItem.OnClickListener>(
				onClickListener);
	}
}
