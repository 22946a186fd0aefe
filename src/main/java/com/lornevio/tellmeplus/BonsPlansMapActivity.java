/*
 * Shows offers as clickable markers on a map inside a tab group, along with a marker for the
 * user's current position. BonsPlansBase is built with this activity as its delegate and is
 * created, resumed and paused alongside it; it calls back here for the layout, the inflated
 * subview and offer reloads. Each reload removes the previous OfferMapItemView markers, adds one
 * marker per offer from TMP_WebService_Manager, and fits the map to their bounding box. Location
 * updates are registered in onResume and removed in onPause, and each fix replaces the map's
 * overlays with a single user marker.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.adlibrary.ADMaths;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.HelpManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.map.MapItem;
import com.lornevio.tellmeplus.map.MapOverlay;
import com.lornevio.tellmeplus.utils.Coordinates;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This one object is the BonsPlansBase delegate, the location listener and the help delegate, so
 * all three sets of callbacks share m_mapView and m_bonsPlansBase.
 */
public class BonsPlansMapActivity extends MapActivity implements
        BonsPlansBase.BonsPlansBaseDelegate, LocationListener, HelpManager.HelpManagerDelegate
{
    private static final String TAG = "BonsPlansMapActivity";

    /**
     * Marker view for one offer: a pointer button toggles an info panel that shows the offer's
     * icon, store and title, plus a more-info button.
     */
    public static class OfferMapItemView extends RelativeLayout
    {
        RelativeLayout  m_infosLayout;

        /**
         * Every marker shares this reference, so opening one panel can close whichever other panel
         * is open. It is held weakly so it does not keep a removed marker alive.
         */
        static WeakReference<OfferMapItemView>  s_openItemView = new WeakReference<BonsPlansMapActivity.OfferMapItemView>(null);

        public OfferMapItemView(Context context)
        {
            super(context);
            init(context, null);
        }

        /**
         * Inflating from XML passes no offer, so only the layout is built and no offer data or
         * more-info action is bound.
         */
        public OfferMapItemView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init(context, null);
        }
        
        public OfferMapItemView(Context context, final TMP_Offer offer)
        {
            super(context);
            init(context, offer);
        }

        /**
         * Resolves the hosting map activity and its tab group parent from the context. Each one is
         * null when the context is not of that type, and the click handlers below capture these
         * finals.
         */
        private void init(Context context, final TMP_Offer offer)
        {
            final BonsPlansMapActivity bonsPlansMapActivity;
            final TabGroupActivity tabGroupActivity;
            if (context instanceof Activity)
            {
                final Activity  activity = (Activity)context;

                if (activity instanceof BonsPlansMapActivity)
                { bonsPlansMapActivity = (BonsPlansMapActivity)activity; }
                else
                { bonsPlansMapActivity = null; }
                Activity parent = activity.getParent();
                
                if ((parent != null) && (parent instanceof TabGroupActivity))
                { tabGroupActivity = (TabGroupActivity)parent; }
                else
                { tabGroupActivity = null; }
            }
            else
            { bonsPlansMapActivity = null; tabGroupActivity = null; }

            LayoutInflater  li;

            li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this view as root attaches the layout's children directly to the
            // marker.
            li.inflate(R.layout.bonsplans_mapitem, this);

            m_infosLayout = (RelativeLayout)this.findViewById(R.id.BonsPlans_infosLayout);
            // Panels start closed, and infosAreOpen reads this visibility as the open state.
            m_infosLayout.setVisibility(View.GONE);

            Button  pointerButton = (Button)this.findViewById(R.id.BonsPlans_pointerButton);
            pointerButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping an open marker closes it and clears the shared reference. Tapping a
                    // closed marker first closes any other open one, so at most one panel is
                    // visible at a time.
                    if (infosAreOpen())    // On ferme
                    {
                        closeInfos();
                        s_openItemView = new WeakReference<BonsPlansMapActivity.OfferMapItemView>(null);
                    }
                    else
                    {
                        // On ferme une autre si yen a une d'ouverte
                        if ((s_openItemView.get() != null) && s_openItemView.get().infosAreOpen())
                        {
                            s_openItemView.get().closeInfos();
                        }
                        // On ouvre celui ci
                        openInfos();

                        // On met au dessus
                        bringToFront();
                        // The reference is recorded only after opening, so the next tap on another
                        // marker finds this one open and closes it.
                        s_openItemView = new WeakReference<BonsPlansMapActivity.OfferMapItemView>(OfferMapItemView.this);

                        // On recentre la map
                        {
                            // The marker's parent is the MapView it was added to in
                            // offersDidQuickReload.
                            MapView         mapView = (MapView)getParent();
                            MapController   mapController = mapView.getController();
                            GeoPoint        geopoint;
                            // Coordinates take longitude first. The map is animated to a point
                            // shifted from the offer by Coordinates.moveBy rather than to the
                            // offer itself.
                            Coordinates     point = new Coordinates(offer.getLongitude(), offer.getLatitute());
                            // The shift comes from the current screen width through
                            // ADMaths.linearInterpolation with the constants 320, 300, 720 and
                            // 550, and is then passed to moveBy together with 60.0.
                            int             moveBy = ADMaths.linearInterpolation(bonsPlansMapActivity.getBonsPlansBase().screenWidth, 320, 300, 720, 550);

                            point.moveBy(moveBy, 60.0);
                            geopoint = point.toGeoPoint();
                            mapController.animateTo(geopoint);
                            // Zoom is set to 17 whatever the map's current zoom is.
                            mapController.setZoom(17);
                        }
                    }
                }
            });

            ImageView   icone = (ImageView) findViewById(R.id.BonsPlansMapItem_icone);
            TextView    shopname = (TextView) findViewById(R.id.BonsPlansMapItem_shopName);
            TextView    subject = (TextView) findViewById(R.id.BonsPlansMapItem_title);
            Button      moreInfo = (Button) findViewById(R.id.BonsPlansMapItem_button);

            // Without an offer, the pointer keeps the layout's default background and more-info
            // does nothing.
            if (offer != null)
            {
                pointerButton.setBackgroundResource(offer.getIconPointerResId());
                icone.setImageResource(offer.getIconSmallResId());
                shopname.setText(offer.getStore());
                subject.setText(offer.getTitle());

                moreInfo.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opening details needs the tab group parent. The offer id goes in the
                        // "TagPromoId" extra, and the details screen is pushed as a child of the
                        // group.
                        if (tabGroupActivity != null)
                        {
                            final Intent    intent = new Intent(tabGroupActivity, BonsPlansDetailsActivity.class);

                            intent.putExtra("TagPromoId", offer.getId());
                            tabGroupActivity.startChildActivity("BonsPlansDetailsActivity", intent);
                        }
                    }
                });
            }
        }

        public boolean infosAreOpen()
        {
            // Both GONE and INVISIBLE count as closed; only VISIBLE counts as open.
            return (m_infosLayout.getVisibility() == View.VISIBLE);
        }

        public void openInfos()
        {
            m_infosLayout.setVisibility(View.VISIBLE);
        }

        public void closeInfos()
        {
            m_infosLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Markers currently on the map, kept so that the next reload removes exactly these views.
     */
    private List<OfferMapItemView>  m_offersViewAddedToMap = new ArrayList<BonsPlansMapActivity.OfferMapItemView>();

    private BonsPlansBase       m_bonsPlansBase = null;
    private LocationManager     m_locationManager = null;
    private MapView             m_mapView = null;
    /**
     * Created in offersWillReload and dismissed in offersDidReload, so those two calls must come
     * in that order.
     */
    private ProgressDialog      m_progressDialog = null;

    protected                   HelpManager m_helpManager = null;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // This field is static, so it marks the map as the current BonsPlans subview for every
        // instance. It is set before BonsPlansBase is created.
        BonsPlansBase.sCurrentSubviewType = BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeMap;
        m_bonsPlansBase = new BonsPlansBase(this);
        m_bonsPlansBase.onCreate();

        // Help Manager
        m_helpManager = new HelpManager(this);
        m_helpManager.setDelegate(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // BonsPlansBase is resumed before location listening starts.
        m_bonsPlansBase.onResume();

        // Register the listener with the Location Manager to receive location updates
        m_locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // GPS is requested only when it is enabled, while the network provider is always
        // requested. Both use a 10000 ms minimum interval and a 0 m minimum distance, so fixes can
        // arrive from either provider and each one redraws the user marker.
        if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        { m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this); }
        m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);

        // Help Manager
        m_helpManager.enable();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_bonsPlansBase.onPause();

        // Removes this listener from every provider it was registered with, pairing with onResume
        // so that no fixes arrive while paused.
        m_locationManager.removeUpdates(this);

        // Help Manager
        m_helpManager.disable();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drawables under the RootView layout are released after super.onDestroy.
        unbindDrawables(findViewById(R.id.RootView));
        System.gc();
    }

    /**
     * Supprimer les drawables pour eviter certaines fuites memoires
     * Il faut utiliser en ID "RootView" pour le layout qui contient tout
     * 
     * @param view
     */
    private void unbindDrawables(View view)
    {
        // Without a view whose id is RootView, nothing is released and only a debug message is
        // logged.
        if (view == null)
        {
            Log.d(TAG, "please use RootView as id of your root layout");
            return;
        }
        
        if (view.getBackground() != null)
        {
            // Clearing the callback detaches the drawable from the view before the background is
            // removed.
            view.getBackground().setCallback(null);
            view.setBackgroundDrawable(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        // Other groups are walked depth-first, then their children are removed.
        if (view instanceof ViewGroup && !(view instanceof AdapterView<?>))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * OfferMapItemView uses this to read the screen width for its recentering shift.
     */
    public BonsPlansBase getBonsPlansBase()
    {
        return m_bonsPlansBase;
    }

    /*
     * BonsPlansBaseDelegate
     */

    @Override
    public int layoutIdForSubView()
    {
        // This layout holds the map view and mood controls that subViewIsInflated looks up.
        return R.layout.bonsplans_map;
    }

    @Override
    public String titleBarTitle()
    {
        return null;
    }

    @Override
    public boolean searchBarIsAvailable()
    {
        return false;
    }

    @Override
    public boolean titleBarIsAvailable()
    {
        return false;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public TabGroupActivity getTabGroupActivity() {
        // The activity must run inside a TabGroupActivity; any other parent makes this cast throw
        // ClassCastException.
        return (TabGroupActivity) this.getParent();
    }
    
    @Override
    public void subViewIsInflated(View subView)
    {
        // The stored map view is used by offersDidQuickReload and onLocationChanged, so this
        // callback must run before either of them.
        m_mapView = (MapView)subView.findViewById(R.id.bonsPlansMap_mapView);

        // The mood button and the change-mood label share this listener, which pushes
        // HumeurActivity into the tab group.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                TabGroupActivity tabGroupActivity = (TabGroupActivity) BonsPlansMapActivity.this.getParent();

                Intent intent = new Intent(tabGroupActivity, HumeurActivity.class);
                tabGroupActivity.startChildActivity("HumeurActivity", intent);
            }
        };
        
        // The mood is looked up by the profile's current filter and supplies both the button image
        // and the label text.
        TMP_Mood mood = TMP_Mood.getMoods().get(
                TMP_MyProfile.getInstance().getFilter());
        
        Button btnHumeurs = (Button) subView
                .findViewById(R.id.bonsPlansMap_changeMoodButton);
        btnHumeurs.setBackgroundResource(mood.small_image_resid);
        btnHumeurs.setOnClickListener(clickListener);

        TextView txtMoodName = (TextView) subView.findViewById(R.id.bonsPlansMap_moodLabel);
        txtMoodName.setText(mood.name);

        TextView moreMoodButton = (TextView) subView.findViewById(R.id.bonsPlansMap_changeMoodLabel);
        // The label text comes from BonsPlansBase's lm, looked up by a numeric key.
        moreMoodButton.setText(m_bonsPlansBase.lm.getText(375));
        moreMoodButton.setOnClickListener(clickListener);
        moreMoodButton.setClickable(true);
    }
    
    @Override
    public void setupMoreOptionsCustomButton(Button button)
    {
        // The map screen has no extra option button.
        button.setVisibility(View.GONE);
    }

    /*
     * BonsPlansBaseDelegate - Searching
     */

    @Override
    public void search(String search)
    {
    }

    @Override
    public void searchTextDidChange(String searchText)
    {
    }

    /*
     * bonsPlansBaseDelegate - Offers
     */

    @Override
    public void offersWillReload()
    {
        // The dialog is built on the parent because this activity runs as a tab group child. It
        // cannot be cancelled, so it stays up until offersDidReload.
        m_progressDialog = new ProgressDialog(this.getParent());
        m_progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO(m_bonsPlansBase.lm.getText(227)));
        m_progressDialog.setCancelable(false);
        m_progressDialog.show();
    }

    @Override
    public void offersDidReload()
    {
        m_progressDialog.dismiss();

        // A full reload ends with the same marker rebuild as a quick reload.
        offersDidQuickReload();
    }

    @Override
    public void offersDidQuickReload()
    {
        // On enleve les anciens marqueurs
        for (OfferMapItemView offerMapItemView : m_offersViewAddedToMap)
        { m_mapView.removeView(offerMapItemView); }
        // Old markers are removed and forgotten before new ones are added, so repeated reloads do
        // not stack markers.
        m_offersViewAddedToMap.clear();

        // The minimum starts at the largest possible values and the maximum at the smallest, so
        // the first offer sets both corners of the bounding box.
        Coordinates minCoords = new Coordinates(180.0, 90.0);
        Coordinates maxCoords = new Coordinates(-180.0, -90.0);

        for (TMP_Offer offer : TMP_WebService_Manager.getInstance().offers)        // Pour toutes les offres
        {
            // Position en degres
            final Coordinates   here = new Coordinates(offer.getLongitude(), offer.getLatitute());
            final GeoPoint      geopoint = here.toGeoPoint();

            // The marker is built with this activity as its context, so its click handlers can
            // reach getBonsPlansBase and the tab group parent.
            final OfferMapItemView  offerMapItemView = new OfferMapItemView(this, offer);
            m_offersViewAddedToMap.add(offerMapItemView);

            MapView.LayoutParams params = new MapView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, geopoint, MapView.LayoutParams.BOTTOM);
            // MODE_MAP positions the view by the geopoint so it moves with the map, and BOTTOM
            // alignment puts the view's bottom edge at the offer.
            params.mode = MapView.LayoutParams.MODE_MAP;

            m_mapView.addView(offerMapItemView, params);

            if (here.latitude < minCoords.latitude) minCoords.latitude = here.latitude;
            if (here.latitude > maxCoords.latitude) maxCoords.latitude = here.latitude;

            if (here.longitude < minCoords.longitude) minCoords.longitude = here.longitude;
            if (here.longitude > maxCoords.longitude) maxCoords.longitude = here.longitude;
        }

        // Auto-center (fixer le centre et la distance qui doit etre visible)
        final Coordinates   centerPoint = new Coordinates((maxCoords.longitude+minCoords.longitude)/2, (maxCoords.latitude+minCoords.latitude)/2);
        // The center is the midpoint of the box and the span is its extent. For offers at
        // longitudes 2.30 and 2.40 and latitudes 48.80 and 48.90, the center is (2.35, 48.85) and
        // the span is 0.10 by 0.10 degrees.
        final Coordinates   spanPoint = new Coordinates(maxCoords.longitude-minCoords.longitude, maxCoords.latitude-minCoords.latitude);

        final GeoPoint  centerGeoPoint = centerPoint.toGeoPoint();
        // The span goes through toGeoPoint so that zoomToSpan receives its extents in GeoPoint's
        // E6 units.
        final GeoPoint  spanGeoPoint = spanPoint.toGeoPoint();

        final MapController mapController = m_mapView.getController();

        mapController.setCenter(centerGeoPoint);
        mapController.zoomToSpan(spanGeoPoint.getLatitudeE6(), spanGeoPoint.getLongitudeE6());
        m_mapView.invalidate();
    }

    /*
     * LocationListener
     */

    @Override
    public void onLocationChanged(Location location)
    {
        List<Overlay>           mapOverlays = m_mapView.getOverlays();

        // All overlays are dropped on each fix, so only the newest user marker remains.
        mapOverlays.clear();

        MapOverlay              overlay = new MapOverlay();

        mapOverlays.add(overlay);

        final TMP_MyProfile myP = TMP_MyProfile.getInstance();

        // GeoPoint takes microdegrees, so degrees are multiplied by 1000000 and truncated; a
        // latitude of 48.8566 becomes 48856600.
        final GeoPoint  userPoint = new GeoPoint((int)(location.getLatitude()*1000000), (int)(location.getLongitude()*1000000));
        // The marker shows the profile's photo and name.
        overlay.addItem(new MapItem(userPoint, myP.getPhotoBitmap(), myP.getName()));

        m_mapView.invalidate();
    }

    /*
     * - (void)onStatusChanged(String provider, int status, Bundle extras)
     * - (void)onProviderEnabled(String provider)
     * - (void)onProviderDisabled(String provider)
     */

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this map.
        return false;
    }

	@Override
	public boolean helpManagerHelpCanDisplay(HelpManager helpManager) {
		// Help may always be shown on this screen.
		return true;
	}

	@Override
	public String helpManagerGetClassName(HelpManager helpManager) {
		// The help manager identifies the screen by the runtime class's simple name.
		return this.getClass().getSimpleName();
	}
}
