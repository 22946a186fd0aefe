/*
 * Shows the loyalty card an offer needs and lets the user open the card's web page or go back. The
 * offer comes from the extras: with activitySrc 0 it is looked up by TagPromoId through the web
 * service manager, and with 1 it is taken from the parent FlasherGroup. The offer must be set by
 * one of these paths before the layout is filled, because the card name and photo are read from it
 * straight away. Labels come from the localisation manager, and the card image comes from the
 * cache manager.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class InfoCarteActivity extends TMPActivity {
	public Button infoCarteBtnYes;
	public Button infoCarteBtnNo;
	public ImageView cardImageView;
	public TextView infoCarteNomCarte;
	public TextView txtCardRequired;
	public TextView infoCarteTextMoreInfo;
	private TMP_Offer offer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infocarte);
		// read the offer from the extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so extras without activitySrc fall into
			// the web service lookup branch.
			int TagPromoId = extras.getInt("TagPromoId");
			int src = extras.getInt("activitySrc");
			if (src==0)
			{
				offer = TMP_WebService_Manager.getInstance().getOfferByTagPromoId(TagPromoId);			
			}
			// src==1 offer to come from activitygroup directly
			else if (src==1)
			{
				// the parent is the flasher tab group holding the current offer
				offer =((FlasherGroup)getParent()).current_offer;
			}
		} else
			Log.d("InfoCarteActivity", "no extras , something is wrong");

		infoCarteBtnYes = (Button) findViewById(R.id.InfoCarte_yesbutton);
		infoCarteBtnNo = (Button) findViewById(R.id.InfoCarte_nobutton);
		infoCarteBtnNo.setText(TMP_LocalisationManager.getInstance().getText("27"));
		infoCarteBtnYes.setText(TMP_LocalisationManager.getInstance().getText("28"));

		txtCardRequired = (TextView) findViewById(R.id.infoCarte_textcardrequired);
		txtCardRequired.setText(TMP_LocalisationManager.getInstance().getText("25"));

		cardImageView = (ImageView) findViewById(R.id.InfoCarte_imageCard);
		infoCarteNomCarte = (TextView) findViewById(R.id.infoCarte_textNomCarte);
		infoCarteNomCarte.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		// Throws if neither branch set the offer, for example when activitySrc is 2.
		infoCarteNomCarte.setText(offer.getCname());

		Bitmap bitmap = TMP_CacheManager.getInstance().getBitmapFromUrl(offer.getCphoto());
		cardImageView.setImageBitmap(bitmap);
		infoCarteTextMoreInfo = (TextView) findViewById(R.id.infoCarte_textMoreInfo);
		infoCarteTextMoreInfo.setText(TMP_LocalisationManager.getInstance().getText("26"));

		// The click reads the offer at click time, so an offer passed to setOffer after onCreate
		// is used here even though the labels are not refreshed.
		infoCarteBtnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// open the card link in the browser activity
				String linkCard = offer.getClink();
				Log.i("CardLinkURL",linkCard);
				if (!linkCard.startsWith("https://") && !linkCard.startsWith("http://"))
					linkCard = "http://" + linkCard;
				// Starting the browser as a child of the parent tab group keeps it inside the
				// current tab instead of opening a separate task.
				TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();

				Intent myIntent = new Intent(tabGroupActivity, BrowserActivity.class);
				myIntent.putExtra("url", linkCard);
				tabGroupActivity.startChildActivity("BrowserActivity", myIntent);

			}
		});

		infoCarteBtnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}
	/**
	 * Only replaces the field; views already filled in onCreate keep the earlier offer's name,
	 * image and texts.
	 */
	public void setOffer(TMP_Offer o)
	{
		offer = o;
	}
}
