/*
 * Exercises the captures tab against the local web-service server. Captures are made directly
 * through the web-service manager, after which the captures tab shows the new capture's detail.
 * From there the tests walk the list, filter, switch to shops and delete rows, rate, share through
 * each channel, and open the map, the browser and the barcode. They also redeem a capture by
 * feeding a drawn barcode to the flasher's camera. Helpers wait for the tab group's current child
 * activity and for alerts, and they read list rows by building each adapter view.
 */
package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.codegoogle.twitterandroid.TwitterApp;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.map.MapActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.TellServer;

public class CapturesTest extends AppTest {

	/** Captures the offer as the cover flow does; the captures tab then opens the capture's detail. */
	static CaptureDetailActivity capture(MainTMP_Activity main, int offer, int store) {
		// Tab 0's group is passed as the caller, as the cover flow would pass it. The captures
		// group then shows the new capture's detail.
		TMP_WebService_Manager.getInstance().TPCaptureTagPromo(offer, store, tab(main, 0));
		return waitForChild(group(main), CaptureDetailActivity.class);
	}

	static TabGroupActivity group(MainTMP_Activity main) {
		// Fetches the captures tab's group by its name, without switching to that tab.
		return (TabGroupActivity) main.getLocalActivityManager().getActivity("tab2");
	}

	/** Goes back to the captures list and waits for it to be filled. */
	CapturesActivity backToList(MainTMP_Activity main) {
		// Back in the group leaves the current screen for the one below it.
		group(main).onBackPressed();
		CapturesActivity list = waitForChild(group(main), CapturesActivity.class);
		// settle waits until no worker thread named Thread- is left, so the list's fetch has ended
		// before the flags are checked.
		settle();
		// Waits until the list view is enabled and the manager's bLoadingCapturesInProgress flag
		// is false.
		waitFor(() -> list.findViewById(R.id.captures_capturesListView).isEnabled() && !TMP_WebService_Manager.getInstance().bLoadingCapturesInProgress);
		return list;
	}

	static ListView listView(CapturesActivity list) {
		return (ListView) list.findViewById(R.id.captures_capturesListView);
	}

	static List<String> rows(CapturesActivity list) {
		ListView lv = listView(list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		return out;
	}

	static String text(int id) {
		return TMP_LocalisationManager.getInstance().getText(id);
	}

	/** Taps the picture of share button i (friends, Facebook, Twitter, SMS, mail). */
	static void share(CaptureDetailActivity detail, int i) {
		ViewGroup buttons = (ViewGroup) detail.findViewById(R.id.captureDetail_shareButtonsLayout);
		((ButtonWithImageOnTop) buttons.getChildAt(i)).imgViewOnTop.performClick();
	}

	static AlertDialog alert() {
		// Loading spinners are AlertDialogs too, so they are left out.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String alertMessage() {
		return shadowOf(alert()).getMessage().toString();
	}

	static void closeAlert() {
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that already holds still idles the main looper once, which runs what the
		// button posted.
		waitFor(() -> true);
	}

	@Test
	public void captureListsSwapAndFilter() {
		MainTMP_Activity main = launchToTabBar();
		capture(main, 1, 1);
		capture(main, 2, 2);
		CapturesActivity list = backToList(main);
		assertEquals(2, listView(list).getAdapter().getCount());
		// Offer titles show in capitals in the list.
		assertTrue(rows(list).contains("PIZZA À MOITIÉ PRIX"));

		((EditText) list.findViewById(R.id.captures_filterEditText)).setText("pizz");
		// The filter applies as the text changes: "pizz" leaves one row, whose first text starts
		// with the store's name.
		assertEquals(1, listView(list).getAdapter().getCount());
		assertTrue(rows(list).get(0).startsWith("Pizzeria Da Marco"));

		Button right = ((TopBar) list.findViewById(R.id.captures_topBar)).getRightButton();
		right.performClick();
		// The top bar's right button switches the list from captures to shops, and its label
		// becomes localised text 221.
		assertEquals(text(221), right.getText().toString());
		((EditText) list.findViewById(R.id.captures_filterEditText)).setText("atel");
		// In the shops view, "atel" keeps only the matching shop, shown with its full address.
		assertEquals(1, listView(list).getAdapter().getCount());
		assertEquals("Le Petit Atelier", rows(list).get(0));
		assertTrue(rows(list).contains("12 rue de la Loge, 34000 Montpellier"));
	}

	/** Long-presses the row at the position and picks the menu's only item, "delete". */
	static void deleteRow(CapturesActivity list, int position) {
		ListView lv = listView(list);
		// Measuring and laying out the list at 480 by 800 makes its rows exist as children.
		// getChildAt then needs the position counted from the first visible row.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = alert();
		// The long-press menu must have exactly one item.
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		// Waits until the list is enabled again after the deletion.
		waitFor(() -> lv.isEnabled());
	}

	@Test
	public void longPressMenuDeletesCaptureThenShop() {
		MainTMP_Activity main = launchToTabBar();
		capture(main, 1, 1);
		capture(main, 2, 2);
		capture(main, 6, 4);
		CapturesActivity list = backToList(main);
		// Row 1 of the three captures is the pizzeria's, so two rows remain after deleting it.
		deleteRow(list, 1);
		List<String> rows = rows(list);
		assertEquals(2, listView(list).getAdapter().getCount());
		assertFalse(rows.contains("Pizzeria Da Marco"));

		Button right = ((TopBar) list.findViewById(R.id.captures_topBar)).getRightButton();
		right.performClick();
		// In the shops view all three shops still show, so deleting a capture leaves its shop in
		// place.
		assertEquals(3, listView(list).getAdapter().getCount());
		deleteRow(list, 0);
		assertEquals(2, listView(list).getAdapter().getCount());
		assertFalse(rows(list).contains("Le Petit Atelier"));
		// Back in the captures view only one capture is left: deleting the shop also removed its
		// capture.
		right.performClick();
		assertEquals(1, listView(list).getAdapter().getCount());
		assertEquals("Ciné Comédie", rows(list).get(0));
	}

	@Test
	public void captureDetailShowsOfferAndSendsRating() {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 1, 1);
		List<String> shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown.containsAll(Arrays.asList("Le Petit Atelier", "CAFÉ OFFERT", "Un café offert pour toute pâtisserie achetée",
				"12 rue de la Loge", "34000 Montpellier", "04 67 00 00 01")));
		// The fourth visible text carries the end date.
		assertTrue(shown.get(3).contains("31/12/2099"));
		assertNotNull(((ImageView) detail.findViewById(R.id.captureDetail_photoCaptureImageView)).getDrawable());

		TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
		// Each star tap is checked against the server, reading the captures without the cache
		// until the note matches. Going 2 then 4 proves a change, not just a first rating.
		for (int star : new int[] { 2, 4 }) {
			tapStar((RatingBar) detail.findViewById(R.id.captureDetail_noteRatingBar), star);
			waitFor(() -> ws.TPGetMyCapturesWithoutCache().get(0).getNote() == star);
		}
	}

	/** Taps the middle of the star (1 to 5) where the rating bar draws it. */
	static void tapStar(RatingBar bar, int star) {
		// x falls in the middle of the star. If the tiled star image is 30 px wide, star 3 gives x
		// = 2.5 * 30 = 75.
		float x = (star - 0.5f) * bar.getProgressDrawable().getIntrinsicWidth(), y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void barcodeButtonShowsTheCapturesBarcodeTurned() {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 1, 1);
		detail.findViewById(R.id.captureDetailCodeBarreButton).performClick();
		CodeBarreActivity barcode = waitForChild(group(main), CodeBarreActivity.class);
		// The detail passes the capture's code to the barcode screen in the codebarre extra.
		assertEquals("3760000011112", barcode.getIntent().getStringExtra("codebarre"));
		ImageView image = (ImageView) barcode.findViewById(R.id.imageCodeBarre);
		// The picture arrives from the server, so the test waits until the image view has a
		// drawable.
		waitFor(() -> image.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// the picture shown is the downloaded one turned a quarter to the left
		float[] turn = new float[9];
		// A quarter turn to the left, -90 degrees, has cos 0 and sin -1, giving the matrix [[0,
		// 1], [-1, 0]]: skew x 1 and skew y -1.
		shadowOf(shown).getCreatedFromMatrix().getValues(turn);
		assertEquals(-1f, turn[Matrix.MSKEW_Y], 1e-6f);
		assertEquals(1f, turn[Matrix.MSKEW_X], 1e-6f);
	}

	@Test
	public void findOpensTheWalkingRouteToTheShop() {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 2, 2);
		// Find opens MapActivity in the same group with the shop's title and address, and the
		// distance follows once the route answer arrives.
		detail.findViewById(R.id.captureDetailSublayoutOffline_findCaptureButton).performClick();
		MapActivity map = waitForChild(group(main), MapActivity.class);
		assertEquals("Pizzeria Da Marco", ((TextView) map.findViewById(R.id.map_titleTextView)).getText().toString());
		assertEquals("5 place Saint-Roch, 34000 Montpellier", ((TextView) map.findViewById(R.id.map_addressTextView)).getText().toString());
		TextView distance = (TextView) map.findViewById(R.id.map_distanceTextView);
		waitFor(() -> distance.getText().length() > 0);
		// The 300 m is counted from the position that launchToTabBar gives.
		assertEquals("300 m", distance.getText().toString());
	}

	@Test
	public void onlineCaptureGoOpensTheShopSite() {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 8, 0);
		// This capture's online button opens BrowserActivity in the group with the offer's page in
		// its url extra.
		detail.findViewById(R.id.captureDetailSublayoutOnline_onlineCaptureButton).performClick();
		BrowserActivity browser = waitForChild(group(main), BrowserActivity.class);
		assertEquals("http://www.librairie.example/offre", browser.getIntent().getStringExtra("url"));
	}

	@Test
	public void shareWithTickedFriendAlertsOncePerFriend() {
		MainTMP_Activity main = launchToTabBar();
		assertTrue(TMP_WebService_Manager.getInstance().TPLoginInternal("alice", "alice1", false));
		// The capture below is made by the account that has just signed in, and the cache is
		// dropped so its list is fetched for that account.
		TMP_WebService_Manager.getInstance().InvalidateCaptures();
		CaptureDetailActivity detail = capture(main, 1, 1);
		share(detail, 0);
		PartageCaptureAvecAmiActivity share = waitForChild(group(main), PartageCaptureAvecAmiActivity.class);
		ListView friends = (ListView) share.findViewById(R.id.partageCaptureAvecAmi_friendsListView);
		// The friend list holds one friend, shown in capitals.
		waitFor(() -> friends.getAdapter().getCount() == 1);
		assertEquals("BOB DURAND", texts(friends.getAdapter().getView(0, null, friends)).get(0));

		Button send = (Button) share.findViewById(R.id.partageCaptureAvecAmi_shareButton);
		send.performClick();
		// Sending with no friend ticked shows localised text 317.
		assertEquals(text(317), alertMessage());
		closeAlert();

		// Ticks the friend's row.
		friends.performItemClick(null, 0, 0);
		send.performClick();
		assertEquals("Offre partagée avec Bob Durand", alertMessage());
		closeAlert();
		// the queue is used up: closing the one alert shows no other
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		send.performClick();
		// Sending again to the same friend shows the server's refusal.
		assertEquals("Bob Durand a déjà cette offre", alertMessage());
		closeAlert();

		// bob's list shows the capture as shared by alice
		assertTrue(TMP_WebService_Manager.getInstance().TPLoginInternal("bob", "bob123", false));
		// With the other account signed in and the cache dropped, the list is fetched anew and
		// holds the shared capture.
		TMP_WebService_Manager.getInstance().InvalidateCaptures();
		// This back leaves the share screen, and backToList presses back again to leave the
		// detail.
		group(main).onBackPressed();
		CapturesActivity list = backToList(main);
		ListView lv = listView(list);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		Button sharedBy = (Button) row.findViewById(R.id.captureListViewItem_shareImageButton);
		// A shared capture's row shows the share button, and tapping it names the sharer in
		// formatted text 225.
		assertEquals(View.VISIBLE, sharedBy.getVisibility());
		sharedBy.performClick();
		assertEquals(TMP_LocalisationManager.getInstance().getFormattedText(225, "Alice Martin"), alertMessage());
	}

	@Test
	public void shareOnFacebookAndTwitterTellTheServer() {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 1, 1);
		// The Facebook share answers with a thanks alert.
		share(detail, 1);
		assertEquals("Merci d'avoir partagé cette offre sur Facebook", alertMessage());
		closeAlert();
		// Twitter posts are recorded in a static list, which is cleared so only this test's post
		// is counted.
		TwitterApp.postedStatuses.clear();
		share(detail, 2);
		// A toast reports the post, then the thanks alert shows.
		assertEquals("Posted Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Merci d'avoir partagé cette offre sur Twitter", alertMessage());
		assertEquals(1, TwitterApp.postedStatuses.size());
		// The tweet ends with the offer's share link.
		assertTrue(TwitterApp.postedStatuses.get(0).endsWith("http://shopping.offers-site.example/1/LE-PETIT-ATELIER"));
	}

	/** Out of reach of the service, a capture's detail still opens and a share still answers. */
	@Test
	public void detailAndShareWithoutTheService() {
		MainTMP_Activity main = launchToTabBar();
		capture(main, 1, 1);
		// The cache is dropped before the list loads, so the rows come from the server while it is
		// still running.
		TMP_WebService_Manager.getInstance().InvalidateCaptures();
		CapturesActivity list = backToList(main);
		// The server stops once the list is filled, so the detail and the Twitter share must work
		// without it.
		TellServer.stop();
		listView(list).performItemClick(null, 0, 0);
		CaptureDetailActivity detail = waitForChild(group(main), CaptureDetailActivity.class);
		assertTrue(texts(detail.getWindow().getDecorView()).contains("CAFÉ OFFERT"));
		share(detail, 2);
		// An alert must still show after the share.
		alert();
	}

	@Test
	public void shareBySmsAndMailStartTheirApps() {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 1, 1);
		share(detail, 3);
		Intent sms = shadowOf((android.app.Application) app()).getNextStartedActivity();
		// The SMS share starts the messaging app with the text in sms_body.
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith("http://shopping.offers-site.example/1/LE-PETIT-ATELIER"));
		share(detail, 4);
		Intent mail = shadowOf((android.app.Application) app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The mail carries the same text as the SMS.
		assertEquals(sms.getStringExtra("sms_body"), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void favouriteShopDetailRatesAndOpensMapOrSite() {
		MainTMP_Activity main = launchToTabBar();
		capture(main, 1, 1);
		capture(main, 8, 0);
		CapturesActivity list = backToList(main);
		((TopBar) list.findViewById(R.id.captures_topBar)).getRightButton().performClick();
		listView(list).performItemClick(null, 0, 0);
		FavoriteShopDetailActivity shop = waitForChild(group(main), FavoriteShopDetailActivity.class);
		assertEquals(Arrays.asList("Le Petit Atelier", "12 rue de la Loge", "34000 Montpellier", "04 67 00 00 01", text(87).toUpperCase()),
				texts(shop.getWindow().getDecorView()));
		((RatingBar) shop.findViewById(R.id.favoriteShopDetailSubLayoutRegular_noteRatingBar)).setRating(3);
		TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
		waitFor(() -> ws.TPGetMyCapturesWithoutCache().get(0).getFavoriteShop().getNote() == 3);
		shop.findViewById(R.id.favoriteShopDetailSubLayoutRegular_gotoButton).performClick();
		MapActivity map = waitForChild(group(main), MapActivity.class);
		TextView distance = (TextView) map.findViewById(R.id.map_distanceTextView);
		waitFor(() -> distance.getText().length() > 0);
		assertEquals("Le Petit Atelier", ((TextView) map.findViewById(R.id.map_titleTextView)).getText().toString());

		// Back from the map, then backToList presses back again to leave the shop detail. The list
		// stays in the shops view, so row 1 opens the online shop.
		group(main).onBackPressed();
		list = backToList(main);
		listView(list).performItemClick(null, 1, 1);
		FavoriteShopDetailActivity online = waitForChild(group(main), FavoriteShopDetailActivity.class);
		// An online shop shows no address or phone, only its name, text 219 and text 88 in
		// capitals.
		assertEquals(Arrays.asList("Librairie Horizon", text(219), text(88).toUpperCase()), texts(online.getWindow().getDecorView()));
		online.findViewById(R.id.favoriteShopDetailSubLayoutOnline_onlineButton).performClick();
		BrowserActivity browser = waitForChild(group(main), BrowserActivity.class);
		assertEquals("http://www.librairie.example/", browser.getIntent().getStringExtra("url"));
	}

	/** Shows the code to the flasher's camera, as one preview frame. */
	static void scan(FlasherActivity flasher, String code) throws Exception {
		ViewGroup preview = (ViewGroup) flasher.findViewById(R.id.cameraPreview);
		CameraPreview surface = (CameraPreview) preview.getChildAt(0);
		for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceChanged(surface.getHolder(), 0, 480, 640);
		android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(flasher, "mCamera");
		android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
		// Draws the code as a CODE_128 barcode the size of the preview.
		com.google.zxing.common.BitMatrix m = new com.google.zxing.MultiFormatWriter().encode(code, com.google.zxing.BarcodeFormat.CODE_128, size.width, size.height);
		// A YUV 4:2:0 preview frame is a full-size luminance plane plus half as much chroma: 640
		// by 480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = m.get(x, y) ? 0 : (byte) 255;
		// Delivers the frame to the flasher's preview callback, as the camera would.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void useRedeemsThroughTheFlasherThenTheUsedDetailCloses() throws Exception {
		MainTMP_Activity main = launchToTabBar();
		CaptureDetailActivity detail = capture(main, 1, 1);
		// Lets the worker threads started by the capture end before use is tapped.
		settle();
		detail.findViewById(R.id.captureDetailSublayoutOffline_useCaptureButton).performClick();
		FlasherActivity flasher = waitForChild(group(main), FlasherActivity.class);
		int id = detail.getIntent().getIntExtra("captureID", 0);
		// The flasher's info line shows the capture's id inside text 211.
		assertEquals(TMP_LocalisationManager.getInstance().getFormattedText(211, String.valueOf(id)),
				((TextView) flasher.findViewById(R.id.flasher_infoTxt)).getText().toString());
		scan(flasher, "00000100000101");
		// The scan redeems the capture, and the alert shows text 96 formatted with 50.
		assertEquals(TMP_LocalisationManager.getInstance().getFormattedText(96, 50), alertMessage());
		closeAlert();
		// Closing the alert returns to the capture's detail.
		waitForChild(group(main), CaptureDetailActivity.class);

		// a used capture's detail closes itself once the server tells it is used
		CapturesActivity list = backToList(main);
		// Reopening the used capture shows its detail, which then closes back to the list.
		listView(list).performItemClick(null, 0, 0);
		waitForChild(group(main), CaptureDetailActivity.class);
		waitForChild(group(main), CapturesActivity.class);
	}
}
