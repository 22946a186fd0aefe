/*
 * Exercises the offers tab: the cover flow, list, map and AR view modes, search, details,
 * captures, card links, video, deletion, the sliding menu's screens and push registration.
 * coverflowAt launches the app, gives it a position and waits for offers. offers() then exposes
 * the web-service manager's shared list, and indexOf maps an offer id to the position used by the
 * cover flow, the list adapter and the map's children alike. Helpers that click idle the main
 * looper so that posted work runs before the assertions. table reads the server's data by
 * reflection so tests can check what reached it.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.SearchBar;
import com.lornevio.tellmeplus.gui.TopBarBonsPlans;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.maps.MapView;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.TellServer;

public class OffersTest extends AppTest {

	/** Launches the app and opens the offers tab at the start position, its cover flow filled. */
	static BonsPlansCoverflowActivity coverflow() {
		// The fixed position that most tests share; the offer counts asserted below are those
		// around it.
		return coverflowAt(43.614741, 3.87912);
	}

	static BonsPlansCoverflowActivity coverflowAt(double latitude, double longitude) {
		// Tab 0 hosts the offers screens, and the cover flow is its first child.
		TabGroupActivity group = tab(launchToTabBar(), 0);
		BonsPlansCoverflowActivity cf = waitForChild(group, BonsPlansCoverflowActivity.class);
		// The offers are fetched for the given position. Waiting for a non-empty cover flow gives
		// callers the data already loaded.
		locate(cf, latitude, longitude);
		waitFor(() -> cf.coverFlow.getCount() > 0);
		return cf;
	}

	static TabGroupActivity group(Activity child) {
		// Every offers screen is a child of the tab group, so the group is reached through the
		// activity's parent.
		return (TabGroupActivity) child.getParent();
	}

	static List<TMP_Offer> offers() {
		// This is the live list the screens draw from, so after a search or a deletion it holds
		// only what is shown.
		return TMP_WebService_Manager.getInstance().offers;
	}

	/**
	 * Linear scan by id over the current list, returning -1 when the id is absent. Callers use the
	 * result directly as a cover-flow, adapter or map child position.
	 */
	static int indexOf(int offerId) {
		for (int i = 0; i < offers().size(); i++)
			if (offers().get(i).getId() == offerId)
				return i;
		return -1;
	}

	/** Brings the offer to the front of the cover flow. */
	static void select(BonsPlansCoverflowActivity cf, int offerId) {
		// Idling the main looper lets the selection's posted callbacks update the front offer's
		// texts.
		cf.coverFlow.setSelection(indexOf(offerId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a ButtonWithImageOnTop (through its picture, as a finger would). */
	static void press(Activity a, int id) {
		// The click listener of a ButtonWithImageOnTop sits on its background view, so clicking
		// the outer view would do nothing.
		a.findViewById(id).findViewById(R.id.buttonWithImageOnTop_background).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static TopBarBonsPlans topBar(Activity a) {
		return (TopBarBonsPlans) a.findViewById(R.id.BonsPlans_topBar);
	}

	/** Answers the alert with the button (DialogInterface.BUTTON_...). */
	static void answer(int button) {
		// Answers whichever alert is newest, so it must follow the action that shows the alert.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a view mode in the top bar's dialog. */
	static void chooseViewMode(Activity a, int imageId) {
		topBar(a).getModeVueButton().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The assertion makes sure the view-mode dialog is really the open one before one of its
		// images is clicked.
		assertTrue(dialog instanceof ModeDeVueDialog && dialog.isShowing());
		dialog.findViewById(imageId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A table of the web-service stand-in's state. */
	static JsonNode table(String name) {
		// The server keeps its state in the static "service" field and that object's "data" node.
		// path returns a missing node rather than null, so an unknown table reads as size 0.
		Object service = ReflectionHelpers.getStaticField(TellServer.class, "service");
		return ((JsonNode) ReflectionHelpers.getField(service, "data")).path(name);
	}

	@Test
	public void coverflowShowsTheOffersAroundAndTheCity() {
		// Far from the default position, offer 1 is not in the result set, which is why indexOf
		// returns -1.
		BonsPlansCoverflowActivity cf = coverflowAt(48.8566, 2.3522);
		assertEquals(-1, indexOf(1));
		select(cf, 11);
		List<String> texts = texts(cf.getWindow().getDecorView());
		// The city header is filled asynchronously, so the test waits until the first text starts
		// with the city name.
		waitFor(() -> texts(cf.getWindow().getDecorView()).get(0).startsWith("Paris - "));
		assertTrue(texts.toString(), texts.contains("Bistrot du Marais"));
		assertTrue(texts.toString(), texts.contains("MENU DU JOUR"));
		assertTrue(texts.toString(), texts.contains("Valid until 31/12/2099"));
		// The distance line is the upper-cased city, a whole number of metres, then " m " with a
		// trailing space.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("PARIS - [0-9]+ m ")));
		// The fourth heart view is shown and the fifth hidden, which fixes how many hearts the
		// front offer displays.
		assertEquals(View.VISIBLE, cf.findViewById(R.id.bonsplans_coeur4).getVisibility());
		assertEquals(View.GONE, cf.findViewById(R.id.bonsplans_coeur5).getVisibility());
	}

	@Test
	public void viewModeDialogSwitchesBetweenCoverflowListMapAndAR() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		chooseViewMode(cf, R.id.bonsPlansChangeModeDialog_listImageView);
		BonsPlansListActivity list = waitForChild(group, BonsPlansListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.BonsPlansList_list);
		// All 8 offers around the default position appear in each mode; the map has one child view
		// per offer.
		assertEquals(8, rows.getAdapter().getCount());
		chooseViewMode(list, R.id.bonsPlansChangeModeDialog_mapImageView);
		BonsPlansMapActivity map = waitForChild(group, BonsPlansMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bonsPlansMap_mapView);
		assertEquals(8, mapView.getChildCount());
		chooseViewMode(map, R.id.bonsPlansChangeModeDialog_coverflowImageView);
		BonsPlansCoverflowActivity again = waitForChild(group, BonsPlansCoverflowActivity.class);
		assertEquals(8, again.coverFlow.getCount());
		// Pending started activities are cleared so that the next one read is the AR start, not
		// one queued earlier.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		chooseViewMode(again, R.id.bonsPlansChangeModeDialog_raImageView);
		// AR runs as an activity of its own rather than as a child of the group, so it is read
		// from the application's started activities.
		Intent ar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ARActivity.class.getName(), ar.getComponent().getClassName());
	}

	/** Searches the text with the cover flow's search bar. */
	static void search(BonsPlansCoverflowActivity cf, String text) {
		// The right image button reveals the search bar.
		topBar(cf).getRightImageButton().performClick();
		EditText search = ((SearchBar) cf.findViewById(R.id.BonsPlans_searchBar)).getSearchEditText();
		search.requestFocus();
		// the host's activity shadow answers getCurrentFocus() from its own field only
		shadowOf(cf).setCurrentFocus(search);
		search.setText(text);
		// The search runs on the keyboard's search action, not as the text changes, so the action
		// is sent by hand.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Removes the offer in front with the sliding menu's button. */
	static void delete(BonsPlansCoverflowActivity cf) {
		// The left image button opens the sliding menu that holds the delete button.
		topBar(cf).getLeftImageButton().performClick();
		cf.findViewById(R.id.BonsPlansSliding_buttonSupprimer).performClick();
	}

	@Test
	public void searchFiltersTheShownOffers() {
		BonsPlansCoverflowActivity cf = coverflow();
		search(cf, "pizz");
		// Two of the 8 offers match the text.
		assertEquals(2, cf.coverFlow.getCount());
		assertTrue(texts(cf.getWindow().getDecorView()).contains("Pizzeria Da Marco"));

		chooseViewMode(cf, R.id.bonsPlansChangeModeDialog_listImageView);
		BonsPlansListActivity list = waitForChild(group(cf), BonsPlansListActivity.class);
		// In list mode the filter follows the text itself, so setting the text is enough without
		// any editor action.
		topBar(list).getRightImageButton().performClick();
		((SearchBar) list.findViewById(R.id.BonsPlans_searchBar)).getSearchEditText().setText("lune");
		ListView rows = (ListView) list.findViewById(R.id.BonsPlansList_list);
		assertEquals(1, rows.getAdapter().getCount());
		// Only offer 4 matches, and the adapter hands back the TMP_Offer object itself.
		assertEquals(4, ((TMP_Offer) rows.getAdapter().getItem(0)).getId());
	}

	@Test
	public void detailsOpenFromTheListAndTheMap() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		chooseViewMode(cf, R.id.bonsPlansChangeModeDialog_listImageView);
		BonsPlansListActivity list = waitForChild(group, BonsPlansListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.BonsPlansList_list);
		int i = indexOf(2);
		// The click passes a row built by getView together with the offer's position, used as the
		// id too.
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		BonsPlansDetailsActivity details = waitForChild(group, BonsPlansDetailsActivity.class);
		assertEquals("Pizza à moitié prix", details.titleOffer.getText().toString());
		assertEquals("Pizzeria Da Marco", details.titleStore.getText().toString());

		group.onBackPressed();
		chooseViewMode(waitForChild(group, BonsPlansListActivity.class), R.id.bonsPlansChangeModeDialog_mapImageView);
		BonsPlansMapActivity map = waitForChild(group, BonsPlansMapActivity.class);
		// Map children follow the offers list order, so the offer's position is also its marker's
		// child index.
		View marker = ((MapView) map.findViewById(R.id.bonsPlansMap_mapView)).getChildAt(indexOf(6));
		// The pointer button expands the marker's info panel, whose inner button then opens the
		// details.
		marker.findViewById(R.id.BonsPlans_pointerButton).performClick();
		assertEquals(View.VISIBLE, marker.findViewById(R.id.BonsPlans_infosLayout).getVisibility());
		assertTrue(texts(marker).contains("Avant-première VIP"));
		marker.findViewById(R.id.BonsPlansMapItem_button).performClick();
		details = waitForChild(group, BonsPlansDetailsActivity.class);
		assertEquals("Ciné Comédie", details.titleStore.getText().toString());
	}

	@Test
	public void captureFromCoverflowAndFromTheMapsDetailsAddsToTheCaptures() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		select(cf, 1);
		press(cf, R.id.BonsPlans_btncapture);
		// a temporary profile is asked to sign up; "later" captures all the same
		answer(DialogInterface.BUTTON_NEGATIVE);
		MainTMP_Activity main = MainTMP_Activity.getInstance();
		// A successful capture switches the tab host to tab 1.
		assertEquals(1, main.getTabHost().getCurrentTab());
		// The captured offer's title shows up in tab 1 once that tab's content has loaded.
		waitFor(() -> texts(tab(main, 1).getWindow().getDecorView()).contains("CAFÉ OFFERT"));

		// the tab's group starts again when the user comes back to it
		group = tab(main, 0);
		chooseViewMode(waitForChild(group, BonsPlansCoverflowActivity.class), R.id.bonsPlansChangeModeDialog_mapImageView);
		BonsPlansMapActivity map = waitForChild(group, BonsPlansMapActivity.class);
		// Offer 7 is captured through the details screen instead of the cover flow.
		View marker = ((MapView) map.findViewById(R.id.bonsPlansMap_mapView)).getChildAt(indexOf(7));
		marker.findViewById(R.id.BonsPlans_pointerButton).performClick();
		marker.findViewById(R.id.BonsPlansMapItem_button).performClick();
		BonsPlansDetailsActivity details = waitForChild(group, BonsPlansDetailsActivity.class);
		press(details, R.id.FlasherDetails_btnCapture);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, main.getTabHost().getCurrentTab());
		waitFor(() -> texts(tab(main, 1).getWindow().getDecorView()).contains("BRUSHING OFFERT"));
	}

	/** Out of reach of the service, a capture leaves the user on the offers. */
	@Test
	public void captureWithoutTheServiceStaysOnTheOffers() {
		BonsPlansCoverflowActivity cf = coverflow();
		select(cf, 1);
		// The server is stopped after the offers are loaded, so only the capture request fails.
		TellServer.stop();
		press(cf, R.id.BonsPlans_btncapture);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Without an answer from the server the tab host stays on tab 0.
		assertEquals(0, MainTMP_Activity.getInstance().getTabHost().getCurrentTab());
	}

	@Test
	public void alreadyCapturedAndCardNeededAlerts() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		select(cf, 2);
		press(cf, R.id.BonsPlans_btncapture);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The first capture moved to tab 1; going back to tab 0 rebuilds the group, so the cover
		// flow is fetched again.
		group = tab(MainTMP_Activity.getInstance(), 0);
		cf = waitForChild(group, BonsPlansCoverflowActivity.class);
		select(cf, 2);
		press(cf, R.id.BonsPlans_btncapture);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Capturing the same offer a second time is refused with the server's message, and the
		// user stays on the offers.
		assertEquals("Vous avez déjà capturé cette offre", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, MainTMP_Activity.getInstance().getTabHost().getCurrentTab());

		// Offer 3 needs a card, so its capture opens the card information screen instead of
		// capturing.
		select(cf, 3);
		press(cf, R.id.BonsPlans_btncapture);
		answer(DialogInterface.BUTTON_NEGATIVE);
		InfoCarteActivity info = waitForChild(group, InfoCarteActivity.class);
		assertEquals("Carte Da Marco", info.infoCarteNomCarte.getText().toString());
		// The yes button opens the card's link in the in-app browser within the same group.
		info.infoCarteBtnYes.performClick();
		BrowserActivity browser = waitForChild(group, BrowserActivity.class);
		assertEquals("http://www.damarco.example/carte", shadowOf(browser.webview).getLastLoadedUrl());
	}

	@Test
	public void cardNeededFromTheDetails() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		chooseViewMode(cf, R.id.bonsPlansChangeModeDialog_listImageView);
		ListView rows = (ListView) waitForChild(group, BonsPlansListActivity.class).findViewById(R.id.BonsPlansList_list);
		int i = indexOf(3);
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		BonsPlansDetailsActivity details = waitForChild(group, BonsPlansDetailsActivity.class);
		press(details, R.id.FlasherDetails_btnCapture);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The card screen learns which offer it is about from the "TagPromoId" extra.
		assertEquals(3, waitForChild(group, InfoCarteActivity.class).getIntent().getIntExtra("TagPromoId", 0));
	}

	@Test
	public void cardLinkOpensTheBrowserAndAVideoPlaysAndIsCounted() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		select(cf, 3);
		// For offer 3 the card button opens the browser inside the group.
		press(cf, R.id.BonsPlans_btncarte);
		BrowserActivity browser = waitForChild(group, BrowserActivity.class);
		assertEquals("http://www.damarco.example/carte", shadowOf(browser.webview).getLastLoadedUrl());

		group.onBackPressed();
		select(cf, 5);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// For offer 5 the same button starts an activity outside the group, which is why started
		// activities were cleared first.
		press(cf, R.id.BonsPlans_btncarte);
		Activity video = follow();
		assertTrue(video instanceof VideoActivity);
		assertEquals("http://www.cinecomedie.example/bande-annonce.mp4", video.getIntent().getStringExtra("videourl"));
		// Playing the video is recorded on the server asynchronously, so the test waits for the
		// events table to fill.
		waitFor(() -> table("events").size() > 0);
		assertEquals("video", table("events").path(0).path("KIND").getTextValue());
		// The offer id is stored as text in the event row.
		assertEquals("5", table("events").path(0).path("nIDTag").getTextValue());
	}

	@Test
	public void deletedOfferNoLongerComesBack() {
		BonsPlansCoverflowActivity cf = coverflow();
		// The id at position 7 is the last of the 8 offers.
		int last = offers().get(7).getId();
		select(cf, last);
		delete(cf);
		// The deletion removes the offer from the server and the cover flow reloads with 7 offers.
		waitFor(() -> cf.coverFlow.getCount() == 7);
		assertEquals(-1, indexOf(last));
		shadowOf(Looper.getMainLooper()).idle();
		// With the last offer gone, the selection moves to the new last position, 6.
		assertEquals(6, cf.coverFlow.getSelectedItemPosition());
	}

	@Test
	public void deletedOfferLeavesTheSearchResults() {
		BonsPlansCoverflowActivity cf = coverflow();
		search(cf, "coiffure");
		// Exactly one offer matches, so deleting it should empty the filtered cover flow.
		assertEquals(1, cf.coverFlow.getCount());
		delete(cf);
		// the reload that fills the cover flow runs after the offers list is fetched
		waitFor(() -> indexOf(7) == -1 && cf.coverFlow.getCount() == 0);
	}

	@Test
	public void moreOptionsOpenTheirScreens() {
		BonsPlansCoverflowActivity cf = coverflow();
		TabGroupActivity group = group(cf);
		// The buttons and screen classes are paired by index, so both arrays must stay the same
		// length and in the same order.
		int[] buttons = { R.id.BonsPlansSliding_buttonChangeCity, R.id.BonsPlansSliding_buttonTop5, R.id.BonsPlansSliding_buttonChooseOffre,
				R.id.BonsPlansSliding_buttonObjectifs };
		Class<?>[] screens = { ChangeCityActivity.class, top5Activity.class, ChooseOfferActivity.class, MyGoals.class };
		for (int i = 0; i < buttons.length; i++) {
			topBar(cf).getLeftImageButton().performClick();
			cf.findViewById(buttons[i]).performClick();
			// Each button opens its screen as a new child of the group, and the back press returns
			// to the cover flow for the next round.
			settle();
			assertTrue(screens[i].isInstance(current(group)));
			group.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void pushRegistrationSendsTheIdToTheService() {
		BonsPlansCoverflowActivity cf = coverflow();
		// the first screen registers with the push service; the id goes to the web service from the next one
		String regId = GCMRegistrar.getRegistrationId(cf);
		assertFalse(regId.isEmpty());
		// The fourth profile row, whose ID is 4, is the device's profile, and it has no push id
		// yet after the first screen.
		assertEquals("", table("profiles").path(3).path("UDID").getTextValue());
		chooseViewMode(cf, R.id.bonsPlansChangeModeDialog_listImageView);
		// Opening the next screen is what sends the stored id to the server.
		waitForChild(group(cf), BonsPlansListActivity.class);
		JsonNode me = table("profiles").path(3);
		assertEquals(4, me.path("ID").getIntValue());
		// The server row now holds the same id that the registrar returned.
		assertEquals(regId, me.path("UDID").getTextValue());
	}
}
