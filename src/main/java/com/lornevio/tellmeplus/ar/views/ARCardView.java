package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class ARCardView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Stored by setOffer and read when Yes builds the URL.
	 */
	private TMP_Offer mOffer;

	private ARActivity mARActivity;

	// GUI
	private ImageView mPhotoImageView;
	private TextView mNameTextView;
	private Button mYesButton;
	private Button mNoButton;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ARCardView(Context context) {
		super(context);
		mARActivity = null;
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ARCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
	public ARCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
		LayoutInflater.from(context).inflate(R.layout.ar_card_view, this);

		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		TextView wording1TextView = (TextView) findViewById(R.id.arCardView_wording1TextView);
		// Both fixed wordings come from the localisation manager by text index and do not change
		// with the offer.
		wording1TextView.setText(lm.getText(25));

		TextView wording2TextView = (TextView) findViewById(R.id.arCardView_wording2TextView);
		wording2TextView.setText(lm.getText(26));

		mPhotoImageView = (ImageView) findViewById(R.id.arCardView_photoImageView);
		mNameTextView = (TextView) findViewById(R.id.arCardView_nameTextView);

		mYesButton = (Button) findViewById(R.id.arCardView_yesButton);
		// The Yes and No captions use the upper-case form of the localized text.
		mYesButton.setText(lm.getUpperCaseText(8));
		mYesButton.setOnClickListener(this);

		mNoButton = (Button) findViewById(R.id.arCardView_noButton);
		mNoButton.setText(lm.getUpperCaseText(9));
		mNoButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mNoButton) {
			mARActivity.popView();
		}
		else if (v == mYesButton) {
			// This card is popped before the browser view is created and pushed.
			mARActivity.popView();
			
			ARBrowserView browserView = new ARBrowserView(mARActivity);
			browserView.setUrl("http://" + mOffer.getClink());
			mARActivity.pushView(browserView);
		}
	}

	/**
	 * Set the offer
	 * 
	 * @param offer
	 */
	public void setOffer(TMP_Offer offer) {
		mOffer = offer;

		// Uses the offer's getCphotoBitmap and getCname rather than the photo and store that
		// ARCaptureView shows.
		mPhotoImageView.setImageBitmap(offer.getCphotoBitmap());
		mNameTextView.setText(offer.getCname());
	}

	/**
	 * Set the AR activity
	 * 
	 * @param arActivity
	 */
	public void setARActivity(ARActivity arActivity) {
		mARActivity = arActivity;
	}
}
