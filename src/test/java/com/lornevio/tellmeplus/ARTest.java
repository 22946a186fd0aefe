/*
 * Drives the augmented reality screen end to end under Robolectric against the local web-service
 * server. Each test launches the app to the tab bar and opens ARActivity through the offers tab's
 * view-mode dialog, with a simulated camera and sensors. It then fakes headings through
 * accelerometer and magnetic events and reads which markers show, by their distance texts. Helpers
 * find and tap markers, read the view on top and answer alerts. The tests cover the offers,
 * captures and friends tabs and the mood filter, and each ARActivity is kept in arController so
 * that it can be paused and resumed.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;
import com.lornevio.tellmeplus.ar.views.AROfferView;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.ar.activities.ARMood;
import pl.polidea.coverflow.CoverFlow;
import com.lornevio.tellmeplus.map.MapActivity;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.adlibrary.mixare.CameraSurface;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.ar.views.ARBrowserView;
import com.lornevio.tellmeplus.ar.views.ARMarkerView;
import com.lornevio.tellmeplus.ar.views.ARVideoPlayerView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class ARTest extends AppTest {

	/**
	 * Set by each openAR call, and used by tests that pause and resume the AR activity around
	 * another screen.
	 */
	ActivityController<ARActivity> arController;

	/**
	 * The devices: a camera with a 60 degree view angle, an accelerometer and a magnetic sensor.
	 * Then, from the offers tab, its view-mode dialog and the augmented reality mode.
	 */
	ARActivity openAR(MainTMP_Activity main) {
		// The view angle sets how wide a sector around the heading is shown. At 60 degrees a
		// heading of 250 shows what lies between 220 and 280.
		Camera.open().getParameters().set("horizontal-view-angle", "60");
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before the activity is built, so it finds them when it asks
		// the sensor manager for defaults.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		TabGroupActivity group = tab(main, 0);
		// The group starts its child activity on its own, so the test polls until the cover flow
		// screen is current.
		Activity offers = waitForChild(group, BonsPlansCoverflowActivity.class);
		offers.findViewById(R.id.topBar_modeVueButton).performClick();
		// The latest dialog is the view-mode chooser. Its AR image starts ARActivity by intent,
		// which Robolectric records but does not launch.
		ShadowDialog.getLatestDialog().findViewById(R.id.bonsPlansChangeModeDialog_raImageView).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Built from the recorded intent so it carries the app's extras. setup creates, starts and
		// resumes it and makes it visible.
		arController = Robolectric.buildActivity(ARActivity.class, next[0]).setup();
		return arController.get();
	}

	/** The device lies flat and faces the heading (degrees clockwise from north; several in turn), as its sensors tell. */
	static void face(double... degrees) {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Gravity straight down the z axis, 9.81, means the device lies flat with its screen up.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 0f, 9.81f }).build());
		// Five magnetic readings cycle through the given headings. With 178 and 182 they go 178,
		// 182, 178, 182, 178, so the compass wavers across 180.
		for (int i = 0; i < 5; i++) {
			double a = Math.toRadians(degrees[i % degrees.length]);
			// The horizontal field of 20 points to north as seen from the device: x = -20 sin a, y
			// = 20 cos a. For 90 degrees this gives x = -20 and y = 0, so north is to the left of
			// the device's top and it faces east.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
					.setValues(new float[] { (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40f }).build());
		}
	}

	/** Faces the heading until the markers of the current tab are loaded; returns the distances shown. */
	static String markers(ARActivity ar, double... degrees) {
		ViewGroup layer = (ViewGroup) ar.findViewById(R.id.ar_arLayout);
		// Each poll sends the heading again and advances the looper, until the activity's private
		// mOnUpdate flag reads false.
		waitFor(() -> {
			face(degrees);
			return !(Boolean) ReflectionHelpers.getField(ar, "mOnUpdate");
		});
		// One more round after loading, so markers added during the load also get this heading
		// before their texts are read.
		face(degrees);
		// texts skips views that are not VISIBLE, so markers outside the view angle or beyond the
		// slider distance are absent from the string.
		return texts(layer).toString();
	}

	/** The shown marker that shows the distance. */
	static ARMarkerView marker(ARActivity ar, String distance) {
		ViewGroup layer = (ViewGroup) ar.findViewById(R.id.ar_arLayout);
		for (int i = 0; i < layer.getChildCount(); i++) {
			ARMarkerView m = (ARMarkerView) layer.getChildAt(i);
			// Hidden markers are skipped, so a marker at the same distance but out of view cannot
			// match.
			if (m.getVisibility() == View.VISIBLE && texts(m).contains(distance))
				return m;
		}
		throw new AssertionError("no marker at " + distance);
	}

	/** Taps the marker that shows the distance. */
	static void tapMarker(ARActivity ar, String distance) {
		// The click goes to the marker's photo, which opens its card, not to the marker view
		// itself.
		marker(ar, distance).findViewById(R.id.arMarkerView_photoImageView).performClick();
	}

	/** The view shown over the AR view (the last child of its root). */
	static View top(ARActivity ar) {
		ViewGroup root = (ViewGroup) ar.findViewById(R.id.RootView);
		// A card, browser or player that has just opened is added last to RootView, so it is the
		// child returned here.
		return root.getChildAt(root.getChildCount() - 1);
	}

	/** Waits for an alert (not a progress dialog) to show. */
	static AlertDialog alert() {
		// ProgressDialog is a subclass of AlertDialog, so without this check a loading spinner
		// would count as the alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling runs what the click posted, such as the next dialog or a callback from the web
		// service.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void slide(View bar, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up event at the same point, x 5. A y equal to the bar's height touches its
		// bottom end.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void arViewShowsOffersInTheDirectionFacedWithinTheSliderDistance() {
		ARActivity ar = openAR(launchToTabBar());
		// Once the activity is set up, the camera preview is the first child of the camera layout.
		assertTrue(((ViewGroup) ar.findViewById(R.id.ar_cameraLayout)).getChildAt(0) instanceof CameraSurface);
		// north-west: Le Petit Atelier (71 m) and Boutique Lune (355 m); south-east: the Pizzeria and the hairdresser
		assertEquals("[71m, 355m]", markers(ar, 300));
		// The radar stores minus the heading minus 90: a heading of 300 gives -390, and 135 gives
		// -225.
		assertEquals(-390, (int) ReflectionHelpers.getField(ar.findViewById(R.id.ar_radar), "mAzimuth"));
		assertEquals("[300m, 958m]", markers(ar, 135));
		assertEquals(-225, (int) ReflectionHelpers.getField(ar.findViewById(R.id.ar_radar), "mAzimuth"));
		// the Pizzeria lies 2 degrees right of the heading: its marker sits right of the middle, on the screen
		int width = ar.findViewById(R.id.ar_arLayout).getWidth();
		int left = ((ViewGroup.MarginLayoutParams) marker(ar, "300m").getLayoutParams()).leftMargin;
		assertTrue(left + " of " + width, left > width / 2 && left < width);
		// south, the compass wavering across 180: what lies at 172 degrees
		assertEquals("[697m]", markers(ar, 178, 182));
		// west-south-west: only what lies between 220 and 280 degrees
		assertEquals("[]", markers(ar, 250));
		View bar = ar.findViewById(R.id.ar_distanceSeekBar);
		// Touching the bottom of the vertical bar lowers the distance limit, so the 958 m marker
		// drops out and the 300 m one stays.
		slide(bar, bar.getHeight());
		assertEquals("[300m]", markers(ar, 135));
	}

	@Test
	public void offerCardStepsThroughTheStoreOffersAndCaptures() {
		ARActivity ar = openAR(launchToTabBar());
		// Faces south-east and waits for the offers, so that the 300 m marker exists to tap.
		markers(ar, 135);
		tapMarker(ar, "300m");
		View card = top(ar);
		assertTrue(texts(card).toString(), texts(card).containsAll(Arrays.asList("Pizzeria Da Marco", "300m", "Pizza à moitié prix",
				"Valid until 31/12/2099 - 100 TPlus")));
		assertEquals(2, ((RatingBar) card.findViewById(R.id.arOfferView_noteRatingBar)).getRating(), 0);
		// On the store's first offer the left arrow is INVISIBLE, keeping its space, and this
		// offer has no card button at all.
		assertEquals(View.INVISIBLE, card.findViewById(R.id.arOfferView_leftArrowImageButton).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.arOfferView_cardButton).getVisibility());
		// The right arrow moves to the store's second offer, which has a card, so the card button
		// appears.
		card.findViewById(R.id.arOfferView_rightArrowImageButton).performClick();
		assertTrue(texts(card).contains("Dessert offert"));
		assertEquals(View.VISIBLE, card.findViewById(R.id.arOfferView_cardButton).getVisibility());
		// Back to the first offer, which is the one captured below.
		card.findViewById(R.id.arOfferView_leftArrowImageButton).performClick();
		// a temporary profile is asked to sign up first; "later" captures anyway
		card.findViewById(R.id.arOfferView_captureButton).findViewById(R.id.buttonWithImageOnTop_background).performClick();
		AlertDialog signUp = alert();
		press(signUp, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog done = alert();
		// The confirmation is a new dialog, not the sign-up prompt reused, which proves the
		// capture went on after "later".
		assertTrue(done != signUp);
		press(done, DialogInterface.BUTTON_POSITIVE);
		// Confirming closes the offer card.
		assertTrue(top(ar) != card);
		// captured already: the server's error is shown
		markers(ar, 135);
		tapMarker(ar, "300m");
		top(ar).findViewById(R.id.arOfferView_captureButton).findViewById(R.id.buttonWithImageOnTop_background).performClick();
		// The profile is still temporary, so the sign-up prompt comes again. "later" goes on to
		// the server, which refuses.
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog error = alert();
		assertEquals("Vous avez déjà capturé cette offre", message(error));
		press(error, DialogInterface.BUTTON_POSITIVE);
		top(ar).findViewById(R.id.arOfferView_discardButton).performClick();
		// Discard closes the card and leaves no offer view on top.
		assertTrue(!(top(ar) instanceof AROfferView));
	}

	static void tapButton(View card, int id) {
		// Buttons of this kind take their clicks on the inner background view, not on the outer
		// view.
		card.findViewById(id).findViewById(R.id.buttonWithImageOnTop_background).performClick();
	}

	/** Captures the Pizzeria's first offer from its AR card, as a temporary profile choosing "later". */
	static void captureFromAR(ARActivity ar) {
		markers(ar, 135);
		tapMarker(ar, "300m");
		tapButton(top(ar), R.id.arOfferView_captureButton);
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		// Two alerts come in turn: the sign-up prompt, answered "later", then the confirmation,
		// answered OK.
		press(alert(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void cardButtonOpensTheLinkOrPlaysTheVideo() {
		ARActivity ar = openAR(launchToTabBar());
		markers(ar, 135);
		tapMarker(ar, "300m");
		// The second offer of the 300 m store is the one with a card link.
		top(ar).findViewById(R.id.arOfferView_rightArrowImageButton).performClick();
		tapButton(top(ar), R.id.arOfferView_cardButton);
		// For that offer the card button opens an in-view browser that loads the offer's link.
		assertEquals("http://www.damarco.example/carte", shadowOf((WebView) top(ar).findViewById(R.id.arBrowserView_webView)).getLastLoadedUrl());
		// The first back closes the browser and shows the offer card again. The second back closes
		// the card.
		ar.onBackPressed();
		assertTrue(top(ar) instanceof AROfferView);
		ar.onBackPressed();
		// At heading 172 the 697 m marker is in view, and its offer has a video as its card.
		markers(ar, 172);
		tapMarker(ar, "697m");
		assertTrue(texts(top(ar)).contains("Bande-annonce de la semaine"));
		tapButton(top(ar), R.id.arOfferView_cardButton);
		assertTrue(top(ar) instanceof ARVideoPlayerView);
		ViewGroup camera = (ViewGroup) ar.findViewById(R.id.ar_cameraLayout);
		// The camera surface is taken out while the video plays, and a back press puts it back.
		assertEquals(0, camera.getChildCount());
		ar.onBackPressed();
		assertTrue(camera.getChildAt(0) instanceof CameraSurface);
	}

	@Test
	public void captureCardGoesToTheStoreOnTheMap() {
		ARActivity ar = openAR(launchToTabBar());
		captureFromAR(ar);
		// Tab 2 of the AR view shows captures. Only the offer captured above, at 300 m, appears.
		ar.findViewById(R.id.ar_tabs_tab2).performClick();
		assertEquals("[300m]", markers(ar, 135));
		tapMarker(ar, "300m");
		View card = top(ar);
		assertTrue(texts(card).toString(), texts(card).containsAll(Arrays.asList("Pizzeria Da Marco", "300m", "Pizza à moitié prix")));
		card.findViewById(R.id.arCaptureView_gotoButton).performClick();
		// The go button starts MapActivity by intent, and follow starts it the way the system
		// would.
		Activity map = follow();
		assertTrue(map instanceof MapActivity);
		TextView distance = (TextView) map.findViewById(R.id.map_distanceTextView);
		// The distance text is filled only once the route answer arrives, so the test waits rather
		// than reading it empty.
		waitFor(() -> distance.getText().length() > 0);
		assertEquals("[Pizzeria Da Marco, 300 m, 5 place Saint-Roch, 34000 Montpellier]", texts(map.getWindow().getDecorView()).toString());
	}

	@Test
	public void tabLeftOrPausedDuringAFetchShowsTheTabThenOnceLoaded() {
		ARActivity ar = openAR(launchToTabBar());
		captureFromAR(ar);
		// back to the offers while the captures are fetched, and a pause meanwhile
		ar.findViewById(R.id.ar_tabs_tab2).performClick();
		// The heading is sent once, without the waiting loop, so the captures fetch is still
		// running when tab 1 is chosen.
		face(135);
		ar.findViewById(R.id.ar_tabs_tab1).performClick();
		// A pause and a resume in the middle of the fetch.
		arController.pause().resume();
		// The offers tab still ends with both south-east offers, not with the captures.
		assertEquals("[300m, 958m]", markers(ar, 135));
		// The loading dialog no longer shows once the tab has loaded.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** The AR view's friends tab of the user, once the friend has reported a position from this phone. */
	ARActivity friendsAR(String friend, String friendPassword, String login, String password) {
		MainTMP_Activity main = launchToTabBar();
		// the friend signs in and the phone reports its position (the tab bar's periodic request)
		assertTrue(TMP_WebService_Manager.getInstance().TPLoginInternal(friend, friendPassword, false));
		// Runs the tab bar's periodic request once, by hand, instead of waiting for its timer.
		main.new RequestGPSUpdate().run();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		locate(43.6175, 3.8791);
		// then the user signs in on this phone, at their place
		waitFor(() -> !TMP_WebService_Manager.getInstance().TPLogin(friend, friendPassword, false).path("LASTDATE").getTextValue().isEmpty());
		// From here the web-service singleton holds the user's session, so the friends tab lists
		// the friend.
		assertTrue(TMP_WebService_Manager.getInstance().TPLoginInternal(login, password, false));
		ARActivity ar = openAR(main);
		// Tab 3 of the AR view shows friends.
		ar.findViewById(R.id.ar_tabs_tab3).performClick();
		return ar;
	}

	@Test
	public void onlineFriendCardCallsAndTexts() {
		ARActivity ar = friendsAR("alice", "alice1", "bob", "bob123");
		// Facing north-east shows the friend at 929 m.
		assertEquals("[929m]", markers(ar, 45));
		tapMarker(ar, "929m");
		View card = top(ar);
		// A friend with a number gets call and SMS buttons between the name and cancel.
		assertEquals("[929m, Alice Martin, CALL, SMS, CANCEL]", texts(card).toString());
		card.findViewById(R.id.arFriendView_callButton).performClick();
		// The call button starts an intent with a tel: URI built from the friend's number, and the
		// SMS button one with an sms: URI.
		assertEquals("tel:06 00 00 00 01", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		card.findViewById(R.id.arFriendView_smsButton).performClick();
		assertEquals("sms:06 00 00 00 01", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void friendWithoutNumberHasNoCallOrSms() {
		// The roles are swapped: this friend has no number.
		ARActivity ar = friendsAR("bob", "bob123", "alice", "alice1");
		assertEquals("[395m]", markers(ar, 350));
		tapMarker(ar, "395m");
		// This friend's PHONE is empty, which TMP_Friend turns into null, so cancel is the only
		// button.
		assertEquals("[395m, Bob Durand, CANCEL]", texts(top(ar)).toString());
	}


	@Test
	public void moodFilterKeepsOnlyTheMoodsOffersAcrossTabs() {
		ARActivity ar = openAR(launchToTabBar());
		assertEquals("[300m, 958m]", markers(ar, 135));
		// The filter button on the AR screen starts ARMood by intent.
		tapButton(ar.getWindow().getDecorView(), R.id.BonsPlans_Filter);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// AR is paused while the mood screen is in front, as the system would do, and resumed
		// after it finishes.
		arController.pause();
		ARMood mood = Robolectric.buildActivity(ARMood.class, next).setup().get();
		((CoverFlow) mood.findViewById(R.id.Humeur_coverflow)).setSelection(2);
		// Idling lets the cover flow's new selection reach its listener before validation.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		mood.findViewById(R.id.Humeur_btnValider).performClick();
		// Validating finishes the mood screen.
		assertTrue(mood.isFinishing());
		arController.resume();
		// hungry: the Pizzeria, not the hairdresser
		assertEquals("[300m]", markers(ar, 135));
		// The test leaves for the captures tab and comes back. The offers are fetched again, yet
		// still only the 300 m one shows.
		ar.findViewById(R.id.ar_tabs_tab2).performClick();
		markers(ar, 135);
		ar.findViewById(R.id.ar_tabs_tab1).performClick();
		assertEquals("[300m]", markers(ar, 135));
	}

	@Test
	public void moodMeSettingsAreSavedFromTheARMoodScreen() {
		ARActivity ar = openAR(launchToTabBar());
		tapButton(ar.getWindow().getDecorView(), R.id.BonsPlans_Filter);
		Activity mood = follow();
		// The settings button opens the custom mood screen, which follow starts.
		mood.findViewById(R.id.Humeur_btnParam).performClick();
		Activity param = follow();
		Spinner cat1 = (Spinner) param.findViewById(R.id.MoodMe_cat1);
		// The category spinner gets its adapter only after the categories are fetched, so the test
		// waits for it before selecting.
		waitFor(() -> cat1.getAdapter() != null);
		// an empty name is saved as the default one
		((EditText) param.findViewById(R.id.MoodMe_EditName)).setText("");
		cat1.setSelection(2);
		// Validation sends the settings, and the test waits for the screen to finish.
		param.findViewById(R.id.Humeur_btnValider).performClick();
		waitFor(param::isFinishing);
		TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
		// The name field was left empty, so the server's first mood row carries localised text 350
		// as its name.
		assertEquals(TMP_LocalisationManager.getInstance().getText(350), ws.TPGetMood().path(0).path("NAME").getTextValue());
		// Spinner position 2 is saved as the category at index 1 of the server's list, so the
		// spinner has one entry before the categories.
		assertEquals(ws.TPGetCategoryList().path(1).path("ID").asText(), ws.TPGetMood().path(0).path("PERSO1").asText());
	}
}
