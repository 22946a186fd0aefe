/*
 * Shows one capture and its offer inside a tab group. onCreate reads the capture id from the
 * intent, takes the capture and its offer from the web-service manager, fills the views and builds
 * five share buttons. It then inflates either a shop-address sublayout or a web sublayout, chosen
 * by whether the capture has a goto-web address. A background thread fetches the capture details
 * and may send the group back. onClick matches the clicked view against the stored buttons to open
 * child activities, share intents or social posts, while rating changes and web visits are
 * reported on their own threads.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevio.adlibrary.ADHelpers;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShopDetails;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.FacebookManager;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.map.MapActivity;
import com.lornevio.tellmeplus.utils.ResolutionHelper;
import com.lornevio.tellmeplus.utils.TwitterConstants;
import com.codegoogle.twitterandroid.TwitterApp;
import com.codegoogle.twitterandroid.TwitterAuthListener;

import java.util.HashMap;
import java.util.HashSet;

import org.codehaus.jackson.JsonNode;

/**
 * Implements both listeners so that one object handles the rating bar and every button. The parent
 * must be a TabGroupActivity, and a CapturesGroup for the details callback, because getParent() is
 * cast to those types without checks.
 */
public class CaptureDetailActivity extends TMPActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
	
	private final static String TAG = "CaptureDetailActivity";
	
	/* Top Bar */
	private TopBar topBar;
	/* Content */
	private TMP_Capture capture;
	/**
	 * Set from the capture in onCreate; titles, descriptions and the share URL and phrase all read
	 * from it.
	 */
	private TMP_Offer offer;
	/* Layout Offline & Online */
	private ButtonWithImageOnTop[] shareButtons = new ButtonWithImageOnTop[5];
	/**
	 * These stay null when their sublayout is not inflated; onClick compares by reference, so a
	 * null field can never match a clicked view.
	 */
	private Button sublayoutUseCaptureButton = null;
	private Button sublayoutFindCaptureButton = null;
	private Button sublayoutOnlineCaptureButton = null;
	private Button codeBarreButton = null;
	
    /**
     * The launching intent must carry an int extra named captureID, and the manager must already
     * hold that capture, since capture and offer are used with no null checks.
     */
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        
        // i need to launch query webservice TPGetCapturDetails
        Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		final int captureID = extra.getInt("captureID");
		
		// The capture comes from data the manager already holds, so the screen is filled at once
		// while the details request below is still running.
		capture = TMP_WebService_Manager.getInstance().getCaptureById(captureID);	
		offer = capture.getOffer();
		
		Log.i(TAG, new StringBuilder("capture ID : ").append(captureID).toString());
		
		// The network call runs off the UI thread; its result is handled through runOnUiThread
		// because navigation must happen on the UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				final TMP_WebService_Manager webServiceManager = TMP_WebService_Manager.getInstance();
				final JsonNode response = webServiceManager.TPGetCaptureDetails(captureID);
				Log.i("TPGetCaptureDetails", response.toString());
				
				CaptureDetailActivity.this.runOnUiThread(new Runnable() {
	
					public void run() {
						Log.i(TAG, "reponse : " + response.toString());
						// path() returns a missing node rather than null for absent keys, so this
						// test works on any reply shape; the screen is left only when CODE is
						// absent and USE is a non-empty text.
						if (response.path(0).path("CODE").isMissingNode()  && !response.path(0).path("USE").asText().equals("")) {
							CapturesGroup group = (CapturesGroup) getParent();
							// invalidate caches
							webServiceManager.InvalidateCaptures();
							webServiceManager.InvalidateOffers();
							group.GoBack();
						}
					}
				});
			}
		});		        
        thread.start();

		// The content view is set after the thread starts; the callback touches only the parent
		// group, not these views.
		this.setContentView(R.layout.capture_detail);
		topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setTitle(offer.getStore());
		
		final ImageView photoCaptureImageView = (ImageView) findViewById(R.id.captureDetail_photoCaptureImageView);
		photoCaptureImageView.setImageBitmap(TMP_CacheManager.getInstance().getBitmapFromCapture(capture));
		
		final TextView nameShopTextView = (TextView) findViewById(R.id.captureDetail_nameStoreTextView);
		nameShopTextView.setText(offer.getStore());
		nameShopTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		
		final RatingBar noteRatingBar = (RatingBar) findViewById(R.id.captureDetail_noteRatingBar);
		// The rating is set before the listener is attached, so the initial value is not sent back
		// to the web service.
		noteRatingBar.setRating(capture.getNote());
		noteRatingBar.setOnRatingBarChangeListener(this);
				
		final TextView titleCaptureTextView = (TextView) findViewById(R.id.captureDetail_titleCaptureTextView);
		titleCaptureTextView.setText(offer.getTitle().toUpperCase());
		
		final TextView validityAndMilesCaptureTextView = (TextView) findViewById(R.id.captureDetail_validityAndMilesCaptureTextView);
		validityAndMilesCaptureTextView.setText(offer.getLocalisedValidityAndMilesString() );
		
		codeBarreButton = (Button) findViewById(R.id.captureDetailCodeBarreButton) ;
		if (capture.getCodeBarre().equals("")) {
			codeBarreButton.setVisibility(View.VISIBLE);
		} else {
			codeBarreButton.setVisibility(View.VISIBLE);
		}
		codeBarreButton.setOnClickListener(this);
		
		final TextView descriptionCaptureTextView = (TextView) findViewById(R.id.captureDetail_descriptionCaptureTextView);
		descriptionCaptureTextView.setText(offer.getDescription());
		
		final RelativeLayout shareButtonsLayout = (RelativeLayout) findViewById(R.id.captureDetail_shareButtonsLayout);
		// The order of these icons fixes what each index means in onClick: 0 friend, 1 Facebook, 2
		// Twitter, 3 SMS, 4 mail.
		final int[] topImageResourceShareButtons = new int[] { R.drawable.picto_amis, R.drawable.picto_fb, R.drawable.picto_twitter, R.drawable.picto_sms, R.drawable.picto_mail };
		for (int index = 0; index < 5; index ++) {
			final ButtonWithImageOnTop shareButton = new ButtonWithImageOnTop(this);
			shareButton.SetBackGroundImageFromResources(R.drawable.bt_scanner_codebarre);
			shareButton.SetImgOnTopFromResource(topImageResourceShareButtons[index]);
			shareButton.setText("");			
			final RelativeLayout.LayoutParams layoutParamsShareButton = new RelativeLayout.LayoutParams(
					ResolutionHelper.dipToPix(43),
					ResolutionHelper.dipToPix(37));
			layoutParamsShareButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Each button is 43 dip wide with a left margin of 50 dip times its index, giving
			// margins of 0, 50, 100, 150 and 200 dip: a 7 dip gap between buttons, with the last
			// one ending at 243 dip.
			layoutParamsShareButton.leftMargin = ResolutionHelper.dipToPix(50) * index;			
			shareButton.setLayoutParams(layoutParamsShareButton);
			final RelativeLayout.LayoutParams layoutParamsImgViewOnTopShareButton = new RelativeLayout.LayoutParams(
					ResolutionHelper.dipToPix(21),
					ResolutionHelper.dipToPix(18));
			layoutParamsImgViewOnTopShareButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParamsImgViewOnTopShareButton.addRule(RelativeLayout.CENTER_VERTICAL);
			// The 21 by 18 dip icon is centred on both axes inside its button.
			shareButton.imgViewOnTop.setLayoutParams(layoutParamsImgViewOnTopShareButton);
			shareButton.setOnClickListener(this);
			shareButtonsLayout.addView(shareButton);
			
			shareButtons[index] = shareButton;
		}
		
		// An empty goto-web address selects the offline layout, with the shop address and the use
		// and find buttons; any other value selects the online layout with a single web button.
		// Only one layout resource is given to each stub, since a ViewStub can be inflated only
		// once.
		if (capture.getGotoweb().length() == 0) {
			
			// The shop details must be present for offline captures, as their fields are read
			// directly below.
			final TMP_FavoriteShopDetails shopDetails = capture.getFavoriteShopDetails();
			
			{
				final ViewStub viewStubTop = (ViewStub) findViewById(R.id.captureDetail_viewStub_top);
				viewStubTop.setLayoutResource(R.layout.capture_detail_sublayout_offline_top);
				viewStubTop.inflate();				
				final ViewStub viewStubBottom = (ViewStub) findViewById(R.id.captureDetail_viewStub_bottom);
				viewStubBottom.setLayoutResource(R.layout.capture_detail_sublayout_offline_bottom);
				viewStubBottom.inflate();
				
				sublayoutUseCaptureButton = (Button) findViewById(R.id.captureDetailSublayoutOffline_useCaptureButton);
				// Button labels come from the localisation manager by numeric key and are
				// upper-cased.
				sublayoutUseCaptureButton.setText(TMP_LocalisationManager.getInstance().getText(310).toUpperCase());
				sublayoutUseCaptureButton.setOnClickListener(this);
				
				sublayoutFindCaptureButton = (Button) findViewById(R.id.captureDetailSublayoutOffline_findCaptureButton);
				sublayoutFindCaptureButton.setText(TMP_LocalisationManager.getInstance().getText(87).toUpperCase());
				sublayoutFindCaptureButton.setOnClickListener(this);
				
				TextView sublayoutNameShopTextView = (TextView) findViewById(R.id.captureDetailSublayoutOffline_nameShopTextView);
				sublayoutNameShopTextView.setText(offer.getStore());
				sublayoutNameShopTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
				TextView sublayoutStreetShopTextView = (TextView) findViewById(R.id.captureDetailSublayoutOffline_streetShopTextView);				
				sublayoutStreetShopTextView.setText(shopDetails.getStreet1());
				sublayoutStreetShopTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
				TextView sublayoutZipAndCityShopTextView = (TextView) findViewById(R.id.captureDetailSublayoutOffline_zipAndCityShopTextView);
				// Zip and town are joined by a single space, so "75001" and "Paris" give "75001
				// Paris".
				sublayoutZipAndCityShopTextView.setText(String.format("%s %s", shopDetails.getZip(), shopDetails.getTown()));
				sublayoutZipAndCityShopTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
				String phone = shopDetails.getPhone();
				// An empty phone number is replaced with a localised text, so the field never
				// shows blank.
				if (phone.length() == 0) phone = TMP_LocalisationManager.getInstance().getText(285);
				TextView sublayoutPhoneShopTextView = (TextView) findViewById(R.id.captureDetailSublayoutOffline_phoneShopTextView);
				sublayoutPhoneShopTextView.setText(phone);
				sublayoutPhoneShopTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());			
			}
			
		}
		else {
			
			{
				final ViewStub viewStubTop = (ViewStub) findViewById(R.id.captureDetail_viewStub_top);
				viewStubTop.setLayoutResource(R.layout.capture_detail_sublayout_online_top);
				viewStubTop.inflate();
				
				final ViewStub viewStubBottom = (ViewStub) findViewById(R.id.captureDetail_viewStub_bottom);
				viewStubBottom.setLayoutResource(R.layout.capture_detail_sublayout_online_bottom);
				viewStubBottom.inflate();
				
				sublayoutOnlineCaptureButton = (Button) findViewById(R.id.captureDetailSublayoutOnline_onlineCaptureButton);
				sublayoutOnlineCaptureButton.setText(TMP_LocalisationManager.getInstance().getText(88).toUpperCase());
				sublayoutOnlineCaptureButton.setOnClickListener(this);
			}

		}
		
    }
	
	/**
	 * Adds nothing to the superclass behaviour.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
    
    /**
	 * une note a été attribue a la capture
	 */
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		
    	// The float rating is truncated to an int, so 3.5 stars is stored as 3. Each change starts
    	// a new thread that sends the capture id and that stored note to the web service.
    	this.capture.setNote((int) rating);
		
		final Thread thread = new Thread(new Runnable() {

			public void run() {
				final TMP_WebService_Manager webServiceManager = TMP_WebService_Manager.getInstance();
				webServiceManager.TPReviewTagPromo(capture.getCaptureID(), capture.getNote());
			}
			
		});
		thread.start();
		
	}

    public void onClick(View v) {
    	
    	// Views are matched by identity against the stored fields; unmatched views fall through to
    	// the final log branch.
    	if (v == codeBarreButton){
    		Log.i(TAG, "click sur codeBarreButton");
    		final TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
    		final Intent codeBarreIntent= new Intent(tabGroupActivity, CodeBarreActivity.class);
    		codeBarreIntent.putExtra("captureId", capture.getCaptureID());
    		codeBarreIntent.putExtra("codebarre", capture.getCodeBarre());    		
    		// Both the capture id and its bar code are passed so the child screen does not need to
    		// look up the capture again.
    		tabGroupActivity.startChildActivity("CodeBarreActivity", codeBarreIntent);
    	} 
    	else if (v == shareButtons[0]) {
			// share friend clicked
			Log.i(TAG, "share friend clicked");
			final TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			final Intent partageCaptureAvecAmiActivityIntent = new Intent(tabGroupActivity, PartageCaptureAvecAmiActivity.class);					
			partageCaptureAvecAmiActivityIntent.putExtra("offerID", offer.getId());
			tabGroupActivity.startChildActivity("PartageCaptureAvecAmiActivity", partageCaptureAvecAmiActivityIntent);
		}
		else if (v == shareButtons[1]) {
			// share facebook clicked
			Log.i(TAG, "share facebook clicked");
			
			final HashMap<String, String> offerShareHash = new HashMap<String, String>(4);
			offerShareHash.put("DESC", getSharePhrase());
			offerShareHash.put("URL", getShareUrl());
			offerShareHash.put("TITLE", offer.getStore());
			// The picture address is the fixed media base address followed by the offer's photo
			// name.
			offerShareHash.put("PICTURE", String.format("%s%s", "http://www.offers-site.example/MEDIA_WEB/", offer.getPhoto()));
			offerShareHash.put("IDOFFER", String.valueOf(offer.getId()));
			
			FacebookManager facebookManager = new FacebookManager();
			facebookManager.currentFBContext = FacebookManager.fbContext.FB_PUBLISH_CAPTURE;
			// The group instance, not this child activity, is handed to the Facebook manager as
			// its activity, and the share data is set before FBLogin starts the flow.
			facebookManager.setCurrentActivity(CapturesGroup.getInstance());					
			facebookManager.offerShare = offerShareHash;		
			facebookManager.FBLogin();	
		}
		else if (v == shareButtons[2]) {
			// share twitter clicked
			Log.i(TAG, "share twitter clicked");
			
			// The parent activity is used as the context for the Twitter client and for its
			// toasts.
			final TwitterApp twitter = new TwitterApp(getParent(), TwitterConstants.CONSUMER_KEY, TwitterConstants.CONSUMER_SECRET);				
		
			twitter.setListener(new TwitterAuthListener() {					
				
				public void onComplete(String value) {			
					tweetWithValidAuth(twitter);
				}
				
				public void onError(String value) {
					Toast.makeText(getParent(), "Login Failed", Toast.LENGTH_LONG).show();
					Log.e("TWITTER", value);
					// After a failed login the stored token is reset, so the next tap goes through
					// authorize again.
					twitter.resetAccessToken();
				}
			});			
			
			// With a stored token the tweet is posted at once; otherwise authorize runs and the
			// listener's onComplete posts it.
			if (twitter.hasAccessToken()) {
				tweetWithValidAuth(twitter);
			}
			else {
				twitter.authorize();
			}
		}
		else if (v == shareButtons[3]) {
			// share sms clicked
			Log.i(TAG, "share sms clicked");
			final TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			// The SMS app is opened through ACTION_VIEW with the SMS MIME type, and the share
			// phrase is set as the message body.
			final Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);					
			smsIntent.putExtra("sms_body", getSharePhrase());
			smsIntent.setType("vnd.android-dir/mms-sms");
			tabGroupActivity.startActivity(smsIntent);
		}
		else if (v == shareButtons[4]) {
			// share mail clicked
			Log.i(TAG, "share mail clicked");
			
			final TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TellMePlus");
			emailIntent.putExtra(Intent.EXTRA_TEXT, getSharePhrase());
			// The message/rfc822 type limits the chooser to apps that send mail.
			emailIntent.setType("message/rfc822");
			tabGroupActivity.startActivity(emailIntent);
		}
		else if (v == sublayoutFindCaptureButton) {
			// find capture button clicked
			
			Log.i(TAG, "find capture button clicked");
			final TMP_FavoriteShop shop = capture.getFavoriteShop();
			final TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			final Intent mapActivityIntent = new Intent(tabGroupActivity, MapActivity.class);
			mapActivityIntent.putExtra("title", shop.getName());
			// Latitude, longitude and address are read from the capture's own fields, while the
			// title and logo come from its favourite shop.
			mapActivityIntent.putExtra("latitude", capture.path("LATITUDE").getDoubleValue());
			mapActivityIntent.putExtra("longitude", capture.path("LONGITUDE").getDoubleValue());
			mapActivityIntent.putExtra("image", shop.getLogo());
			mapActivityIntent.putExtra("address", capture.path("ADDRESS").getTextValue());
			tabGroupActivity.startChildActivity("MapActivity", mapActivityIntent);
		}
		else if (v == sublayoutUseCaptureButton) {
			// use capture button clicked
			Log.i(TAG, "use capture button clicked");
			
			TabGroupActivity tg = (TabGroupActivity)this.getParent();			
			// Unlike the other branches, the intent uses this activity as its context, then is
			// started as a child of the group.
			Intent myIntent = new Intent(this, FlasherActivity.class);
			myIntent.putExtra("fromCaptures", true);
			myIntent.putExtra("idcapt", 	capture.getCaptureID());
			
			tg.startChildActivity("FlasherActivity", myIntent);
		}
		else if (v == sublayoutOnlineCaptureButton) {
			// online capture button clicked
			Log.i(TAG, "online capture button clicked");
			
			// increment visit count
			final Thread thread = new Thread(new Runnable() {

				public void run() {
					final TMP_WebService_Manager webServiceManager = TMP_WebService_Manager.getInstance();
					webServiceManager.TPSetVisit(capture.getCaptureID());
				}
				
			});
			thread.start();
			
			final TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			final Intent browserActivityIntent = new Intent(tabGroupActivity, BrowserActivity.class);
			browserActivityIntent.putExtra("url", capture.getGotoweb());
			tabGroupActivity.startChildActivity("BrowserActivity", browserActivityIntent);
		}
		else {
			Log.i(TAG, "unknow button clicked");
		}
    	
    }
    
    private String getSharePhrase() {
		// A localised template is filled with the share URL as its only argument.
		return TMP_LocalisationManager.getInstance().getFormattedText(270, new Object[] { getShareUrl() });
	}
    
    /**
     * Builds the share link from the offer id and a slug of the store name: the name is
     * upper-cased, spaces become hyphens, and characters outside A–Z, 0–9 and hyphen are handled
     * by the helper. For id 42 and store "Shop 24", the slug is "SHOP-24" and the link ends in
     * "/42/SHOP-24".
     */
    private String getShareUrl() {
		
		final String idOffre = String.valueOf(offer.getId());
		
		String name = offer.getStore();
		
		name = name.toUpperCase().replace(' ', '-');
		
		final HashSet<String> allowedCharactersSet = ADHelpers.hashSetStringFromString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");
		name = ADHelpers.stringByTrimmingCharactersNotInSet(name, allowedCharactersSet);
		
		return String.format("http://shopping.offers-site.example/%s/%s", idOffre, name);
	}
        
    /**
     * Posts the share phrase as a tweet; on success it shows a toast and reports the share to the
     * web service on a background thread. Any exception from posting skips the report, and a
     * message containing "duplicate" gets its own toast.
     */
    private void tweetWithValidAuth(TwitterApp twitter) {		
		
		try {		
			final String tweet = getSharePhrase();
			twitter.updateStatus(tweet);
			Toast.makeText(this, "Posted Successfully", Toast.LENGTH_LONG).show();									

			final int idOfferInt = offer.getId();
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					final TMP_WebService_Manager webServices = TMP_WebService_Manager.getInstance();
					// The reply text is MSG when present, otherwise DESC, and it is shown in an
					// alert built on the UI thread with the parent as its context.
					final JsonNode responseJson = webServices.TPSocial(2, idOfferInt);					
					JsonNode msgJson = responseJson.path("MSG");
					if (msgJson.isMissingNode()) msgJson = responseJson.path("DESC");
					final String msgString = msgJson.getValueAsText();
					CaptureDetailActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							final AD_AlertView alert = new AD_AlertView("TellMePlus", msgString, getParent());
						}
					});					
				}
			});
			thread.start();	
			
		} catch (Exception e) {
			// getMessage() can return null, so it is checked before contains is called.
			if (e.getMessage() != null && e.getMessage().contains("duplicate")){
				Toast.makeText(this, "Post failed because of duplicates...", Toast.LENGTH_LONG).show();										
			}
			e.printStackTrace();
		}
	}
    
}
