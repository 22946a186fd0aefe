/*
 * Reverse-geocodes a latitude and longitude over HTTP: one JSON service gives the country and
 * another gives the city. Each base URL can be replaced through a system property. Both methods
 * format the coordinates with a dot decimal, read the whole body through convertStreamToString,
 * parse it into a Jackson tree and pick one field. Failures mostly fall back to a default:
 * "France" for the country, an empty string or a localized text for the city. GetCityName can also
 * write the city into the profile.
 */
package com.lornevio.tellmeplus.managers;

import android.util.Log;

import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class GeoCodeManager {

	public static String GetCountryFromLatLng(double lat, double lng) {
		// Returned when the connection cannot open, Results is absent or parsing throws.
		String RegCountry = "France";
		// "%f" gives six decimals, so 48.8566 becomes "48.856600". Locale.US already uses a dot,
		// and the replace also covers any comma.
		String s_lat = String.format(Locale.US, "%f", lat);
		s_lat = s_lat.replace(",", ".");
		String s_lng = String.format(Locale.US, "%f", lng);
		s_lng = s_lng.replace(",", ".");

		// Query carries latitude, longitude and the current locale string from the localisation
		// manager.
		String url = String
				.format(System.getProperty("tellmeplus.geocoder.yahoo", "http://where.yahooapis.com/geocode") + "?q=%s,+%s&gflags=R&flags=J&appid=YOUR_YAHOO_APP_ID&locale=%s",
						s_lat, s_lng,
						TMP_LocalisationManager.getInstance().getSLocale());
		
		URLConnection u = null;
		InputStream in = null;
		try {
			u = new URL(url).openConnection();
		} catch (MalformedURLException e) {
			Log.v("ERROR", "MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			e.printStackTrace();
			return RegCountry;
		}

		try {
			in = u.getInputStream();
			String ret = null;
			ret = convertStreamToString(in);
			Log.i("GeoCodeManager", "response : " + ret);
			JsonFactory jsf = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper();

			StringReader sr = new StringReader(ret);
			JsonParser jp = jsf.createJsonParser(sr);
			JsonNode actualObj = mapper.readTree(jp);

			// path never returns null; absent keys give a missing node, which is tested here.
			JsonNode resultsNode = actualObj.path("ResultSet").path("Results");
			if (resultsNode.isMissingNode()) {
				Log.i("GeoCodeManager", "Results node missing, returning france");
				return RegCountry;
			}
			// Only the first result's country is used.
			RegCountry = resultsNode.path(0).path("country").getTextValue();
			Log.i("GeoCodeManager", "country name found , returning " + RegCountry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RegCountry;
	}

	public static String GetCityName(double lat, double lng,
			boolean bUpdateInMyProfile) {
		// Returned after any exception and when no address component matches.
		String EMPTY_CITY = "";
		String s_lat = String.format(Locale.US, "%f", lat);
		s_lat = s_lat.replace(",", ".");
		String s_lng = String.format(Locale.US, "%f", lng);
		s_lng = s_lng.replace(",", ".");
		String url = String
				.format(System.getProperty("tellmeplus.geocoder.google", "http://maps.google.com/maps/api/geocode/json") + "?sensor=false&latlng=%s,%s",
						s_lat, s_lng);
		URLConnection u = null;
		InputStream in = null;
		String ret = null;
		try {
			u = new URL(url).openConnection();

		} catch (MalformedURLException e) {
			Log.v("ERROR", "MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in = u.getInputStream();
			ret = convertStreamToString(in);
			JsonFactory jsf = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper();

			StringReader sr = new StringReader(ret);

			JsonParser jp = jsf.createJsonParser(sr);
			JsonNode rootNode = mapper.readTree(jp);
			JsonNode status = rootNode.path("status");
			// Either status returns localized text 341 instead of a city, without touching the
			// profile.
			if (status != null && ("ZERO_RESULTS".equals(status.getTextValue())
					|| "OVER_QUERY_LIMIT".equals(status.getTextValue())))
			{
				ret = TMP_LocalisationManager.getInstance().getText(341);
				return ret;
			}

			// Reset after the status check so ret no longer holds the raw response body.
			ret = EMPTY_CITY;
			rootNode = rootNode.path("results");
			rootNode = rootNode.path(0);

			// Scans the first result's components. Each one whose types start with "locality" then
			// "political" sets ret, so when several match, the last one wins.
			for (JsonNode jsonNode : rootNode.path("address_components")) {
				JsonNode types = jsonNode.path("types");
				String type0 = types.path(0).getTextValue();
				// A component with no types gives a null type0; the call on it throws, and the
				// method returns the empty string.
				if (type0.equals("locality")
						&& types.path(1).getTextValue().equals("political")) {
					ret = jsonNode.path("short_name").getTextValue();
					Log.i("cityName", "we are in : " + ret);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return EMPTY_CITY;
		}
		
		// Runs only on the normal path, so the profile can receive an empty string when no
		// locality matched.
		if (bUpdateInMyProfile)
		{
			TMP_MyProfile.getInstance().setCity(ret);
		}
		
		return ret;
	}

	/**
	 * Reads UTF-8 line by line and appends "\n" to each line, so the text always ends with a
	 * newline. A read error is printed and the part read so far is returned. The stream is closed
	 * in every case.
	 */
	private static String convertStreamToString(InputStream is)
			throws UnsupportedEncodingException {
		Log.i("GetCityName", "GetCityName2");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
