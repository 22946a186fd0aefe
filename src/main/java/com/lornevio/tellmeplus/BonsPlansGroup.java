/*
 * Hosts the offers tab as a stack of child screens. onCreate pushes the coverflow, list or map
 * screen according to the static BonsPlansBase.sCurrentSubviewType, so the view last recorded
 * there is reopened. The Load methods push further child screens, each under a fixed name, when
 * other screens call them.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;

public class BonsPlansGroup extends TabGroupActivity {
	
	public TMP_Offer currentOffer;
	
	public String top5_contest_beginDate;
	public String top5_contest_endDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Unknown falls through to coverflow. The default case starts no child screen at all.
		switch (BonsPlansBase.sCurrentSubviewType) {
		// When unknown or cover flow
		case kBonsPlansBaseSubviewTypeUnknow:
		case kBonsPlansBaseSubviewTypeCoverflow:
			startChildActivity("BonsPlansCoverflowActivity", new Intent(this,BonsPlansCoverflowActivity.class));
			break;
		// When user choose list
		case kBonsPlansBaseSubviewTypeList:
			startChildActivity("BonsPlansListActivity", new Intent(this,BonsPlansListActivity.class));
			break;
		// When user choose map
		case kBonsPlansBaseSubviewTypeMap:
			startChildActivity("BonsPlansMapActivity", new Intent(this,BonsPlansMapActivity.class));
			break;

		default:
			break;
		}
	}
	
	
	public void LoadTop5Reglement() 
	{
		Intent myIntent = new Intent(this,topFiveReglement.class);
		startChildActivity("topFiveReglement",myIntent);  
	}
	
	public void LoadVideoWithURL(String url) {
		Log.i("BonsPlansGroup", "LoadVideoWithURL "+url);
		
		Intent myIntent = new Intent(this,VideoActivity.class);
		myIntent.putExtra("videourl",url);
		startChildActivity("VideoActivity",myIntent);  
	}
	
	public void LoadHumeursActivity() 
	{
		Log.i("BonsPlansGroup", "LoadHumeursActivity ");
		
		Intent myIntent = new Intent(this,HumeurActivity.class);
		startChildActivity("HumeurActivity",myIntent);  
	}
	
	/**
	 * These are the same extras BonsPlansDetailsActivity sets when it opens the card screen
	 * directly: the offer id and activitySrc 0.
	 */
	public void LoadInfoCarte(int TagPromoId) 
	{
		Log.i("BonsPlansGroup", "LoadInfoCarte");
		
		Intent myIntent = new Intent(this,InfoCarteActivity.class);
		myIntent.putExtra("TagPromoId", TagPromoId);
		myIntent.putExtra("activitySrc", 0);
		startChildActivity("InfoCarteActivity",myIntent);  
	}
	
	public void LoadTopFive() 
	{
		Intent myIntent = new Intent(this,top5Activity.class);
		startChildActivity("top5Activity",myIntent);  
	}
	
	public void LoadBrowserWithURL(String linkCard) 
	{
		Intent browserActivityIntent = new Intent(this,BrowserActivity.class);
		browserActivityIntent.putExtra("url", linkCard);
		startChildActivity("BrowserActivity", browserActivityIntent);
	}
		
	public void LoadTop5Astuces() 
	{
		Intent myIntent = new Intent(this,topFiveAstuces.class);
		startChildActivity("topFiveAstuces",myIntent);  
	}
	
	public void LoadChangeCity() {
		Intent myIntent = new Intent(this, ChangeCityActivity.class);
		startChildActivity("ChangeCityActivity", myIntent);
	}
	
	/**
	 * The offer is kept in currentOffer, but the details screen receives only its id and looks the
	 * offer up again through ws.
	 */
	public void LoadTagPromoDetails(final TMP_Offer offer) 
	{
		currentOffer = offer;
    	Intent myIntent = new Intent(this,BonsPlansDetailsActivity.class);
		myIntent.putExtra("TagPromoId", offer.getId());
		startChildActivity("BonsPlansDetailsActivity",myIntent);  
    	
	}
}
