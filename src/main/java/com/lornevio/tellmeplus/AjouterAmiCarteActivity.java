/*
 * Map of nearby users for the add-friend flow. onCreate attaches one MapOverlay to the MapView and
 * calls reloadTfansArround. That method fetches the list on a background thread, passes each photo
 * URL to the bitmap cache on the UI thread, then hands the list to reloadTfansArroundHandler to
 * rebuild the markers and fit the map around them. Tapping a marker asks for confirmation, sends a
 * friend request for that user's login with position sharing on, shows the server's answer, and
 * refetches the map when the user presses Ok. All view and overlay changes happen on the UI
 * thread.
 */
package com.lornevio.tellmeplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.dataClass.TMP_TfanAround;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.map.MapItem;
import com.lornevio.tellmeplus.map.MapOverlay;
import com.lornevio.tellmeplus.map.TfanMapItem;
import com.lornevio.tellmeplus.utils.Coordinates;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class AjouterAmiCarteActivity extends MapActivity
							  		 implements MapItem.OnClickListener {
	private static final String TAG = "AjouterAmiCarteActivity";
	
	// GUI
	private MapView mMapView;
	/**
	 * This overlay is created once in onCreate; each reload clears and refills its items instead
	 * of adding another overlay.
	 */
	private MapOverlay mMapOverlay;
	
	// Data
	private ArrayList<TMP_TfanAround> mTfansArround = new ArrayList<TMP_TfanAround>();
	
	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		
		// Set ContentView
		setContentView(R.layout.ajouter_ami_carte);
		
		// Init MapView
		mMapView = (MapView) findViewById(R.id.addFriendMap_mapView);
		mMapView.setBuiltInZoomControls(true);

		mMapOverlay = new MapOverlay();

	    List<Overlay> mapOverlays = mMapView.getOverlays();
        mapOverlays.add(mMapOverlay);
	    
	    reloadTfansArround();
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; this screen draws no route.
		return false;
	}
	
	////////////////////////////
	///////// Methods //////////
	////////////////////////////
	
	private void reloadTfansArround() {
		// Create an show alert progress
		final ProgressDialog progressDialog = new ProgressDialog(getParent());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
		progressDialog.setCancelable(false);
		// Because the dialog cannot be cancelled, it stays up until the UI callback dismisses it
		// after the fetch.
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network fetch runs off the UI thread; its result is used only inside
				// runOnUiThread.
				final ArrayList<TMP_TfanAround> tfansArround = TMP_WebService_Manager.getInstance().TPGetTFansAround();
				// Update view in UI Thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// Instanciate Cache bitmap
						TMP_CacheManager bitmapManager = TMP_CacheManager.getInstance();
						for (TMP_TfanAround aTfanArround : tfansArround) {
							// Buffer bitmap
							String photoUrlStr = aTfanArround.getPhoto();
							// The returned bitmap is discarded; the call is made only for its
							// effect on the cache, once per user, before the markers are built.
							bitmapManager.getBitmapFromUrl(photoUrlStr);
						}
						reloadTfansArroundHandler(tfansArround);
					}				
				});
			}
		}).start();
	}
	private void reloadTfansArroundHandler(ArrayList<TMP_TfanAround> tfansArround) {
		// The held list is replaced, and old markers are cleared before new ones are added, so
		// repeated reloads do not stack markers.
		mTfansArround = tfansArround;
		// Clear Overlays
		mMapOverlay.clearItems();
		// With nobody around there are no bounds: the map stays where it is.
		if (mTfansArround.isEmpty()) {
			mMapView.invalidate();
			return;
		}
		TfanMapItem tfanMapItem;
		// Zoom to bounds
		Coordinates minPt = new Coordinates(180.0, 90.0);
		// Both corners start beyond the opposite extreme, so the first user's coordinates replace
		// every field of both.
		Coordinates maxPt = new Coordinates(-180.0, -90.0);
		// Iterate All Tfans
		for (TMP_TfanAround aTfanArround : mTfansArround) {
			// Compute bounds coordinates
			Coordinates aCoordinates = aTfanArround.getCoordinates();
			GeoPoint aItemLoc = aCoordinates.toGeoPoint();
			// Create TMP_MapItem
			tfanMapItem = new TfanMapItem(aItemLoc, aTfanArround);
			// Marker taps come back to onClick below.
			tfanMapItem.setOnClickListener(this);
			// Add it to the overlay list
			mMapOverlay.addItem(tfanMapItem);
			// Min/Max Values for center/zoom map
			if (aCoordinates.latitude < minPt.latitude) minPt.latitude = aCoordinates.latitude;
			if (aCoordinates.latitude > maxPt.latitude) maxPt.latitude = aCoordinates.latitude;
			if (aCoordinates.longitude < minPt.longitude) minPt.longitude = aCoordinates.longitude;
			if (aCoordinates.longitude > maxPt.longitude) maxPt.longitude = aCoordinates.longitude;
		}
		
		// The center is the midpoint of the box and the span is its size. For example, latitudes
		// 45.7 to 48.8 give a center of 47.25 and a span of 3.1 degrees. With a single user, the
		// span is zero and the center is that user's position.
		Coordinates centerPt = new Coordinates((maxPt.longitude + minPt.longitude)/2,
										   (maxPt.latitude + minPt.latitude)/2);
		Coordinates spanPt = new Coordinates(maxPt.longitude - minPt.longitude,
										 maxPt.latitude - minPt.latitude);

		GeoPoint centerGeoPt = centerPt.toGeoPoint();
		GeoPoint spanGeoPt = spanPt.toGeoPoint();
		MapController mapController = mMapView.getController();
		mapController.setCenter(centerGeoPt);
		// zoomToSpan takes the latitude span first and then the longitude span, both in
		// microdegrees, hence the E6 getters.
		mapController.zoomToSpan(spanGeoPt.getLatitudeE6(), spanGeoPt.getLongitudeE6());

		mMapView.invalidate();
	}

	////////////////////////////
	/// MapItem.OnClickList ////
	////////////////////////////
	
	@Override
	public void onClick(MapItem mapItem) {
		// Markers of other types are ignored; only TfanMapItem carries the user data needed below.
		if (mapItem instanceof TfanMapItem == false) return;
		TfanMapItem tfanMapItem = (TfanMapItem) mapItem;
		final TMP_TfanAround tfanArround = tfanMapItem.getTfanArround();
		Log.i(TAG, String.format("%s clicked !", tfanArround.getName()));
		
		// Show share position AlertView
		final TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		// Text 328 is formatted with the tapped user's name. The positive button sends the
		// request.
		AlertDialog.Builder alertDialog = AD_AlertView.createAlert("TellMePlus", 
				lm.getFormattedText(328, new Object[]{tfanArround.getName()}), getParent());
		alertDialog.setPositiveButton(lm.getText(258), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Create an show alert progress
				final ProgressDialog progressDialog = new ProgressDialog(getParent());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
				progressDialog.setCancelable(false);
				progressDialog.show();
				// Threaded WS Request
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The map always asks to share position (true), unlike the login form,
						// where the checkbox decides.
						final JsonNode responseNode = TMP_WebService_Manager.getInstance().TPCreateFriendRequest(tfanArround.getLogin(), true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								JsonNode descNode = responseNode.path("DESC");
								String msg;
								// This uses the same rule as the login form: a missing DESC shows
								// the generic text 321, otherwise the server's text is shown.
								if (descNode.isMissingNode()) {
									msg = lm.getText(321);
								} else {
									msg = descNode.getValueAsText();
								}
								// Show ok alert
								AlertDialog.Builder alertDialog = AD_AlertView.createAlert("TellMePlus", 
										msg, getParent());
								alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Reload Tfan's Annuary
										reloadTfansArround();
									}
								});
								alertDialog.show();
							}			
						});
					}
				}).start();
			}
		});
		// With a null listener, this button only closes the dialog and nothing is sent.
		alertDialog.setNegativeButton(lm.getText(218), null);
		alertDialog.show();
	}

}
