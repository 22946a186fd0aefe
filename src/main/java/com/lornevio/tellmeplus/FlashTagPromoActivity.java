/*
 * Shows the offer held by the parent FlasherGroup, with a cancel button, a capture button and an
 * optional card button. onCreate reads current_offer from the parent and fills the texts and
 * images through the localisation, font and cache managers. onClick hands each action back to the
 * FlasherGroup or to the web service manager. Cancel returns to the flasher view. Capture either
 * sends a temporary profile to another tab, loads card info or sends the capture request. The card
 * button opens a video, card info or a browser page, depending on the offer.
 */
package com.lornevio.tellmeplus;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

public class FlashTagPromoActivity extends TMPActivity implements
		View.OnClickListener {
	public TopBar topBar;
	public ImageView image;
	public TextView TPlusInfos;
	public TextView titleStore;
	public TextView validityInfo;
	public TextView titleOffer;
	public TextView descOffer;
	public Button btnCancel;
	public ButtonWithImageOnTop btnCapture, btnCarte;
	public TMP_Offer offer;
	/**
	 * The parent group, cast in onCreate; onClick calls its loaders for card info, video and
	 * browser pages.
	 */
	private FlasherGroup fl_group;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashertagpromo);

		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		// A parent that is not a FlasherGroup throws ClassCastException here, which leaves offer
		// null and fl_group unset.
		try {
			fl_group = (FlasherGroup) this.getParent();
			offer = fl_group.current_offer;
		} catch (ClassCastException ce) {
			offer = null;
		}

		topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setTitle(lm.getText("14"));

		image = (ImageView) findViewById(R.id.imageView1);
		titleStore = (TextView) findViewById(R.id.FlasherDetails_nomShop);
		TPlusInfos = (TextView) findViewById(R.id.FlasherDetails_numTPlus);
		validityInfo = (TextView) findViewById(R.id.FlasherDetails_validityInfo);
		titleOffer = (TextView) findViewById(R.id.FlasherDetails_offertitle);
		descOffer = (TextView) findViewById(R.id.FlasherDetails_offerdesc);
		btnCancel = (Button) findViewById(R.id.FlasherDetails_btnCancel);
		btnCapture = (ButtonWithImageOnTop) findViewById(R.id.FlasherDetails_btnCapture);
		btnCarte = (ButtonWithImageOnTop) findViewById(R.id.FlasherDetails_btncarte);
		btnCapture.setText(lm.getText("12"));
		btnCapture.SetBackGroundImageFromResources(R.drawable.bt_capture);
		btnCapture.setOnClickListener(this);

		btnCarte.setText(lm.getText("223"));
		btnCarte.SetBackGroundImageFromResources(R.drawable.bt_carte);
		btnCarte.setOnClickListener(this);

		btnCancel.setText(lm.getText("218"));
		btnCancel.setOnClickListener(this);

		titleStore.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		
		
			// Takes the offer's bitmap from the cache manager, which downloads it when it is not
			// already cached.
			Bitmap bitmap = TMP_CacheManager.getInstance().getBitmapFromOffer(offer,
				TMP_CacheManager.cacheContext.CONTEXT_DOWNLOAD_IF_NOT_IN_CACHE, 0);
			image.setImageBitmap(bitmap);
			
		titleStore.setText(offer.getStore());

		// TPlus miles are shown only when positive: 120 gives "120 TPlus ", while 0 or less leaves
		// the text empty.
		if (offer.getMiles() > 0) {
			TPlusInfos.setText(offer.getMiles() + " TPlus ");
		} else {
			TPlusInfos.setText("");
		}

		int reserved = offer.getReserved();
		Boolean cardIsHidden = (reserved == 0);

		// cache la carte si elle n'est pas renseignee
		btnCarte.setVisibility(cardIsHidden ? View.GONE : View.VISIBLE);

		if (!cardIsHidden) {
			// The card image is fetched only when the button is shown, that is when reserved is
			// not 0.
			Bitmap card = TMP_CacheManager.getInstance().getBitmapCardFromOffer(offer);
			btnCarte.SetImgOnTopFromBitmap(card);
		}

		titleOffer.setText(offer.getTitle());
		descOffer.setText(offer.getDescription());
		// The localised text "180" is used as a format string, and its argument is the offer's end
		// date written as dd/MM/yyyy.
		validityInfo.setText(String.format(TMP_LocalisationManager
				.getInstance().getText("180"), DateHelper.dateToStringWithFormat(
				offer.getEndDate(), "dd/MM/yyyy")));

	}

	public void onClick(View v) {
		if (v == btnCancel) {
			FlasherGroup flasherGroup = (FlasherGroup) this.getParent();
			flasherGroup.detailCaptureToFlasher();

		} else if (btnCapture.HitTest(v)) {
			// A temporary profile gets an alert instead of a capture, and confirming it switches
			// the main activity to tab 4.
			if (TMP_MyProfile.getInstance().isTempProfile()) {
				AD_AlertView av = new AD_AlertView("TellMePlus",
						TMP_LocalisationManager.getInstance().getText("318"),
						getParent());
				av.SetCallBack(new AD_AlertView.AD_CallBack() {
					public int execute() {
						MainTMP_Activity.getInstance().SetCurrentTab(4);
						return 0;
					}
				});
			} else if ((!"".equals(offer.getClink()) && offer.isCcard() && !offer
					.getCname().equals("VIDEO"))) {
				fl_group.LoadInfoCarte(offer.getId());
			} else {
				// capture tag promo
				int TagPromoId = offer.getId();
				int StoreId = offer.getStoreID();
				TMP_WebService_Manager.getInstance().TPCaptureTagPromo(TagPromoId, StoreId, getParent());
			}
		} else if (btnCarte.HitTest(v) && !"".equals(offer.getClink())) {
			if (offer.getReserved() == 777) {
				new Thread(new Runnable() {
					public void run() {
						int offerId = offer.getId();
						TMP_WebService_Manager.getInstance().TPVisuVideo(offerId);
					}
				}).start();
				String url = "http://" + offer.getClink();
				fl_group.LoadVideoWithURL(url);
			} else if (!offer.isCcard()) {
				fl_group.LoadInfoCarte(offer.getId());
			} else {
				String url = "http://" + offer.getClink();
				fl_group.LoadBrowserWithURL(url);
			}
		}
	}
}
