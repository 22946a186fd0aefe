package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.dataClass.ARMarker;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

/**
 * Represent a simple ar marker. The photo and the distance need to be set.
 * 
 */
public class ARMarkerView extends LinearLayout implements View.OnClickListener {

	/**
	 * Side length, in dip, of the square photo. It is converted to pixels for the screen before
	 * the bitmap is cropped.
	 */
	public static final int SIZE_IN_DIP = 100;

	private ImageView mPhotoImageView;
	private TextView mDistanceTextView;

	private ARMarker mArMarker = null;

	/**
	 * Interface to implement to catch click on the view
	 */
	public interface OnClickListener {
		/**
		 * This is separate from View.OnClickListener: it hands back the marker instead of the
		 * tapped view.
		 */
		public void onClick(ARMarker marker);
	}

	/**
	 * Listener for this view
	 */
	private ARMarkerView.OnClickListener mOnClickListener = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ARMarkerView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ARMarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Initialize the view
	 * 
	 * @param context
	 *            Application context
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ar_marker_view, this);

		// Initialize GUI
		mPhotoImageView = (ImageView) findViewById(R.id.arMarkerView_photoImageView);
		// Both the photo and the distance forward their taps, so the whole marker responds.
		mPhotoImageView.setOnClickListener(this);
		mDistanceTextView = (TextView) findViewById(R.id.arMarkerView_distanceTextView);
		mDistanceTextView.setOnClickListener(this);
	}

	/**
	 * Set the distance in the view
	 * 
	 * @param distance
	 *            Distance to set in meter
	 */
	public void setDistance(int distance) {
		String text = String.format("%dm", distance);
		mDistanceTextView.setText(text);
	}

	/**
	 * Set the photo in the view with bitmap
	 * 
	 * @param bitmap
	 *            Bitmap of the photo
	 */
	public void setPhotoBitmap(Bitmap bitmap) {
		// The photo is centre-cropped to a square of SIZE_IN_DIP on each side, in pixels.
		int sizeInPX = ResolutionHelper.dipToPix(SIZE_IN_DIP);

		// Resize the photo
		Bitmap rescaledBitmap = ADBitmapUtils.rescaleBitmapCropCenter(bitmap, sizeInPX, sizeInPX);

		// Set the photo
		mPhotoImageView.setImageBitmap(rescaledBitmap);
	}

	/**
	 * Set the photo in the view with url, through the cache manager.
	 * 
	 * @param url
	 *            Photo Url
	 */
	public void setPhotoUrl(String url) {
		// The bitmap comes from the cache manager and is passed straight to setPhotoBitmap for
		// cropping.
		Bitmap bitmap = TMP_CacheManager.getInstance().getBitmapFromUrl(url);
		setPhotoBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		// Taps do nothing until a listener is set. The marker passed on is null if setMarker was
		// never called.
		if (((v == mPhotoImageView) || (v == mDistanceTextView)) && (mOnClickListener != null)) {
			mOnClickListener.onClick(mArMarker);
		}
	}

	/**
	 * Set the listener for this view
	 * 
	 * @param onClickListener
	 *            Listener
	 */
	public void setOnClickListener(ARMarkerView.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	/**
	 * Set the ARMarker associated with this view
	 * 
	 * @param arMarker
	 *            ARMarker
	 */
	public void setMarker(ARMarker arMarker) {
		// This marker is the one handed to the listener when the view is tapped.
		mArMarker = arMarker;
	}
}
