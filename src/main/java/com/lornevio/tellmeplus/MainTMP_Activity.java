/*
 * Builds the app's main screen: a TabHost with five tabs, each hosting an activity group, with
 * localized titles and a smaller text size. A static instance lets other screens switch tabs,
 * reload titles, and show or close a help overlay laid over the whole activity. Any tab change
 * closes that overlay. A Timer asks the GPS and network providers for a single fix after 100 s and
 * then every 5 min. The fixes arrive in onLocationChanged, which updates the profile and then
 * sends the position. onDestroy cancels the timer.
 */
package com.lornevio.tellmeplus;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.Timer;
import java.util.TimerTask;

public class MainTMP_Activity extends TabActivity  implements TabHost.OnTabChangeListener , LocationListener{

	private TabHost tabhost;
	private TabHost.TabSpec tabSpec;
	private String previousTab;
	private LinearLayout helpLL;
	private Timer locationUpdateTimer;
	private boolean bHelpScreenDisplayed;
	/**
	 * Set in onCreate, so it points at the most recently created instance.
	 */
	private static MainTMP_Activity Instance = null;
	public static MainTMP_Activity getInstance()
	{
		return Instance;
	}
	
	/**
	 * Any exception from the TabHost, such as an index with no tab, is printed and swallowed.
	 */
	public void SetCurrentTab(int tabId)
	{
		try
		{
			tabhost.setCurrentTab(tabId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		bHelpScreenDisplayed = false;
		if (helpLL != null)
			closeHelpScreen();
		helpLL = null;
		
		Instance = this;
		

		Intent intent= getIntent();
		Bundle extra = intent.getExtras();
		int tabId = 0;
		// A missing or 0 tabId leaves the first tab selected.
		if (extra != null)
			tabId = extra.getInt("tabId",0);
		Intent bonsPlansIntent = new Intent(this, BonsPlansGroup.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addCategory(Intent.CATEGORY_HOME); 
		Intent capturesIntent = new Intent(this, CapturesGroup.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent flasherIntent = new Intent(this, FlasherGroup.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent cartesIntent = new Intent(this, CartesGroup.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent profileIntent = new Intent(this, ProfileGroup.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// setContentView must come before getTabHost, because the tab host is looked up in this
		// layout.
		setContentView(R.layout.tabhostlayout);
		tabhost = getTabHost();
		tabhost.setOnTabChangedListener(this);

		TMP_LocalisationManager lm =  TMP_LocalisationManager.getInstance();
		// Each group gets its localized tab title as the "tabname" extra.
		bonsPlansIntent.putExtra("tabname", lm.getText(220));
		tabSpec = tabhost.newTabSpec("tab1")
				.setIndicator(lm.getText(220), getResources().getDrawable(R.drawable.tabhost_bonsplansl))
				.setContent(bonsPlansIntent);
		tabhost.addTab(tabSpec);


		capturesIntent.putExtra("tabname", lm.getText(177));
		tabSpec = tabhost.newTabSpec("tab2")
				.setIndicator(lm.getText(177), getResources().getDrawable(R.drawable.tabhost_capturel))
				.setContent(capturesIntent);
		tabhost.addTab(tabSpec);


		flasherIntent.putExtra("tabname", lm.getText(14));
		tabSpec = tabhost.newTabSpec("tab3")
				.setIndicator(lm.getText(14), getResources().getDrawable(R.drawable.tabhost_flasher))
				.setContent(flasherIntent);
		tabhost.addTab(tabSpec);


		cartesIntent.putExtra("tabname", lm.getText(104));
		tabSpec = tabhost.newTabSpec("tab4")
				.setIndicator(lm.getText(104), getResources().getDrawable(R.drawable.tabhost_carte))
				.setContent(cartesIntent);
		tabhost.addTab(tabSpec);

		profileIntent.putExtra("tabname", lm.getText(123));
		tabSpec = tabhost.newTabSpec("tab5")
				.setIndicator(lm.getText(123), getResources().getDrawable(R.drawable.tabhost_profil))
				.setContent(profileIntent);
		tabhost.addTab(tabSpec);

		TabWidget tw = (TabWidget) tabhost.findViewById(android.R.id.tabs);
		// The count of 5 must match the tabs added above; a tab without a title view would throw
		// here.
		for(int i=0;i < 5;i++)
		{
			View tabView = tw.getChildTabViewAt(i);
			TextView tv = (TextView) tabView.findViewById(android.R.id.title);
			tv.setTextSize(11);
		}

		previousTab = "tab1";
		// Switching tabs fires onTabChanged, which closes any help overlay and records the new
		// tab.
		if (tabId>0)
			tabhost.setCurrentTab(tabId);

		locationUpdateTimer = new Timer();
		// Delay and period are in milliseconds: first request after 100000 ms (100 s), then every
		// 300000 ms (5 min).
		locationUpdateTimer.scheduleAtFixedRate(new RequestGPSUpdate(), 100000,300000);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the scheduled requests so none reach the destroyed activity.
		locationUpdateTimer.cancel();
	}

	/**
	 * Returns 0 if called before the tab bar has been laid out.
	 */
	public int getHeight()
	{
		View tw = tabhost.findViewById(android.R.id.tabs);
		Log.i("tabhost", "heigth : " + tw.getHeight());
		return  tw.getHeight();
	}
	
	public void onTabChanged(String arg0) {
		Log.i("TabHost" , "   tab changed : " + arg0 + " previous tab : " + previousTab);
		if ( previousTab!=null)
		{
			closeHelpScreen();
		}
		previousTab = arg0 ;
	}
	public void reloadTabHostTextsIfNeeded()
	{

		// Only the first tab's title is checked; if it is empty, every title is set again.
		TextView tv = (TextView)((TabWidget)tabhost.findViewById(android.R.id.tabs)).getChildTabViewAt(0).findViewById(android.R.id.title);
		if (tv.getText().equals(""))
			TabHostLanguageChanged();
	}
	public void TabHostLanguageChanged()
	{
		// Text ids must stay in the same order as the tabs added in onCreate.
		int localisations[] = {220,177,14,104,123};
		// update textes from localisation manager
		TabWidget tw = (TabWidget) tabhost.findViewById(android.R.id.tabs);
		TMP_LocalisationManager lm =  TMP_LocalisationManager.getInstance();
		for(int i=0;i < 5;i++)
		{
			View tabView = tw.getChildTabViewAt(i);
			TextView tv = (TextView) tabView.findViewById(android.R.id.title);
			tv.setText(lm.getText(localisations[i]));
		}
		
	}
	
	// Event mobility sur le GPS 
	public void onLocationChanged(Location location) 
	{
		// The profile stores the new location before the web service manager sends the position.
		TMP_MyProfile.getInstance().onLocationChanged(location);
		TMP_WebService_Manager.getInstance().TPUpdatePosition();
	}
	public void onProviderDisabled(String provider) 
	{
	}
	public void onProviderEnabled(String provider) 
	{
	}
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
	// Help screen display !
	public boolean HelpDisplayed()
	{
		return helpLL!=null && bHelpScreenDisplayed;
	}
	
	public void displayHelpScreen(LinearLayout helpLinearLayout,LinearLayout.LayoutParams p)
	{

			// Closing first keeps at most one overlay attached.
			closeHelpScreen();
			Log.i("tabhost" , "displayHelpScreen");
			addContentView(helpLinearLayout, p);
			helpLL = helpLinearLayout;
			bHelpScreenDisplayed=true;
	}
	public void closeHelpScreen()
	{
		Log.i("tabhost", "closeHelpScreen.!");
		if (helpLL != null)
		{
			// Empties the overlay, then detaches it from its parent so the tab content shows
			// again.
			helpLL.removeAllViews();
			ViewGroup vg = (ViewGroup)helpLL.getParent();
			vg.removeView(helpLL);
			helpLL = null;
		}
		bHelpScreenDisplayed=false;
	}
	
	/**
	 * TimerTask runs on the timer thread; requestSingleUpdate with a null Looper uses the calling
	 * thread's Looper, so the work is posted to the UI thread, which has one.
	 */
	class RequestGPSUpdate extends TimerTask {
		public void run() {

			runOnUiThread(new Runnable(){                       
				public void run() {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// Each enabled provider gets its own single request, so one tick can deliver
					// two fixes.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, MainTMP_Activity.this, null);
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, MainTMP_Activity.this, null);
				}
			});         
		}
	};

}
