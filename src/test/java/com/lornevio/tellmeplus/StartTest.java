/*
 * Robolectric tests that drive the app from a cold launch of the splash screen through the
 * tutorial to the five-tab bar, checking what is stored in shared preferences, the profile
 * singleton and the records the server returns through TPLogin. Each test builds the splash
 * activity, gives it a position fix with locate when one is needed, and picks up the screen it
 * started with next(). Preferences and the server persist across launches within a test, while
 * newProcess clears the app's singletons to imitate a fresh process. Every activity taken through
 * next() is kept in opened, so the @After method can cancel the tutorials' page timers.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.AsynchroneCoverflowManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import server.TellServer;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchCreatesTempProfileThenTutorial() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash animates by switching frames: the test waits until the second frame is shown
		// and then expects the first to be gone.
		View frame1 = splash.findViewById(R.id.splashAnim1);
		waitFor(() -> frame1.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, splash.findViewById(R.id.splashAnim0).getVisibility());
		// The fix is given only after setup; the TPLogin check at the end reads this same latitude
		// back from the server.
		locate(43.62, 3.88);
		Activity shown = next();
		assertTrue(shown instanceof CommentCaMarcheActivity);
		// A first launch opens the tutorial with iTutorial set to 1.
		assertEquals(1, shown.getIntent().getIntExtra("iTutorial", 0));
		assertEquals("Welcome\nThe deals around you", ((TextView) splash.findViewById(R.id.splash_Title)).getText().toString());
		assertEquals("Welcome", app().getSharedPreferences("Localisation", 0).getString("323", null));
		TMP_MyProfile me = TMP_MyProfile.getInstance();
		assertTrue(me.isTempProfile());
		assertEquals(4, me.getProfileID());
		// The expected stored login, tmp4, goes with the profile ID 4 asserted above.
		assertEquals("tmp4", app().getSharedPreferences("TMP_MyProfile", 0).getString("myprofile_login", null));
		assertEquals(43.62, TMP_WebService_Manager.getInstance().TPLogin(me.getLogin(), me.getPass(), false).path("LATITUDE").getDoubleValue(), 1e-6);
	}

	/** Neither provider on: an alert (with the stored text once there is one) and the fallback position. */
	@Test
	public void launchWithoutLocationWarnsAndFallsBack() {
		// Both providers are switched off before the splash is built, so no locate call is made in
		// this test and the profile must end up at the fallback position.
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(next() instanceof CommentCaMarcheActivity);
		TMP_MyProfile me = TMP_MyProfile.getInstance();
		assertEquals(43.614741, me.getCoordinates().latitude, 1e-6);
		assertEquals(3.87912, TMP_WebService_Manager.getInstance().TPLogin(me.getLogin(), me.getPass(), false).path("LONGITUDE").getDoubleValue(), 1e-6);

		// The second launch keeps the preferences written by the first one, so the alert now shows
		// the stored message instead of the built-in text.
		newProcess();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals("Turn on network location to find deals", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(next() instanceof CommentCaMarcheActivity);
	}

	@Test
	public void laterLaunchLogsInFullProfileToTabBar() {
		// With a full profile already stored, no fix is supplied and the splash still goes
		// straight to the tab bar.
		store("alice", "alice1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(next() instanceof MainTMP_Activity);
		assertEquals("Alice Martin", TMP_MyProfile.getInstance().getName());
		assertFalse(TMP_MyProfile.getInstance().isTempProfile());
	}

	@Test
	public void laterLaunchWithTempProfileReturnsToTutorial() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		next();
		// The relaunch has to reuse the stored temporary profile, which is why the ID is still 4
		// and not a new one.
		newProcess();
		Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		assertTrue(next() instanceof CommentCaMarcheActivity);
		assertEquals(4, TMP_MyProfile.getInstance().getProfileID());
		assertTrue(TMP_MyProfile.getInstance().isTempProfile());
	}

	/** A stored login the server refuses: a new temporary profile, then the tutorial. */
	@Test
	public void laterLaunchWithRefusedLoginCreatesTempProfile() {
		store("alice", "wrong");
		Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		assertTrue(next() instanceof CommentCaMarcheActivity);
		assertEquals(4, TMP_MyProfile.getInstance().getProfileID());
		assertTrue(TMP_MyProfile.getInstance().isTempProfile());
	}

	/** A forced language stays through later launches that bring new texts; a login logged out offline is not used again. */
	@Test
	public void laterLaunchesKeepTheForcedLanguageButNotALoggedOutLogin() throws Exception {
		// The language is forced before the first launch; the final assertion expects this to give
		// the locale fr.
		app().getSharedPreferences("Localisation", 0).edit().putBoolean("bForceLanguage", true).putString("sForcedLangID", "1").commit();
		TabGroupActivity group = FriendsTest.login(launchToTabBar(), "alice", "alice1");
		// The server is stopped so that the logout happens offline, then restarted so that the two
		// later launches can reach it.
		TellServer.stop();
		ProfileTest.logout(group);
		waitForChild(group, ProfileLogin.class);
		TellServer.start(PORT);
		for (int i = 0; i < 2; i++) {
			newProcess();
			tutorial();
		}
		assertEquals("fr", TMP_LocalisationManager.getInstance().getSLocale());
		assertTrue(TMP_MyProfile.getInstance().isTempProfile());
		assertFalse("alice".equals(TMP_MyProfile.getInstance().getLogin()));
	}

	@Test
	public void tutorialPagesTitleAndAutoAdvance() {
		CommentCaMarcheActivity tutorial = tutorial();
		// The tutorial starts on page 0 with the title Step 1 of 4; clicking the indicator's
		// second tab moves to page 1.
		assertEquals("Step 1 of 4", tutorial.titleBar.getText());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) tutorial.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tutorial.mPager.getCurrentItem());
		assertEquals("Step 2 of 4", tutorial.titleBar.getText());
		assertTrue(tabs.getChildAt(1).isSelected());
		// No click happens here: only the page timer can move the pager to page 2.
		waitFor(() -> tutorial.mPager.getCurrentItem() == 2);
		assertEquals("Step 3 of 4", tutorial.titleBar.getText());
	}

	/** After the last page the pages turn on from the first again. */
	@Test
	public void autoAdvanceWrapsAndGoesOn() {
		CommentCaMarcheActivity tutorial = tutorial();
		List<Integer> seen = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			// ChangePage is run directly instead of waiting for the timer. Starting on page 0 with
			// four pages, five runs give 1, 2, 3, then wrap to 0, then 1.
			tutorial.new ChangePage().run();
			shadowOf(Looper.getMainLooper()).idle();
			seen.add(tutorial.mPager.getCurrentItem());
		}
		assertEquals(Arrays.asList(1, 2, 3, 0, 1), seen);
	}

	/** The splash screen, the tutorial (left by skip) and the tab bar stop their timers once destroyed. */
	@Test
	public void destroyedScreensStopTheirTimers() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		// The tutorial is built directly from started() rather than through next(), so it is not
		// added to opened, and the test destroys it itself.
		ActivityController<CommentCaMarcheActivity> tutorial = Robolectric.buildActivity(CommentCaMarcheActivity.class, started()).setup();
		splash.destroy();
		// LoadTabBar(0) leaves the tutorial the way skip does before it is destroyed.
		tutorial.get().LoadTabBar(0);
		tutorial.destroy();
		ActivityController<MainTMP_Activity> main = Robolectric.buildActivity(MainTMP_Activity.class, started()).setup();
		main.destroy();
		// Each timer is read through its private field name, so renaming one of these fields
		// breaks the test.
		for (Object[] timer : new Object[][] { { splash.get(), "timer" }, { tutorial.get(), "pageTimer" }, { main.get(), "locationUpdateTimer" } }) {
			Timer t = ReflectionHelpers.getField(timer[0], (String) timer[1]);
			// Timer.schedule throws IllegalStateException only on a timer that has been cancelled,
			// so this proves every timer was stopped.
			assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000));
		}
	}

	@Test
	public void tutorialSkipAndSignUp() {
		CommentCaMarcheActivity tutorial = tutorial();
		// Sign-up on the first page only moves the pager on; on the second page it opens the tab
		// bar on the Profile tab (4) and finishes the tutorial.
		page(tutorial, 0).findViewById(R.id.btnInscrire).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tutorial.mPager.getCurrentItem());
		page(tutorial, 1).findViewById(R.id.btnInscrire).performClick();
		MainTMP_Activity main = (MainTMP_Activity) next();
		assertEquals(4, main.getTabHost().getCurrentTab());
		assertTrue(tutorial.isFinishing());

		newProcess();
		tutorial = tutorial();
		// On a later launch the quit button stays hidden, and skip opens the tab bar on tab 0.
		assertEquals(View.GONE, page(tutorial, 0).findViewById(R.id.btnQuit).getVisibility());
		page(tutorial, 0).findViewById(R.id.btnPasser).performClick();
		main = (MainTMP_Activity) next();
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void tabBarOpensEachGroupsFirstScreen() {
		MainTMP_Activity main = launchToTabBar();
		TabWidget tw = main.getTabWidget();
		String[] titles = { "Deals", "Captures", "Scan", "Cards", "Profile" };
		Class<?>[] first = { BonsPlansCoverflowActivity.class, CapturesActivity.class, FlasherActivity.class,
				CartesActivity.class, ProfileLandingActivity.class };
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], ((TextView) tw.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
			TabGroupActivity group = tab(main, i);
			// The cast is unchecked: first[i] is only known as a Class<?>.
			waitForChild(group, (Class<Activity>) first[i]);
		}
		TabGroupActivity profile = tab(main, 4);
		ProfileLandingActivity landing = current(profile);
		landing.btn_LoginTMP.performClick();
		waitForChild(profile, ProfileLogin.class);
		// Back inside the group returns to the landing screen without leaving the Profile tab.
		profile.onBackPressed();
		assertTrue(current(profile) instanceof ProfileLandingActivity);
	}

	@Test
	public void tabBarSendsPositionUpdates() {
		MainTMP_Activity main = launchToTabBar();
		// The update task is run at once instead of waiting for locationUpdateTimer; the new fix
		// comes afterwards, and waitFor polls the server until the stored latitude matches it.
		main.new RequestGPSUpdate().run();
		shadowOf(Looper.getMainLooper()).idle();
		locate(48.8566, 2.3522);
		TMP_MyProfile me = TMP_MyProfile.getInstance();
		TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
		waitFor(() -> Math.abs(ws.TPLogin(me.getLogin(), me.getPass(), false).path("LATITUDE").getDoubleValue() - 48.8566) < 1e-6);
	}

	@Test
	public void shakeShowsHelpOverTabBar() {
		MainTMP_Activity main = launchToTabBar();
		// Help depends on the current tab, so the Cards tab is opened first and its own help page
		// is expected.
		waitForChild(tab(main, 3), CartesActivity.class);
		shake();
		assertTrue(main.HelpDisplayed());
		HelpWebView web = find(main.getWindow().getDecorView(), HelpWebView.class);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Cards</h1>") && html.contains("Keep your loyalty cards here"));
		// The html must contain no LANG( markers, meaning every text placeholder was replaced
		// before loading.
		assertFalse(html, html.contains("LANG("));
		// A touch closes the help and removes its view from the window.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(main.HelpDisplayed());
		assertNull(find(main.getWindow().getDecorView(), HelpWebView.class));

		shake();
		web = find(main.getWindow().getDecorView(), HelpWebView.class);
		// Loading the close.html asset is a second way of closing the help.
		shadowOf(web).getWebViewClient().onLoadResource(web, "file:///android_asset/help/close.html");
		assertFalse(main.HelpDisplayed());

		shake();
		assertTrue(main.HelpDisplayed());
		// Switching tabs also closes any help that is showing.
		tab(main, 1);
		assertFalse(main.HelpDisplayed());
	}

	/** The profile tab offers help only to a full profile. */
	@Test
	public void noHelpOnProfileTabForTempProfile() {
		MainTMP_Activity main = launchToTabBar();
		waitForChild(tab(main, 4), ProfileLandingActivity.class);
		shake();
		assertFalse(main.HelpDisplayed());
	}

	// ---- helpers

	private final List<Activity> opened = new ArrayList<Activity>();

	/** follow(), keeping the activities so that the tutorials' page timers stop with the test. */
	private Activity next() {
		Activity a = follow();
		opened.add(a);
		return a;
	}

	@After
	public void stopTutorialTimers() {
		for (Activity a : opened) {
			if (a instanceof CommentCaMarcheActivity) {
				// Each tutorial's page timer is cancelled so that it does not keep firing after
				// the test.
				ReflectionHelpers.<Timer>getField(a, "pageTimer").cancel();
			}
		}
	}

	private static void shake() {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The device first reads as if lying flat, then makes a large x and y jump in a single
		// step.
		float[][] values = { { 0, 0, 9.8f }, { 30, 30, 9.8f } };
		for (float[] v : values) {
			// Both the looper clock and the wall clock advance 200 ms before each reading, so the
			// gap between the two readings is visible on either clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(v).setTimestamp(1).build());
		}
		// Runs whatever the shake posted, such as showing the help.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search in child order that includes the root itself; returns the first match, or
	 * null when nothing matches.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private CommentCaMarcheActivity tutorial() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		return (CommentCaMarcheActivity) next();
	}

	private static View page(CommentCaMarcheActivity tutorial, int i) {
		// A FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>. The
		// assertion fails if the page has not been created yet.
		Fragment f = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		assertNotNull(f);
		return f.getView();
	}

	/** A full profile stored as the app stores it. */
	private static void store(String login, String pass) {
		// These keys and values match what a full, non-temporary profile with ID 1 looks like in
		// the TMP_MyProfile preferences.
		app().getSharedPreferences("TMP_MyProfile", 0).edit().putInt("myprofile_stored", 1).putString("myprofile_login", login)
				.putString("myprofile_pass", pass).putInt("myprofile_id", 1).putBoolean("myprofile_tempProfile", false)
				.putInt("myprofile_profileSource", 0).commit();
	}

	/** The app's singletons cleared as at a new process; stored preferences and the server stay. */
	private static void newProcess() {
		// Two classes keep their singleton in a field named instance and the others in one named
		// Instance; the names must match exactly for the reflection to work.
		ReflectionHelpers.setStaticField(TMP_WebService_Manager.class, "instance", null);
		ReflectionHelpers.setStaticField(CapturesGroup.class, "instance", null);
		for (Class<?> c : new Class<?>[] { TMP_MyProfile.class, TMP_LocalisationManager.class,
				AsynchroneCoverflowManager.class, TMP_FontManager.class, MainTMP_Activity.class }) {
			ReflectionHelpers.setStaticField(c, "Instance", null);
		}
		// This static flag would otherwise carry over into the next simulated launch.
		CommentCaMarcheActivity.quitButtonIsHidden = false;
	}
}
