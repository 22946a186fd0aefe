package com.lornevio.tellmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lornevio.adlibrary.gui.PinCodeDialog;
import com.lornevio.adlibrary.gui.TabGroupActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.TellServer;

public class FlasherTest extends AppTest {

	static final String PROMO = "http://www.tagpromo.example/?TagPromo=";

	/** The camera preview that a scanning screen shows on top, or null. */
	static CameraPreview preview(View v) {
		if (v instanceof CameraPreview)
			return (CameraPreview) v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				CameraPreview p = preview(((ViewGroup) v).getChildAt(i));
				if (p != null)
					return p;
			}
		return null;
	}

	/**
	 * The screen's preview surface appears (the camera starts previewing into it), then the camera
	 * hands it one NV21 frame showing the code, centred, as the camera would.
	 */
	static void scan(Activity screen, String text, BarcodeFormat format) {
		CameraPreview p = preview(screen.getWindow().getDecorView());
		shadowOf(p).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
		Camera camera = ReflectionHelpers.getField(screen, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xC8);
		try {
			BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height / 2);
			int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					if (code.get(x, y))
						frame[(top + y) * size.width + left + x] = 0x10;
		} catch (WriterException e) {
			throw new RuntimeException(e);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	static AlertDialog alert() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The shown alert's message; its OK is clicked. */
	static String ok() {
		AlertDialog a = alert();
		String message = shadowOf(a).getMessage().toString();
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Opens the flasher tab and starts the scanner from its button. */
	static FlasherActivity startScanner(MainTMP_Activity main) {
		FlasherActivity flasher = waitForChild(tab(main, 2), FlasherActivity.class);
		flasher.findViewById(R.id.btnFlasher).performClick();
		return flasher;
	}

	/** The usage code a shop shows for an offer: the shop and the offer in six digits each, then 0 and 1. */
	static String usage(int shop, int offer) {
		return String.format("%06d%06d01", shop, offer);
	}

	/** Scans the promo code of the offer from the flasher tab and waits for the offer's screen. */
	static FlashTagPromoActivity scanPromo(MainTMP_Activity main, int offer) {
		scan(startScanner(main), PROMO + offer, BarcodeFormat.QR_CODE);
		return waitForChild(tab(main, 2), FlashTagPromoActivity.class);
	}

	/** Types the PIN in the shown PIN dialog and clicks its OK. */
	static void typePin(String pin) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinCodeDialog && ShadowDialog.getLatestDialog().isShowing());
		ViewGroup form = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(2)).setText(pin);
		form.getChildAt(3).performClick();
	}

	@Test
	public void scanPromoShowsOfferCapturesItOnceAndCancelGoesBack() {
		MainTMP_Activity main = launchToTabBar();
		FriendsTest.login(main, "bob", "bob123");
		FlashTagPromoActivity offer = scanPromo(main, 1);
		assertEquals(Arrays.asList("Scan", "Le Petit Atelier", "50 TPlus ", "Valid until 31/12/2099", "Café offert",
				"Un café offert pour toute pâtisserie achetée", "Cancel", "Capture"), texts(offer.findViewById(R.id.RootView)));
		offer.btnCapture.imgViewBackGround.performClick();
		waitForChild(CapturesTest.group(main), CaptureDetailActivity.class);
		assertEquals(1, main.getTabHost().getCurrentTab());
		// The offer's screen is still on the flasher tab: a second capture is refused.
		tab(main, 2);
		offer.btnCapture.imgViewBackGround.performClick();
		assertEquals("You have already captured this offer", ok());
		offer.btnCancel.performClick();
		assertTrue(current(tab(main, 2)) instanceof FlasherActivity);
	}

	@Test
	public void captureAsksForTheCardOrForAnAccount() {
		MainTMP_Activity main = launchToTabBar();
		// A temporary profile is sent to the profile tab.
		scanPromo(main, 1).btnCapture.imgViewBackGround.performClick();
		assertEquals("Create your account to keep your captures. Sign up now?", ok());
		assertEquals(4, main.getTabHost().getCurrentTab());
		FriendsTest.login(main, "bob", "bob123");
		// An offer for card holders shows the card it needs.
		scanPromo(main, 3).btnCapture.imgViewBackGround.performClick();
		InfoCarteActivity card = waitForChild(tab(main, 2), InfoCarteActivity.class);
		assertEquals("Carte Da Marco", card.infoCarteNomCarte.getText().toString());
		// Back on the offer, its card button opens the card's link.
		card.infoCarteBtnNo.performClick();
		FlashTagPromoActivity offer = waitForChild(tab(main, 2), FlashTagPromoActivity.class);
		offer.btnCarte.imgViewBackGround.performClick();
		BrowserActivity browser = waitForChild(tab(main, 2), BrowserActivity.class);
		assertEquals("http://www.damarco.example/carte", shadowOf(browser.webview).getLastLoadedUrl());
	}

	@Test
	public void redeemFromCaptureAsksShopPinUntilRight() {
		MainTMP_Activity main = launchToTabBar();
		FriendsTest.login(main, "bob", "bob123");
		scanPromo(main, 2).btnCapture.imgViewBackGround.performClick();
		TabGroupActivity captures = CapturesTest.group(main);
		CaptureDetailActivity detail = waitForChild(captures, CaptureDetailActivity.class);
		settle();
		detail.findViewById(R.id.captureDetailSublayoutOffline_useCaptureButton).performClick();
		FlasherActivity flasher = waitForChild(captures, FlasherActivity.class);
		// An offer's promo code has no offer screen to open from here: the scanner stays.
		scan(flasher, PROMO + 2, BarcodeFormat.QR_CODE);
		settle();
		assertTrue(current(captures) == flasher);
		scan(flasher, usage(2, 2), BarcodeFormat.CODE_128);
		typePin("9999");
		// The PIN is checked by a worker thread: the UI thread does not wait for the answer.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(none == null || !none.isShowing());
		assertEquals("Wrong PIN code", ok());
		typePin("1234");
		assertEquals("Offer used. You earn 100 Tplus.", ok());
		assertTrue(current(captures) instanceof CaptureDetailActivity);
	}

	/** bob, logged in, captures offer 1 from its promo code and is back on the scanner tab. */
	static MainTMP_Activity bobCapturedOffer1() {
		MainTMP_Activity main = launchToTabBar();
		FriendsTest.login(main, "bob", "bob123");
		scanPromo(main, 1).btnCapture.imgViewBackGround.performClick();
		waitForChild(CapturesTest.group(main), CaptureDetailActivity.class);
		tab(main, 2).onBackPressed();
		return main;
	}

	@Test
	public void redeemFromFlasherTabWithoutPinThenOnlyOnce() {
		MainTMP_Activity main = bobCapturedOffer1();
		// A usage code of another shop is refused, and the capture stays unused.
		scan(startScanner(main), usage(2, 1), BarcodeFormat.QR_CODE);
		assertEquals("This code belongs to another shop", ok());
		scan(startScanner(main), usage(1, 1), BarcodeFormat.QR_CODE);
		assertEquals("Offer used. You earn 50 Tplus.", ok());
		assertEquals(0, main.getTabHost().getCurrentTab());
		scan(startScanner(main), usage(1, 1), BarcodeFormat.QR_CODE);
		assertEquals("This offer has already been used", ok());
		// A usage code for an offer not captured.
		scan(startScanner(main), usage(3, 4), BarcodeFormat.QR_CODE);
		assertEquals("You have not captured this offer", ok());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	/** Out of reach of the service, a redeem ends its wait on the scanner. */
	@Test
	public void redeemWithoutTheServiceEndsTheWait() {
		MainTMP_Activity main = bobCapturedOffer1();
		TellServer.stop();
		scan(startScanner(main), usage(1, 1), BarcodeFormat.QR_CODE);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, main.getTabHost().getCurrentTab());
	}

	@Test
	public void scannerOpensAgainWhenTheAppComesBack() {
		MainTMP_Activity main = launchToTabBar();
		FlasherActivity flasher = startScanner(main);
		Instrumentation system = ReflectionHelpers.getField(main, "mInstrumentation");
		system.callActivityOnPause(main);
		system.callActivityOnResume(main);
		scan(flasher, "3760000011112", BarcodeFormat.EAN_13);
		assertEquals("This code is not recognised", ok());
	}

	@Test
	public void codeOfNeitherKindIsNotRecognised() {
		MainTMP_Activity main = launchToTabBar();
		scan(startScanner(main), "3760000011112", BarcodeFormat.EAN_13);
		assertEquals("This code is not recognised", ok());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}
}
