/*
 * A marker for a nearby user record: it keeps the TMP_TfanAround it was built from and draws it
 * with a polaroid-style drawable made from that record's photo and name. getTfanArround lets click
 * listeners get the record back from the item.
 */
package com.lornevio.tellmeplus.map;

import com.lornevio.tellmeplus.dataClass.TMP_TfanAround;
import com.google.android.maps.GeoPoint;

public class TfanMapItem extends MapItem {

	private TMP_TfanAround mTfanArround;

	public TfanMapItem(GeoPoint point, TMP_TfanAround tfanArround) {
		super(point);
		mTfanArround = tfanArround;
		setMarker(new TfanMapItemDrawable(mTfanArround.getPhotoBitmap(),
				mTfanArround.getName()));
	}

	public TMP_TfanAround getTfanArround() {
		return mTfanArround;
	}
}
