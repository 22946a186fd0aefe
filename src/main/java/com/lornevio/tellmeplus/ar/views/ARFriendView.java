/*
 * A card for a friend seen in AR, with photo, name and distance plus buttons to call, send an SMS
 * or close. setFriend fills the widgets and hides the call and SMS buttons when the friend has no
 * phone number, while setDistance updates the distance label separately. The call and SMS buttons
 * hand an ACTION_VIEW intent with a tel: or sms: URI to the AR activity, and a background tap or
 * cancel pops the card. setARActivity must be called before any click, and setFriend before call
 * or SMS.
 */
package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Friend;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class ARFriendView extends RelativeLayout implements View.OnClickListener {

	private ARActivity mARActivity;
	/**
	 * Kept so the click handlers can read the phone number after setFriend.
	 */
	private TMP_Friend mFriend;

	// GUI
	private RelativeLayout mRootLayout;

	private ImageView mPhotoImageView;
	private TextView mDistanceTextView;
	private TextView mNameTextView;
	private Button mCallButton;
	private Button mSMSButton;
	private Button mCancelButton;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ARFriendView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ARFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ARFriendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Initialize the view
	 * 
	 * @param context
	 *            Application context
	 */
	private void initView(Context context) {
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		LayoutInflater.from(context).inflate(R.layout.ar_friend_view, this);

		mRootLayout = (RelativeLayout) findViewById(R.id.arFriendView_rootLayout);
		// Background taps that no child handles close the card, as in the other AR cards.
		mRootLayout.setOnClickListener(this);

		mPhotoImageView = (ImageView) findViewById(R.id.arFriendView_photoImageView);

		mDistanceTextView = (TextView) findViewById(R.id.arFriendView_distanceTextView);
		// The distance and name labels stay empty until setDistance and setFriend fill them.
		mDistanceTextView.setText("");

		mNameTextView = (TextView) findViewById(R.id.arFriendView_nameTextView);
		mNameTextView.setText("");

		mCallButton = (Button) findViewById(R.id.arFriendView_callButton);
		// Captions are upper-case localized texts picked by index.
		mCallButton.setText(lm.getUpperCaseText(121));
		mCallButton.setOnClickListener(this);

		mSMSButton = (Button) findViewById(R.id.arFriendView_smsButton);
		mSMSButton.setText(lm.getUpperCaseText(122));
		mSMSButton.setOnClickListener(this);

		mCancelButton = (Button) findViewById(R.id.arFriendView_cancelButton);
		mCancelButton.setText(lm.getUpperCaseText(218));
		mCancelButton.setOnClickListener(this);
	}

	/**
	 * Cancel and close the view
	 */
	private void cancel() {
		mARActivity.popView();
	}

	@Override
	public void onClick(View v) {
		// A background tap and the cancel button share the same path.
		if (v == mRootLayout) {
			cancel();
		}
		else if (v == mCancelButton) {
			cancel();
		}
		else if (v == mCallButton) {
			// ACTION_VIEW on a tel: URI opens the dialer with the number filled in rather than
			// placing the call.
			Intent phoneIntent = new Intent(Intent.ACTION_VIEW);
			phoneIntent.setData(Uri.parse("tel:" + mFriend.getPhone()));
			mARActivity.startActivity(phoneIntent);
		}
		else if (v == mSMSButton) {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.setData(Uri.parse("sms:" + mFriend.getPhone()));
			mARActivity.startActivity(smsIntent);
		}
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
	 * Set the friend to display in the view
	 * 
	 * @param friend
	 */
	public void setFriend(TMP_Friend friend) {
		mFriend = friend;

		mPhotoImageView.setImageBitmap(mFriend.getPhotoBitmap());
		mNameTextView.setText(mFriend.getName());

		// Only a null phone hides the buttons; an empty string leaves them visible.
		boolean noPhone = mFriend.getPhone() == null;

		// GONE removes both buttons from the layout instead of leaving blank space.
		mSMSButton.setVisibility(noPhone ? GONE : VISIBLE);
		mCallButton.setVisibility(noPhone ? GONE : VISIBLE);
	}

	/**
	 * Set the distance in the view
	 * 
	 * @param distance
	 */
	public void setDistance(int distance) {
		// For example a distance of 120 shows as "120m".
		String distanceText = String.format("%dm", distance);
		mDistanceTextView.setText(distanceText);
	}
}
