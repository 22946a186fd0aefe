/*
 * Shows a map with two markers, the user and a destination, then fills in the walking route and
 * distance. onCreate reads the destination's title, coordinates, image and address from the
 * launching intent. It builds one MapOverlay holding a marker for the user's own profile and one
 * for the destination. A background thread then fetches directions as JSON and collects the route
 * points, the bounding box and the distance text. That result goes back to the UI thread, which
 * sets the distance label, centres and zooms the map, and passes the points to the overlay.
 */
package com.lornevio.tellmeplus.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.utils.Coordinates;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class MapActivity extends com.google.android.maps.MapActivity {

	private static String TAG = "MapActivity";

	private MapOverlay mMapOverlay;
	private MapView mMapView;
	private TextView mTitleTextView;
	private TextView mDistanceTextView;
	private TextView mAddressTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// récupère les informations du TF+A
		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras with these keys. Coordinates takes longitude first and then
		// latitude, the same order centerPoint and spanPoint use below.
		final String destTitle = bundle.getString("title");
		final Coordinates destCoords = new Coordinates(
				bundle.getDouble("longitude"), bundle.getDouble("latitude"));
		Bitmap destImage = TMP_CacheManager.getInstance().getBitmapFromUrl(
				bundle.getString("image"),
				TMP_CacheManager.cacheContext.CONTEXT_FORCE_ASYNCHRONE_DOWNLOAD_IF_NOT_IN_CACHE,
				0);
		String destAddress = bundle.getString("address");

		// initialisation des données de la carte
		this.setContentView(R.layout.map);

		mTitleTextView = (TextView) findViewById(R.id.map_titleTextView);
		mTitleTextView.setText(destTitle);

		mDistanceTextView = (TextView) findViewById(R.id.map_distanceTextView);
		// Left blank until the route thread posts the distance text from the first leg.
		mDistanceTextView.setText("");

		mAddressTextView = (TextView) findViewById(R.id.map_addressTextView);
		mAddressTextView.setText(destAddress);

		mMapView = (MapView) findViewById(R.id.map_mapView);
		mMapView.setBuiltInZoomControls(true);

		// récupère les informations de l'utilisateur
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		// The user's position is read once here, so the route origin and the bounding-box seed are
		// this snapshot.
		final Coordinates userCoordinates = myProfile.getCoordinates();
		final GeoPoint userGeoPoint = userCoordinates.toGeoPoint();

		// initialisation des marqueurs
		MapItem userItem = new MapItem(userGeoPoint,
				myProfile.getPhotoBitmap(), myProfile.getName());
		MapItem destItem = new MapItem(destCoords.toGeoPoint(), destImage,
				destTitle);

		mMapOverlay = new MapOverlay();

		mMapOverlay.addItem(userItem);
		mMapOverlay.addItem(destItem);

		// Adding the overlay and invalidating the view draws both markers at once, before any
		// route exists.
		List<Overlay> mapOverlays = mMapView.getOverlays();
		mapOverlays.add(mMapOverlay);
		mMapView.invalidate();

		// The network request and JSON parsing run off the UI thread, and only the final view
		// updates are posted back.
		new Thread() {
			public void run() {

				Log.i(TAG, "Lancement du thread pour récupérer le trajet");

				String userCoordLatString = Double
						.toString(userCoordinates.latitude);
				String userCoordLongString = Double
						.toString(userCoordinates.longitude);
				String destCoordLatString = Double
						.toString(destCoords.latitude);
				String destCoordLongString = Double
						.toString(destCoords.longitude);
				Log.i(TAG,
						String.format("Origine : {%s, %s}",
								userCoordLatString, userCoordLongString));
				Log.i(TAG, String.format("Destination : {%s, %s}",
						destCoordLatString, destCoordLongString));

				// Construit l'URL de requête à la Google Maps API
				final String url = String
						.format(System.getProperty("tellmeplus.directions", "http://maps.googleapis.com/maps/api/directions/json") + "?origin=%s,%s&destination=%s,%s&mode=walking&sensor=false",

						Double.toString(userCoordinates.latitude), Double
								.toString(userCoordinates.longitude), Double
								.toString(destCoords.latitude), Double
								.toString(destCoords.longitude));
				Log.i(TAG, String.format("Google Maps API url : %s", url));

				try {
					URLConnection conn = new URL(url).openConnection();
					InputStream inputStream = conn.getInputStream();

					// Lance la recherche
					JsonFactory jsonFactory = new JsonFactory();
					JsonParser jsonParser = jsonFactory
							.createJsonParser(inputStream);
					JsonNode responseJson;
					try {
						// The whole response is read into a tree first, and the finally block
						// closes the stream even when parsing throws.
						responseJson = (new ObjectMapper()).readTree(jsonParser);
					} finally {
						inputStream.close();
					}

					JsonNode routesJson = responseJson.path("routes");
					JsonNode legsJson = null;
					// Uses the first route that has a legs field, and the loop stops there.
					for (JsonNode routeJson : routesJson) {
						legsJson = routeJson.path("legs");
						if (!legsJson.isMissingNode())
							break;
					}
					// With no routes or no legs, the thread logs and stops, leaving the distance
					// blank and no road drawn.
					if (legsJson == null || legsJson.isMissingNode()) {
						Log.e(TAG, "les legs n'ont pas étés trouvés");
						return;
					}

					JsonNode stepsJson = null;
					String distance = "";
					// The distance text comes from the same leg whose steps are drawn, the first
					// one that has steps.
					for (JsonNode legJson : legsJson) {
						stepsJson = legJson.path("steps");
						if (!stepsJson.isMissingNode()) {
							JsonNode distanceJson = legJson.path("distance");
							distance = distanceJson.path("text")
									.getValueAsText();
							break;
						}
					}
					if (stepsJson == null || stepsJson.isMissingNode()) {
						Log.e(TAG, "les steps n'ont pas étés trouvés");
						return;
					}

					// on calcul les coordonnées "gps" minimales et les
					// coordonnées "gps" maximales pour avoir le rectangle qui
					// englobe tout l'itinéraire, depuis l'utilisateur
					final Coordinates minCoords = new Coordinates(userCoordinates);
					final Coordinates maxCoords = new Coordinates(userCoordinates);

					final String distanceFinal = distance;

					final LinkedList<GeoPoint> points = new LinkedList<GeoPoint>();

					// The polyline starts at the user, and each step adds its end point, so N
					// steps give N+1 points and N segments.
					points.add(userGeoPoint);

					for (JsonNode stepJson : stepsJson) {
						JsonNode pointJson = stepJson.path("end_location");
						double pointLatitude = pointJson.path("lat")
								.getValueAsDouble();
						double pointLongitude = pointJson.path("lng")
								.getValueAsDouble();

						// Converts degrees to integer micro-degrees, cutting off toward zero: a
						// latitude of 48.8566 becomes 48856600.
						int pointLatitudeE6 = (int) (pointLatitude * 1e6);
						int pointLongitudeE6 = (int) (pointLongitude * 1e6);
						GeoPoint geopoint = new GeoPoint(pointLatitudeE6,
								pointLongitudeE6);

						points.add(geopoint);

						if (pointLatitude < minCoords.latitude) {
							minCoords.latitude = pointLatitude;
						}
						if (pointLatitude > maxCoords.latitude) {
							maxCoords.latitude = pointLatitude;
						}
						if (pointLongitude < minCoords.longitude) {
							minCoords.longitude = pointLongitude;
						}
						if (pointLongitude > maxCoords.longitude) {
							maxCoords.longitude = pointLongitude;
						}
					}

					// Example: user at (48.85, 2.35) and one step ending at (48.87, 2.30) give min
					// (48.85, 2.30) and max (48.87, 2.35). That makes centre (48.86, 2.325) and
					// span (0.02 lat, 0.05 lng).
					final Coordinates centerPoint = new Coordinates(
							(maxCoords.longitude + minCoords.longitude) / 2.0,
							(maxCoords.latitude + minCoords.latitude) / 2.0);
					final Coordinates spanPoint = new Coordinates(
							maxCoords.longitude - minCoords.longitude,
							maxCoords.latitude - minCoords.latitude);

					final GeoPoint centerGeoPoint = centerPoint.toGeoPoint();
					final GeoPoint spanGeoPoint = spanPoint.toGeoPoint();

					// Ajout de l'itinéraire avec des GeoPoints
					MapActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Log.i(TAG,
									"Récupération terminée, affichage du trajet");

							MapActivity.this.mDistanceTextView
									.setText(distanceFinal);

							MapController mapController = mMapView
									.getController();

							mapController.setCenter(centerGeoPoint);
							// zoomToSpan takes the latitude span first and then the longitude
							// span, both in micro-degrees.
							mapController.zoomToSpan(spanGeoPoint
									.getLatitudeE6(),
									spanGeoPoint.getLongitudeE6());

							// The overlay keeps this list and draws it the next time the map
							// redraws.
							mMapOverlay.setRoad(points);
						}
					});

				} catch (Exception e) {
					// Any failure (network, parsing, missing fields) ends up here, and the map
					// keeps only the two markers.
					e.printStackTrace();
					Log.e(TAG,
							"un problème est survenu lors de la recherche de l'itinéraire");
				}
			}
		}.start();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
