/*
 * Shows an HTML help overlay for the current screen when the device is shaken. enable() registers
 * an accelerometer listener, and disable() removes it. When the delegate allows it and no help is
 * already on screen, the listener works out a shake speed and calls showHelp() once that speed
 * passes a threshold. showHelp() asks the delegate for a name and loads the matching asset page.
 * It replaces each LANG(id) marker with escaped localised text and passes a WebView inside a
 * translucent layout to the main activity. showHelp() reads m_delegate without a null check, so a
 * delegate must be set before it is called directly.
 */
package com.lornevio.tellmeplus.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lornevio.tellmeplus.HelpWebView;
import com.lornevio.tellmeplus.MainTMP_Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpManager {
	
	private static final String TAG = "HelpManager";
	
	protected SensorManager	m_sensorManager = null;
	protected HelpManagerDelegate m_delegate = null;
	protected Activity m_activity = null;
	
	
	/**
	 * Matches LANG( followed by one to four digits and a closing parenthesis, and captures the
	 * digits; "LANG(12)" gives "12", while "LANG(12345)" is not matched and stays in the page as
	 * written.
	 */
	protected Pattern m_locaPattern = null;
	
	public HelpManager(Activity activity)
	{
		m_activity = activity;
		m_sensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
		m_locaPattern = Pattern.compile("LANG\\(([0-9]{1,4})\\)");
	}
	
	public void enable()
	{
		// Uses the game delivery rate; callbacks continue until disable() unregisters the same
		// listener instance.
		m_sensorManager.registerListener(m_sensorEventListener, m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void disable()
	{
		m_sensorManager.unregisterListener(m_sensorEventListener);
	}
	
	public HelpManagerDelegate getDelegate()
	{
		return m_delegate;
	}
	
	public void setDelegate(HelpManagerDelegate delegate) {
		this.m_delegate = delegate;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void showHelp() {

		String className = m_delegate.helpManagerGetClassName(this);

		InputStream myInput = null;
		try
		{
			// The delegate's name picks the page, e.g. "Home" opens help/Home.html; if no such
			// asset exists the method logs and returns without showing anything.
			myInput = m_activity.getAssets().open("help/" + className + ".html");
		}
		catch (IOException ex)
		{
			Log.i(TAG, "No help file for this screen : " + className);
			return;
		}

		Log.i(TAG, "show help Screen : " + className);
		
		BufferedReader r = new BufferedReader(new InputStreamReader(myInput));
		StringBuilder total = new StringBuilder();
		String line;
		try {
			// readLine() strips line terminators and nothing is appended in their place, so the
			// page's line breaks are dropped rather than turned into spaces.
			while ((line = r.readLine()) != null) {
			    total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try { r.close(); } catch (IOException e) { }
		}

		String html = total.toString();
		
		// Replace every LANG(id) marker in the page with the localised text
		Matcher locaMatcher = m_locaPattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		
		while(locaMatcher.find()) {
			String lang = locaMatcher.group(1);
			// htmlEncode escapes markup characters in the text, and quoteReplacement keeps any '$'
			// or '\' in it literal so appendReplacement does not read them as group references.
			locaMatcher.appendReplacement(sb, Matcher.quoteReplacement(TextUtils.htmlEncode(lm.getText(lang))));
		}
		// Copies everything after the last marker; with no markers the whole page is copied
		// unchanged.
		locaMatcher.appendTail(sb);
		
		LinearLayout helpLinearLayout = new LinearLayout(m_activity);
		helpLinearLayout.setOrientation(LinearLayout.VERTICAL);
		DisplayMetrics dm = new DisplayMetrics();
		m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// One params object, sized to the full display height in pixels, is shared by the layout
		// and the WebView.
		LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels);
		helpLinearLayout.setLayoutParams(webParams);
		// ARGB black with alpha 0xC8 (200 of 255), so the screen behind stays faintly visible.
		helpLinearLayout.setBackgroundColor(0xC8000000);
		
		final HelpWebView helpWebView = new HelpWebView(m_activity);
		helpWebView.getSettings().setJavaScriptEnabled(true);
		helpWebView.getSettings().setBuiltInZoomControls(true);
		helpWebView.setLayoutParams(webParams);
		
		
		getScaleForHelp(helpWebView, dm);
		
		WebViewClient helpWebClient = new  WebViewClient() {
			// Returning true stops every link navigation, so the help page itself never changes.
			public boolean shouldOverrideUrlLoading(WebView  view, String  url) {  
				return true;
			} 
		
		// Closing is detected only when close.html is requested as a resource; with the base URL
		// below, a relative reference to close.html resolves to exactly this URL.
		public void onLoadResource (WebView  view, String  url) { 
			
			if(url.equals("file:///android_asset/help/close.html")) {
				
				MainTMP_Activity.getInstance().closeHelpScreen();	
				
			}
		}
		};
		
		// The base URL makes relative references in the page resolve inside the assets help
		// folder.
		helpWebView.loadDataWithBaseURL("file:///android_asset/help/", sb.toString(), "text/html", "utf-8", "");
		helpWebView.setWebViewClient(helpWebClient);
		helpWebView.setBackgroundColor(Color.TRANSPARENT);
		helpLinearLayout.addView(helpWebView);
		LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels);
		
		MainTMP_Activity.getInstance().displayHelpScreen(helpLinearLayout, screenParams);
	}
	
	/**
	 * Only two exact display heights get a scale: 854 sets y to 1.22, and 1280 sets x to 1.12 and
	 * y to 1.41; every other height keeps 1.0 on both axes.
	 */
	private void getScaleForHelp(HelpWebView helpWebView, DisplayMetrics dm) {
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		
		if(dm.heightPixels == 854) {
		
			scaleY = 1.22f;
			
		} else if(dm.heightPixels == 1280 ) {
			
			scaleX = 1.12f;
			scaleY = 1.41f;
		}
		
		helpWebView.scale_x = scaleX;
		helpWebView.scale_y = scaleY;
		
	}
	
	// Shows the help screen when the device is shaken
	private SensorEventListener m_sensorEventListener = new SensorEventListener() {

		private static final int SHAKE_THRESHOLD = 1000;
		private long m_lastUpdate = 0;
		private float m_lastX = 0;
		private float m_lastY = 0;
		private float m_lastZ = 0;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {

			// No shake is measured while help is blocked or already displayed, so the stored last
			// values can be stale when measuring resumes.
			if((m_delegate == null || !m_delegate.helpManagerHelpCanDisplay(HelpManager.this)) || MainTMP_Activity.getInstance().HelpDisplayed() == true) {
				return;
			}
	        
			long curTime = System.currentTimeMillis();

	        // Samples less than 100 ms after the last accepted one are dropped, so diffTime below
	        // is always at least 100 and the division cannot be by zero.
	        if ((curTime - m_lastUpdate) < 100) return;	        

			long diffTime = (curTime - m_lastUpdate);
	        m_lastUpdate = curTime;
	        
	        float x = event.values[0];
	        float y = event.values[1];
	        float z = event.values[2];
	        // Compares the sum of the three axes rather than a vector magnitude; e.g. a change in
	        // the sum of 15 over 100 ms gives 15/100*10000 = 1500, above the 1000 threshold.
	        float res = x + y + z - (m_lastX + m_lastY + m_lastZ);
	        float speed = Math.abs(res)/diffTime * 10000;

	        if (speed > SHAKE_THRESHOLD) {
				Log.d("sensor", "shake detected w/ speed: " + speed);
	        	showHelp();
	        }

	        // Stored after the check, so each sample is compared with the previous accepted one;
	        // the very first sample is compared with zeros over a huge diffTime and yields almost
	        // no speed.
	        m_lastX = x;
	        m_lastY = y;
	        m_lastZ = z;
		}
	};	
	
    /**
     * The first method names the help asset for the current screen; the second gates shake
     * detection.
     */
    public interface HelpManagerDelegate {
    	String helpManagerGetClassName(HelpManager helpManager);
    	boolean helpManagerHelpCanDisplay(HelpManager helpManager);
    }
	
}
