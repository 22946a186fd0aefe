/*
 * Hosts the flasher tab as a TabGroupActivity: onCreate starts FlasherActivity as the first child,
 * and the Load methods push further child screens on top, passing their arguments as intent
 * extras.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;

public class FlasherGroup extends TabGroupActivity
{
	/**
	 * Holds the last scanned offer; FlasherActivity sets it on the UI thread just before calling
	 * LoadFlashTagPromoDetails.
	 */
	public TMP_Offer current_offer = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("FlasherActivity", new Intent(this,FlasherActivity.class));
	}
	
	
	public void LoadVideoWithURL(String url)
	{
		Log.i("FlasherGroup", "LoadVideoWithURL " + url);
		Intent myIntent = new Intent(this, VideoActivity.class);
		myIntent.putExtra("videourl", url);
		startChildActivity("VideoActivity", myIntent);
	}
	
	public void LoadFlashTagPromoDetails(int TagPromoId)
	{
		Intent myIntent = new Intent(this, FlashTagPromoActivity.class);
		myIntent.putExtra("TagPromoId", TagPromoId);
		startChildActivity("FlashTagPromoActivity", myIntent);
	}
	
	public void LoadInfoCarte(int TagPromoId)
	{
		Log.i("FlasherGroup", "LoadInfoCarte");
		Intent myIntent = new Intent(this, InfoCarteActivity.class);
		myIntent.putExtra("TagPromoId", TagPromoId);
		myIntent.putExtra("activitySrc", 1);
		startChildActivity("InfoCarteActivity", myIntent);
	}
	
	public void LoadBrowserWithURL(String linkCard)
	{
		Intent myIntent = new Intent(this, BrowserActivity.class);
		// The URL goes through the static BrowserActivity.url rather than an extra, so it is set
		// before the child starts.
		BrowserActivity.url = linkCard;
		startChildActivity("BrowserActivity", myIntent);
	}
	
	public void detailCaptureToFlasher()
	{
		ClearLoop();
		startChildActivity("FlasherActivity", new Intent(this,FlasherActivity.class));
	}
}
