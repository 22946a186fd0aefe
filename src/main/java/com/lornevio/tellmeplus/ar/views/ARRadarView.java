/*
 * Draws a fixed 100 dip square radar in three layers: a background image, then one spot per marker
 * within range, then a cone image on top. Spots are placed by polar coordinates from the radar
 * centre, scaled so that mDistance maps to the 50 dip radius. The whole spot layer is rotated by
 * the angle derived in setAzimuth. setMarkers, setDistance and setAzimuth only store values, which
 * onDraw reads on its next pass.
 */
package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.dataClass.ARMarker;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

import java.util.List;

public class ARRadarView extends View
{
	private List<ARMarker> mMarkers = null;
	/**
	 * Radius of the radar in the markers' distance unit: a marker exactly this far lands on the
	 * edge of the 50 dip circle.
	 */
	private int mDistance = 0;
	/**
	 * Canvas rotation in degrees as derived by setAzimuth, not the raw heading.
	 */
	private int mAzimuth = 0;
	
	private Rect mRadarRect;
	
	private Bitmap mBackgroundBitmap;
	private Bitmap mTopBitmap;
	private Bitmap mSpotBitmap;
			
	private Rect mSpotSrcRect;
	private Rect mSpotDestRect = new Rect();

	//-----------------------------------------------------------------------------------------------------------------
	private final int mDipToPixel5 = ResolutionHelper.dipToPix(5); 
	/**
	 * Half the 5 dip spot size, so each spot's rectangle is centred on its computed point.
	 */
	private final int mDipToPixel5half = mDipToPixel5 / 2; 
	private final int mDipToPixel50 = ResolutionHelper.dipToPix(50);  
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	public ARRadarView(Context context)
	{
		super(context);
		
		init(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public ARRadarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public ARRadarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	private void init(Context context)
	{	
		int dipInPixel100 = ResolutionHelper.dipToPix(100);

		mRadarRect = new Rect(0, 0, dipInPixel100, dipInPixel100);
		// Takes the top-left 5 by 5 pixels of the spot bitmap, which drawBitmap scales into the 5
		// dip destination.
		mSpotSrcRect = new Rect(0, 0, 5, 5);
		
		mBackgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_ou_pas);
		// Both images are cropped and scaled to the radar square so they can be drawn with
		// mRadarRect as both source and destination.
		mBackgroundBitmap = ADBitmapUtils.rescaleBitmapCropCenter(mBackgroundBitmap, dipInPixel100, dipInPixel100);

		mTopBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_ou_pas_cone);
		mTopBitmap = ADBitmapUtils.rescaleBitmapCropCenter(mTopBitmap, dipInPixel100, dipInPixel100);

		mSpotBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.point);

		// Only left and right are set here; onDraw overwrites all four sides for each marker
		// before drawing.
		mSpotDestRect.left = mDipToPixel50 - mDipToPixel5half;
		mSpotDestRect.right = mDipToPixel50 + mDipToPixel5half;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawBitmap(mBackgroundBitmap, mRadarRect, mRadarRect, null);

		if(mMarkers != null && mMarkers.size() > 0)
		{		
			canvas.save();
			// Rotation is about the centre, 50 dip on both axes, and applies to the spots only;
			// restore undoes it before the cone is drawn.
			canvas.rotate(mAzimuth, mDipToPixel50, mDipToPixel50);

			for(ARMarker marker : mMarkers)
			{
				// Markers beyond the range are not drawn at all.
				if(marker.distance <= mDistance)
				{
					float angle = (float)marker.azimuth;
					// Scales distance to radius: with mDistance 1000 and a marker at 500, the spot
					// sits 25 dip from the centre.
					float dist_r = marker.distance * mDipToPixel50 / mDistance;

					// Math cos and sin take radians. Angle 0 points right, and y grows
					// downward as on any Canvas.
					float x = dist_r * (float)Math.cos(angle) + mDipToPixel50;
					float y = dist_r * (float)Math.sin(angle) + mDipToPixel50;

					mSpotDestRect.left = (int)x - mDipToPixel5half;
					mSpotDestRect.right = (int)x + mDipToPixel5half;
					mSpotDestRect.top = (int)y - mDipToPixel5half;
					mSpotDestRect.bottom = (int)y + mDipToPixel5half;

					canvas.drawBitmap(mSpotBitmap, mSpotSrcRect, mSpotDestRect, null);
				}
			}

			canvas.restore();
		}
		
		// The cone layer is drawn last and unrotated, so it stays fixed above the spots.
		canvas.drawBitmap(mTopBitmap, mRadarRect, mRadarRect, null);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The measure specs are ignored, so the view always asks for a 100 dip square, matching
		// mRadarRect.
		int size = ResolutionHelper.dipToPix(100);

		setMeasuredDimension(size, size);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setAzimuth(int azimuth)
	{
		// Negated and shifted by 90 degrees: a heading of 30 gives a canvas rotation of -120.
		mAzimuth = -azimuth - 90;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setDistance(int distance)
	{
		// Zero is replaced by 1 because onDraw divides by this value.
		mDistance = distance;
		if(mDistance == 0)
			mDistance = 1;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setMarkers(List<ARMarker> markers)
	{
		// The list is kept by reference, so later changes to it show on the next draw.
		mMarkers = markers;
	}
}
