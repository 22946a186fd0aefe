package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;

/**
 * An image waiting for its download for the cover flow: its url, its position in the cover flow
 * and, once loaded, its bitmap.
 */
public class TMP_CoverflowItem {
	
	public String url;
	public int position;
	public Bitmap bmpData;
}
