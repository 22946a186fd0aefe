/*
 * Robolectric tests drive the offers tab's settings screens through their real views and check
 * what each one saves and what reaches the offers list. Every test starts from offersTab, opens a
 * screen through the sliding menu or a button, acts on its widgets, then reads the result back
 * from TMP_WebService_Manager's offers, TMP_MyProfile or the texts of the shown views. Because
 * settings that change the offers swap the cover flow's adapter, reloaded waits for that swap
 * after feeding a location fix. Tests that expect no reload wait only for the offers screen
 * instead. The helpers read widgets directly through the activities' fields, so they depend on
 * those fields being set once the awaited condition holds.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lornevio.adlibrary.gui.AD_SpinnerDialog;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.City;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.TopBarBonsPlans;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.TellServer;

/** The offer settings opened from the offers tab: mood, categories, goals, city, Top 5. */
public class SettingsTest extends AppTest {

	/** The offers tab, once its first screen shows the offers around the fallback position. */
	static TabGroupActivity offersTab() {
		// Tab 0 is the offers tab; reloaded is needed here too because the first offers screen
		// only fills once it gets a fix.
		TabGroupActivity group = tab(launchToTabBar(), 0);
		reloaded(group);
		return group;
	}

	/** Back on the offers screen after a setting dropped the offers: waits for them to reload at the fix. */
	static BonsPlansCoverflowActivity reloaded(TabGroupActivity group) {
		BonsPlansCoverflowActivity cover = waitForChild(group, BonsPlansCoverflowActivity.class);
		// The adapter object is kept so that a reload is detected by a new adapter instance, not
		// by its content; a screen that keeps its adapter would make the wait below never end.
		Object before = cover.coverFlow.getAdapter();
		// The same position is fed to every reload, so the offers fetched for it are the same
		// unless a setting filters them.
		locate(cover, 43.614741, 3.87912);
		waitFor(() -> cover.coverFlow.getAdapter() != before);
		// a frame, in which the cover flow lays out and shows the selected offer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return cover;
	}

	/** The titles of the offers the cover flow shows, in order. */
	static List<String> titles() {
		List<String> out = new ArrayList<String>();
		for (TMP_Offer o : TMP_WebService_Manager.getInstance().offers) {
			out.add(o.getTitle());
		}
		return out;
	}

	/** Opens the offers' sliding menu and clicks one of its buttons. */
	static void menu(TabGroupActivity group, int button) {
		BonsPlansCoverflowActivity cover = current(group);
		((TopBarBonsPlans) cover.findViewById(R.id.BonsPlans_topBar)).getLeftImageButton().performClick();
		cover.findViewById(button).performClick();
	}

	/** Opens the mood screen with the offers screen's filter button. */
	static HumeurActivity moods(TabGroupActivity group) {
		BonsPlansCoverflowActivity cover = current(group);
		// The filter is a compound widget, so the click goes to its inner background view.
		cover.findViewById(R.id.BonsPlans_Filter).findViewById(R.id.buttonWithImageOnTop_background).performClick();
		return waitForChild(group, HumeurActivity.class);
	}

	/**
	 * Moves the mood cover flow to the given position and runs the main looper, so the selection
	 * listeners update the shown wording before the test reads it.
	 */
	static void select(HumeurActivity mood, int index) {
		mood.coverFlow.setSelection(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the "mood me" settings from the mood screen. */
	static ParamMoodMeActivity moodMeSettings(TabGroupActivity group, HumeurActivity mood) {
		// Cover-flow position 7 is selected before the settings button is clicked.
		select(mood, 7);
		mood.BtnParamMoodMe.performClick();
		ParamMoodMeActivity param = waitForChild(group, ParamMoodMeActivity.class);
		// The third spinner getting an adapter is the signal used to know the spinners are ready
		// to read.
		waitFor(() -> param.MoodMe_Spinner3.getAdapter() != null);
		return param;
	}

	/** The choose offers screen once its categories are listed. */
	static ChooseOfferActivity chooseOffers(TabGroupActivity group) {
		menu(group, R.id.BonsPlansSliding_buttonChooseOffre);
		ChooseOfferActivity choose = waitForChild(group, ChooseOfferActivity.class);
		waitFor(() -> choose.LLinScroll.getChildCount() > 0);
		return choose;
	}

	/** The check boxes of the choose offers screen, by filter name. */
	static Map<String, ChooseOfferActivity.TMPCheckBox> boxes(ChooseOfferActivity choose) {
		Map<String, ChooseOfferActivity.TMPCheckBox> out = new HashMap<String, ChooseOfferActivity.TMPCheckBox>();
		for (int i = 0; i < choose.LLinScroll.getChildCount(); i++) {
			View row = choose.LLinScroll.getChildAt(i);
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(1) instanceof ChooseOfferActivity.TMPCheckBox) {
				ChooseOfferActivity.TMPCheckBox box = (ChooseOfferActivity.TMPCheckBox) ((ViewGroup) row).getChildAt(1);
				out.put(box.filtername, box);
			}
		}
		return out;
	}

	/** The goals screen once the status is shown. */
	static MyGoals goals(TabGroupActivity group) {
		menu(group, R.id.BonsPlansSliding_buttonObjectifs);
		MyGoals goals = waitForChild(group, MyGoals.class);
		waitFor(() -> goals.name_objectif1.getText().length() > 0);
		return goals;
	}

	/** The change city screen, given a fix at that position. */
	static ChangeCityActivity changeCity(TabGroupActivity group, double latitude, double longitude) {
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity change = waitForChild(group, ChangeCityActivity.class);
		locate(change, latitude, longitude);
		waitFor(() -> list(change).getAdapter() != null);
		return change;
	}

	/**
	 * The list of cities on the change city screen; it has no adapter until the screen has a fix.
	 */
	static ListView list(ChangeCityActivity change) {
		return (ListView) change.findViewById(R.id.changeCity_capturesListView);
	}

	/** The cities the change city screen lists. */
	static List<String> cities(ChangeCityActivity change) {
		List<String> out = new ArrayList<String>();
		// The adapter is read again on each pass, so the list shows what is displayed at the time
		// of the call, e.g. after a filter text is typed.
		for (int i = 0; i < list(change).getAdapter().getCount(); i++) {
			out.add(((City) list(change).getAdapter().getItem(i)).name);
		}
		return out;
	}

	/** The Top 5 screen once the ranking is shown. */
	static top5Activity top5(TabGroupActivity group) {
		menu(group, R.id.BonsPlansSliding_buttonTop5);
		top5Activity top = waitForChild(group, top5Activity.class);
		waitFor(() -> top.top5_week.getText().length() > 0);
		return top;
	}

	@Test
	public void moodFiltersTheOffers() {
		TabGroupActivity group = offersTab();
		// Eight offers at the fix with no mood filter set.
		assertEquals(8, titles().size());
		((BonsPlansCoverflowActivity) current(group)).coverFlow.setSelection(7);
		shadowOf(Looper.getMainLooper()).idle();
		HumeurActivity mood = moods(group);
		select(mood, 2);
		// Mood position 2 is worded "J'ai faim"; validating it stores filter 2 in the profile.
		assertEquals("J'ai faim", mood.HumeurWordingView.getText().toString());
		mood.BtnValider.performClick();
		BonsPlansCoverflowActivity cover = reloaded(group);
		assertEquals(2, TMP_MyProfile.getInstance().getFilter());
		assertEquals(Arrays.asList("Pizza à moitié prix", "Dessert offert"), titles());
		assertEquals(2, cover.coverFlow.getAdapter().getCount());
		// Lets the views lay out so their texts can be read; the screen title joins the city and
		// the mood wording.
		settle();
		List<String> shown = texts(cover.getWindow().getDecorView());
		assertTrue(shown.contains("Montpellier - J'ai faim"));
		assertTrue(shown.contains("DESSERT OFFERT"));
	}

	@Test
	public void moodMeSettingsAreSavedReadBackAndFilter() {
		TabGroupActivity group = offersTab();
		HumeurActivity mood = moods(group);
		ParamMoodMeActivity param = moodMeSettings(group, mood);
		// Nine category entries, with "None" as the default for an unset choice.
		assertEquals(9, param.MoodMe_Spinner1.getAdapter().getCount());
		assertEquals("None", param.MoodMe_Spinner1.getSelectedItem());
		((EditText) param.findViewById(R.id.MoodMe_EditName)).setText("Soirée");
		// Position 5 reads back as "Culture - Cinéma" and position 1 as "Restaurants - Pizzeria";
		// the third spinner is left untouched and stays "None".
		param.MoodMe_Spinner1.setSelection(5);
		param.MoodMe_Spinner2.setSelection(1);
		param.findViewById(R.id.Humeur_btnValider).performClick();
		mood = waitForChild(group, HumeurActivity.class);
		// The chosen name replaces the mood's wording on the mood screen at once.
		assertEquals("Soirée", mood.HumeurWordingView.getText().toString());
		ParamMoodMeActivity again = moodMeSettings(group, mood);
		assertEquals("Soirée", ((EditText) again.findViewById(R.id.MoodMe_EditName)).getText().toString());
		assertEquals("Culture - Cinéma", again.MoodMe_Spinner1.getSelectedItem());
		assertEquals("Restaurants - Pizzeria", again.MoodMe_Spinner2.getSelectedItem());
		assertEquals("None", again.MoodMe_Spinner3.getSelectedItem());
		again.findViewById(R.id.Humeur_btnValider).performClick();
		waitForChild(group, HumeurActivity.class).BtnValider.performClick();
		BonsPlansCoverflowActivity cover = reloaded(group);
		// The offers of both chosen categories: the two pizzeria offers, then the two cinema
		// offers.
		assertEquals(Arrays.asList("Pizza à moitié prix", "Dessert offert", "Bande-annonce de la semaine", "Avant-première VIP"), titles());
		assertTrue(texts(cover.getWindow().getDecorView()).contains("Montpellier - Soirée"));
	}

	@Test
	public void moodMeWithoutNameOrCategoriesTakesTheDefaults() {
		TabGroupActivity group = offersTab();
		ParamMoodMeActivity param = moodMeSettings(group, moods(group));
		((EditText) param.findViewById(R.id.MoodMe_EditName)).setText("");
		param.findViewById(R.id.Humeur_btnValider).performClick();
		waitForChild(group, HumeurActivity.class);
		// path(0) is the first saved mood; path returns a missing node instead of null, so an
		// absent field fails the assertion with a null text.
		JsonNode saved = TMP_WebService_Manager.getInstance().TPGetMood().path(0);
		assertEquals("Me", saved.path("NAME").getTextValue());
		// The default categories are stored as the text ids "33", "19" and "0", which filter the
		// offers to the two titles asserted below.
		assertEquals("33", saved.path("PERSO1").getTextValue());
		assertEquals("19", saved.path("PERSO2").getTextValue());
		assertEquals("0", saved.path("PERSO3").getTextValue());
		waitForChild(group, HumeurActivity.class).BtnValider.performClick();
		reloaded(group);
		assertEquals(Arrays.asList("Livraison offerte", "Brushing offert"), titles());
	}

	@Test
	public void mapViewRefusesTheMeMood() {
		TabGroupActivity group = offersTab();
		BonsPlansCoverflowActivity cover = current(group);
		((TopBarBonsPlans) cover.findViewById(R.id.BonsPlans_topBar)).getModeVueButton().performClick();
		// The view mode button shows a dialog; its map image switches the tab to the map screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.bonsPlansChangeModeDialog_mapImageView).performClick();
		BonsPlansMapActivity map = waitForChild(group, BonsPlansMapActivity.class);
		map.findViewById(R.id.bonsPlansMap_changeMoodButton).performClick();
		HumeurActivity mood = waitForChild(group, HumeurActivity.class);
		// Mood position 4, validated from the map screen, is refused with an alert.
		select(mood, 4);
		mood.BtnValider.performClick();
		assertEquals("TellMePlus", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("This mood is not available in map view", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The profile filter stays 0 and the tab stays on the mood screen, so nothing was applied.
		assertEquals(0, TMP_MyProfile.getInstance().getFilter());
		assertSame(mood, current(group));
	}

	@Test
	public void uncheckedCategoriesAreFilteredOut() {
		TabGroupActivity group = offersTab();
		assertTrue(titles().contains("Pizza à moitié prix"));
		ChooseOfferActivity choose = chooseOffers(group);
		assertTrue(texts(choose.LLinScroll).containsAll(Arrays.asList(" Restaurants", "Pizzeria", "Café", " Mode", "Femme")));
		// Eight check boxes, one per filter; all are checked at first, so the pizzeria offer is
		// listed.
		assertEquals(8, boxes(choose).size());
		assertTrue(boxes(choose).get("Pizzeria").isChecked());
		boxes(choose).get("Pizzeria").performClick();
		// Leaving with the top bar's left button saves the checks and reloads the offers.
		choose.topBar.getLeftButton().performClick();
		reloaded(group);
		// The eight offers minus the two pizzeria ones.
		assertEquals(Arrays.asList("Café offert", "Livraison offerte", "15 € offerts", "Bande-annonce de la semaine", "Avant-première VIP",
				"Brushing offert"), titles());
		ChooseOfferActivity again = chooseOffers(group);
		assertFalse(boxes(again).get("Pizzeria").isChecked());
		assertTrue(boxes(again).get("Café").isChecked());
	}

	@Test
	public void unchangedMoodOrCategoriesKeepTheOffers() {
		TabGroupActivity group = offersTab();
		List<TMP_Offer> offers = TMP_WebService_Manager.getInstance().offers;
		// Validating the mood already in use returns to the offers screen; reloaded is not used
		// because the adapter is not replaced.
		moods(group).BtnValider.performClick();
		waitForChild(group, BonsPlansCoverflowActivity.class);
		// The same list object shows that nothing fetched new offers.
		assertSame(offers, TMP_WebService_Manager.getInstance().offers);
		chooseOffers(group).topBar.getLeftButton().performClick();
		waitForChild(group, BonsPlansCoverflowActivity.class);
		assertSame(offers, TMP_WebService_Manager.getInstance().offers);
		assertEquals(8, offers.size());
	}

	@Test
	public void goalsAreShownAndSaved() {
		TabGroupActivity group = offersTab();
		MyGoals goals = goals(group);
		// The goal names and counters as displayed, with every counter at 0.
		assertEquals(Arrays.asList("ok", "Deals", "My goals", "Captures", "0", "Offres utilisées", "0", "Tplus gagnés", "0", "Amis", "0", "Partages",
				"0"), texts(goals.getWindow().getDecorView()));
		// Stored goals: 5 for the first bar and 100 for the third.
		assertEquals(5, goals.seekBar1.getProgress());
		assertEquals(100, goals.seekBar3.getProgress());
		goals.seekBar1.setProgress(20);
		goals.seekBar5.setProgress(7);
		// Leaving with the top bar's left button saves the bars and drops the offers, which
		// reloads them.
		goals.topBar.getLeftButton().performClick();
		reloaded(group);
		MyGoals again = goals(group);
		assertEquals(20, again.seekBar1.getProgress());
		// The second bar, left untouched, keeps its stored value of 3.
		assertEquals(3, again.seekBar2.getProgress());
		assertEquals(7, again.seekBar5.getProgress());
	}

	@Test
	public void pickedCityMovesTheOffersAndGpsBringsThemBack() {
		TabGroupActivity group = offersTab();
		ChangeCityActivity change = changeCity(group, 43.614741, 3.87912);
		// Cities with offers, found from the given position.
		assertEquals(Arrays.asList("MONTPELLIER", "NÎMES", "PARIS", "LYON"), cities(change));
		((EditText) change.findViewById(R.id.changeCity_EditText)).setText("par");
		assertEquals(Arrays.asList("PARIS"), cities(change));
		list(change).performItemClick(null, 0, 0);
		// A picked city needs no fix, so the offers screen is awaited and given a frame rather
		// than going through reloaded.
		BonsPlansCoverflowActivity cover = waitForChild(group, BonsPlansCoverflowActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(TMP_MyProfile.getInstance().isTimeAndSpaceTravel());
		assertEquals("PARIS", TMP_MyProfile.getInstance().getCity());
		// Only the two offers at the picked city are listed.
		assertEquals(Arrays.asList("Menu du jour", "Livraison offerte"), titles());
		assertTrue(texts(cover.getWindow().getDecorView()).containsAll(Arrays.asList("PARIS - Je veux tout", "Bistrot du Marais")));

		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity back = waitForChild(group, ChangeCityActivity.class);
		// The return-to-GPS button stays disabled until the screen gets a fix.
		assertFalse(back.topBar.getRightImageButton().isEnabled());
		locate(back, 43.614741, 3.87912);
		waitFor(() -> back.topBar.getRightImageButton().isEnabled());
		back.topBar.getRightImageButton().performClick();
		reloaded(group);
		// Going back to GPS clears the travel flag and lists the eight offers at the fix again.
		assertFalse(TMP_MyProfile.getInstance().isTimeAndSpaceTravel());
		assertEquals(8, titles().size());
		assertTrue(titles().contains("Café offert"));
	}

	@Test
	public void otherCountryListsItsCities() {
		TabGroupActivity group = offersTab();
		ChangeCityActivity change = changeCity(group, 43.614741, 3.87912);
		// The top bar's left button opens a country picker dialog.
		change.topBar.getLeftButton().performClick();
		AD_SpinnerDialog dialog = null;
		// The last AD_SpinnerDialog shown is the picker.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AD_SpinnerDialog) {
				dialog = (AD_SpinnerDialog) d;
			}
		}
		Spinner spinner = dialog.getSpinner();
		waitFor(() -> spinner.getAdapter() != null);
		// Two countries, the current one selected first.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("France", spinner.getSelectedItem());
		assertEquals("Espagne", spinner.getAdapter().getItem(1));
		spinner.setSelection(1);
		Button ok = null;
		// The dialog's OK button is found among its touchable views by its text.
		for (View v : dialog.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && "OK".equals(((Button) v).getText().toString())) {
				ok = (Button) v;
			}
		}
		ok.performClick();
		// Picking the second country lists only its city and closes the dialog.
		waitFor(() -> cities(change).equals(Arrays.asList("BARCELONA")));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void countryWithoutOffersListsNoCity() {
		TabGroupActivity group = offersTab();
		// A position whose country has no offers lists no city and shows an alert.
		ChangeCityActivity change = changeCity(group, 51.5074, -0.1278);
		assertEquals(0, cities(change).size());
		assertEquals("No city with offers in this country", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Left before a fix, the screen stops its location updates; without the network its loading screen closes on the alert. */
	@Test
	public void changeCityLeftBeforeAFixOrWithoutNetwork() {
		TabGroupActivity group = offersTab();
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity left = waitForChild(group, ChangeCityActivity.class);
		LocationManager lm = (LocationManager) left.getSystemService(Context.LOCATION_SERVICE);
		// While waiting for a fix, the screen is itself registered for location updates.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(left));
		// Going back before any fix must unregister it.
		group.GoBack();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(left));

		waitForChild(group, BonsPlansCoverflowActivity.class);
		menu(group, R.id.BonsPlansSliding_buttonChangeCity);
		ChangeCityActivity change = waitForChild(group, ChangeCityActivity.class);
		// With the server stopped, the fix still leads to an adapter, but an empty one, and to the
		// same alert as a country with no offers.
		TellServer.stop();
		locate(change, 43.614741, 3.87912);
		waitFor(() -> list(change).getAdapter() != null);
		assertEquals(0, cities(change).size());
		assertEquals("No city with offers in this country", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void top5ShowsTheWeeksBestWithTipsAndRules() {
		TabGroupActivity group = offersTab();
		top5Activity top = top5(group);
		// With no offer used yet, the user has no score.
		assertEquals("N/A", top.top5_yourScoreScore.getText().toString());
		group.GoBack();
		TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
		for (int offer : new int[] { 2, 4 }) {
			// Each offer is captured, and the ID returned by the capture is used with a code,
			// which gives the user the score shown below.
			ws.TPUseTagPromo(ws.TPCaptureTagPromo(offer, offer).path("ID").getIntValue(), "1234", "");
		}
		top = top5(group);
		// with(MONDAY) moves to the Monday of the current Monday-to-Sunday week, e.g. back two
		// days on a Wednesday and six days on a Sunday; plusDays(6) then gives that week's Sunday.
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		// "d MMM" prints the day with no leading zero and the short month name in the default
		// locale, so the label must be built the same way to match.
		DateTimeFormatter shown = DateTimeFormatter.ofPattern("d MMM");
		String week = "Week from " + monday.format(shown) + " to " + monday.plusDays(6).format(shown);
		assertEquals(week, top.top5_week.getText().toString());
		List<String> rows = texts(top.getWindow().getDecorView());
		// The seven texts from the first "1." on: rank, name, score and a further figure for the
		// leader, then the second rank with two zeros.
		assertEquals(Arrays.asList("1.", "tmp4", "220", "1000", "2.", "0", "0"), rows.subList(rows.indexOf("1."), rows.indexOf("1.") + 7));
		assertEquals("220 TPlus", top.top5_yourScoreScore.getText().toString());

		top.top5_btnAstuces.performClick();
		topFiveAstuces tips = waitForChild(group, topFiveAstuces.class);
		assertTrue(texts(tips.getWindow().getDecorView()).containsAll(Arrays.asList("Capture the offers around you.", "Share your deals.")));
		group.GoBack();
		// The rules screen shows the same week label as the Top 5 screen.
		waitForChild(group, top5Activity.class).reglementButton.performClick();
		topFiveReglement rules = waitForChild(group, topFiveReglement.class);
		assertEquals(week, rules.top5_week.getText().toString());
		assertTrue(texts(rules.getWindow().getDecorView()).contains("TOP 5"));
	}
}
