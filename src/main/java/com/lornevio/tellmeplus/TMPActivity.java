/*
 * Base activity for the app's screens. It locks portrait orientation, wires a HelpManager that is
 * enabled in onResume and disabled in onPause, and caches the localisation and web-service
 * singletons. It also records a page view named after the subclass. onResume fetches the
 * singletons again after onDestroy has nulled them, and logs in again when the profile id is 0 but
 * a stored profile loads. Subclasses get a modal progress dialog, cleanup of the view tree with id
 * RootView, and WordingData descriptors that loadWordings turns into localised text and typefaces
 * on TextViews.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.HelpManager;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class TMPActivity extends Activity implements HelpManager.HelpManagerDelegate {
	/**
	 * The subclass's simple name, used for log tags and for the tracked page-view name.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected TMP_LocalisationManager lm;
	protected TMP_WebService_Manager ws;
	protected HelpManager m_helpManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The activity is its own delegate, answering helpManagerHelpCanDisplay and
		// helpManagerGetClassName below.
		m_helpManager = new HelpManager(this);
		m_helpManager.setDelegate(this);
		ws = TMP_WebService_Manager.getInstance();
		lm = TMP_LocalisationManager.getInstance();
		try {
			// Any tracking exception is swallowed, so analytics cannot stop onCreate.
			TellMePlusApplication.trackPageView("TMP android " + TAG);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_helpManager.disable();
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// lm and ws are nulled in onDestroy, so they are fetched again here if needed.
		if (lm == null) {
			lm = TMP_LocalisationManager.getInstance();
		}

		lm.onResume();

		if (ws == null) {
			ws = TMP_WebService_Manager.getInstance();
		}

		// These calls are made only so the singletons exist; their results are thrown away.
		TMP_FontManager.getInstance();
		TMP_CacheManager.getInstance();
		TMP_MyProfile.getInstance();

		// va peut etre poser probleme
		if (TMP_MyProfile.getInstance().getProfileID() == 0
				&& TMP_MyProfile.getInstance().getStoredProfile()) {
			Log.i(TAG, "this activity need to be resumed, but profile data is gone");
			// Restores the session when the profile's in-memory data is gone (id 0) but a stored
			// profile can be loaded; the call is made on the UI thread.
			ws.Login();
		}

		MainTMP_Activity.getInstance().reloadTabHostTextsIfNeeded();
		
		// The help overlay is enabled last, after localisation and profile state are back.
		m_helpManager.enable();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// cleanup
		unbindDrawables(findViewById(R.id.RootView));
		// onResume fetches both again if the activity is shown again.
		ws = null;
		lm = null;
		// The dialog is dismissed before the reference is dropped.
		hideLoadingScreen();
		spinner = null;
		System.gc();
	}

	/**
	 * Walks the tree depth first, detaching each background drawable's callback and clearing it,
	 * then removes the children. AdapterView is skipped because it throws on removeAllViews. A
	 * null view means the layout has no RootView id.
	 */
	private void unbindDrawables(View view) {
		if (view == null) {
			Log.d(TAG, "please use RootView as id of your root layout");
		} else {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
				view.setBackgroundDrawable(null);
			}
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	private ProgressDialog spinner;

	/**
	 * The dialog cannot be cancelled by the user, so it stays until hideLoadingScreen is called.
	 */
	public void displayLoadingScreenWithMessage(final String message) {
		// The dialog uses the parent activity's window when the activity is hosted by a parent.
		spinner = new ProgressDialog(getParent() != null ? getParent() : this);

		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage(message);
		spinner.setCancelable(false);
		spinner.show();
	}

	/**
	 * Does nothing unless a dialog is showing; if dismiss throws, the exception is swallowed and
	 * spinner keeps its reference.
	 */
	public void hideLoadingScreen() {
		if (spinner != null && spinner.isShowing()) {
			try {
			spinner.dismiss();
			spinner = null;
			} catch(Exception e) {
				
			}
		}
	}

	/**
	 * Links a TextView id (id) to a localisation id (trad_id). to_upper_case and whether
	 * format_parameters is null decide which getter loadWording calls; typeface, if set, overrides
	 * the layout font.
	 */
	protected static class WordingData {
		public int id;
		public int trad_id;
		public boolean to_upper_case;
		public Typeface typeface = null;
		public Object[] format_parameters = null;

		public static WordingData create(int id,
				int trad_id,
				boolean to_upper_case,
				Typeface typeface,
				Object... format_parameters) {
			WordingData wd = new WordingData();
			wd.id = id;
			wd.trad_id = trad_id;
			wd.to_upper_case = to_upper_case;
			wd.typeface = typeface;
			wd.format_parameters = format_parameters;
			return wd;
		}

		public static WordingData create(int id, int trad_id) {
			// The (Object[]) null cast keeps format_parameters null. Calling createFormatted(id,
			// trad_id) with no arguments gives an empty, non-null array instead, which takes the
			// formatted path.
			return create(id, trad_id, false, null, (Object[]) null);
		}

		public static WordingData createFormatted(int id,
				int trad_id,
				Object... format_parameters) {
			return create(id, trad_id, false, null, format_parameters);
		}

		public static WordingData createUpperCase(int id, int trad_id) {
			return create(id, trad_id, true, null, (Object[]) null);
		}

		public static WordingData createFormattedUpperCase(int id,
				int trad_id,
				Object... format_parameters) {
			return create(id, trad_id, true, null, format_parameters);
		}

		public static WordingData createTypeface(int id,
				int trad_id,
				Typeface typeface) {
			return create(id, trad_id, false, typeface, (Object[]) null);
		}

		public static WordingData createTypefaceUpperCase(int id,
				int trad_id,
				Typeface typeface) {
			return create(id, trad_id, true, typeface, (Object[]) null);
		}

		public static WordingData createTypefaceFormatted(int id,
				int trad_id,
				Typeface typeface,
				Object... format_parameters) {
			return create(id, trad_id, false, typeface, format_parameters);
		}

		public static WordingData createTypefaceFormattedUpperCase(int id,
				int trad_id,
				Typeface typeface,
				Object... format_parameters) {
			return create(id, trad_id, true, typeface, format_parameters);
		}

		/**
		 * The VagRounded variants fetch the typeface from TMP_FontManager when the descriptor is
		 * created.
		 */
		public static WordingData createVagRounded(int id, int trad_id) {
			return createTypeface(id, trad_id, TMP_FontManager.getInstance().getVagRounded());
		}
		
		public static WordingData createVagRoundedUpperCase(int id, int trad_id) {
			return createTypefaceUpperCase(id, trad_id, TMP_FontManager.getInstance().getVagRounded());			
		}
		
		public static WordingData createVagRoundedFormatted(int id, int trad_id, Object... format_parameters) {
			return createTypefaceFormatted(id, trad_id, TMP_FontManager.getInstance().getVagRounded(), format_parameters);
		}
		
		public static WordingData createVagRoundedFormattedUpperCase(int id, int trad_id, Object... format_parameters) {
			return createTypefaceFormattedUpperCase(id, trad_id, TMP_FontManager.getInstance().getVagRounded(), format_parameters);
		}
	}

	protected void loadWordings(WordingData[] wordings) {
		for (WordingData wording : wordings) {
			loadWording(wording);
		}
	}

	protected void loadWording(WordingData wording) {
		String data;

		// Chooses by the two flags. For example, createUpperCase(id, 5) gives getUpperCaseText(5),
		// createFormatted(id, 5, x) gives getFormattedText, both flags give
		// getFormattedUpperCaseText, and neither gives getText.
		if (wording.to_upper_case && wording.format_parameters == null) {
			data = lm.getUpperCaseText(wording.trad_id);
		} else if (!wording.to_upper_case && wording.format_parameters != null) {
			data = lm.getFormattedText(wording.trad_id, wording.format_parameters);
		} else if (wording.to_upper_case && wording.format_parameters != null) {
			data = lm.getFormattedUpperCaseText(wording.trad_id, wording.format_parameters);
		} else {
			data = lm.getText(wording.trad_id);
		}

		// The id must name a TextView in the current layout; if findViewById returns null, setText
		// throws.
		TextView textView = (TextView) findViewById(wording.id);
		textView.setText(data);
		if (wording.typeface != null) {
			textView.setTypeface(wording.typeface);
		}
	}

	@Override
	public boolean helpManagerHelpCanDisplay(HelpManager manager) {
		// Help is always allowed here; a subclass can override this to block it.
		return true;
	}

	@Override
	public String helpManagerGetClassName(HelpManager manager) {
		return getClass().getSimpleName();
	}
}
