/*
 * Shows one favourite shop, found by the int "favoriteID" extra of the launching intent, and lets
 * the user rate it and open either a map or a web page. onCreate picks one of two sub-layouts by
 * the shop's capture type: a store gets its address, phone and a map button, while any other type
 * gets a localised wording and an online button. Both layouts register this activity as the click
 * and rating listener, so onClick tells the buttons apart by identity, and onRatingChanged stores
 * the new note and sends it on a background thread. The map and browser screens are started as
 * children of the parent tab group activity.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_CaptureAbstract;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShopDetails;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.map.MapActivity;

public class FavoriteShopDetailActivity extends TMPActivity implements
		View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	private static final String TAG = "FavoriteShopDetail";
	/**
	 * Looked up once in onCreate through the web service manager; the click and rating handlers
	 * read it later, and each rating thread locks on it.
	 */
	private TMP_FavoriteShop mShop;
	private TMP_FavoriteShopDetails mShopDetails;
	/**
	 * Only one of these two buttons is found in onCreate, depending on the shop type; the other
	 * stays null, so its branch in onClick does not match a clicked view.
	 */
	private Button mGotoButton = null; 
	private Button mOnlineButton = null;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final int favoriteID = intent.getExtras().getInt("favoriteID");

		mShop = TMP_WebService_Manager.getInstance().getFavoriteShopById(
				favoriteID);
		mShopDetails = mShop.getFavoriteShopDetails();

		setContentView(R.layout.favorite_shop_detail);

		final ImageView photoImageView = (ImageView) findViewById(R.id.favoriteShopDetail_photoCaptureImageView);
		photoImageView.setImageBitmap(mShop.getLogoBitmap());

		if (mShop.getType() == TMP_CaptureAbstract.CaptureAbstractType.CaptureAbstractTypeStore) {
			Log.i(TAG, "le shop est de type STORE");
			// A ViewStub adds its layout to the hierarchy only when inflate is called, so the
			// lookups below find the sub-layout's views only after this line.
			final ViewStub viewStub = (ViewStub) findViewById(R.id.favoriteShopDetail_viewStub_regularShop);
			viewStub.inflate();
			final TextView nameTextView = (TextView) findViewById(R.id.favoriteShopDetailSubLayoutRegular_nameStoreTextView);
			nameTextView.setText(mShop.getName());
			final RatingBar noteRatingBar = (RatingBar) findViewById(R.id.favoriteShopDetailSubLayoutRegular_noteRatingBar);
			noteRatingBar.setRating(mShop.getNote());
			noteRatingBar.setOnRatingBarChangeListener(this);
			final TextView streetTextView = (TextView) findViewById(R.id.favoriteShopDetailSubLayoutRegular_streetShopTextView);
			streetTextView.setText(mShopDetails.getStreet1());
			final TextView zipAndCityTextView = (TextView) findViewById(R.id.favoriteShopDetailSubLayoutRegular_zipAndCityShopTextView);
			// Zip and town share one line, separated by a space: zip "75001" and town "Paris" give
			// "75001 Paris".
			zipAndCityTextView.setText(String.format("%s %s", mShopDetails.getZip(), mShopDetails.getTown()));
			final TextView phoneTextView = (TextView) findViewById(R.id.favoriteShopDetailSubLayoutRegular_phoneShopTextView);
			phoneTextView.setText(mShopDetails.getPhone());

			mGotoButton = (Button) findViewById(R.id.favoriteShopDetailSubLayoutRegular_gotoButton);
			mGotoButton.setText(TMP_LocalisationManager.getInstance().getText(87).toUpperCase());
			mGotoButton.setOnClickListener(this);
		} else {
			Log.i(TAG, "le shop est de type BRAND");
			final ViewStub viewStub = (ViewStub) findViewById(R.id.favoriteShopDetail_viewStub_onlineShop);
			viewStub.inflate();
			final TextView nameTextView = (TextView) findViewById(R.id.favoriteShopDetailSubLayoutOnline_nameStoreTextView);
			nameTextView.setText(mShop.getName());
			final TextView wordingTextView = (TextView)findViewById(R.id.favoriteShopDetailSubLayoutOnline_wordingTextView);
			wordingTextView.setText(TMP_LocalisationManager.getInstance().getText(219));
			final RatingBar noteRatingBar = (RatingBar) findViewById(R.id.favoriteShopDetailSubLayoutOnline_noteRatingBar);
			noteRatingBar.setRating(mShop.getNote());
			noteRatingBar.setOnRatingBarChangeListener(this);

			mOnlineButton = (Button) findViewById(R.id.favoriteShopDetailSubLayoutOnline_onlineButton);
			mOnlineButton.setText(TMP_LocalisationManager.getInstance().getText(88).toUpperCase());
			mOnlineButton.setOnClickListener(this);
			// With an empty web address the button is hidden, but as INVISIBLE rather than GONE it
			// still keeps its room in the layout.
			if(mShop.getGotoweb().length() == 0){
				mOnlineButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void onClick(View v) {
		if(v == mGotoButton){
			Log.i(TAG, "mGotoButton clicked");
			// The parent is cast to TabGroupActivity, and the map is opened through it as a child
			// under the key "MapActivity" instead of through startActivity.
			final TabGroupActivity tabGroupActivity = ((TabGroupActivity) getParent());
			final Intent mapActivityIntent = new Intent(tabGroupActivity, MapActivity.class);
			mapActivityIntent.putExtra("title", mShop.getName());
			mapActivityIntent.putExtra("latitude", mShop.getLatitude());
			mapActivityIntent.putExtra("longitude", mShop.getLongitude());
			mapActivityIntent.putExtra("image", mShop.getLogo());
			mapActivityIntent.putExtra("address", mShop.getAddress());
			tabGroupActivity.startChildActivity("MapActivity", mapActivityIntent);
			
		}else if(v == mOnlineButton){
			final TabGroupActivity tabGroupActivity = ((TabGroupActivity) getParent());
			final Intent browserActivityIntent = new Intent(tabGroupActivity, BrowserActivity.class);
			browserActivityIntent.putExtra("url", mShop.getGotoweb());
			tabGroupActivity.startChildActivity("BrowserActivity", browserActivityIntent);
		}
	}

	public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
		// The rating bar reports a float and the cast truncates toward zero, so a half-star rating
		// of 3.5 is stored as 3.
		mShop.setNote((int) rating);
		// The network call runs off the UI thread. Each rating change starts its own thread; they
		// send one at a time, each the note as it is then, so the last one sent is the last rating.
		new Thread(new Runnable() {
			public void run() {
				final TMP_FavoriteShop shop = mShop;
				synchronized (shop) {
					TMP_WebService_Manager.getInstance().TPReviewFavorite(shop.getFavID(),shop.getNote());
				}
			}
		}).start();
	}
}
