package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchCreatesTempProfileThenTutorial() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		locate(43.614741, 3.87912);
		Activity next = follow();
		assertTrue(next instanceof CommentCaMarcheActivity);
		assertTrue(TMP_MyProfile.getInstance().isTempProfile());
		assertTrue(TMP_MyProfile.getInstance().getProfileID() > 0);
		assertEquals(1, next.getIntent().getIntExtra("iTutorial", 0));
	}
}
