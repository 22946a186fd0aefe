/*
 * Drives the friends screens of the profile tab through Robolectric, against the seeded member
 * data held by the server. login fills the profile tab's login form, myFriends opens the friends
 * list, and the other tests build on those two, so they must run in that order. rows and indexOf
 * read the list by rendering every adapter row and joining its texts with "|". reloaded, ask and
 * addFriend synchronise with background work by waiting on view or dialog state. tapMarker and
 * markers read the map overlay's private item list by reflection, in the overlay's own order.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FriendsTest extends AppTest {

	/** Logs in from the profile tab's login form; returns the profile group showing the logged-in landing. */
	static TabGroupActivity login(MainTMP_Activity main, String login, String pass) {
		// Tab 4 is the group that hosts the profile screens; every child activity the test opens
		// below lives inside this one group.
		TabGroupActivity group = tab(main, 4);
		ProfileLandingActivity landing = waitForChild(group, ProfileLandingActivity.class);
		// The login button swaps the landing child for the ProfileLogin form in the same group,
		// which waitForChild then picks up.
		landing.btn_LoginTMP.performClick();
		ProfileLogin form = waitForChild(group, ProfileLogin.class);
		form.LoginField.setText(login);
		form.PasswordField.setText(pass);
		form.btnLogin.performClick();
		// The class check alone is not enough, because a logged-out landing is also a
		// ProfileLandingActivity. Its friends tile field stays null until the logged-in layout is
		// built, so a non-null tile marks the end of the login.
		waitFor(() -> group.getLocalActivityManager().getCurrentActivity() instanceof ProfileLandingActivity
				&& ((ProfileLandingActivity) current(group)).btnMyFriends != null);
		// Closes the alert that the login leaves open, so the landing is on top and its tiles can
		// be clicked by the caller.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return group;
	}

	/** Opens the friends tile and waits for the list. */
	static MesAmisActivity myFriends(TabGroupActivity group) {
		((ProfileLandingActivity) current(group)).btnMyFriends.performClick();
		// The list stays disabled while its data loads. Once it is enabled the rows are in the
		// adapter and callers can read them.
		MesAmisActivity friends = waitForChild(group, MesAmisActivity.class);
		waitFor(() -> list(friends).isEnabled());
		return friends;
	}

	/**
	 * Looked up again on each call rather than cached, so the view belongs to whichever friends
	 * activity is passed in.
	 */
	static ListView list(MesAmisActivity friends) {
		return (ListView) friends.findViewById(R.id.myFriends_friendsListView);
	}

	/** The texts of every row of the list, as the adapter draws them. */
	static List<String> rows(MesAmisActivity friends) {
		ListView list = list(friends);
		List<String> out = new ArrayList<String>();
		// getView with a null convertView builds a fresh row for every position, so rows that are
		// not laid out on screen are read too. A header row with a single text comes out alone,
		// and a person row with a name and a date comes out as "NAME|date".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	/**
	 * The match is on a prefix, so callers end the text with "|" to keep one name from matching a
	 * longer one. The first matching row wins, and -1 means no row matched.
	 */
	static int indexOf(MesAmisActivity friends, String text) {
		List<String> rows = rows(friends);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text))
				return i;
		return -1;
	}

	/**
	 * A reload first disables the list and then enables it again. Waiting for both edges keeps the
	 * helper from returning at once, before the reload has begun, while the list is still enabled
	 * from the previous load.
	 */
	static void reloaded(MesAmisActivity friends) {
		waitFor(() -> !list(friends).isEnabled());
		waitFor(() -> list(friends).isEnabled());
	}

	@Test
	public void myFriendsShowsRequestsAndFriendsAcceptAndDelete() {
		// The logged-in member has one pending request and one friend in the seeded friendship
		// table.
		TabGroupActivity group = login(launchToTabBar(), "alice", "alice1");
		MesAmisActivity friends = myFriends(group);
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		// Expected layout: a requests header, one request row with its date, the friends header (a
		// localised text upper-cased as the adapter draws it), then one friend. That makes 4 rows.
		List<String> rows = rows(friends);
		assertEquals("FRIEND REQUESTS", rows.get(0));
		assertEquals("CLAIRE PETIT|02/01/2024", rows.get(1));
		assertEquals(lm.getText(81).toUpperCase(), rows.get(2));
		assertTrue(rows.get(3), rows.get(3).startsWith("BOB DURAND|"));
		assertEquals(4, rows.size());

		// Accept claire's request, sharing the position.
		ListView list = list(friends);
		// The click has to go to the accept button inside a row built by getView, because the
		// adapter wires the button there and not through the list's item click.
		list.getAdapter().getView(1, null, list).findViewById(R.id.myFriendsListViewElementFriendRequest_acceptButton).performClick();
		// Accepting asks whether to share the position. The positive button answers yes, and the
		// app then reloads the list.
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lm.getText(293), shadowText(share));
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reloaded(friends);
		rows = rows(friends);
		assertEquals(lm.getText(81).toUpperCase(), rows.get(0));
		// Once the only request is accepted, the requests section disappears. The friends header
		// moves to the top and is followed by two friends.
		assertEquals(3, rows.size());
		assertTrue(indexOf(friends, "CLAIRE PETIT|") > 0);

		// Delete bob: a tap on his row, then the delete button.
		int bob = indexOf(friends, "BOB DURAND|");
		// An item click on the friend's position (used as the id too) opens the delete
		// confirmation, which the next line answers with its positive button.
		list.performItemClick(null, bob, bob);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reloaded(friends);
		assertEquals(-1, indexOf(friends, "BOB DURAND|"));
		// After the deletion only the friends header and the accepted friend remain.
		assertEquals(2, rows(friends).size());
	}

	/** A request without a date shows without one. */
	@Test
	public void requestWithoutDateShowsWithoutOne() {
		((ObjectNode) ProfileTest.table("friendships").get(1)).put("DATE", "");
		// The row reads as the name alone, with no "|" part, which shows that no date text is
		// drawn for that request.
		assertEquals("CLAIRE PETIT", rows(myFriends(login(launchToTabBar(), "alice", "alice1"))).get(1));
	}

	/** Opens the add-friend screen from the friends screen's top bar and waits for the discovery state. */
	static AjouterAmiActivity addFriend(TabGroupActivity group, MesAmisActivity friends) {
		((com.lornevio.tellmeplus.gui.TopBar) friends.findViewById(R.id.myFriends_topBar)).getRightImageButton().performClick();
		AjouterAmiActivity add = waitForChild(group, AjouterAmiActivity.class);
		// The visibility checkbox is enabled only after the discovery state has been fetched, so
		// its enabled state marks the screen as ready.
		waitFor(() -> add.findViewById(R.id.addFriend_beVisibleCheckBox).isEnabled());
		return add;
	}

	/**
	 * The alert that is current before the request is kept, so that only a newer alert counts as
	 * the answer.
	 */
	static String ask(AjouterAmiActivity add, String login) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) add.findViewById(R.id.addFriend_loginEditText)).setText(login);
		add.findViewById(R.id.addFriend_askButton).performClick();
		// ProgressDialog is an AlertDialog subclass and is itself the latest alert while the
		// request runs. It is excluded so the wait ends on the answer and not on the spinner.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowText(alert);
		// Closing the answer with its positive button leaves the add-friend screen ready for the
		// next request.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}

	/**
	 * The right button of the logged-in landing's top bar logs out. The group then shows the login
	 * form, as the test below waits for.
	 */
	static void logout(TabGroupActivity group) {
		((com.lornevio.tellmeplus.gui.TopBar) current(group).findViewById(R.id.topBar)).getRightButton().performClick();
	}

	@Test
	public void addFriendByLoginReachesTheOtherProfileThenDecline() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = login(main, "bob", "bob123");
		AjouterAmiActivity add = addFriend(group, myFriends(group));
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		android.widget.EditText loginField = (android.widget.EditText) add.findViewById(R.id.addFriend_loginEditText);

		// A request to an existing member who is not yet a friend succeeds, and on success the
		// login field is cleared.
		assertEquals(lm.getText(321), ask(add, "claire"));
		assertEquals("", loginField.getText().toString());
		// An unknown login and a second request get the server's message; the login stays.
		assertEquals("No member has the login nobody", ask(add, "nobody"));
		assertEquals("nobody", loginField.getText().toString());
		// The request made two lines earlier is still pending, so repeating it is refused.
		assertEquals("A request is already pending", ask(add, "claire"));

		// The first back returns to the friends list, which reloads, hence the wait. The second
		// back returns to the landing.
		group.onBackPressed();
		waitFor(() -> list(waitForChild(group, MesAmisActivity.class)).isEnabled());
		group.onBackPressed();
		waitForChild(group, ProfileLandingActivity.class);
		logout(group);
		ProfileLogin form = waitForChild(group, ProfileLogin.class);
		form.LoginField.setText("claire");
		form.PasswordField.setText("claire1");
		form.btnLogin.performClick();
		// This is the same end-of-login condition that login uses; the form is filled by hand here
		// because logout already shows it.
		waitFor(() -> current(group) instanceof ProfileLandingActivity && ((ProfileLandingActivity) current(group)).btnMyFriends != null);
		MesAmisActivity friends = myFriends(group);
		int bob = indexOf(friends, "BOB DURAND|");
		// The new request is the only one, so it sits at row 1, right under the requests header.
		assertEquals(1, bob);
		ListView list = list(friends);
		// Declining goes through the row's own button on a freshly built view, just as accepting
		// does.
		list.getAdapter().getView(bob, null, list).findViewById(R.id.myFriendsListViewElementFriendRequest_declinetButton).performClick();
		reloaded(friends);
		assertEquals(-1, indexOf(friends, "BOB DURAND|"));
		// With no request left, the requests header is gone as well as the row.
		assertEquals(-1, indexOf(friends, "FRIEND REQUESTS"));
	}

	/** Taps the map where the marker of the member named so is drawn. */
	static void tapMarker(com.google.android.maps.MapView map, String name) {
		// The test relies on the first overlay being the app's MapOverlay. Its items are read from
		// the private mItems field because no accessor is used.
		com.lornevio.tellmeplus.map.MapOverlay overlay = (com.lornevio.tellmeplus.map.MapOverlay) map.getOverlays().get(0);
		List<com.lornevio.tellmeplus.map.MapItem> items = org.robolectric.util.ReflectionHelpers.getField(overlay, "mItems");
		for (com.lornevio.tellmeplus.map.MapItem item : items)
			if (((com.lornevio.tellmeplus.map.TfanMapItem) item).getTfanArround().getName().equals(name)) {
				// The projection turns the item's geo point into screen pixels of the map view.
				android.graphics.Point p = map.getProjection().toPixels(item.getPoint(), null);
				// A down event one pixel right of and one pixel above the point is sent to the
				// map. Every item whose name matches gets a tap, because the loop does not stop at
				// the first one.
				map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, p.x + 1, p.y - 1, 0));
			}
	}

	static List<String> markers(com.google.android.maps.MapView map) {
		// The names are returned in the overlay's item order, which the test compares against a
		// fixed list.
		List<com.lornevio.tellmeplus.map.MapItem> items = org.robolectric.util.ReflectionHelpers.getField(map.getOverlays().get(0), "mItems");
		List<String> out = new ArrayList<String>();
		for (com.lornevio.tellmeplus.map.MapItem item : items)
			out.add(((com.lornevio.tellmeplus.map.TfanMapItem) item).getTfanArround().getName());
		return out;
	}

	@Test
	public void beVisibleThenFindPeopleAroundOnTheMapAndSendARequest() {
		// This member starts out invisible to others, which gates the map search.
		TabGroupActivity group = login(launchToTabBar(), "claire", "claire1");
		AjouterAmiActivity add = addFriend(group, myFriends(group));
		android.widget.CheckBox visible = (android.widget.CheckBox) add.findViewById(R.id.addFriend_beVisibleCheckBox);
		android.view.View search = add.findViewById(R.id.addFriend_searchButton);
		// claire is not visible: the map search is off until she is.
		assertFalse(visible.isChecked());
		assertFalse(search.isEnabled());
		// Ticking the box enables the search button straight away, before any server answer.
		visible.performClick();
		assertTrue(search.isEnabled());
		// The dialog shown while the visibility is saved must close before the test leaves the
		// screen; otherwise the back press would race the save.
		waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		group.onBackPressed();
		// Leaving the screen and opening it again checks that the visibility was stored and read
		// back, not just held by the checkbox.
		add = addFriend(group, waitForChild(group, MesAmisActivity.class));
		assertTrue(((android.widget.CheckBox) add.findViewById(R.id.addFriend_beVisibleCheckBox)).isChecked());

		add.findViewById(R.id.addFriend_searchButton).performClick();
		AjouterAmiCarteActivity mapScreen = waitForChild(group, AjouterAmiCarteActivity.class);
		com.google.android.maps.MapView map = (com.google.android.maps.MapView) mapScreen.findViewById(R.id.addFriendMap_mapView);
		// Markers arrive asynchronously, so the test waits for the overlay to fill before
		// comparing names.
		waitFor(() -> !markers(map).isEmpty());
		// The two other members appear in this order, and the logged-in member has no marker of
		// her own.
		assertEquals(java.util.Arrays.asList("Alice Martin", "Bob Durand"), markers(map));

		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		tapMarker(map, "Bob Durand");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer dialog's message is localised text 328 formatted with the tapped member's
		// name.
		assertEquals(lm.getFormattedText(328, "Bob Durand"), shadowText(offer));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Same wait as ask: a newer alert that is not the progress spinner.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(lm.getText(321), shadowText(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The request is on the server: a second one is refused with its message.
		waitFor(() -> markers(map).size() == 2);
		tapMarker(map, "Bob Durand");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != again
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		// The repeated request is refused, and the server's own message is shown unchanged.
		assertEquals("Une demande est déjà en attente", shadowText(ShadowAlertDialog.getLatestAlertDialog()));
	}

	static String shadowText(AlertDialog dialog) {
		// Robolectric's shadow keeps the message the dialog was built with, which AlertDialog does
		// not expose itself.
		return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
	}
}
