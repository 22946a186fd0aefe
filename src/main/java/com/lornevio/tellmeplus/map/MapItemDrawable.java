/*
 * Draws a labelled marker: a white band with the upper-cased label in bold black text, and the
 * bitmap scaled beneath it. All positions are worked out once in the constructor in density-scaled
 * pixels. The intrinsic size of 50 by 100 dip is what MapOverlay uses to place and hit-test the
 * marker.
 */
package com.lornevio.tellmeplus.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lornevio.tellmeplus.utils.ResolutionHelper;

public class MapItemDrawable extends Drawable {

	final Paint mWhiteFillPaint, mTextPaint;
	private final Bitmap mBitmap;
	final Rect mTextBGRect, mBitmapSrcRect, mBitmapDestRect;
	final int mWidth, mHeight;
	private final String mLabel;
	final Point mTextPoint;

	public MapItemDrawable(Bitmap bitmap, String label) {
		super();
		// The constructor reads this bitmap's width and height, so it must not be null.
		mBitmap = bitmap;
		mLabel = label.toUpperCase();
		mWhiteFillPaint = new Paint();
		mWhiteFillPaint.setStyle(Paint.Style.FILL);
		mWhiteFillPaint.setColor(Color.WHITE);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.BLACK);
		// Text size here is in raw pixels, not dip, so the label does not scale with screen
		// density.
		mTextPaint.setTextSize(13.0f);
		mTextPaint.setFakeBoldText(true);

		int textSpot = ResolutionHelper.dipToPix(0);
		int textBorder = ResolutionHelper.dipToPix(3);
		int textLine = ResolutionHelper.dipToPix(16);
		int textBGHeight = ResolutionHelper.dipToPix(25);
		int OVERLAY_WIDTH = ResolutionHelper.dipToPix(50);
		int bitmapBottom = ResolutionHelper.dipToPix(75);
		int OVERLAY_HEIGHT = ResolutionHelper.dipToPix(100);
		mWidth = OVERLAY_WIDTH;
		mHeight = OVERLAY_HEIGHT;

		// The band spans 0 to 25 dip high and is at least the marker width; it holds the
		// upper-case label, measured in pixels, with its border on both sides.
		mTextBGRect = new Rect(textSpot, textSpot, Math.max(
				(int) mTextPaint.measureText(mLabel) + 2 * textBorder,
				OVERLAY_WIDTH), textBGHeight);

		// The source rectangle is the whole bitmap, so any aspect ratio is stretched into the 50
		// by 50 dip box below the band.
		mBitmapSrcRect = new Rect(textSpot, textSpot, mBitmap.getWidth(),
				mBitmap.getHeight());

		mBitmapDestRect = new Rect(textSpot, textBGHeight,
				OVERLAY_WIDTH, bitmapBottom);

		// Baseline of the label, 16 dip down inside the 25 dip band. Example: a label measuring 90
		// px with a 3 px border gives a 96 px band, wider than the marker's intrinsic width.
		mTextPoint = new Point(textBorder, textLine);
	}

	@Override
	public void draw(Canvas canvas) {

		// The band is drawn first, then the label and the picture, so the label sits on white.
		canvas.drawRect(mTextBGRect, mWhiteFillPaint);
		canvas.drawText(mLabel, mTextPoint.x, mTextPoint.y, mTextPaint);
		canvas.drawBitmap(mBitmap, mBitmapSrcRect, mBitmapDestRect, null);

	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * 0 is PixelFormat.UNKNOWN. setAlpha and setColorFilter are ignored, so this drawable always
	 * paints the same way.
	 */
	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}
}
