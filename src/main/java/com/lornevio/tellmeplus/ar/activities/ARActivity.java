/*
 * Runs a landscape camera screen that overlays tappable markers for store offers, captures grouped
 * by store, or online friends, placing each one by compass bearing and distance and mirroring them
 * on a radar. Compass readings drive the loop: onAzimuthUpdate calls update(), which may start a
 * background fetch for the current mode and then repositions the markers and repaints the radar. A
 * fetch builds its markers off the UI thread and hands them to updateDataHandler on the UI thread.
 * That hand-off is guarded by mOnUpdate, and by mUpdateMode so that results for an abandoned mode
 * are dropped. A timer asks for single GPS and network fixes, and each fix marks distances for
 * recomputation. Tapping a marker pushes a detail view onto a stack that blocks tabs, filter and
 * fetches until it is popped.
 */
package com.lornevio.tellmeplus.ar.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.VerticalSeekBar;
import com.lornevio.adlibrary.mixare.CameraSurface;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TMPActivity;
import com.lornevio.tellmeplus.ar.OrientationManager;
import com.lornevio.tellmeplus.ar.dataClass.ARMarker;
import com.lornevio.tellmeplus.ar.dataClass.TMP_ARCaptures;
import com.lornevio.tellmeplus.ar.dataClass.TMP_AROffers;
import com.lornevio.tellmeplus.ar.views.ARCaptureView;
import com.lornevio.tellmeplus.ar.views.ARFriendView;
import com.lornevio.tellmeplus.ar.views.ARMarkerView;
import com.lornevio.tellmeplus.ar.views.AROfferView;
import com.lornevio.tellmeplus.ar.views.ARRadarView;
import com.lornevio.tellmeplus.ar.views.ARView;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_Friend;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.dataClass.TMP_Offer.OfferType;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.managers.HelpManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.CacheHelper;
import com.lornevio.tellmeplus.utils.Coordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for tab and filter clicks, location fixes, the distance seek bar,
 * compass updates and marker taps, so all these callbacks arrive on this one instance and share
 * its fields.
 */
public class ARActivity extends TMPActivity implements View.OnClickListener, LocationListener, SeekBar.OnSeekBarChangeListener, OrientationManager.OrientationManagerListener, ARMarkerView.OnClickListener {
	/**
	 * Bounds of the distance slider: its progress of 0 to 29500 is offset by MIN_DISTANCE, giving
	 * 500 to 30000. MAX_DISTANCE is also the radius requested when fetching offers.
	 */
	public static final int MIN_DISTANCE = 500;
	public static final int MAX_DISTANCE = 30000;
	
	/**
	 * Modes keep the main kind in the upper 16 bits and a sub-mode in the lower 16 bits;
	 * changeMode and updateData split them with the masks 0xFFFF0000 and 0x0000FFFF.
	 */
	public static final int ARMODE_NONE = 0x00000000;
	public static final int ARMODE_OFFERS = 0x00010000;
	public static final int ARMODE_CAPTURES = 0x00020000;
	public static final int ARMODE_FRIENDS = 0x00030000;
	
	/**
	 * ARMODE_OFFERS_ALL equals ARMODE_OFFERS, so sub-mode 0 is the plain offers mode. For example
	 * 0x00010002 splits into ARMODE_OFFERS and sub-mode 2, which is passed to the offer request.
	 */
	public static final int ARMODE_OFFERS_ALL = 0x00010000;
	public static final int ARMODE_OFFERS_BORED = 0x00010001;
	public static final int ARMODE_OFFERS_HUNGRY = 0x00010002;
	public static final int ARMODE_OFFERS_FASHION = 0x00010003;
	public static final int ARMODE_OFFERS_CULTURE = 0x00010005;
	public static final int ARMODE_OFFERS_VIP = 0x00010006;
	
	public ButtonWithImageOnTop mBtnFilter;
	
	/**
	 * Holds one tab's layout and label. It calls the activity's findViewById, so it only works
	 * once setContentView has loaded the ar layout.
	 */
	private class TabItem
	{
		public RelativeLayout itemLayout;
		public TextView textView;
		public TabItem(final int layoutId, final int imageViewId, final int textViewId)
		{
			itemLayout = (RelativeLayout)findViewById(layoutId);
			textView = (TextView)findViewById(textViewId);
		}
	}
	
	/**
	 * Source of the user's coordinates in updateMarkers; onLocationChanged feeds the same
	 * singleton.
	 */
	private TMP_MyProfile mMyProfile;

	/**
	 * Current display radius, starting at 15250, the midpoint of 500 and 30000; only
	 * onStopTrackingTouch changes it.
	 */
	private int mCurrentDistance = 15250;
	private int mCurrentAzimuth = 0;
	private int mCurrentMode = ARMODE_NONE;
	
	/**
	 * Forces the next update() to fetch again, provided no fetch is running and no detail view is
	 * stacked.
	 */
	public void needUpdateData() {
		mCacheHelper.forceUpdate = true;
	}

	private ProgressDialog mProgressDialog;
	private RelativeLayout mRootLayout;
	private RelativeLayout mARLayout;
	private RelativeLayout mCameraLayout;
	private VerticalSeekBar mDistanceSeekBar;
	private ARRadarView mRadar;
	private OrientationManager mOrientationManager;
	/**
	 * Horizontal camera field of view in radians, read once in onCreate. updateMarkers uses it to
	 * bound the visible bearings and to map a bearing to a left margin.
	 */
	private float mCameraFOV;
	private float mHalfCameraFOV;

	private CacheHelper mCacheHelper;
	/**
	 * True while a fetch thread is outstanding, which stops update() from starting a second one.
	 * updateDataHandler clears it, and so does updateData on an unknown mode.
	 */
	private boolean mOnUpdate;
	/**
	 * Mode captured when the fetch started, compared with mCurrentMode when the results arrive.
	 */
	private int mUpdateMode;

	private TabItem mTabItems[];
	
	/** The markers */  
	private final ArrayList<ARMarker> mMarkers = new ArrayList<ARMarker>();

	private CameraSurface m_cameraSurface = null;
	private OrientationEventListener m_orientationEventListener;
	/**
	 * Recreated on each onResume because onPause cancels it, and a cancelled Timer cannot schedule
	 * again.
	 */
	private Timer locationUpdateTimer;
	/**
	 * Set when markers are replaced or a location fix arrives. updateMarkers then recomputes every
	 * distance and re-sorts once, then clears it.
	 */
	private boolean bNeedUpdateDistance;
	
	/**
	 * The Comparator used to determine the order of the markers.
	 */
	private Comparator<ARMarker> mMarkerComparator = new Comparator<ARMarker>() 
	{
		// Subtraction gives ascending distance, nearest first; distances are whole numbers after
		// the int cast in updateMarkers.
		public int compare(ARMarker marker1, ARMarker marker2) {
			return  marker1.distance - marker2.distance;			
		}
	};
	
	/**
	 * Detail views shown over the camera. While it is not empty, tab, filter and marker clicks are
	 * ignored and update() starts no fetch.
	 */
	private Stack<View> mViewsStack = new Stack<View>(); 
	
	/**
	 * Filter last applied. The initial -1 makes the first onResume apply the profile's filter,
	 * unless that filter is itself -1.
	 */
	private int mPreviousFilter = -1;

	/**
	 * Builds the screen but starts no mode. The progress dialog that changeMode shows is created
	 * only in onResume, which then applies the filter and switches to offers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// force l'orientation en mode paysage et empeche sa rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mMyProfile = TMP_MyProfile.getInstance();
		
		// cache helper
		mCacheHelper = new CacheHelper();
		mCacheHelper.distanceBetweenUpdate = 100; // in meters
		mCacheHelper.timeBetweenUpdate = 60; // in second
		mCacheHelper.forceUpdate = true;
		mOnUpdate = false;

		setContentView(R.layout.ar);

						
		// Tabs follow the mode order that changeMode and onClick expect: index 0 is offers, 1 is
		// captures and 2 is friends.
		mTabItems = new TabItem[] { new TabItem(R.id.ar_tabs_tab1, R.id.ar_tabs_tab1_imageView, R.id.ar_tabs_tab1_textView), 
									new TabItem(R.id.ar_tabs_tab2, R.id.ar_tabs_tab2_imageView, R.id.ar_tabs_tab2_textView), 
									new TabItem(R.id.ar_tabs_tab3, R.id.ar_tabs_tab3_imageView, R.id.ar_tabs_tab3_textView) };

				
		TabItem tabItem = mTabItems[0];
		tabItem.itemLayout.setOnClickListener(this);
		tabItem.textView.setText(lm.getText(220));

		tabItem = mTabItems[1];
		tabItem.itemLayout.setOnClickListener(this);
		tabItem.textView.setText(lm.getText(15));

		tabItem = mTabItems[2];
		tabItem.itemLayout.setOnClickListener(this);
		tabItem.textView.setText(lm.getText(81));

		mRootLayout = (RelativeLayout)findViewById(R.id.RootView);
		mARLayout = (RelativeLayout)findViewById(R.id.ar_arLayout);
		
		mCameraLayout = (RelativeLayout)findViewById(R.id.ar_cameraLayout);
		
		mDistanceSeekBar = (VerticalSeekBar)findViewById(R.id.ar_distanceSeekBar);
		// Progress holds distance minus MIN_DISTANCE, so the initial 15250 becomes progress 14750
		// out of 29500.
		mDistanceSeekBar.setMax(MAX_DISTANCE-MIN_DISTANCE);
		mDistanceSeekBar.setProgress(mCurrentDistance-MIN_DISTANCE);
		mDistanceSeekBar.setOnSeekBarChangeListener(this);
		mDistanceSeekBar.setSaveEnabled(false);


		mRadar = (ARRadarView)findViewById(R.id.ar_radar);
		mRadar.setDistance(mCurrentDistance);
		mRadar.setMarkers(mMarkers);

		mOrientationManager = new OrientationManager(this);
		mOrientationManager.setOnOrientationManagerListener(this);

		// récupération des caractéristiques de la caméra
		Camera camera = Camera.open();
		// The camera is opened only to read its horizontal angle and is released at once. A 60
		// degree angle gives an mCameraFOV of about 1.047 radians and an mHalfCameraFOV of about
		// 0.524.
		float cameraFOV = camera.getParameters().getHorizontalViewAngle();
		mCameraFOV = cameraFOV * (float)(Math.PI / 180.0); // en radiants
		mHalfCameraFOV = mCameraFOV / 2.0f;
		camera.release();

		mBtnFilter = (ButtonWithImageOnTop)findViewById(R.id.BonsPlans_Filter);
		mBtnFilter.setText(lm.getText(261));
		mBtnFilter.SetBackGroundImageFromResources(R.drawable.bt_filtrer);
		mBtnFilter.setOnClickListener(this);
		
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		int currentFilter = myProfile.getFilter();
		// The mood list may not hold the saved filter; any exception here only leaves the button
		// without its top image.
		try {
			mBtnFilter.SetImgOnTopFromBitmap (TMP_Mood.getMoods().get(currentFilter).small_image);
		} catch (Exception e) {}
		
		
		// Flips the preview for the two landscape holds: readings between 45 and 135 give 180, and
		// readings between 225 and 315 give 0. Other readings, near portrait, keep the last
		// setting, and nothing happens while no camera surface exists.
		m_orientationEventListener = new OrientationEventListener(this) {
	            @Override
	            public void onOrientationChanged(int orientation) {
	                if (m_cameraSurface != null)
	                {
	                	if (orientation > 45 && orientation< 135)
	                		m_cameraSurface.setCameraDisplayOrientation(180);
	                	else if (orientation > 225 && orientation< 315)
	                		m_cameraSurface.setCameraDisplayOrientation(0);
	                }
	            }
	        };
		
		
	}

	/**
	 * Order matters here: the dialog must exist before changeMode shows it, and the camera surface
	 * is rebuilt because onPause removed it.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		startCamera();	
				
		m_orientationEventListener.enable();
		
		// on créé un progress dialog mais le active plus tard
		// only once: a dialog still shown from before a pause is the one the fetch dismisses
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(TMP_LocalisationManager.getInstance().getText("467"));
			mProgressDialog.setCancelable(false);
		}


		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		int currentFilter = myProfile.getFilter();
		// True on the first resume and after the mood screen changed the profile's filter. The
		// offers mode is then rebuilt with the filter as its sub-mode; filter 3, for example,
		// gives 0x00010003.
		if ( currentFilter != mPreviousFilter ) 
		{
			mPreviousFilter = currentFilter;
			mBtnFilter.SetImgOnTopFromBitmap (TMP_Mood.getMoods().get(mPreviousFilter).small_image);
	
			changeMode(ARMODE_OFFERS | mPreviousFilter);	    	
		}

		mOrientationManager.startUpdating();
		
		locationUpdateTimer = new Timer();
		// The first location request comes after 1.5 seconds, then one every 20 seconds until
		// onPause cancels the timer.
		locationUpdateTimer.scheduleAtFixedRate(new RequestGPSUpdate(), 1500, 20000);
		
		bNeedUpdateDistance = false;
	}
	
	/**
	 * Undoes onResume: it stops orientation callbacks, the location timer, pending location
	 * requests to this listener, the preview and compass updates.
	 */
	@Override
	protected void onPause() 
	{
		m_orientationEventListener.disable();
		
		if (locationUpdateTimer != null)
			locationUpdateTimer.cancel();
		((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		
		stopCamera();
		mOrientationManager.stopUpdating();
		super.onPause();
	}
	
    /**
     * Adds a new preview surface that fills the camera layout; onResume calls it each time, after
     * stopCamera removed the previous one.
     */
    public void startCamera()
    {
    	m_cameraSurface = new CameraSurface(this);
	    RelativeLayout.LayoutParams cameraSurfaceLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    mCameraLayout.addView(m_cameraSurface, cameraSurfaceLayoutParams);        
    }
    
    /**
     * Clearing the field first makes the orientation listener skip the surface being removed.
     */
    public void stopCamera()
    {
    	m_cameraSurface = null;  
    	mCameraLayout.removeAllViews();
    }
    
    /**
     * Runs on each compass update. A fetch starts only if none is running, the cache helper
     * reports one is due and no detail view is shown. Markers are repositioned every time, using
     * the old list until a fetch completes.
     */
    public void update()
    {
    	// si besoin de recupération de données, il y a une recherche d'objets à afficher sur le serveur
    	// pas de mise à jour si il y a une surcouche de la caméra
    	if (!mOnUpdate && 
    			mCacheHelper.needUpdate() && 
    			mViewsStack.empty())
    	{
    		updateData();
		}
    	
    	// puis on met à jour la liste des markeurs afficher dans la vue de la caméra et le radar
    	// la liste des markeurs peut être modifié
    	updateMarkers();
    	updateRadar();
    }
   
    /**
     * Highlights the chosen tab in gray and shows the filter button only for offers, then forces a
     * fetch. An unknown main mode still sets mCurrentMode but returns before forcing anything.
     */
    private void changeMode(final int targetMode)
    {
    	Log.i(TAG, "ChangeMode");
        mCurrentMode = targetMode;
		int targetSimpleMode = mCurrentMode & 0xFFFF0000;
		
		switch (targetSimpleMode) 
		{
			case ARMODE_OFFERS:
				Log.i(TAG, "change mode to ARMODE_OFFERS"); 
				mTabItems[0].itemLayout.setBackgroundColor(Color.GRAY);
				mTabItems[1].itemLayout.setBackgroundColor(Color.BLACK);
				mTabItems[2].itemLayout.setBackgroundColor(Color.BLACK);
				mBtnFilter.setVisibility(View.VISIBLE);
			break;
			
			case ARMODE_CAPTURES:
				Log.i(TAG, "change mode to ARMODE_CAPTURES"); 
				mTabItems[0].itemLayout.setBackgroundColor(Color.BLACK);
				mTabItems[1].itemLayout.setBackgroundColor(Color.GRAY);
				mTabItems[2].itemLayout.setBackgroundColor(Color.BLACK);
				mBtnFilter.setVisibility(View.GONE);
			break;
			
			case ARMODE_FRIENDS:
				Log.i(TAG, "change mode to ARMODE_FRIENDS"); 
				mTabItems[0].itemLayout.setBackgroundColor(Color.BLACK);
				mTabItems[1].itemLayout.setBackgroundColor(Color.BLACK);
				mTabItems[2].itemLayout.setBackgroundColor(Color.GRAY);
				mBtnFilter.setVisibility(View.GONE);
			break;
			

			default: 
				return; // mode non supporté
		}
		
		mCacheHelper.forceUpdate = true; // suffisant pour que le prochain update soit valide
		// Not cancelable, so the user waits for the fetch. Only updateDataHandler dismisses it,
		// and only for the mode it was fetched for.
		mProgressDialog.show();
    }
    
    /**
     * Starts one background thread for the current main mode. Each variant builds a fresh marker
     * list off the UI thread and posts it to updateDataHandler, without touching mMarkers itself.
     */
    private void updateData()
    {    	
    	// The flag and mode are recorded before the thread starts, so update() won't launch a
    	// duplicate and the handler can tell whether the mode changed meanwhile.
    	mOnUpdate = true;
    	mUpdateMode = mCurrentMode;
    	

    	int targetSimpleMode = mCurrentMode & 0xFFFF0000;
    	// The sub-mode is final so the anonymous task can capture it; for offers it carries the
    	// mood filter.
    	final int targetSubMode = mCurrentMode & 0x0000FFFF;

		Runnable task = null;
		
		switch (targetSimpleMode)
		{    	    	    	
			case ARMODE_OFFERS:
				Log.i(TAG, "updateData - Offers");
				
				task = new Runnable() {
					
					@Override
					public void run() 
					{
				    	// Fetches offers within MAX_DISTANCE whatever the current slider radius
				    	// is; updateMarkers hides the ones farther than mCurrentDistance.
				    	ArrayList<TMP_Offer> offers = TMP_WebService_Manager.getInstance().TPGetNewAroundWithouCache(MAX_DISTANCE, targetSubMode);
						
				    	// liste des offers séparée par magasins
						
						SparseArray<LinkedList<TMP_Offer>> groupedOffers = new SparseArray<LinkedList<TMP_Offer>>();
				    	for (TMP_Offer offer : offers)
				    	{	
				    		OfferType offerType = offer.getType();
				    		// Only store offers are kept. They are grouped by store id so each
				    		// store yields one marker, and other offer types are dropped.
				    		if (offerType.equals(OfferType.OfferTypeStore))
							{
				    			int idStore = offer.getStoreID();
				    			Integer idStoreInteger = Integer.valueOf(idStore); 
								LinkedList<TMP_Offer> subGroupOffers = groupedOffers.get(idStoreInteger);
								if (subGroupOffers == null)
								{
									subGroupOffers = new LinkedList<TMP_Offer>();
									groupedOffers.put(idStoreInteger, subGroupOffers);							
								}
								subGroupOffers.add(offer);
							}
				    	}
				    	
				    	ArrayList<ARMarker> markers = new ArrayList<ARMarker>();				    	
				    	// One marker per store, in ascending store id order since SparseArray
				    	// keeps its keys sorted. The marker's position and photo come from the
				    	// grouped offers.
				    	for (int i = 0, c = groupedOffers.size(); i < c; i++)
				    	{
				    		LinkedList<TMP_Offer> subGroupOffers = groupedOffers.valueAt(i);				    				    		
				    		TMP_AROffers arOffers = new TMP_AROffers(subGroupOffers);
				    		
				    		ARMarker marker = new ARMarker();
				    		marker.type = ARMODE_OFFERS;
				    		marker.data = arOffers;
				    		marker.coordinates = arOffers.getCoordinates();
				    		marker.markerView = new ARMarkerView(ARActivity.this);
				    		marker.markerView.setPhotoUrl(arOffers.getPhoto()); // photo avec l'equivalent URL
				    		markers.add(marker);
				    	}
				    	
				    	// The list is handed to the UI thread because updateDataHandler changes
				    	// views and mMarkers.
				    	runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								updateDataHandler(markers);
							}
						});
					}
				};

			break;
			
			case ARMODE_CAPTURES:
				Log.i(TAG, "updateData - Captures");
				
				task = new Runnable() {
					
					@Override
					public void run() 
					{
				    	ArrayList<TMP_Capture> captures = TMP_WebService_Manager.getInstance().TPGetMyCapturesWithoutCache();
						
				    	// liste des captures séparée par magasins				    	
						SparseArray<LinkedList<TMP_Capture>> groupedCaptures = new SparseArray<LinkedList<TMP_Capture>>();
				    	for (TMP_Capture capture : captures)
				    	{	
				    		TMP_Offer offer = capture.getOffer();
				    		OfferType offerType = offer.getType();
				    		// Same grouping as for offers, keyed by the store of each capture's
				    		// offer; captures whose offer is not a store offer are left out.
				    		if (offerType.equals(OfferType.OfferTypeStore))
							{
				    			int idStore = offer.getStoreID();
				    			Integer idStoreInteger = Integer.valueOf(idStore); 
								LinkedList<TMP_Capture> subGroupCaptures = groupedCaptures.get(idStoreInteger);
								if (subGroupCaptures == null)
								{
									subGroupCaptures = new LinkedList<TMP_Capture>();
									groupedCaptures.put(idStoreInteger, subGroupCaptures);							
								}
								subGroupCaptures.add(capture);
							}
				    	}
				    	
				    	ArrayList<ARMarker> markers = new ArrayList<ARMarker>();				    	
				    	for (int i = 0, c = groupedCaptures.size(); i < c; i++)
				    	{
				    		LinkedList<TMP_Capture> subGroupCaptures = groupedCaptures.valueAt(i);				    				    		
				    		TMP_ARCaptures arCaptures = new TMP_ARCaptures(subGroupCaptures);
				    		
				    		ARMarker marker = new ARMarker();
				    		marker.type = ARMODE_CAPTURES;
				    		marker.data = arCaptures;
				    		marker.coordinates = arCaptures.getCoordinates();
				    		marker.markerView = new ARMarkerView(ARActivity.this);				    		
				    		marker.markerView.setPhotoUrl(arCaptures.getPhoto()); // photo avec l'equivalent URL
				    		markers.add(marker);
				    	}
				    	
				    	runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								updateDataHandler(markers);
							}
						});
					}
				};
			break;
			
			case ARMODE_FRIENDS:
				Log.i(TAG, "updateData - Friends");
				
				task = new Runnable() {
					
					@Override
					public void run() 
					{
						ArrayList<TMP_Friend> friendsList = TMP_WebService_Manager.getInstance().TPGetFriendList();
						
						ArrayList<ARMarker> markers = new ArrayList<ARMarker>(friendsList.size());

				    	for (TMP_Friend friend : friendsList)
				    	{
				    		// Only online friends get a marker; the list is sized for all friends,
				    		// so it may end up shorter.
				    		if (friend.isOnline())
				    		{
					    		ARMarker marker = new ARMarker();
				    			marker.type = ARMODE_FRIENDS;
					    		marker.data = friend;
					    		marker.coordinates = friend.getCoordinates();
						    	marker.markerView = new ARMarkerView(ARActivity.this);
						    	marker.markerView.setPhotoUrl(friend.getPhoto());
					    		
					    		markers.add(marker);
				    		}
				    	}
				    	
				    	runOnUiThread(new Runnable()
				    	{
							public void run() 
							{
								updateDataHandler(markers);
							}
						});
					}
				};
			
			break;

			default: // mode non supporté
				Log.i(TAG, "updateData - unknow mode, break");
				// Cleared here because no thread will run to clear it.
				mOnUpdate = false;
				return;
		}							

		// Only one of the three tasks is ever set, since every other case returns.
		new Thread(task).start();
    }
    
    /**
     * Runs on the UI thread with a fetch's markers. For the current mode it replaces the whole
     * marker set: old views are removed, and each new view is bound to its marker and to this
     * activity for taps, then added to the AR layout and to mMarkers.
     */
    private void updateDataHandler(ArrayList<ARMarker> markers)
    {
		try 
		{
			// Markers of a mode left meanwhile are dropped; the forced update then fetches the new one.
			if (mUpdateMode != mCurrentMode)
			{
				mOnUpdate = false;
				return;
			}
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		
			// destruit l'ancien tableau de marquage
			mMarkers.clear();

			// Views and the list are cleared together, so updateMarkers never handles a marker
			// whose view has left the layout.
			mARLayout.removeAllViews();				

			
    		if (markers != null)
			{
				Log.i(TAG, String.format("updateDataHandler, %d new markers", markers.size()));
				
				for (ARMarker newMark : markers)
				{
					newMark.markerView.setMarker(newMark);
					newMark.markerView.setOnClickListener((ARMarkerView.OnClickListener) this);
					mARLayout.addView(newMark.markerView);
					mMarkers.add(newMark);
				}
			}
			else
			{
				Log.i(TAG, "updateDataHandler, markers is null");
			}

			// Tells the cache helper a fetch completed. The distance flag makes the next
			// updateMarkers compute distances for the new markers before sorting.
			mCacheHelper.updated();
			mOnUpdate = false;
			bNeedUpdateDistance = true;
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		}
    }


    
	/**
	 * Places markers over the preview. A marker shows only if its bearing falls inside the
	 * camera's field around the current azimuth and its distance is within mCurrentDistance. Shown
	 * markers get a left margin from their bearing and a top margin from their distance.
	 */
	@SuppressWarnings("unused")
	private void updateMarkers()
	{
		// Also guards the get(0) used below for the top margin.
		if (mMarkers.size() == 0) return;
		
		// les coordonnnées de l'utilisateur
		Coordinates  myCoordinates = mMyProfile.getCoordinates();		
		
		
		// distance de chaque offre par rapport à l'utilisateur
		if (bNeedUpdateDistance)
		{
			// trie des POI selon la distance (par ordre de valeur croissante)
			for (ARMarker marker : mMarkers)
	    	{
	    		// Distances are truncated to int and cached in each marker, so they stay stale
	    		// until the next location fix or fetch.
	    		int distance = (int)myCoordinates.distanceBetweenCoords(marker.coordinates);
	    		marker.distance = distance;
	    	}
	    	Collections.sort(mMarkers, mMarkerComparator);
	    	bNeedUpdateDistance = false;
		}
		

		// angle de vue de la caméra
		float centerAzimuth = (float)mCurrentAzimuth * (float)(Math.PI / 180.0);
		
    	// Left and right edges of the view, wrapped into 0 to 2π. With the azimuth at 10 degrees
    	// and a 60 degree field, left becomes 340 and right 40 degrees, so left is greater than
    	// right and the wrapped test below applies.
    	float leftAzimuth = (centerAzimuth - mHalfCameraFOV > 0.0f ? 0.0f:(float)(2.0f*Math.PI)) + centerAzimuth - mHalfCameraFOV;
    	float rightAzimuth = centerAzimuth + mHalfCameraFOV - (centerAzimuth + mHalfCameraFOV > (float)(2.0f*Math.PI)?(float)(2.0f*Math.PI):0.0f);
        
        int maxDistance = mCurrentDistance;
        
		for (ARMarker marker : mMarkers)
    	{
			marker.isVisible = false;
			
			// angle entre la caméra et une offre
    		double dx = marker.coordinates.longitude - myCoordinates.longitude; // longitude
	    	double dy = marker.coordinates.latitude - myCoordinates.latitude; // latitude
	    	    	    	
	    	// Avoids dividing by zero in atan(dy/dx); a point straight north or south gets a
	    	// bearing close to 0 or π.
	    	if (dx == 0.0) // exception
	    		dx = 0.01f;

	    	final double PI_2 = Math.PI / 2.0f;
	    	// Turns the offset into a bearing clockwise from north. dx=1, dy=1 gives π/4
	    	// (north-east); dx=-1, dy=1 gives 3π/4 plus π, that is 7π/4 (north-west).
	    	double angle = (PI_2 - Math.atan(dy/dx));
	    	if (dx > 0.0)
	    		marker.azimuth = angle;
	    	else
	    	if (dx < 0.0)
	    		marker.azimuth = angle + Math.PI;
	    	else
	    		if (dy < 0.0)
	    			marker.azimuth = Math.PI;
	    		else
	    			marker.azimuth = 0.0f;
	    	
	    	double targetAzimuth = marker.azimuth;
	    	
			// est ce que le markeur est dans l'angle de vue de la caméra?
			

	        if (leftAzimuth < rightAzimuth)
	        {
	        	// In the normal window the bearing must lie strictly between the edges. In the
	        	// wrapped case a bearing is kept when it is below right or above left, so with
	        	// edges at 340 and 40 degrees both 10 and 350 degrees pass.
	        	if (!(targetAzimuth > leftAzimuth && targetAzimuth < rightAzimuth)) continue;
	        }
	        else
	        if (!(targetAzimuth < rightAzimuth) && !(targetAzimuth > leftAzimuth))
	        {
	        	continue;
	        }

	    	// le lieu doit être plus près que la distance demandée
	    	if (marker.distance > mCurrentDistance) continue;	    	
	    	
	    	marker.isVisible = true;    	       	      	
    	}
		
		// a ce stade, la position est connu à quelle distance par rapport à l'utilisateur, 
		// dans quelle direction et si il est dans l'angle de vue
		

		final int MAX_MARGIN_LEFT = mARLayout.getWidth();
		// Top margins run from 0 to this value, which keeps the first marker's view, the nearest
		// after sorting, inside the layout's height.
		final int MAX_MARGIN_TOP = mARLayout.getHeight() - mMarkers.get(0).markerView.getHeight();

		// lln is the left edge made non-negative; bearings are measured from it, going past 2π
		// when the window wraps.
		double lln = leftAzimuth + (leftAzimuth >= 0.0 ? 0.0 : 2.0f*Math.PI);		
		for (ARMarker marker : mMarkers)
    	{
    		if (marker.isVisible) 
    		{
    			// visibilité du layout
    			if (marker.markerView.getVisibility() != LinearLayout.VISIBLE)
    				marker.markerView.setVisibility(LinearLayout.VISIBLE);
	       			       			    		
    			// fact is the distance over the slider radius, from 0 to 1 for shown markers.
    			float fact = (float)(marker.distance-0) / (float)(maxDistance-0);
    			
		    	// The angle from the left edge over the field of view, times the width. With left
		    	// at 340 degrees and a 60 degree field, a marker at 10 degrees is 30 degrees in,
		    	// giving half the width.
		    	int marginLeft = (int)((marker.azimuth < lln ? Math.PI*2.0 - lln + marker.azimuth : marker.azimuth - lln) / mCameraFOV * MAX_MARGIN_LEFT);
		    	// Nearer markers sit lower: distance 0 gives MAX_MARGIN_TOP, and the full radius
		    	// gives 0.
		    	int marginTop = MAX_MARGIN_TOP - (int)(MAX_MARGIN_TOP*fact);
		    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	       		lp.setMargins(marginLeft, marginTop, 0, 0);
	        	marker.markerView.setLayoutParams(lp);
	        	marker.markerView.setDistance(marker.distance);
			}
			else 
			if (marker.markerView.getVisibility() != LinearLayout.GONE)
			{
				marker.markerView.setVisibility(LinearLayout.GONE);
			}
    	}
	}
				
	
	/**
	 * Only requests a redraw; the radar's azimuth and distance are pushed to it separately.
	 */
	private void updateRadar()
	{		
		mRadar.invalidate(); // repaint
	}

	/**
	 * Each fix updates the shared profile coordinates and marks distances for recomputation on the
	 * next updateMarkers.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		// les coordonnnées de l'utilisateur
		TMP_MyProfile.getInstance().onLocationChanged(location);
		bNeedUpdateDistance = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		if (seekBar == mDistanceSeekBar)
		{
			Log.i(TAG, "mDistanceSeekBar onStartTrackingTouch");
		}
	}

	/**
	 * The radius changes only when the user lifts the finger, not while dragging: progress 0 gives
	 * 500, and 29500 gives 30000.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		if (seekBar == mDistanceSeekBar)
		{
			Log.i(TAG, "mDistanceSeekBar onStopTrackingTouch");
			int progress = seekBar.getProgress();
			mCurrentDistance = MIN_DISTANCE + progress;
			Log.i(TAG, String.format("new mCurrentDistance=%d (real progress value = %d)", mCurrentDistance, progress));
			mRadar.setDistance(mCurrentDistance);
		}
	}
	
	@Override
	public void onAzimuthUpdate(OrientationManager orientationManager, int azimuth) 
	{
		// OrientationManager reports -180 to 180; the view window in update() works from 0 to 360.
		mCurrentAzimuth = (azimuth + 360) % 360;
		mRadar.setAzimuth(mCurrentAzimuth);
		// Every compass reading drives the whole refresh loop in update().
		update();
	}

	/**
	 * Clicks count only while no detail view is stacked. The filter opens the mood screen, and its
	 * choice takes effect in onResume when this activity returns.
	 */
	@Override
	public void onClick(View view) {
		
		if (view == mBtnFilter && mViewsStack.empty()) {
    		Intent myIntent = new Intent(this, ARMood.class);
    		startActivityForResult(myIntent, 0);
    		return;
    	}
		
		// The offers tab reuses the filter last applied as its sub-mode.
		if (view == mTabItems[0].itemLayout && mViewsStack.empty())
		{
			changeMode(ARMODE_OFFERS | mPreviousFilter);
		} 
		else
		if (view == mTabItems[1].itemLayout && mViewsStack.empty())
		{
			changeMode(ARMODE_CAPTURES);
		}
		else
		if (view == mTabItems[2].itemLayout && mViewsStack.empty())
		{
			changeMode(ARMODE_FRIENDS);
		}
		else
		{
			Log.d(TAG, "unknow view clicked");
		}
	}

	/**
	 * Opens the detail view for the marker's kind, passing its grouped data and cached distance;
	 * marker types are the main mode values set in updateData.
	 */
	@Override
	public void onClick(ARMarker marker)
	{
		if (!mViewsStack.empty()) return;

		if ( marker.type == ARMODE_OFFERS ) {
			AROfferView offerView = new AROfferView(this);
			offerView.setARActivity(this);
			offerView.setAROffers((TMP_AROffers)marker.data);
			offerView.setDistance(marker.distance);
			
			pushView(offerView);
		}
		else
		if ( marker.type == ARMODE_CAPTURES )
		{
			ARCaptureView captureView = new ARCaptureView(this);
			captureView.setARActivity(this);
			captureView.setARCaptures((TMP_ARCaptures)marker.data);	    	    	
			captureView.setDistance(marker.distance);
			
			pushView(captureView);
		}
		else
		if ( marker.type == ARMODE_FRIENDS )
		{
			ARFriendView friendView = new ARFriendView(this);
			friendView.setARActivity(this);
			friendView.setDistance(marker.distance);
			friendView.setFriend((TMP_Friend)marker.data);
			
			pushView(friendView);
		}
    }
    
    
    /**
     * Each timer tick runs on the timer's thread and posts to the UI thread. There it asks every
     * enabled provider, GPS and network, for one fix delivered to onLocationChanged.
     */
    class RequestGPSUpdate extends TimerTask  
	{
		@Override
		public void run() 
		{
			Log.i("RequestGPSUpdate ARActivity", "RequestGPSUpdate ARActivity");
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);					
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
						locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, ARActivity.this, null);
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
						locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, ARActivity.this, null);          
				}
			});
		}
	}
    
    

	@Override
	public boolean helpManagerHelpCanDisplay(HelpManager helpManager) {
		return false;
	}


	
	/**
	 * Removes the top view and calls onViewDisappear if it is an ARView, then re-attaches the view
	 * below it; with an empty stack it does nothing.
	 */
	public void popView()
	{
		if (mViewsStack.size() == 0) return;
			
		View topView = mViewsStack.pop();
		mRootLayout.removeView(topView);
		
		if (topView instanceof ARView)
		{
			ARView myView = (ARView) topView;
			myView.onViewDisappear(this);
		}
		
		if (mViewsStack.size() > 0)
		{
			View peekView = mViewsStack.peek();
			mRootLayout.addView(peekView);
		}
		
		Log.i(TAG, String.format("popView, %d view(s) in the stack navigation", mViewsStack.size()));
	}
	
	/**
	 * Only the top of the stack is attached to the root layout: the current top is detached before
	 * the new view is added, and the new view gets onViewAppear if it is an ARView.
	 */
	public void pushView(View view)
	{
		if (mViewsStack.size() > 0)
		{
			View peekView = mViewsStack.peek();
			mRootLayout.removeView(peekView);
		}

		mViewsStack.push(view);
		mRootLayout.addView(view);
		
		if (view instanceof ARView)
		{
			ARView myView = (ARView) view;
			myView.onViewAppear(this);
		}

		Log.i(TAG, String.format("pushView, %d view(s) in the stack navigation", mViewsStack.size()));
	}
	
	/**
	 * Back closes detail views one at a time and finishes the activity only when none is left.
	 */
	@Override
	public void onBackPressed() 
	{
		// mViewsStack.size() == 0 si il n'y a aucune vues autre que l'activité AR qui sont démarrées
		// sinon, le back ferme la vue affichée par-dessus
		if (mViewsStack.size() == 0)
		{
			finish();
		}
		else
		{
			popView();
		}
	}


}
