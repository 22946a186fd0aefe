/*
 * Robolectric tests for the cards tab. They cover the list with its validity and expiry marks,
 * deleting a card on long press, the card detail picture, the add form with its checks and barcode
 * scan, releasing the camera, and the screen an offer shows when it needs a card. myCards logs bob
 * in, stores his cards through TMP_WebService_Manager and opens tab 3. The other helpers read list
 * rows, spinner entries and form fields. Every read of the list first waits for the ListView to be
 * enabled, because it stays disabled while the cards are being fetched.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.node.ArrayNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.TellServer;

public class CardsTest extends AppTest {

	/** Logs in as bob, who already holds the cards (type, number, barcode, validity), and opens the cards tab. */
	static CartesActivity myCards(String[]... cards) {
		// The cards are added after login and before the cards tab is opened, so the list the
		// helper waits for already has them to show.
		MainTMP_Activity main = launchToTabBar();
		FriendsTest.login(main, "bob", "bob123");
		for (String[] c : cards)
			TMP_WebService_Manager.getInstance().TPAddCard(Integer.parseInt(c[0]), "Bob Durand", c[1], c[2], c[3]);
		CartesActivity list = waitForChild(tab(main, 3), CartesActivity.class);
		waitFor(() -> listView(list).isEnabled());
		return list;
	}

	static ListView listView(CartesActivity list) {
		return (ListView) list.findViewById(R.id.cartes_cartesListView);
	}

	/** Each row's texts, and "EXPIRED" where its marker shows. */
	static List<List<String>> rows(CartesActivity list) {
		ListView lv = listView(list);
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row from the adapter each time, whatever
			// rows the ListView has laid out itself.
			View row = lv.getAdapter().getView(i, null, lv);
			List<String> texts = texts(row);
			// The marker is checked after the texts are read, so "EXPIRED" is always the last
			// entry of a row.
			if (row.findViewById(R.id.cardListViewItem_obsoleteCardImageView).getVisibility() == View.VISIBLE)
				texts.add("EXPIRED");
			// Every row must already hold a loaded bitmap as its picture, or the whole read fails.
			assertTrue(((ImageView) row.findViewById(R.id.cardListViewItem_imageCardImageView)).getDrawable() instanceof BitmapDrawable);
			out.add(texts);
		}
		return out;
	}

	@Test
	public void myCardsShowsValidityAndExpiryAndDeletesOnLongPress() {
		// Three cases: a far-future date, a past date, and no date at all.
		CartesActivity list = myCards(new String[] { "1", "123", "", "20991231" }, new String[] { "2", "456", "", "20120101" },
				new String[] { "3", "789", "", "" });
		// "20120101" becomes "Valid until\n01/01/2012" followed by EXPIRED. The third card has an
		// empty validity, so its row holds only its name, with no date line and no marker. Names
		// are upper case here, while the add form's spinner lists them in mixed case.
		assertEquals(Arrays.asList(Arrays.asList("CARTE DA MARCO", "Valid until\n31/12/2099"),
				Arrays.asList("CINÉ PASS", "Valid until\n01/01/2012", "EXPIRED"), Arrays.asList("CARTE LUNE")), rows(list));
		ListView lv = listView(list);
		// A long press on the first row opens its context menu. The test expects its first item to
		// delete that card.
		lv.showContextMenuForChild(lv.getChildAt(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Running the queued main-thread work lets the delete start before the wait below.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> lv.isEnabled());
		// Only the first card is gone, and the others keep their order.
		assertEquals(Arrays.asList(Arrays.asList("CINÉ PASS", "Valid until\n01/01/2012", "EXPIRED"), Arrays.asList("CARTE LUNE")), rows(list));
	}

	/** Opens the card of the row; the picture it shows, once loaded, is the one at the address, turned a quarter. */
	static void detailShows(CartesActivity list, int row, String picture) {
		ListView lv = listView(list);
		// The click passes the row's adapter id, as a real tap would.
		lv.performItemClick(lv.getChildAt(row), row, lv.getAdapter().getItemId(row));
		// The detail screen is pushed onto the same tab group that holds the list.
		CarteDetailActivity detail = waitForChild((TabGroupActivity) list.getParent(), CarteDetailActivity.class);
		ImageView image = (ImageView) detail.findViewById(R.id.cardDetail_cardImageView);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		// The shadow bitmap's description records where it was loaded from and how it was
		// transformed. The check looks for the MD5 of the address and a -90 degree rotation.
		String shown = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
		assertTrue(shown, shown.contains(TMP_CacheManager.md5(picture)) && shown.contains("rotate=-90.0"));
		detail.onBackPressed();
		// back on the list, which refetches the cards (disabled meanwhile) before the next tap
		waitFor(() -> lv.isEnabled());
	}

	@Test
	public void cardDetailShowsTheBarcodeTurnedOrThePicture() {
		CartesActivity list = myCards(new String[] { "1", "123", "3760000022224", "20991231" }, new String[] { "2", "456", "", "20991231" });
		// For the card with a barcode, the expected address is the one TPCreateBarCode returns for
		// that code. The second card has no barcode, so it shows the picture of its type instead.
		detailShows(list, 0, TMP_WebService_Manager.getInstance().TPCreateBarCode(0, "3760000022224"));
		detailShows(list, 1, "cards/t2.png");
	}

	/** Out of reach of the service: a card shows a picture, the list keeps its cards and the add form opens. */
	@Test
	public void cardsWithoutTheServiceStillShow() {
		CartesActivity list = myCards(new String[] { "1", "123", "3760000022224", "20991231" });
		// The service is stopped only after the list has loaded. The steps below therefore run
		// with no answers from it.
		TellServer.stop();
		ListView lv = listView(list);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
		CarteDetailActivity detail = waitForChild((TabGroupActivity) list.getParent(), CarteDetailActivity.class);
		waitFor(() -> detail.findViewById(R.id.cardDetail_cardImageView).getVisibility() == View.VISIBLE);
		detail.onBackPressed();
		// Both conditions are needed: the list must be on top again, and its failed refetch must
		// have ended.
		waitFor(() -> current((TabGroupActivity) list.getParent()) == list && lv.isEnabled());
		assertEquals(Arrays.asList(Arrays.asList("CARTE DA MARCO", "Valid until\n31/12/2099")), rows(list));
		// Without the service, the add form opens with no card types at all.
		assertEquals(Arrays.asList(), types(addForm(list)));
	}

	/** Opens the add form from the list's top bar and waits for the card types. */
	static AjouterCarteActivity addForm(CartesActivity list) {
		list.findViewById(R.id.topBar_rightImageButton).performClick();
		AjouterCarteActivity add = waitForChild((TabGroupActivity) list.getParent(), AjouterCarteActivity.class);
		// The spinner becoming enabled is the sign that the card types have arrived.
		waitFor(() -> add.findViewById(R.id.addCard_nameSpinner).isEnabled());
		return add;
	}

	/** Picks the date in the form's date picker. */
	static void pickDate(AjouterCarteActivity add, int year, int month, int day) {
		add.findViewById(R.id.addCard_validityEditText).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so (2030, 5, 15) shows as 15/06/2030.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date-set listener, which fills the validity field.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String field(AjouterCarteActivity add, int id) {
		return ((TextView) add.findViewById(id)).getText().toString();
	}

	@Test
	public void addCardWithScannedBarcodeShowsInTheList() {
		CartesActivity list = myCards();
		AjouterCarteActivity add = addForm(list);
		// The spinner keeps the server's order, so position 1 is Ciné Pass.
		assertEquals(Arrays.asList("Carte Da Marco", "Ciné Pass", "Carte Lune", "Carte Éclat"), types(add));
		((Spinner) add.findViewById(R.id.addCard_nameSpinner)).setSelection(1);
		// The "me" button fills the owner field with the logged-in user's name.
		add.findViewById(R.id.addCard_meButton).performClick();
		assertEquals("Bob Durand", field(add, R.id.addCard_ownerEditText));
		pickDate(add, 2030, 5, 15);
		assertEquals("15/06/2030", field(add, R.id.addCard_validityEditText));
		((EditText) add.findViewById(R.id.addCard_numberEditText)).setText("789");
		add.findViewById(R.id.addCard_readBarcodeImageButton).performClick();
		// FlasherTest.scan feeds one camera frame holding this EAN-13 code to the form's scanner.
		FlasherTest.scan(add, "3760000033336", BarcodeFormat.EAN_13);
		assertEquals("3760000033336", field(add, R.id.addCard_barcodeEditText));
		assertEquals(View.GONE, add.findViewById(R.id.addCard_scanningLayout).getVisibility());
		add.findViewById(R.id.addCard_addButton).performClick();
		// bob started with no cards, so a count of 1 means the new card has been stored and
		// fetched.
		waitFor(() -> current((TabGroupActivity) list.getParent()) == list && listView(list).isEnabled() && listView(list).getCount() == 1);
		assertEquals(Arrays.asList(Arrays.asList("CINÉ PASS", "Valid until\n15/06/2030")), rows(list));
	}

	@Test
	public void addCardWithoutCardTypesAsksToFillTheForm() {
		CartesActivity list = myCards();
		((ArrayNode) ProfileTest.table("cardTypes")).removeAll();
		AjouterCarteActivity add = addForm(list);
		add.findViewById(R.id.addCard_meButton).performClick();
		pickDate(add, 2030, 0, 1);
		add.findViewById(R.id.addCard_addButton).performClick();
		assertEquals("Please fill in all the fields", FlasherTest.ok());
	}

	@Test
	public void scannerGivesTheCameraBackWhenTheUserLeaves() {
		CartesActivity list = myCards();
		AjouterCarteActivity add = addForm(list);
		add.findViewById(R.id.addCard_readBarcodeImageButton).performClick();
		// The form's private camera field is read by reflection, so its name must match the
		// activity's field.
		Camera camera = ReflectionHelpers.getField(add, "mCamera");
		// Leaving for tab 0 is all the test does; the camera must already be released afterwards.
		tab(MainTMP_Activity.getInstance(), 0);
		assertTrue(shadowOf(camera).isReleased());
	}

	static List<String> types(AjouterCarteActivity add) {
		Spinner spinner = (Spinner) add.findViewById(R.id.addCard_nameSpinner);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			out.add(spinner.getItemAtPosition(i).toString());
		return out;
	}

	@Test
	public void addCardNeedsOwnerAndDateThenANumberOrBarcode() {
		AjouterCarteActivity add = addForm(myCards());
		add.findViewById(R.id.addCard_meButton).performClick();
		add.findViewById(R.id.addCard_addButton).performClick();
		// The checks come in order: owner and date first, then a number or a barcode.
		assertEquals("Please fill in all the fields", FlasherTest.ok());
		pickDate(add, 2030, 0, 1);
		add.findViewById(R.id.addCard_addButton).performClick();
		assertEquals("Enter the card number or barcode", FlasherTest.ok());
		// Both refusals leave the form on top of its group.
		assertTrue(current((TabGroupActivity) add.getParent()) == add);
	}

	@Test
	public void cardNeededForAnOfferShowsTheCardThenNoGoesBackAndYesOpensItsLink() {
		BonsPlansCoverflowActivity cf = OffersTest.coverflow();
		TabGroupActivity group = OffersTest.group(cf);
		// The offer at position 3 is the one that needs Carte Da Marco.
		OffersTest.select(cf, 3);
		OffersTest.press(cf, R.id.BonsPlans_btncapture);
		// The dialog is answered with its negative button, which leads to the card screen asserted
		// below.
		OffersTest.answer(DialogInterface.BUTTON_NEGATIVE);
		InfoCarteActivity info = waitForChild(group, InfoCarteActivity.class);
		assertEquals(Arrays.asList("This offer is for card holders only", "Carte Da Marco", "Would you like to get this card?", "No", "Yes"),
				texts(info.getWindow().getDecorView()));
		String picture = shadowOf(((BitmapDrawable) info.cardImageView.getDrawable()).getBitmap()).getDescription();
		assertTrue(picture, picture.contains(TMP_CacheManager.md5("cards/t1.png")));
		info.infoCarteBtnNo.performClick();
		// "No" returns to the coverflow itself, not to another screen.
		assertTrue(current(group) == cf);
		OffersTest.press(cf, R.id.BonsPlans_btncapture);
		OffersTest.answer(DialogInterface.BUTTON_NEGATIVE);
		waitForChild(group, InfoCarteActivity.class).infoCarteBtnYes.performClick();
		BrowserActivity browser = waitForChild(group, BrowserActivity.class);
		// "Yes" opens the card's own link in the in-app browser.
		assertEquals("http://www.damarco.example/carte", shadowOf(browser.webview).getLastLoadedUrl());
	}
}
