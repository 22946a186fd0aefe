/*
 * Builds and runs the shared frame of the offers screens. A hosting screen passes in a delegate,
 * and this class inflates the common layout and wires up the top bar, search bar, title bar,
 * slide-out options menu and view-mode dialog. It then inflates the delegate's own sub view into a
 * stub. The delegate is held weakly and is asked for its activity, context, tab group and
 * per-screen choices each time one is needed. onCreate must run before any other method, because
 * it sets every widget field. On resume, offers come from the web service singleton and are
 * refetched only when its list is empty; results reach the delegate on the UI thread.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.SearchBar;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBarBonsPlans;
import com.lornevio.tellmeplus.managers.GeoCodeManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;

/**
 * Serves as its own search bar delegate, view-mode dialog delegate and location listener, so all
 * three kinds of callback come back into this object and are passed on to the delegate.
 */
public class BonsPlansBase implements SearchBar.SearchBarDelegate, ModeDeVueDialog.ViewModeDialogDelegate, LocationListener {
	
	/**
	 * Kinds of sub view an offers screen can show; the static field below holds one of them.
	 */
	public static enum BonsPlansBaseSubviewType {
		kBonsPlansBaseSubviewTypeUnknow,
		kBonsPlansBaseSubviewTypeCoverflow,
		kBonsPlansBaseSubviewTypeList,
		kBonsPlansBaseSubviewTypeMap
	}
	
	private static final String TAG = "BonsPlansBase";
	/**
	 * Static, so a single value is shared by every instance; it starts as the unknown kind.
	 */
	public static BonsPlansBaseSubviewType sCurrentSubviewType = BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeUnknow;
	
	/**
	 * Empty until the constructor replaces it. Being weak, get() can return null once the delegate
	 * is collected; reloadOffers checks for that before it starts a reload.
	 */
	private WeakReference<BonsPlansBaseDelegate> m_delegate = new WeakReference<BonsPlansBaseDelegate>(null);
	private TopBarBonsPlans m_topBarBonsPlans = null;
	private TitleBar m_titleBar = null;
	private SearchBar m_searchBar = null;
	private ModeDeVueDialog m_viewModeDialog = null;
	private LinearLayout m_moreOptionsLayout;

	/**
	 * Both singletons are fetched once, when this object is constructed.
	 */
	public TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
	public TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
	
	/**
	 * Pixel sizes of the default display, filled in by onCreate; the options menu width and the
	 * view-mode dialog are derived from screenWidth.
	 */
	public int screenHeigth;
	public int screenWidth;
	
	/**
	 * Callbacks through which each offers screen supplies its own content and reacts to search and
	 * reload events.
	 */
	public interface BonsPlansBaseDelegate {
		public Activity getActivity();
		public Context getContext();
		public TabGroupActivity getTabGroupActivity();
		
		// title bar
		public boolean titleBarIsAvailable();
		public String titleBarTitle();
		
		// search bar
		public boolean searchBarIsAvailable();
		/**
		 * searchTextDidChange is forwarded on every edit in the search bar, while search is called
		 * only when a search is submitted.
		 */
		public void searchTextDidChange(String text);
		public void search(String text);
		
		// more options
		public void setupMoreOptionsCustomButton(Button customButton);
		
		// offers
		public void offersWillReload();
		public void offersDidReload();
		public void offersDidQuickReload();
		
		// sub view
		public int layoutIdForSubView();
		public void subViewIsInflated(View subView);
	}
	
	public BonsPlansBase(BonsPlansBaseDelegate delegate) {
		super();
		m_delegate = new WeakReference<BonsPlansBaseDelegate>(delegate);
	}

	@SuppressWarnings("deprecation")
	public void onCreate() {
		// The delegate must still be reachable here; a null get() would throw at this point.
		Activity activity = m_delegate.get().getActivity();
		
		// setup push notifications
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
		String regId = GCMRegistrar.getRegistrationId(activity);
		// An empty registration id means the device is not yet registered, so registration is
		// started; otherwise the stored id is handed to the web service as the device identifier.
		if (regId.equals("")) {
			GCMRegistrar.register(activity, "YOUR_GCM_SENDER_ID");
		}
		else {
			ws.TPSetUDID(regId);
		}
		
		//get screen resolution 
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeigth = dm.heightPixels;
		screenWidth = dm.widthPixels ;

		// Logs the size as width x height, for example "ScreenResolution Android :480x800".
		TellMePlusApplication.trackPageView("ScreenResolution Android :"+screenWidth +"x"+ screenHeigth);
		
		// inflate main views
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.bonsplans_base, null);
		// The content view is set before any findViewById call, so that the lookups below,
		// including the one on the activity, resolve inside this layout.
		activity.setContentView(view);
		
		// top bar
		m_topBarBonsPlans = (TopBarBonsPlans) view.findViewById(R.id.BonsPlans_topBar);
		m_topBarBonsPlans.setModeDeVueOnClickListener(m_topBarBonsPlansViewModeButtonClickListener);
		m_topBarBonsPlans.enableLeftImageButton();
		// A language id of "1" selects the first image variant; every other id uses the _en image.
		if (lm.sLangID.equals("1")) {//French
			m_topBarBonsPlans.setLeftImageButtonRessource(R.drawable.plusdoptions);
		} else {
			m_topBarBonsPlans.setLeftImageButtonRessource(R.drawable.plusdoptions_en);
		}
		m_topBarBonsPlans.setLeftImageButtonOnClickListener(m_topBarBonsPlansLeftButtonClickListener);
		
		if (m_delegate.get().searchBarIsAvailable()) {
			m_topBarBonsPlans.enableRightImageButton();
			m_topBarBonsPlans.setRightImageButtonRessource(R.drawable.loupe);
			m_topBarBonsPlans.setRightImageButtonOnClickListener(m_topBarBonsPlansRightButtonClickListener);
		}
		else {
			m_topBarBonsPlans.disableRightImageButton();
		}
		
		// view mode dialog popup
		m_viewModeDialog = new ModeDeVueDialog(activity.getParent(),screenWidth);
		m_viewModeDialog.setDelegate(this);
		
		// search bar
		m_searchBar = (SearchBar) view.findViewById(R.id.BonsPlans_searchBar);
		m_searchBar.setDelegate(this);
		// The search bar starts hidden; the right top-bar button toggles it, and only when the
		// delegate allows search.
		closeSearchBar();
		
		// title bar
		m_titleBar = (TitleBar) view.findViewById(R.id.BonsPlans_titleBar);
		updateTitleBar();
		
		// more options
		m_moreOptionsLayout = (LinearLayout) view.findViewById(R.id.BonsPlans_SlidingMenu);
		ViewGroup.LayoutParams slideMenuLayoutParam = m_moreOptionsLayout.getLayoutParams();
		// The menu takes 80% of the screen width; for example, 480 px wide gives (int)(480*0.80f)
		// = 384 px.
		slideMenuLayoutParam.width = (int) (screenWidth*0.80f);
		m_moreOptionsLayout.setLayoutParams(slideMenuLayoutParam);
		closeMoreOptions();
		
		Button button = (Button) view.findViewById(R.id.BonsPlansSliding_buttonChangeCity);
		// Button labels are looked up by numeric text index in the localisation manager.
		button.setText(lm.getText(40));
		button.setOnClickListener(m_moreOptionsChangeCityClickListener);
		
		button = (Button) view.findViewById(R.id.BonsPlansSliding_buttonTop5);
		button.setText(lm.getText(306));
		button.setOnClickListener(m_moreOptionsTop5ClickListener);
		
		button = (Button) view.findViewById(R.id.BonsPlansSliding_buttonChooseOffre);
		button.setText(lm.getText(235));
		button.setOnClickListener(m_moreOptionsChooseOffersClickListener);
		
		button = (Button) view.findViewById(R.id.BonsPlansSliding_buttonObjectifs);
		button.setText(lm.getText(31));
		button.setOnClickListener(m_moreOptionsMyObjectivesClickListener);
		
		button = (Button) view.findViewById(R.id.BonsPlansSliding_buttonSupprimer);
		// The fifth menu button is handed to the delegate, which sets its label and behaviour.
		m_delegate.get().setupMoreOptionsCustomButton(button);
		
		// inflate sub view
		int subViewLayoutId = m_delegate.get().layoutIdForSubView();
		ViewStub subViewStub = (ViewStub) activity.findViewById(R.id.BonsPlans_subView);
		// A ViewStub can be inflated only once, so onCreate must run only once per activity.
		subViewStub.setLayoutResource(subViewLayoutId);
		View subView = subViewStub.inflate();
		m_delegate.get().subViewIsInflated(subView);
	}
	
	public void onResume() {
		updateTitleBar();
		// An empty offer list triggers a full reload; a list that is not empty only refreshes the
		// delegate's display.
		if (TMP_WebService_Manager.getInstance().offers.size() == 0) {
			
			/* test if time ans space travel mode is activate */
			if(TMP_MyProfile.getInstance().isTimeAndSpaceTravel()){
				// Time-and-space travel mode reloads straight away, without waiting for a location
				// fix.
				reloadOffers(true);
			}else{
			
				LocationManager locationManager = (LocationManager) m_delegate.get().getContext().getSystemService(Context.LOCATION_SERVICE);
				// Each enabled provider gets its own single update. When both are on,
				// onLocationChanged can run twice, and each run forces a reload.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
				}
				// The alert depends only on the network provider, whatever the state of GPS.
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
				}else{
					new AD_AlertView("TellMePlus", lm.getText("355"), m_delegate.get().getTabGroupActivity());
				}
			}		
			
		}
		else {
			m_delegate.get().offersDidQuickReload();
		}
	}
	
	/**
	 * Cancels any single-update request made in onResume that has not yet been answered, so
	 * onLocationChanged does not run while the screen is paused.
	 */
	public void onPause() {
		// A fix requested in onResume and not come yet is asked again there.
		((LocationManager) m_delegate.get().getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	
	/**
	 * Each of the three top-bar listeners toggles its widget by reading that widget's current
	 * state, so no separate open flag has to be kept in sync.
	 */
	private OnClickListener m_topBarBonsPlansLeftButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (moreOptionsIsOpen()) {
				closeMoreOptions();
			} else {
				openMoreOptions();
			}
		}
	};
	
	private OnClickListener m_topBarBonsPlansViewModeButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (viewModeDialogIsOpen()) {
				closeViewModeDialog();
			}
			else {
				openViewModeDialog();
			}
		}
	};
	
	private OnClickListener m_topBarBonsPlansRightButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (searchBarIsOpen()) {
				closeSearchBar();
			}
			else {
				openSearchBar();
			}
		}
	};
	
	/**
	 * The menu actions open a screen inside the tab group's child stack; the string passed is the
	 * id of that child.
	 */
	private OnClickListener m_moreOptionsChangeCityClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
			Intent intent = new Intent(tab, ChangeCityActivity.class);
			tab.startChildActivity("ChangeCityActivity", intent);
		}
	};
	
	private OnClickListener m_moreOptionsTop5ClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
			Intent intent = new Intent(tab, top5Activity.class);
			tab.startChildActivity("top5Activity", intent);
		}
	};
	
	private OnClickListener m_moreOptionsChooseOffersClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
			Intent intent = new Intent(tab, ChooseOfferActivity.class);
			tab.startChildActivity("ChooseOfferActivity", intent);
		}
	};
	
	private OnClickListener m_moreOptionsMyObjectivesClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
			Intent intent = new Intent(tab, MyGoals.class);
			tab.startChildActivity("MyGoals", intent);
		}
	};
	
	//=================================================================
	//
	// Gestion du menu des options
	//
	//=================================================================
	
	public void openMoreOptions() {
		// GONE rather than INVISIBLE, so the hidden menu takes no layout space; moreOptionsIsOpen
		// reads the visibility back, so the visibility is the menu's only state.
		m_moreOptionsLayout.setVisibility(View.VISIBLE);
	}
	
	public void closeMoreOptions() {
		m_moreOptionsLayout.setVisibility(View.GONE);
	}
	
	public boolean moreOptionsIsOpen() {
		return (m_moreOptionsLayout.getVisibility() == View.VISIBLE);
	}
	
	//=================================================================
	//
	// Gestion de la barre de recherche
	//
	//=================================================================
	
	public void openSearchBar() {
		m_searchBar.setVisibility(View.VISIBLE);
		// Focus goes to the text field so that typing can start at once.
		m_searchBar.getSearchEditText().requestFocus();
	}
	
	public void closeSearchBar() {
		m_searchBar.setVisibility(View.GONE);
	}
	
	public boolean searchBarIsOpen() {
		return (m_searchBar.getVisibility() == View.VISIBLE);
	}
	
	//=================================================================
	//
	// Gestion de la boite de dialogue 'mode de vue'
	//
	//=================================================================
	
	public void openViewModeDialog() {
		m_viewModeDialog.show();
	}
	
	public void closeViewModeDialog() {
		m_viewModeDialog.dismiss();
	}
	
	public boolean viewModeDialogIsOpen() {
		// The open state comes from the dialog itself, so dismissing it elsewhere keeps this
		// result correct.
		return (m_viewModeDialog.isShowing());
	}
	
	//=================================================================
	//
	// Reload
	//
	//=================================================================
	
	public void reloadOffers() {
		// Without forcing, cached offers are reused when there are any.
		reloadOffers(false);
	}
	
	public void reloadOffers(boolean forceReloadOffer) {
		
	// Refetches when the list is empty or when forced. For example, with 12 cached offers and
	// forceReloadOffer false, only offersDidQuickReload is called.
	if (ws.offers.size() == 0 || forceReloadOffer) {
		if (m_delegate.get() != null) {
			m_delegate.get().offersWillReload();
			final Activity activity = m_delegate.get().getActivity();
			// The web service call runs on a new thread; completion is posted back to the
			// activity's UI thread, where the delegate is looked up again when the callback runs.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					TMP_WebService_Manager.getInstance().TPGetNewAround();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							m_delegate.get().offersDidReload();
						}
					});
				}
			});
			thread.start();
		}
	}
	else {
			m_delegate.get().offersDidQuickReload();
		}
	}

	//=================================================================
	//
	// Gestion des widget common
	//
	//=================================================================
	
	private void updateTitleBar() {
		// Called from both onCreate and onResume, and again after geocoding, so the title reflects
		// the delegate's current answer, which may include a newly resolved city.
		if (m_delegate.get().titleBarIsAvailable()) {
			m_titleBar.setVisibility(View.VISIBLE);
			
			String title = m_delegate.get().titleBarTitle();
			m_titleBar.setTitle(title);
		}
		else {
			m_titleBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void searchBarTextDidChange(SearchBar searchBar, String text) {
		m_delegate.get().searchTextDidChange(text);
	}
	
	@Override
	public void searchBarSearchText(SearchBar searchBar, String text) {
		// Hides the soft keyboard of the focused window before the search is passed on to the
		// delegate.
		InputMethodManager inputManager = (InputMethodManager) m_delegate.get().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(m_delegate.get().getActivity().getCurrentFocus().getWindowToken(),
		InputMethodManager.HIDE_NOT_ALWAYS);
		m_delegate.get().search(text);
	}

	//=================================================================
	//
	// Gestion do mode de vue
	//
	//=================================================================

	@Override
	public void viewModeDialogDidChooseAR(ModeDeVueDialog viewModeDialog ) {
		// Each choice dismisses the dialog before it navigates away.
		viewModeDialog.dismiss();
		
		TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
		Intent intent = new Intent(tab, ARActivity.class);
		// AR opens as a normal activity outside the tab group's stack, while the other modes use
		// startChildActivityAndResetList.
		tab.startActivity(intent);
	}

	@Override
	public void viewModeDialogDidChooseCoverflow(ModeDeVueDialog viewModeDialog) {
		viewModeDialog.dismiss();
		
		TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
		Intent intent = new Intent(tab, BonsPlansCoverflowActivity.class);
		tab.startChildActivityAndResetList("BonsPlansCoverflowActivity", intent);
	}

	@Override
	public void viewModeDialogDidChooseList(ModeDeVueDialog viewModeDialog) {
		viewModeDialog.dismiss();
		
		TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
		Intent intent = new Intent(tab, BonsPlansListActivity.class);
		tab.startChildActivityAndResetList("BonsPlansListActivity", intent);
	}

	@Override
	public void viewModeDialogDidChooseMap(ModeDeVueDialog viewModeDialog) {
		viewModeDialog.dismiss();
		
		TabGroupActivity tab = m_delegate.get().getTabGroupActivity();
		Intent intent = new Intent(tab, BonsPlansMapActivity.class);
		tab.startChildActivityAndResetList("BonsPlansMapActivity", intent);
	}
	//=================================================================
	//
	// Implementing onLocationChanged
	//
	//=================================================================
	
	/* To get the new location */
	@Override
	public void onLocationChanged(Location location) {
		// Stores the fix as longitude then latitude and marks the position as available. A forced
		// offer reload follows in every mode, so each new fix refetches offers even when some are
		// cached.
		final 	TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		myProfile.setCoordinates(location.getLongitude(),location.getLatitude());
		myProfile.setGpsPositionAvaible(true);
		
		/* update city name */
		if(!TMP_MyProfile.getInstance().isTimeAndSpaceTravel()){
			final double latitude = location.getLatitude();
			final double longitude = location.getLongitude();
			// Held here, so the screen outlives the geocoding even when it closes meanwhile.
			final Activity activity = m_delegate.get().getActivity();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Geocoding runs off the UI thread; the city and title bar are updated back on the
				// UI thread.
				final String city_name = GeoCodeManager.GetCityName(latitude, longitude,true);
        		activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						myProfile.setCity(city_name);
						updateTitleBar();
					}
				 });
			}
		});
			thread.start();
		}
		/* reload offers */
	   reloadOffers(true);
		
	}

	/**
	 * These provider callbacks are left empty; only onLocationChanged acts on location events.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	
}
