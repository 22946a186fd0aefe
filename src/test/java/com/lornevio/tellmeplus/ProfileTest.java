/*
 * Checks the profile tab (group 4): logging in and out, signing up with a photo, editing and
 * saving the member's details, alert settings, Tplus payouts, the about and contact screens,
 * sponsoring, Facebook linking and rating the app. alertAfter is the synchronisation point for
 * every server round trip: it waits for a new non-progress alert, returns its message and closes
 * it. takePicture and pickPictureWithoutFile answer the activity-result requests that the group
 * starts for its children. table reads the server's data by reflection so that tests can check or
 * edit what the server holds.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.TellServer;

public class ProfileTest extends AppTest {

	/**
	 * Fetched on each call because a saved language change swaps the texts the singleton returns.
	 */
	static TMP_LocalisationManager lm() {
		return TMP_LocalisationManager.getInstance();
	}

	/** Runs the action, waits for the alert it brings and returns its message, closing it with its positive button. */
	static String alertAfter(Runnable action) {
		// Only an alert newer than this one counts as the action's answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// Progress dialogs are AlertDialogs too, and they are skipped so the wait ends on the real
		// message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(alert).getMessage().toString();
		// The alert is closed before returning so that the next action starts with no alert open.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}

	static ProfileLandingActivity landing(TabGroupActivity group) {
		return waitForChild(group, ProfileLandingActivity.class);
	}

	/**
	 * Clicks the tile or button, then waits for the given screen to become the group's current
	 * child.
	 */
	static <T extends Activity> T open(TabGroupActivity group, View tile, Class<T> c) {
		tile.performClick();
		return waitForChild(group, c);
	}

	/** The camera answers the request the group started with a small picture. */
	static void takePicture(TabGroupActivity group) {
		// The request for a result is read from the group's shadow, because child screens start it
		// through their tab group.
		org.robolectric.shadows.ShadowActivity shadow = org.robolectric.shadow.api.Shadow.extract(group);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// A 64 by 48 bitmap under the "data" extra is the form in which the camera returns a
		// thumbnail.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		shadow.receiveResult(request, Activity.RESULT_OK, data);
	}

	/** The gallery answers the pick the group started with a picture it has no row for. */
	static void pickPictureWithoutFile(TabGroupActivity group, Activity screen) {
		org.robolectric.shadows.ShadowActivity shadow = org.robolectric.shadow.api.Shadow.extract(group);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// A cursor whose moveToFirst returns false makes the app find no row, and so no file, for
		// the picked URI.
		shadowOf(screen.getContentResolver()).setCursor(picture, new BaseCursor() {
			public boolean moveToFirst() { return false; }
			public int getColumnIndex(String column) { return 0; }
			public void close() { }
		});
		// Delivering the result with the URI as data completes the gallery pick that the group
		// started.
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The stand-in's table, as its state holds it now. */
	static JsonNode table(String name) {
		// path on the data node returns a missing node for an unknown table instead of null.
		Object service = ReflectionHelpers.getStaticField(TellServer.class, "service");
		return ((JsonNode) ReflectionHelpers.getField(service, "data")).path(name);
	}

	static void logout(TabGroupActivity group) {
		((TopBar) current(group).findViewById(R.id.topBar)).getRightButton().performClick();
	}

	@Test
	public void landingShowsLoginButtonsLoggedOutAndTilesLoggedIn() {
		MainTMP_Activity main = launchToTabBar();
		// Before any login the profile tab shows the three login and sign-up buttons, with
		// localised labels.
		ProfileLandingActivity out = landing(tab(main, 4));
		assertEquals(lm().getText(299), out.btn_LoginFB.getText().toString());
		assertEquals(lm().getText(300), out.btn_LoginTMP.getText().toString());
		assertEquals(lm().getText(301), out.btn_InscriptionTMP.getText().toString());

		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileLandingActivity in = landing(group);
		// Once logged in, the landing shows nine tiles, and their labels are compared in their
		// fixed order.
		assertEquals(java.util.Arrays.asList(lm().getText(279), lm().getText(278), lm().getText(277), lm().getText(282), lm().getText(81),
				lm().getText(48), lm().getText(212), lm().getText(242), lm().getText(249)),
				java.util.Arrays.asList(in.profil_txtinfos.getText().toString(), in.profil_txtAlerte.getText().toString(),
						in.profil_txtTplus.getText().toString(), in.profil_txtFacebook.getText().toString(), in.profil_txtAmis.getText().toString(),
						in.profil_txtParrainer.getText().toString(), in.profil_txtApropos.getText().toString(),
						in.profil_txtContact.getText().toString(), in.profil_txtAvis.getText().toString()));
		assertEquals(lm().getText(247), ((TopBar) in.findViewById(R.id.topBar)).getRightButton().getText().toString());

		// Log out: the login form, then back to the landing with a new temporary profile.
		logout(group);
		waitForChild(group, ProfileLogin.class);
		// Logging out leaves the device with a fresh temporary profile rather than none.
		assertTrue(TMP_MyProfile.getInstance().isTempProfile());
	}

	@Test
	public void loginRightOpensLandingWrongIsRefused() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = tab(main, 4);
		ProfileLogin form = open(group, landing(group).btn_LoginTMP, ProfileLogin.class);
		form.LoginField.setText("alice");
		form.PasswordField.setText("wrong1");
		// A wrong password gets an alert and keeps the login form on top.
		assertEquals(lm().getText(190), alertAfter(() -> form.btnLogin.performClick()));
		assertTrue(current(group) instanceof ProfileLogin);

		form.PasswordField.setText("alice1");
		assertEquals(lm().getText(332), alertAfter(() -> form.btnLogin.performClick()));
		waitFor(() -> current(group) instanceof ProfileLandingActivity && ((ProfileLandingActivity) current(group)).btnInfos != null);
		// The seeded member with that login has profile ID 1.
		assertEquals(1, TMP_MyProfile.getInstance().getProfileID());
		assertFalse(TMP_MyProfile.getInstance().isTempProfile());
	}

	@Test
	public void signUpWithPhotoMakesTheTemporaryProfileAFullOne() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = tab(main, 4);
		// The temporary profile's id is kept so the test can later check that sign-up turned this
		// same profile into a full one.
		int tempId = TMP_MyProfile.getInstance().getProfileID();
		ProfileRegister register = open(group, landing(group).btn_InscriptionTMP, ProfileRegister.class);
		Button validate = (Button) register.findViewById(R.id.register_validateButton);

		register.findViewById(R.id.register_findButton).performClick();
		// A pick that has no file behind it must leave the sign-up form usable.
		pickPictureWithoutFile(group, register);
		register.findViewById(R.id.register_takeButton).performClick();
		takePicture(group);
		// The 64-pixel-wide camera picture is shown 320 pixels wide, so the screen rescales the
		// photo before displaying it.
		assertEquals(320, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) register.findViewById(R.id.register_photoImageView))
				.getDrawable()).getBitmap().getWidth());

		// Required fields, e-mail form, then a login someone else has.
		type(register, R.id.register_passwordEditText, "dave12");
		// With only the password filled in, the required-fields alert comes first.
		assertEquals(lm().getText(379), alertAfter(() -> validate.performClick()));
		type(register, R.id.register_loginEditText, "dave");
		type(register, R.id.register_emailEditText, "dave@");
		// An e-mail address with nothing after "@" is refused on the client with text 316.
		assertEquals(lm().getText(316), alertAfter(() -> validate.performClick()));
		type(register, R.id.register_loginEditText, "alice");
		type(register, R.id.register_emailEditText, "dave@mail.example");
		// A login that is already taken is refused by the server, which answers with its own
		// message.
		assertEquals("Cet identifiant est déjà utilisé", alertAfter(() -> validate.performClick()));

		type(register, R.id.register_loginEditText, "dave");
		// The user typed in the login field: it has the focus (Robolectric keeps the activity's focus itself).
		((org.robolectric.shadows.ShadowActivity) org.robolectric.shadow.api.Shadow.extract(register))
				.setCurrentFocus(register.findViewById(R.id.register_loginEditText));
		validate.performClick();
		// A successful sign-up returns the group to the landing, whose tiles appear once the full
		// profile is loaded.
		ProfileLandingActivity in = landing(group);
		waitFor(() -> in.btnInfos != null);
		assertFalse(TMP_MyProfile.getInstance().isTempProfile());

		// The server has the full profile, with the photo: dave logs in with his password.
		logout(group);
		ProfileLogin form = waitForChild(group, ProfileLogin.class);
		form.LoginField.setText("dave");
		form.PasswordField.setText("dave12");
		assertEquals(lm().getText(332), alertAfter(() -> form.btnLogin.performClick()));
		// Logging in as the new member gives back the former temporary profile's id, which shows
		// that sign-up upgraded that profile.
		assertEquals(tempId, TMP_MyProfile.getInstance().getProfileID());
		assertEquals("dave@mail.example", TMP_MyProfile.getInstance().getEmail());
		// The photo was uploaded, since the stored path is not the default one.
		assertNotEquals("photos/default.png", TMP_MyProfile.getInstance().getPhoto());
	}

	@Test
	public void myInfoIsSavedAndShownAgain() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileMesInfos infos = open(group, landing(group).btnInfos, ProfileMesInfos.class);
		assertEquals("Alice Martin", infos.profileInfos_NomEditText.getText().toString());
		assertEquals("12/05/1990", infos.profileInfos_DateNaissanceEditText.getText().toString());

		// Checks in order: password length, zip, e-mail.
		infos.profileInfos_PasswordEditText.setText("short");
		// The password length is checked first, so the other bad fields are not reached yet.
		assertEquals(lm().getText(273), alertAfter(() -> infos.findViewById(R.id.profileInfos_RegisterButton).performClick()));
		infos.profileInfos_PasswordEditText.setText("secret1");
		infos.profileInfos_CodePostalEditText.setText("34000");
		// A bare number is refused as a zip code; the accepted form below has a country prefix.
		assertEquals(lm().getText(172), alertAfter(() -> infos.findViewById(R.id.profileInfos_RegisterButton).performClick()));
		infos.profileInfos_CodePostalEditText.setText("FR 30000");
		infos.profileInfos_EmailEditText.setText("alice@");
		assertEquals(lm().getText(316), alertAfter(() -> infos.findViewById(R.id.profileInfos_RegisterButton).performClick()));

		infos.profileInfos_EmailEditText.setText("alice@new.example");
		infos.profileInfos_NomEditText.setText("Alice Dupont");
		infos.profileInfos_TelNumEditText.setText("0611223344");
		// Calling the focus listener directly opens the date picker, as focusing the field would.
		infos.onFocusChange(infos.profileInfos_DateNaissanceEditText, true);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 2 comes out as 03 in the field.
		date.updateDate(1985, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("07/03/1985", infos.profileInfos_DateNaissanceEditText.getText().toString());
		Spinner lang = infos.profileInfos_langSpinner;
		waitFor(() -> lang.getAdapter() != null);
		assertEquals("English", lang.getAdapter().getItem(1));
		// Calling the selection listener directly with position 1 picks English, the item checked
		// just above.
		lang.getOnItemSelectedListener().onItemSelected(lang, null, 1, 1);
		infos.findViewById(R.id.profileInfos_RegisterButton).performClick();
		// The texts are in English now.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Profile saved".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The localisation singleton now returns English texts for the same ids.
		assertEquals("My details", lm().getText(279));

		group.onBackPressed();
		ProfileMesInfos again = open(group, landing(group).btnInfos, ProfileMesInfos.class);
		assertEquals("Alice Dupont", again.profileInfos_NomEditText.getText().toString());
		assertEquals("FR 30000", again.profileInfos_CodePostalEditText.getText().toString());
		assertEquals("0611223344", again.profileInfos_TelNumEditText.getText().toString());
		assertEquals("alice@new.example", again.profileInfos_EmailEditText.getText().toString());
		assertEquals("07/03/1985", again.profileInfos_DateNaissanceEditText.getText().toString());
		// The saved password is shown again in the details form.
		assertEquals("secret1", again.profileInfos_PasswordEditText.getText().toString());

		// The server has them: the new password logs in, and the profile comes back as saved.
		group.onBackPressed();
		logout(group);
		ProfileLogin form = waitForChild(group, ProfileLogin.class);
		form.LoginField.setText("alice");
		form.PasswordField.setText("secret1");
		// The language choice was saved too, so the login confirmation comes in English.
		assertEquals("You are logged in", alertAfter(() -> form.btnLogin.performClick()));
		assertEquals("Alice Dupont", TMP_MyProfile.getInstance().getName());
		assertEquals("FR 30000", TMP_MyProfile.getInstance().getZip());
	}

	/** A picked picture the gallery has no file for is no crash; a save the server refuses shows why and keeps the profile. */
	@Test
	public void myInfoIgnoresAPictureWithoutFileAndShowsARefusal() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileMesInfos infos = open(group, landing(group).btnInfos, ProfileMesInfos.class);
		infos.btnParcourir.performClick();
		pickPictureWithoutFile(group, infos);
		infos.profileInfos_NomEditText.setText("Alice Dupont");
		((org.codehaus.jackson.node.ArrayNode) table("profiles")).remove(0);
		assertEquals("Profil inconnu", alertAfter(() -> infos.findViewById(R.id.profileInfos_RegisterButton).performClick()));
		// The refused save leaves the local profile with its former name.
		assertEquals("Alice Martin", TMP_MyProfile.getInstance().getName());
	}

	@Test
	public void alertsAreSavedAndReadBack() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileMesAlertes alerts = open(group, landing(group).btnAlertes, ProfileMesAlertes.class);
		CheckBox notify = (CheckBox) alerts.findViewById(R.id.myAlerts_notyfyMeCheckBox);
		EditText hour = (EditText) alerts.findViewById(R.id.myAlerts_hourNotifyMeEditText);
		RatingBar interest = (RatingBar) alerts.findViewById(R.id.myAlerts_minInterrestRatingBar);
		assertFalse(notify.isChecked());
		assertEquals("10:00", hour.getText().toString());
		assertEquals("10", text(alerts, R.id.myAlerts_maxDistanceEditText));
		// The rating bar is enabled only after the settings are loaded, so this wait marks the
		// screen as ready.
		waitFor(() -> interest.isEnabled());

		notify.performClick();
		hour.performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picked time of 9 and 30 minutes shows as " 9:00": the minutes are dropped and the
		// hour is padded with a space to two characters.
		assertEquals(" 9:00", hour.getText().toString());
		interest.setRating(3);
		type(alerts, R.id.myAlerts_maxDistanceEditText, "25");
		alerts.findViewById(R.id.myAlerts_validateButton).performClick();
		// Validating saves the settings and returns to the landing.
		ProfileLandingActivity in = landing(group);

		ProfileMesAlertes again = open(group, in.btnAlertes, ProfileMesAlertes.class);
		RatingBar interestAgain = (RatingBar) again.findViewById(R.id.myAlerts_minInterrestRatingBar);
		assertTrue(((CheckBox) again.findViewById(R.id.myAlerts_notyfyMeCheckBox)).isChecked());
		assertEquals(" 9:00", text(again, R.id.myAlerts_hourNotifyMeEditText));
		assertEquals("25", text(again, R.id.myAlerts_maxDistanceEditText));
		waitFor(() -> interestAgain.isEnabled());
		// The rating comes back as 3 after a fresh load, compared with a 0.01 tolerance.
		assertEquals(3f, interestAgain.getRating(), 0.01);
		ObjectNode alice = (ObjectNode) table("profiles").path(0);
		assertEquals(9, alice.path("PUSHTIME").getIntValue());
		// The screen's distance of 25 is stored as 25000 on the server, that is multiplied by
		// 1000; the time is stored as hour 9.
		assertEquals(25000, alice.path("RANGE").getIntValue());
	}

	@Test
	public void myTplusPayMeFrom10000() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileMesTplusActivity tplus = open(group, landing(group).btnTPlus, ProfileMesTplusActivity.class);
		assertEquals("1200 Tplus", text(tplus, R.id.profileMyTplus_myTplusTextView));
		// A balance of 1200 is too low for a payout, so the app shows text 358 and sends no mail.
		assertEquals(lm().getText(358), alertAfter(() -> tplus.findViewById(R.id.profileMyTplus_payMeButton).performClick()));
		assertEquals(0, table("outbox").size());

		((ObjectNode) table("profiles").path(0)).put("MILES", 12000);
		group.onBackPressed();
		ProfileMesTplusActivity again = open(group, landing(group).btnTPlus, ProfileMesTplusActivity.class);
		waitFor(() -> text(again, R.id.profileMyTplus_myTplusTextView).equals("12000 Tplus"));
		assertEquals(lm().getText(322), alertAfter(() -> again.findViewById(R.id.profileMyTplus_payMeButton).performClick()));
		JsonNode mail = table("outbox").path(0);
		assertEquals("alice@mail.example", mail.path("EXP").getTextValue());
		// The payout mail comes from the member's e-mail address and carries the balance.
		assertTrue(mail.path("MSG").getTextValue().contains("Tplus : 12000"));
	}

	@Test
	public void aboutShowsVersionContactSendsTheMessageButNeedsAnEmail() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileAbout about = open(group, landing(group).btnApropos, ProfileAbout.class);
		// The version line is text 312 formatted with the app's version name.
		assertEquals(lm().getFormattedText(312, "1.0"), text(about, R.id.about_versionTextView));
		group.onBackPressed();

		ProfileContactActivity contact = open(group, landing(group).btnContact, ProfileContactActivity.class);
		type(contact, R.id.profileContact_messageEditText, "Hello team");
		Button send = ((TopBar) contact.findViewById(R.id.profileContact_topBar)).getRightButton();
		// Sending with a message stores a mail in the outbox, whose text ends with the message
		// typed by the member.
		assertEquals(lm().getText(324), alertAfter(() -> send.performClick()));
		JsonNode mail = table("outbox").path(0);
		assertEquals("alice@mail.example", mail.path("EXP").getTextValue());
		assertTrue(mail.path("MSG").getTextValue().endsWith("Hello team"));

		// Without an e-mail (cleared in my info), nothing is sent.
		group.onBackPressed();
		ProfileMesInfos infos = open(group, landing(group).btnInfos, ProfileMesInfos.class);
		infos.profileInfos_EmailEditText.setText("");
		// Saving with an empty e-mail shows text 326; the contact screen opened next finds no
		// e-mail and sends nothing.
		assertEquals(lm().getText(326), alertAfter(() -> infos.findViewById(R.id.profileInfos_RegisterButton).performClick()));
		group.onBackPressed();
		ProfileContactActivity empty = open(group, landing(group).btnContact, ProfileContactActivity.class);
		assertEquals(lm().getText(353), alertAfter(() -> ((TopBar) empty.findViewById(R.id.profileContact_topBar)).getRightButton().performClick()));
		// Only the first contact mail is in the outbox, so the second attempt sent nothing.
		assertEquals(1, table("outbox").size());
	}

	@Test
	public void sponsorAShopAndAFriend() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		ProfileParrainerActivity sponsor = open(group, landing(group).btnParrainer, ProfileParrainerActivity.class);
		ParrainerMagasinActivity shop = open(group, sponsor.findViewById(R.id.profileParrainer_sponsorShopButton), ParrainerMagasinActivity.class);
		// The shop's zip field is prefilled with the member's zip code asynchronously, so the test
		// waits for it.
		waitFor(() -> text(shop, R.id.sponsorShop_zipcodeEditText).length() > 0);
		assertEquals("FR 34000", text(shop, R.id.sponsorShop_zipcodeEditText));
		View add = shop.findViewById(R.id.sponsorShop_addShopButton);

		// All fields, then the zip form, then the photo.
		assertEquals(lm().getText(315), alertAfter(() -> add.performClick()));
		type(shop, R.id.sponsorShop_shopEditText, "Chez Paul");
		type(shop, R.id.sponsorShop_contactEditText, "Paul");
		type(shop, R.id.sponsorShop_phoneEditText, "0467000000");
		type(shop, R.id.sponsorShop_emailEditText, "paul@mail.example");
		type(shop, R.id.sponsorShop_addressEditText, "1 rue de la Loge");
		type(shop, R.id.sponsorShop_zipcodeEditText, "34000");
		assertEquals(lm().getText(172), alertAfter(() -> add.performClick()));
		type(shop, R.id.sponsorShop_zipcodeEditText, "FR 34000");
		assertEquals(lm().getText(314), alertAfter(() -> add.performClick()));
		shop.findViewById(R.id.sponsorShop_takePictureButton).performClick();
		// Backing out of the camera leaves the form as it was.
		org.robolectric.shadows.ShadowActivity camera = org.robolectric.shadow.api.Shadow.extract(group);
		// A cancelled camera result with no data must leave the form without a photo, so the photo
		// alert comes back.
		camera.receiveResult(camera.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(lm().getText(314), alertAfter(() -> add.performClick()));
		shop.findViewById(R.id.sponsorShop_takePictureButton).performClick();
		takePicture(group);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.sponsorShop_photoImageView).getVisibility());
		// With a photo the server accepts the shop, names it in its answer and stores it in the
		// suggestions table.
		assertEquals("Merci ! Notre équipe va étudier le magasin Chez Paul.", alertAfter(() -> add.performClick()));
		waitForChild(group, ProfileParrainerActivity.class);
		assertEquals("Chez Paul", table("suggestions").path(0).path("NAME").getTextValue());

		ParrainerAmiActivity friend = open(group, sponsor.findViewById(R.id.profileParrainer_sponsorFriendButton), ParrainerAmiActivity.class);
		String answer = alertAfter(() -> friend.findViewById(R.id.sponsorFriend_okButton).performClick());
		// The sponsoring answer carries the code that the server stored in its sponsorships table.
		assertEquals("Votre code de parrainage : " + table("sponsorships").path(0).path("CODE").getTextValue(), answer);
	}

	@Test
	public void facebookNewUserGetsALinkedProfileAndALinkedProfileLogsInWithFacebook() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = tab(main, 4);
		int tempId = TMP_MyProfile.getInstance().getProfileID();
		landing(group).btn_LoginFB.performClick();
		// A Facebook login from a temporary profile ends on the logged-in landing without a login
		// form.
		waitFor(() -> current(group) instanceof ProfileLandingActivity && ((ProfileLandingActivity) current(group)).btnInfos != null);
		ProfileLandingActivity in = current(group);
		// The temporary profile becomes the Facebook-linked profile and keeps its id.
		assertEquals(tempId, TMP_MyProfile.getInstance().getProfileID());
		ProfileMesInfos infos = open(group, in.btnInfos, ProfileMesInfos.class);
		assertEquals("Local User", infos.profileInfos_NomEditText.getText().toString());
		assertEquals("FR 34000", infos.profileInfos_CodePostalEditText.getText().toString());
		// A Facebook-linked profile has no password, so the password field is hidden.
		assertEquals(View.GONE, infos.profileInfos_PasswordEditText.getVisibility());
		group.onBackPressed();

		// alice links the Facebook account to her profile; then a Facebook login opens hers.
		logout(group);
		ProfileLogin form = waitForChild(group, ProfileLogin.class);
		form.LoginField.setText("alice");
		form.PasswordField.setText("alice1");
		alertAfter(() -> form.btnLogin.performClick());
		ProfileLandingActivity alice = landing(group);
		waitFor(() -> alice.btnFacebook != null);
		alice.btnFacebook.performClick();
		// The link is written on the server asynchronously, so the test waits for the member's row
		// to hold the Facebook id.
		waitFor(() -> "100000000000001".equals(table("profiles").path(0).path("FACEBOOKID").getTextValue()));
		logout(group);
		ProfileLogin again = waitForChild(group, ProfileLogin.class);
		again.btnLoginFB.performClick();
		// The Facebook login on the form now opens the linked member's profile, ID 1, instead of
		// creating a new one.
		waitFor(() -> TMP_MyProfile.getInstance().getProfileID() == 1);
		assertEquals("alice", TMP_MyProfile.getInstance().getLogin());
	}

	@Test
	public void rateTheAppOpensTheMarket() {
		MainTMP_Activity main = launchToTabBar();
		TabGroupActivity group = FriendsTest.login(main, "alice", "alice1");
		landing(group).btnRateAppli.performClick();
		// Rating the app starts a view intent on the market details page for the app's package.
		Intent market = shadowOf((android.app.Application) app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.lornevio.tellmeplus", market.getDataString());
	}
}
