package com.lornevio.tellmeplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.AsynchroneCoverflowManager;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.TellServer;

/**
 * Test helpers: the web-service stand-in on this machine (fresh state for every test), the app's
 * singletons cleared as at a new process, and the app driven from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final int PORT = port();

	/** One port for the whole run: the app reads the addresses once, when its classes load. */
	static int port() {
		String port = System.getProperty("tellmeplus.test.port");
		if (port == null) {
			try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
				port = String.valueOf(s.getLocalPort());
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			String host = "http://127.0.0.1:" + port;
			System.setProperty("tellmeplus.test.port", port);
			System.setProperty("tellmeplus.ws", host + "/TELLSERVICE_WEB/awws/TellService.awws");
			System.setProperty("tellmeplus.web", host + "/WEB/");
			System.setProperty("tellmeplus.geocoder.yahoo", host + "/geocode");
			System.setProperty("tellmeplus.geocoder.google", host + "/maps/api/geocode/json");
			System.setProperty("tellmeplus.directions", host + "/maps/api/directions/json");
			System.setProperty("tellmeplus.facebook.graph", host + "/graph/");
		}
		return Integer.parseInt(port);
	}

	@Before
	public void freshState() throws Exception {
		TellServer.start(PORT);
		for (Class<?> c : new Class<?>[] { TMP_WebService_Manager.class, CapturesGroup.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		for (Class<?> c : new Class<?>[] { TMP_MyProfile.class, TMP_LocalisationManager.class,
				AsynchroneCoverflowManager.class, TMP_FontManager.class, MainTMP_Activity.class }) {
			ReflectionHelpers.setStaticField(c, "Instance", null);
		}
		CommentCaMarcheActivity.quitButtonIsHidden = false;
		BonsPlansBase.sCurrentSubviewType = BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeUnknow;
		ReflectionHelpers.setStaticField(TMP_CacheManager.class, "instance", ReflectionHelpers.callConstructor(TMP_CacheManager.class));
	}

	/** Lets the app's worker threads of this test end here, so that none reaches into the next test. */
	@After
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")));
	}

	/** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Gives the location providers a fix at the position. */
	static void locate(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Gives a GPS fix to a screen's own location manager (under the host each context has its own). */
	static void locate(Context context, double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Waits for the app to start an activity on its own, then starts it as the system would. */
	static Activity follow() {
		return start(started());
	}

	/** The next activity the app starts, not yet started. */
	static Intent started() {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Launches the app from SplashActivity at the fallback position and follows it to the tab bar. */
	static MainTMP_Activity launchToTabBar() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		Activity tutorial = follow();
		((CommentCaMarcheActivity) tutorial).LoadTabBar(0);
		// the tutorial's page timer runs on after it finishes: stopped before it turns a page in a later test
		ReflectionHelpers.<Timer>getField(tutorial, "pageTimer").cancel();
		return (MainTMP_Activity) follow();
	}

	/** Opens tab i and returns its group. */
	static TabGroupActivity tab(MainTMP_Activity main, int i) {
		main.SetCurrentTab(i);
		shadowOf(Looper.getMainLooper()).idle();
		return (TabGroupActivity) main.getLocalActivityManager().getActivity("tab" + (i + 1));
	}

	/** The child activity that a group shows. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T current(ActivityGroup group) {
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits until the group shows an activity of the class. */
	static <T extends Activity> T waitForChild(ActivityGroup group, Class<T> c) {
		waitFor(() -> c.isInstance(group.getLocalActivityManager().getCurrentActivity()));
		return current(group);
	}

	/** The visible texts of a view tree, in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
