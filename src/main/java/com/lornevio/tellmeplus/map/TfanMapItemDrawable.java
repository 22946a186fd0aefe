/*
 * Draws a polaroid frame with a photo inside it and a caption beneath. The constructor cuts the
 * caption to 14 characters, shrinks its text size until it fits 73 dip, and scales the frame image
 * once to the 90 by 118 dip marker size. draw then only copies bitmaps and text at the fixed
 * positions.
 */
package com.lornevio.tellmeplus.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TellMePlusApplication;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

public class TfanMapItemDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final String mLabel;
	final Paint mTextPaint;
	private final Bitmap mPolaroidBitmap;
	private final Rect mPolaroidRect, mPhotoSrcRect, mPhotoDestRect;
	private final int mWidth, mHeight;
	private final Point mTextPoint;

	public TfanMapItemDrawable(Bitmap bitmap, String label) {
		super();
		mBitmap = bitmap;
		// Keeps at most the first 14 characters, then upper-cases them, so longer names are cut
		// before measuring.
		mLabel = label.substring(0, Math.min(label.length(), 14))
				.toUpperCase();
		Context context = TellMePlusApplication.getAppContext();
		Resources res = context.getResources();

		mWidth = ResolutionHelper.dipToPix(90);
		mHeight = ResolutionHelper.dipToPix(118);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextSize(13.0f);
		mTextPaint.setFakeBoldText(true);
		final int textWidth = ResolutionHelper.dipToPix(73);
		int textPaintSize = res.getDimensionPixelSize(R.dimen.fontSize14sp);

		// réduit la taille du texte jusqu'à ce qu'il tienne dans le polaroid
		do {
			mTextPaint.setTextSize(textPaintSize);
			textPaintSize--;
		} while ((int) mTextPaint.measureText(mLabel) > textWidth);

		Bitmap polaroidBitmap = BitmapFactory.decodeResource(
				res, R.drawable.polaroid);
		// Scaling once here means draw copies the frame pixel for pixel, which is why
		// mPolaroidRect serves as both source and destination.
		mPolaroidBitmap = Bitmap.createScaledBitmap(polaroidBitmap,
				mWidth, mHeight, true);

		mPolaroidRect = new Rect(0, 0, mWidth, mHeight);

		// The whole photo is stretched into the 77 by 76 dip window of the frame, whatever its
		// aspect ratio, and it must not be null.
		mPhotoSrcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

		mPhotoDestRect = new Rect(ResolutionHelper.dipToPix(8),
				ResolutionHelper.dipToPix(15), ResolutionHelper.dipToPix(85),
				ResolutionHelper.dipToPix(91));

		// The caption baseline sits 107 dip down, in the frame's lower margin, below the photo
		// window that ends at 91 dip.
		mTextPoint = new Point(ResolutionHelper.dipToPix(8),
				ResolutionHelper.dipToPix(107));
	}

	@Override
	public void draw(Canvas canvas) {
		// The frame is drawn first, so the photo and caption lie on top of it.
		canvas.drawBitmap(mPolaroidBitmap, mPolaroidRect, mPolaroidRect, null);
		canvas.drawBitmap(mBitmap, mPhotoSrcRect, mPhotoDestRect, null);
		canvas.drawText(mLabel, mTextPoint.x, mTextPoint.y, mTextPaint);

	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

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
