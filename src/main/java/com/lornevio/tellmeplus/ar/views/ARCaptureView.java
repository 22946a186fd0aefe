/*
 * A card that pages through the captures of one AR point, showing one offer at a time.
 * setARCaptures stores the list, resets the index to the first entry and fills the widgets, and
 * the arrow buttons move mCurrentCapture within bounds and refill them. Clicks on the background
 * or the discard button close the card through the AR activity, and the goto button opens
 * MapActivity on the capture's shop. setARActivity and setARCaptures must both be called before
 * the user can click, since the constructors leave those fields null.
 */
package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.ar.dataClass.TMP_ARCaptures;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.map.MapActivity;

public class ARCaptureView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Index into mARCaptures of the capture on screen; the arrow handlers keep it between 0 and
	 * size-1.
	 */
	private int mCurrentCapture;
	private TMP_ARCaptures mARCaptures;

	private ARActivity mARActivity;

	// GUI
	private RelativeLayout mRootLayout;

	private ImageView mPhotoImageView;
	private TextView mNameTextView;
	private TextView mDistanceTextView;
	private TextView mResumeTextView;
	private TextView mDateTextView;
	private RatingBar mNoteRatingBar;
	private TextView mDescriptionTextView;

	private ImageButton mLeftArrowImageButton;
	private ImageButton mRightArrowImageButton;

	private Button mGotoButton;
	private Button mDiscardButton;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ARCaptureView(Context context) {
		super(context);
		mCurrentCapture = 0;
		mARCaptures = null;
		mARActivity = null;

		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ARCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurrentCapture = 0;
		mARCaptures = null;
		mARActivity = null;

		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ARCaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCurrentCapture = 0;
		mARCaptures = null;
		mARActivity = null;

		initView(context);
	}

	/**
	 * Initialize the view
	 * 
	 * @param context
	 *            Application context
	 */
	private void initView(Context context) {
		// Button captions come from the localisation manager, looked up by text index.
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		LayoutInflater.from(context).inflate(R.layout.ar_capture_view, this);

		mRootLayout = (RelativeLayout) findViewById(R.id.arCaptureView_rootLayout);
		// A tap on the background that no child handles closes the card, see onClick.
		mRootLayout.setOnClickListener(this);

		mPhotoImageView = (ImageView) findViewById(R.id.arCaptureView_photoImageView);
		mNameTextView = (TextView) findViewById(R.id.arCaptureView_nameTextView);
		mDistanceTextView = (TextView) findViewById(R.id.arCaptureView_distanceTextView);
		mResumeTextView = (TextView) findViewById(R.id.arCaptureView_resumeTextView);
		mDateTextView = (TextView) findViewById(R.id.arCaptureView_dateTextView);
		mNoteRatingBar = (RatingBar) findViewById(R.id.arCaptureView_noteRatingBar);
		mDescriptionTextView = (TextView) findViewById(R.id.arCaptureView_descriptionTextView);

		mLeftArrowImageButton = (ImageButton) findViewById(R.id.arCaptureView_leftArrowImageButton);
		mLeftArrowImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops at the first capture; updateUIForCurrentOffer also hides this arrow there.
				if (mCurrentCapture > 0) {
					mCurrentCapture--;
					updateUIForCurrentOffer();
				}
			}
		});

		mRightArrowImageButton = (ImageButton) findViewById(R.id.arCaptureView_rightArrowImageButton);
		mRightArrowImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With 3 captures the index reaches 2 at most; mARCaptures is read here, so
				// setARCaptures must have run first.
				if (mCurrentCapture < mARCaptures.getSize() - 1) {
					mCurrentCapture++;
					updateUIForCurrentOffer();
				}
			}
		});

		mGotoButton = (Button) findViewById(R.id.arCaptureView_gotoButton);
		mGotoButton.setText(lm.getText(87));
		mGotoButton.setOnClickListener(this);

		mDiscardButton = (Button) findViewById(R.id.arCaptureView_cancelButton);
		mDiscardButton.setText(lm.getText(218));
		mDiscardButton.setOnClickListener(this);
	}

	/**
	 * Set the captures in the view
	 * 
	 * @param arCapture
	 */
	public void setARCaptures(TMP_ARCaptures arCapture) {
		mARCaptures = arCapture;
		// Resetting to 0 keeps the index in range when a shorter list replaces a longer one.
		mCurrentCapture = 0;

		updateUIForCurrentOffer();
	}

	/**
	 * Set the AR Activity for the view
	 * 
	 * @param arActivity
	 */
	public void setARActivity(ARActivity arActivity) {
		mARActivity = arActivity;
	}

	/**
	 * Set the distance text
	 * 
	 * @param distance
	 */
	public void setDistance(int distance) {
		// For example a distance of 42 shows as "42m".
		String distanceText = String.format("%dm", distance);
		mDistanceTextView.setText(distanceText);
	}

	/**
	 * Called to prepare the view when we change the capture
	 */
	private void updateUIForCurrentOffer() {
		// Needs a non-empty list: getCapture returns null on an empty one, and the next line reads
		// from the result.
		TMP_Capture capture = mARCaptures.getCapture(mCurrentCapture);
		TMP_Offer offer = capture.getOffer();

		mPhotoImageView.setImageBitmap(offer.getPhotoBitmap());
		mNameTextView.setText(offer.getStore());
		mResumeTextView.setText(offer.getTitle());
		mDescriptionTextView.setText(offer.getDescription());
		mNoteRatingBar.setRating(offer.getStars());

		// Date
		String dateText = TMP_LocalisationManager.getInstance().getFormattedText(180,
				new Object[] { offer.getFormattedEndDate("dd/MM/yyyy") });

		// Miles are appended only when positive, giving the localized end-date text followed by,
		// for example, " - 50 TPlus".
		if (offer.getMiles() > 0) {
			dateText = String.format("%s - %d TPlus", dateText, offer.getMiles());
		}

		mDateTextView.setText(dateText);

		// Arrows
		mLeftArrowImageButton.setVisibility((mCurrentCapture > 0) ? VISIBLE : INVISIBLE);
		// INVISIBLE keeps each arrow's space so the rest of the layout does not shift; together
		// with the left arrow above, with 3 captures index 0 shows only the right arrow and index
		// 2 only the left.
		mRightArrowImageButton.setVisibility((mCurrentCapture < mARCaptures.getSize() - 1) ? VISIBLE
				: INVISIBLE);

	}

	/**
	 * Cancel and close the view
	 */
	private void cancel() {
		mARActivity.popView();
	}

	@Override
	public void onClick(View v) {
		// A background tap and the discard button take the same cancel path.
		if (v == mRootLayout) {
			cancel();
		}
		else if (v == mDiscardButton) {
			cancel();
		}
		else if (v == mGotoButton) {
			TMP_Capture capture = mARCaptures.getCapture(mCurrentCapture);

			// The map is centred on the capture's favorite shop, not on the offer; its name,
			// coordinates, logo and address travel as intent extras.
			TMP_FavoriteShop shop = capture.getFavoriteShop();

			Intent mapActivityIntent = new Intent(mARActivity, MapActivity.class);

			mapActivityIntent.putExtra("title", shop.getName());
			mapActivityIntent.putExtra("latitude", shop.getLatitude());
			mapActivityIntent.putExtra("longitude", shop.getLongitude());
			mapActivityIntent.putExtra("image", shop.getLogo());
			mapActivityIntent.putExtra("address", shop.getAddress());

			// Launched through the AR activity, since this view is not an Activity itself.
			mARActivity.startActivity(mapActivityIntent);
		}
	}
}
