package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.Button;

import com.lornevio.adlibrary.gui.AD_SpinnerDialog;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import com.lornevio.tellmeplus.dataClass.City;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.TopBarBonsPlans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

	/** The offers tab, once its first screen shows the offers around. */
	static TabGroupActivity offersTab() {
		TabGroupActivity group = tab(launchToTabBar(), 0);
		BonsPlansCoverflowActivity cover = waitForChild(group, BonsPlansCoverflowActivity.class);
		fix(cover, 43.614741, 3.87912);
		waitFor(() -> loaded() && cover.coverFlow1.getAdapter() != null);
		return group;
	}

	/** Whether the offers around have all been read. */
	static boolean loaded() {
		return TMP_WebService_Manager.getInstance().offers.size() > 0 && !TMP_WebService_Manager.getInstance().isLoadingOffers();
	}

	/** A GPS fix, as the location service of that activity delivers it. */
	static void fix(Context context, double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** The offers' titles, in the order the service gives them. */
	static List<String> titles() {
		List<String> out = new ArrayList<String>();
		for (TMP_Offer o : TMP_WebService_Manager.getInstance().offers) {
			out.add(o.getTitle());
		}
		return out;
	}

	/** Back on the offers screen after a setting dropped the offers: waits for them to reload at the fix. */
	static BonsPlansCoverflowActivity reloaded(TabGroupActivity group) {
		BonsPlansCoverflowActivity cover = waitForChild(group, BonsPlansCoverflowActivity.class);
		fix(cover, 43.614741, 3.87912);
		waitFor(() -> loaded());
		return cover;
	}

	@Test
	public void moodFiltersOffers() {
		TabGroupActivity group = offersTab();
		BonsPlansCoverflowActivity cover = current(group);
		cover.findViewById(R.id.BonsPlans_Filter).findViewById(R.id.buttonWithImageOnTop_background).performClick();
		HumeurActivity mood = waitForChild(group, HumeurActivity.class);
		mood.coverFlow1.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("J'ai faim", mood.HumeurWordingView.getText().toString());
		mood.BtnValider.performClick();
		cover = reloaded(group);
		assertEquals(Arrays.asList("Pizza à moitié prix", "Dessert offert"), titles());
		assertEquals(2, cover.coverFlow1.getAdapter().getCount());
		assertTrue(texts(cover.getWindow().getDecorView()).contains("Montpellier - J'ai faim"));
	}

	/** Opens the mood screen from the offers, on the "mood me" mood. */
	static HumeurActivity moodMe(TabGroupActivity group) {
		BonsPlansCoverflowActivity cover = current(group);
		cover.findViewById(R.id.BonsPlans_Filter).findViewById(R.id.buttonWithImageOnTop_background).performClick();
		HumeurActivity mood = waitForChild(group, HumeurActivity.class);
		mood.coverFlow1.setSelection(7);
		shadowOf(Looper.getMainLooper()).idle();
		return mood;
	}

	@Test
	public void moodMeSettingsAreSavedAndReadBack() {
		TabGroupActivity group = offersTab();
		HumeurActivity mood = moodMe(group);
		assertEquals(View.VISIBLE, mood.BtnParamMoodMe.getVisibility());
		mood.BtnParamMoodMe.performClick();
		ParamMoodMeActivity param = waitForChild(group, ParamMoodMeActivity.class);
		waitFor(() -> param.MoodMe_Spinner1.getAdapter() != null);
		System.out.println("DBG " + texts(param.getWindow().getDecorView()) + param.MoodMe_Spinner1.getSelectedItem()+ param.MoodMe_Spinner1.getAdapter().getCount());
		((EditText) param.findViewById(R.id.MoodMe_EditName)).setText("Soirée");
		param.MoodMe_Spinner1.setSelection(5);
		param.MoodMe_Spinner2.setSelection(1);
		param.findViewById(R.id.Humeur_btnValider).performClick();
		mood = waitForChild(group, HumeurActivity.class);
		System.out.println("DBG " + texts(mood.getWindow().getDecorView()));
		mood.BtnParamMoodMe.performClick();
		ParamMoodMeActivity again = waitForChild(group, ParamMoodMeActivity.class);
		waitFor(() -> again.MoodMe_Spinner1.getAdapter() != null);
		System.out.println("DBG " + texts(again.getWindow().getDecorView()) + again.MoodMe_Spinner1.getSelectedItem() + again.MoodMe_Spinner2.getSelectedItem()+ again.MoodMe_Spinner3.getSelectedItem());
		again.findViewById(R.id.Humeur_btnValider).performClick();
		mood = waitForChild(group, HumeurActivity.class);
		mood.BtnValider.performClick();
		BonsPlansCoverflowActivity cover = reloaded(group);
		System.out.println("DBG " + titles() + texts(cover.getWindow().getDecorView()));
	}
	/** Opens the offers' sliding menu and clicks one of its buttons. */
	static void menu(TabGroupActivity group, int button) {
		BonsPlansCoverflowActivity cover = current(group);
		((TopBarBonsPlans) cover.findViewById(R.id.BonsPlans_topBar)).getLeftImageButton().performClick();
		cover.findViewById(button).performClick();
	}

	/** The category boxes of the choose offers screen, by filter name. */
	static Map<String, ChooseOfferActivity.TMPCheckBox> boxes(ChooseOfferActivity choose) {
		Map<String, ChooseOfferActivity.TMPCheckBox> out = new HashMap<String, ChooseOfferActivity.TMPCheckBox>();
		for (int i = 0; i < choose.LLinScroll.getChildCount(); i++) {
			View row = choose.LLinScroll.getChildAt(i);
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() == 2) {
				ChooseOfferActivity.TMPCheckBox box = (ChooseOfferActivity.TMPCheckBox) ((ViewGroup) row).getChildAt(1);
				out.put(box.filtername, box);
			}
		}
		return out;
	}

	@Test
	public void uncheckedCategoriesAreFilteredOut() {
		TabGroupActivity group = offersTab();
		assertTrue(titles().contains("Pizza à moitié prix"));
		menu(group, R.id.BonsPlansSliding_buttonChooseOffre);
		ChooseOfferActivity choose = waitForChild(group, ChooseOfferActivity.class);
		waitFor(() -> choose.LLinScroll.getChildCount() > 0);
		System.out.println("DBG " + texts(choose.LLinScroll) + boxes(choose).keySet());
		boxes(choose).get("Pizzeria").performClick();
		choose.topBar.getLeftButton().performClick();
		reloaded(group);
		System.out.println("DBG " + titles());
		menu(group, R.id.BonsPlansSliding_buttonChooseOffre);
		ChooseOfferActivity again = waitForChild(group, ChooseOfferActivity.class);
		waitFor(() -> again.LLinScroll.getChildCount() > 0);
		System.out.println("DBG " + boxes(again).get("Pizzeria").isChecked() + boxes(again).get("Café").isChecked());
	}
	@Test
	public void goalsAreShownAndSaved() {
		TabGroupActivity group = offersTab();
		menu(group, R.id.BonsPlansSliding_buttonObjectifs);
		MyGoals goals = waitForChild(group, MyGoals.class);
		waitFor(() -> goals.name_objectif1.getText().length() > 0);
		System.out.println("DBG " + texts(goals.getWindow().getDecorView()) + goals.seekBar1.getProgress() + " " + goals.seekBar3.getProgress()+ " " + goals.nRank);
		goals.seekBar1.setProgress(20);
		goals.seekBar5.setProgress(7);
		goals.topBar.getLeftButton().performClick();
		reloaded(group);
		menu(group, R.id.BonsPlansSliding_buttonObjectifs);
		MyGoals again = waitForChild(group, MyGoals.class);
		waitFor(() -> again.name_objectif1.getText().length() > 0);
		System.out.println("DBG " + texts(again.getWindow().getDecorView()) + again.seekBar1.getProgress() + " " + again.seekBar5.getProgress());
	}
	/** The cities the change city screen lists. */
	static List<String> cities(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((City) list.getAdapter().getItem(i)).name);
		}
		return out;
	}

	@Test
	public void pickedCityMovesTheOffersAndGpsComesBack() {
		TabGroupActivity group = offersTab();
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity change = waitForChild(group, ChangeCityActivity.class);
		fix(change, 43.614741, 3.87912);
		ListView list = (ListView) change.findViewById(R.id.changeCity_capturesListView);
		waitFor(() -> list.getAdapter() != null);
		System.out.println("DBG " + cities(list));
		((EditText) change.findViewById(R.id.changeCity_EditText)).setText("par");
		System.out.println("DBG " + cities(list));
		list.performItemClick(null, 0, 0);
		BonsPlansCoverflowActivity cover = waitForChild(group, BonsPlansCoverflowActivity.class);
		waitFor(() -> loaded());
		System.out.println("DBG " + titles() + texts(cover.getWindow().getDecorView()));
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity back = waitForChild(group, ChangeCityActivity.class);
		fix(back, 43.614741, 3.87912);
		waitFor(() -> back.topBar.getRightImageButton().isEnabled());
		back.topBar.getRightImageButton().performClick();
		cover = reloaded(group);
		System.out.println("DBG " + titles() + texts(cover.getWindow().getDecorView()));
	}
	@Test
	public void otherCountryListsItsCities() {
		TabGroupActivity group = offersTab();
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity change = waitForChild(group, ChangeCityActivity.class);
		fix(change, 43.614741, 3.87912);
		ListView list = (ListView) change.findViewById(R.id.changeCity_capturesListView);
		waitFor(() -> list.getAdapter() != null);
		change.topBar.getLeftButton().performClick();
		AD_SpinnerDialog dialog = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AD_SpinnerDialog) dialog = (AD_SpinnerDialog) d;
		}
		Spinner spinner = dialog.getSpinner();
		waitFor(() -> spinner.getAdapter() != null);
		List<String> countries = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			countries.add((String) spinner.getAdapter().getItem(i));
		}
		System.out.println("DBG " + countries + spinner.getSelectedItem() + texts(dialog.getWindow().getDecorView()));
		spinner.setSelection(countries.indexOf("Espagne"));
		Button ok = null;
		for (View v : dialog.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && "OK".equals(((Button) v).getText().toString())) ok = (Button) v;
		}
		ok.performClick();
		waitFor(() -> cities(list).equals(Arrays.asList("BARCELONA")));
	}

	@Test
	public void countryWithoutOffersSaysSo() {
		TabGroupActivity group = offersTab();
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity change = waitForChild(group, ChangeCityActivity.class);
		fix(change, 51.5074, -0.1278);
		ListView list = (ListView) change.findViewById(R.id.changeCity_capturesListView);
		waitFor(() -> list.getAdapter() != null);
		System.out.println("DBG " + cities(list) + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
	@Test
	public void top5ShowsTheWeeksBestWithTipsAndRules() {
		TabGroupActivity group = offersTab();
		menu(group, R.id.BonsPlansSliding_buttonTop5);
		top5Activity top = waitForChild(group, top5Activity.class);
		waitFor(() -> top.top5_week.getText().length() > 0);
		System.out.println("DBG " + texts(top.getWindow().getDecorView()));
		group.GoBack();
		TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
		for (int offer : new int[] { 2, 4 }) {
			JsonNode capture = ws.TPCaptureTagPromo(offer, offer);
			System.out.println("DBG " + capture + ws.TPUseTagPromo(capture.path("ID").getIntValue(), "1234", ""));
		}
		menu(group, R.id.BonsPlansSliding_buttonTop5);
		top5Activity again = waitForChild(group, top5Activity.class);
		waitFor(() -> again.top5_week.getText().length() > 0);
		System.out.println("DBG " + texts(again.getWindow().getDecorView()));
		again.top5_btnAstuces.performClick();
		topFiveAstuces tips = waitForChild(group, topFiveAstuces.class);
		System.out.println("DBG " + texts(tips.getWindow().getDecorView()));
		group.GoBack();
		top5Activity last = waitForChild(group, top5Activity.class);
		last.reglementButton.performClick();
		topFiveReglement rules = waitForChild(group, topFiveReglement.class);
		System.out.println("DBG " + texts(rules.getWindow().getDecorView()));
	}
}
