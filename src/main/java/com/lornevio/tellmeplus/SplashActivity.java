/*
 * Shows a launch screen with a four-frame animation while it gets a single location fix and, on a
 * background thread, refreshes the localised texts and picks where the app goes next. The UI
 * thread starts a timer whose ChangeAnim task cycles the frames, and it asks for one location
 * update. The background thread fetches the localisation version and logs in if a stored profile
 * was loaded. If it does not log in, it creates a temporary profile. It then opens the tutorial
 * screen for temporary profiles or MainTMP_Activity for full profiles, and finishes the splash.
 * onLocationChanged writes the fix into the TMP_MyProfile singleton and nulls locationManager, and
 * the routing code checks that field before it removes updates.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements LocationListener {

	private Timer timer;
	/**
	 * Animation frames, of which only the one at index currentAnim (0 to 3) is visible at a time.
	 */
	private ImageView[] anims = new ImageView[4];
	private int currentAnim = 0;
	/**
	 * Written by the background thread, and only when a stored profile exists; otherwise it stays
	 * false and the temporary-profile path is taken.
	 */
	protected boolean bLogged = false;
	/**
	 * Set to null by onLocationChanged after the first fix, so every later use checks it for null
	 * first.
	 */
	private LocationManager locationManager;
	private TextView splash_Title;
	private TextView splash_Chargement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("SplashActivity", "SplashActivity onCreate");
		TellMePlusApplication
				.trackEvent("TellMePlus Android", "Launch Android", "Launch Android", 1);
		TellMePlusApplication.trackPageView("app_entry_android");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splash);

		splash_Title = (TextView) findViewById(R.id.splash_Title);
		splash_Chargement = (TextView) findViewById(R.id.splash_chargement_text);

		SharedPreferences prfsGlob = TellMePlusApplication.getAppContext().getSharedPreferences(
				"Localisation", 0);
		// Fills the title from cached localisation preferences before the server refresh; if
		// neither key is stored, the title is a single space.
		String txt1 = prfsGlob.getString("323", "");
		String txt2 = prfsGlob.getString("334", "");
		splash_Title.setText(txt1 + " " + txt2);
		// setNOTimeAndSpaceTravel is called again in onLocationChanged once a fix arrives.
		TMP_MyProfile.getInstance().setNOTimeAndSpaceTravel();
		// Lifts every StrictMode thread-policy check on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Stores the screen density in a static field for other code to use when scaling.
		ResolutionHelper.scale = getResources().getDisplayMetrics().density;

		// get profile if exists
		final boolean bProfileStored = TMP_MyProfile.getInstance().getStoredProfile();

		anims[0] = (ImageView) findViewById(R.id.splashAnim0);
		anims[1] = (ImageView) findViewById(R.id.splashAnim1);
		anims[2] = (ImageView) findViewById(R.id.splashAnim2);
		anims[3] = (ImageView) findViewById(R.id.splashAnim3);

		// Starts with frame 0 showing, to match currentAnim = 0 before the timer's first tick.
		anims[0].setVisibility(View.VISIBLE);
		anims[1].setVisibility(View.GONE);
		anims[2].setVisibility(View.GONE);
		anims[3].setVisibility(View.GONE);

		currentAnim = 0;

		timer = new Timer();
		// After a 200 ms delay, ChangeAnim advances one frame every 200 ms, so a full four-frame
		// cycle takes 800 ms; onDestroy cancels the timer.
		timer.scheduleAtFixedRate(new ChangeAnim(), 200, 200);

		// gps location
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is preferred and the network provider is the fallback; with a null Looper the single
		// update is delivered on the calling (UI) thread.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // GPS
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // wifi
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this,
					null);
		} else { // none of the above
			// With no provider enabled, only an alert is shown, and the login thread below still
			// runs without a location.
			new AD_AlertView("TellMePlus", prfsGlob.getString("355", ""),
					this);
		}

		new Thread(new Runnable() {
			public void run() {

				// Assigns the Ws field from the background thread; nothing on the UI thread reads
				// it.
				Ws = TMP_WebService_Manager.getInstance();

				// Runs before the UI update below, so that update reads texts 323, 334 and 4 from
				// the manager after this call has returned.
				Ws.TPGetLocalisationVersion();
				runOnUiThread(new Runnable() {
					public void run() {
						splash_Title.setText(TMP_LocalisationManager.getInstance().getText(323)
								+ "\n"
								+ TMP_LocalisationManager.getInstance().getText(334));
						splash_Chargement.setText(TMP_LocalisationManager.getInstance()
								.getText(4));
					}
				});
				// Login is attempted only when a stored profile was loaded.
				if (bProfileStored) {
					bLogged = Ws.Login();
				}
				if (!bLogged) {// if connection failed or autologin not existing => new temp profile
					TMP_WebService_Manager.getInstance().CreateTempProfile();
					runOnUiThread(new Runnable() {
						public void run() {
							// The null check is needed because a location fix may already have
							// removed updates and cleared the field.
							if (locationManager != null) {
								locationManager.removeUpdates(SplashActivity.this);
							}
							Intent myIntent = new Intent(SplashActivity.this,
									CommentCaMarcheActivity.class);
							myIntent.putExtra("iTutorial", 1); // initiation
							startActivityForResult(myIntent, 0);
							// Finishing removes the splash, so pressing back from the next screen
							// does not return to it.
							finish();
						}
					});

				} else {
					if (!TMP_MyProfile.getInstance().isTempProfile()) { // full User profile
						// Copies the field to a local before the null check, because
						// onLocationChanged on the UI thread can null the field between the check
						// and the call.
						LocationManager manager = locationManager;
						if (manager != null) {
							manager.removeUpdates(SplashActivity.this);
						}

						Intent myIntent = new Intent(SplashActivity.this,
								MainTMP_Activity.class);
						startActivityForResult(myIntent, 0);
						finish();
					} else { // temp user profile
						LocationManager manager = locationManager;
						if (manager != null) {
							manager.removeUpdates(SplashActivity.this);
						}

						Intent myIntent = new Intent(SplashActivity.this,
								CommentCaMarcheActivity.class);
						myIntent.putExtra("iTutorial", 1); // initiation
						startActivityForResult(myIntent, 0);
						finish();
					}
				}

			}
		}).start();

	}

	private TMP_WebService_Manager Ws;

	/**
	 * Runs on the Timer's thread and posts the frame change to the UI thread, since views must be
	 * changed there.
	 */
	class ChangeAnim extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Wraps around after the last frame: 3 becomes 4, which resets to 0, so frames
					// show in the order 0, 1, 2, 3, 0.
					currentAnim += 1;
					if (currentAnim > 3) {
						currentAnim = 0;
					}
					for (int i = 0; i < 4; i++) {
						anims[i].setVisibility((currentAnim == i) ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer; otherwise its thread would keep posting frame changes after the
		// activity is gone.
		timer.cancel();
	}

	@Override
	public void onLocationChanged(Location location) {
		TMP_MyProfile prof = TMP_MyProfile.getInstance();
		// Passes longitude first and latitude second, which is the argument order setCoordinates
		// takes here.
		prof.setCoordinates(location.getLongitude(), location.getLatitude());
		prof.setNOTimeAndSpaceTravel();
		prof.setGpsPositionAvaible(true);
		// Stops further updates, then clears the field so the routing code skips its own
		// removeUpdates.
		locationManager.removeUpdates(this);
		locationManager = null;

	}

	/**
	 * The empty provider callbacks are required by LocationListener and are not used.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
