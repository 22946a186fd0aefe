package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CardsTest extends AppTest {

	/** Logs in as bob, who already holds the cards (type, number, barcode, validity), and opens the cards tab. */
	static CartesActivity myCards(String[]... cards) {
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
			View row = lv.getAdapter().getView(i, null, lv);
			List<String> texts = texts(row);
			if (row.findViewById(R.id.cardListViewItem_obsoleteCardImageView).getVisibility() == View.VISIBLE)
				texts.add("EXPIRED");
			assertTrue(((ImageView) row.findViewById(R.id.cardListViewItem_imageCardImageView)).getDrawable() instanceof BitmapDrawable);
			out.add(texts);
		}
		return out;
	}

	@Test
	public void myCardsShowsValidityAndExpiryAndDeletesOnLongPress() {
		CartesActivity list = myCards(new String[] { "1", "123", "", "20991231" }, new String[] { "2", "456", "", "20120101" });
		assertEquals(Arrays.asList(Arrays.asList("CARTE DA MARCO", "Valid until\n31/12/2099"),
				Arrays.asList("CINÉ PASS", "Valid until\n01/01/2012", "EXPIRED")), rows(list));
		ListView lv = listView(list);
		lv.showContextMenuForChild(lv.getChildAt(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> lv.isEnabled());
		assertEquals(Arrays.asList(Arrays.asList("CINÉ PASS", "Valid until\n01/01/2012", "EXPIRED")), rows(list));
	}

	/** Opens the card of the row and waits for its picture. */
	static Bitmap detail(CartesActivity list, int row) {
		ListView lv = listView(list);
		lv.performItemClick(lv.getChildAt(row), row, lv.getAdapter().getItemId(row));
		CarteDetailActivity detail = waitForChild((TabGroupActivity) list.getParent(), CarteDetailActivity.class);
		ImageView image = (ImageView) detail.findViewById(R.id.cardDetail_cardImageView);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void cardDetailShowsTheBarcodeTurnedOrThePicture() {
		CartesActivity list = myCards(new String[] { "1", "123", "3760000022224", "20991231" }, new String[] { "2", "456", "", "20991231" });
		Bitmap barcode = detail(list, 0);
		System.out.println("PROBE " + barcode.getWidth() + "x" + barcode.getHeight());
		((TabGroupActivity) list.getParent()).onBackPressed();
		Bitmap picture = detail(list, 1);
		System.out.println("PROBE " + picture.getWidth() + "x" + picture.getHeight());
	}
}
