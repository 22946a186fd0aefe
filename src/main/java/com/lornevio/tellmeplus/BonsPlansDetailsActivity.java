/*
 * Shows one promotional offer and routes the user's taps to the next screen. onCreate reads the
 * "TagPromoId" extra and fetches the offer through the inherited ws. It then fills the store,
 * points, title, description and end-date views, and shows the card button only when the offer's
 * reserved value is nonzero. onClick dispatches on the tapped view: back, capture or card.
 * Depending on the offer's link, card flag, card name and reserved value, a tap either pushes a
 * child screen onto the hosting tab group (browser or card info), opens the video screen, or asks
 * the web-service layer to record the capture.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

public class BonsPlansDetailsActivity extends  TMPActivity implements View.OnClickListener{
	

	public TopBar topBar;
	
	public ImageView image;
    
	public TextView titleStore ;
    public TextView TPlusInfos;
	
	
	public TextView titleOffer ;
	public TextView descOffer ;
	public TextView validityInfo;
	
	public ButtonWithImageOnTop btnCapture ;
	public ButtonWithImageOnTop btnCarte ;
	public Button btnCancel;
	
	public TMP_Offer  offer;

	/**
	 * Hosting tab group, cast from getParent() in onCreate. CaptureTagPromo needs it, so this
	 * activity must run as a child of BonsPlansGroup or the cast throws.
	 */
	private BonsPlansGroup bp_group;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.flashertagpromo);
	    bp_group = (BonsPlansGroup) getParent();
	    
	    TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
	    
	    // -1 is only the fallback when the extra is absent and is passed on unchanged. The code
	    // below reads offer directly, so callers pass the id of an offer ws already holds.
	    int TagPromoId = getIntent().getIntExtra("TagPromoId", -1);
	    
	    offer = this.ws.getOfferByTagPromoId(TagPromoId);
	    
	    topBar = (TopBar) findViewById(R.id.topBar);
	    topBar.setTitle(lm.getText("220"));
        
        this.image = (ImageView) findViewById(R.id.imageView1);
        
        this.titleStore = (TextView)findViewById(R.id.FlasherDetails_nomShop);
        
        
        this.TPlusInfos = (TextView) findViewById(R.id.FlasherDetails_numTPlus);
        
        this.validityInfo = (TextView)findViewById(R.id.FlasherDetails_validityInfo);
        this.titleOffer = (TextView) findViewById(R.id.FlasherDetails_offertitle);  
    
    
        this.descOffer = (TextView)findViewById(R.id.FlasherDetails_offerdesc);
        
        this.btnCancel = (Button) findViewById(R.id.FlasherDetails_btnCancel);
        
        btnCapture = (ButtonWithImageOnTop) findViewById(R.id.FlasherDetails_btnCapture);
        btnCarte = (ButtonWithImageOnTop) findViewById(R.id.FlasherDetails_btncarte);
        
        btnCapture.setText(lm.getText("12"));
        btnCapture.SetBackGroundImageFromResources(R.drawable.bt_capture);
        btnCapture.setOnClickListener(this);
        
        btnCarte.setText("");
        btnCarte.SetBackGroundImageFromResources(R.drawable.bt_carte);
        btnCarte.setOnClickListener(this);
        
        btnCarte.setFullSizeImage();
   
        btnCancel.setText(" < " + lm.getText("298"));
        btnCancel.setOnClickListener(this);

        titleStore.setTypeface(TMP_FontManager.getInstance().getVagRounded());
        
        
		// The cache context asks the manager to download the image when it is not cached yet, and
		// the returned bitmap is set directly.
		Bitmap bitmap = TMP_CacheManager.getInstance().getBitmapFromOffer(offer, TMP_CacheManager.cacheContext.CONTEXT_DOWNLOAD_IF_NOT_IN_CACHE, 0);
		
	    image.setImageBitmap(bitmap);
	    
		titleStore.setText(offer.getStore());

		// The points label is blanked rather than showing "0 TPlus". For example, 50 miles gives
		// "50 TPlus ".
		if(offer.getMiles() > 0)
			TPlusInfos.setText(offer.getMiles() + " TPlus ");
		else
			TPlusInfos.setText("");
			
		int isReserved = offer.getReserved();
		// A reserved value of 0 hides the card button. Any other value, including 777, which
		// onClick treats as a video offer, shows it and loads the card bitmap onto it.
		Boolean cardIsHidden = (isReserved == 0)?true:false;
		
		btnCarte.setVisibility(cardIsHidden?View.GONE:View.VISIBLE);
		if(!cardIsHidden)
		{
			Bitmap card = TMP_CacheManager.getInstance().getBitmapCardFromOffer(offer);
	    	this.btnCarte.SetImgOnTopFromBitmap(card);
		}
		this.titleOffer.setText(offer.getTitle());
		this.descOffer.setText(offer.getDescription());
		
		// Localised text 180 is a format string, and its placeholder receives the end date written
		// as day/month/year.
		this.validityInfo.setText(String.format(TMP_LocalisationManager.getInstance().getText("180"),DateHelper.dateToStringWithFormat(offer.getEndDate(),"dd/MM/yyyy")));
	}



	/**
	 * Routes a capture. An offer with a non-empty card link, the card flag set and a card name
	 * other than "VIDEO" opens the card-info screen through the group. Every other offer is sent
	 * to TPCaptureTagPromo with its id and store id, with the tab group passed as the context.
	 */
	public void CaptureTagPromo(TMP_Offer offer)
	{
		if((!"".equals(offer.getClink())) && (offer.isCcard())&& !offer.getCname().equals("VIDEO"))
    	{
    		this.bp_group.LoadInfoCarte(offer.getId());
    	}
    	else
    	{
    		int TagPromoId = offer.getId();
    		int StoreId = offer.getStoreID();
    		ws.TPCaptureTagPromo( TagPromoId, StoreId,this.getParent());
    	}
	}
	
	public void onClick(View v) {
		
		if(v == btnCancel)
		{
			this.onBackPressed();
		}
		else if(btnCapture.HitTest(v))
		{
			// Temporary profiles get a two-choice alert. OK switches the main screen to tab index
			// 4, and "Plus Tard" performs the capture anyway.
			if(TMP_MyProfile.getInstance().isTempProfile())
			{
				AD_AlertView av = new AD_AlertView("TellMePlus", 
												lm.getText("318"), 
												this.getParent(), 
												"OK", 
												"Plus Tard");
				av.SetCallBackPositive(new AD_AlertView.AD_CallBack() {
					
					@Override
					public int execute() {
						MainTMP_Activity.getInstance().SetCurrentTab(4);
						return 0;
					}
				});
				av.SetCallBackNegative(new AD_AlertView.AD_CallBack() {
					
					@Override
					public int execute() {
						CaptureTagPromo(offer);
						return 0;
					}
				});
							
			}
			else 
			
			if((!"".equals(offer.getClink())) && (offer.isCcard()!=true)&& !offer.getCname().equals("VIDEO"))
	    	{
	    		String linkCard = offer.getClink() ;
	    		
	    		if (!( (linkCard.startsWith("https://")) ||
	    				(linkCard.startsWith("http://"))) )
	    		{
	    			linkCard = "http://" + linkCard;
	    		}
	    		
	    		TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
	    		Intent browserActivityIntent = new Intent(tabGroupActivity,BrowserActivity.class);
	    		browserActivityIntent.putExtra("url", linkCard);
	    		tabGroupActivity.startChildActivity("BrowserActivity", browserActivityIntent);

	    	}
	    	else
	    	{
	    		// With the card flag set, CaptureTagPromo's first branch applies and the card-info
	    		// screen opens. With no link, or for "VIDEO", the capture request is sent.
	    		CaptureTagPromo(offer);
	    	}
		}
		else if(btnCarte.HitTest(v))
		{
			if(!"".equals(offer.getClink()))
			{
				// Reserved 777 marks a video offer. A background thread reports the view to the
				// web service while the video screen opens, launched with startActivity rather
				// than as a child of the tab group.
				if(offer.getReserved()==777)
				{
					new Thread(new Runnable() {
	     				@Override
						public void run() {
							TMP_WebService_Manager.getInstance().TPVisuVideo(offer.getId());
						}
					}).start();
					
					String url;
					
					if(offer.getClink().startsWith("http"))
					{
						url = offer.getClink();
					}
					else
					{
						url = "http://"+offer.getClink();
					}
									

					TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
					Intent myIntent = new Intent(tabGroupActivity,VideoActivity.class);
					myIntent.putExtra("videourl",url);
					tabGroupActivity.startActivity(myIntent);
					
				}
				else
				{
					
					// Without the card flag, the card-info screen opens for this offer. With it,
					// the link opens in the browser, using the same prefix rule as the video
					// branch.
					if(!offer.isCcard())
					{
			    		TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
			    		Intent intent = new Intent(tabGroupActivity,InfoCarteActivity.class);
			    		intent.putExtra("TagPromoId", offer.getId());
			    		intent.putExtra("activitySrc", 0);
			    		
			    		tabGroupActivity.startChildActivity("InfoCarteActivity", intent);
					}
					else
					{
						String url;
						
						if(offer.getClink().startsWith("http"))
						{
							url = offer.getClink();
						}
						else
						{
							url = "http://"+offer.getClink();
						}
										
	
						TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
						Intent browserActivityIntent = new Intent(tabGroupActivity,BrowserActivity.class);
			    		browserActivityIntent.putExtra("url", url);
			    		tabGroupActivity.startChildActivity("BrowserActivity", browserActivityIntent);
					}
				}
			}
			
		}
		
    	
		
	}



}
