/*
 * Lets the user choose the city used by the offers or captures screens of its parent tab group.
 * The first location fix is geocoded to a country, and that country's city offers are fetched on a
 * worker thread and shown in a filterable list. Choosing a country in a spinner dialog reruns the
 * same fetch. Tapping a city makes it a time-and-space-travel target in the shared profile, while
 * the geolocation button resets the profile to the device position; both invalidate cached offers
 * and return to the previous screen.
 */
package com.lornevio.tellmeplus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.AD_SpinnerDialog;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.adapters.CitiesAdapter;
import com.lornevio.tellmeplus.dataClass.City;
import com.lornevio.tellmeplus.dataClass.Country;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.GeoCodeManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.Coordinates;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;

public class ChangeCityActivity extends TMPActivity implements View.OnClickListener, LocationListener, AdapterView.OnItemClickListener, TextWatcher
{
	protected TopBar topBar;
	protected TitleBar titleBar;
    /**
     * onCreate sets at most one of these two from the parent's type; later branches test them to
     * decide what to refresh.
     */
    private CapturesGroup capt_group;
    private BonsPlansGroup bp_group;
    public LocationManager locationManager;
    public Coordinates currentCoord;
    /**
     * Latest city response, written by the worker thread and, being static, shared by all
     * instances.
     */
    public static JsonNode cityCached = null;

    /**
     * Set by geocoding or by the country dialog; still null if geocoding throws before any country
     * is picked.
     */
    private String currentCountry;

    private ListView citiesListView;
    private CitiesAdapter cityAdapter;
    
    private EditText filterEditText;

    public static ArrayList<Country> staticCountries;
    public static Date staticCitiesDate;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.changecity);
        topBar = (TopBar)findViewById(R.id.topBar);
        titleBar = (TitleBar)findViewById(R.id.titleBar);
        citiesListView = (ListView)findViewById(R.id.changeCity_capturesListView);
        
        titleBar.setTitle(lm.getText(40));
		ImageButton rightButton = topBar.enableRightImageButton();
		rightButton.setOnClickListener(this);
		// The geolocation button stays disabled with the inactive icon until onLocationChanged has
		// a position to offer.
		rightButton.setImageResource(R.drawable.bt_geoloc_inactiv);
		rightButton.setEnabled(false);
	
		Button leftButton = topBar.enableLeftButton();
		leftButton.setOnClickListener(this);
		leftButton.setText(lm.getText(377));
		leftButton.setEnabled(true);
        try
        {
        	// A ClassCastException on the BonsPlansGroup cast means the parent is the captures
        	// group, which also changes the title.
        	bp_group = ((BonsPlansGroup)getParent());
        	capt_group = null;
        	topBar.setTitle(lm.getText("220"));
        }
        catch (ClassCastException e)
        {
        	capt_group = ((CapturesGroup)getParent());
        	bp_group = null;
        	topBar.setTitle(lm.getText("221"));
        }

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both providers may be registered with a 2000 ms and 10 m minimum; the first fix wins,
		// because onLocationChanged then removes this listener from all of them.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
		{
			Log.d("TellMePlus", "GPS ENABLED");
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
			}
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
		}
		
	    filterEditText = (EditText)findViewById(R.id.changeCity_EditText);
	    filterEditText.setHint(lm.getText("234"));
	    filterEditText.addTextChangedListener(this);
	    currentCoord = new Coordinates();
		cityAdapter = null;
	
		// reloadCities hides this once a location fix or a country pick has led to a city fetch.
		displayLoadingScreenWithMessage(lm.getText("229"));

    }

    /**
     * The network call runs on a new thread and the result goes to reloadCities on the UI thread,
     * because the list views may only be touched there.
     */
    public void QueryCitiesFromWSAndReload()
    {
    	new Thread(new Runnable() 
		{
			public void run() 
			{
				cityCached = ws.TPGetCityOffers(currentCountry);
	        
				runOnUiThread(new Runnable() 
		         {
		 			public void run()
		 			{
		 				reloadCities(cityCached);
		 			}
		     	});
				
			}
		}).start();
    }
    @Override
    public void onLocationChanged(Location l) 
	{
		Log.i("onLocationChanged", "loc : " + l);
	
    	currentCoord.latitude = l.getLatitude();
		currentCoord.longitude = l.getLongitude();
	
		// Updates stop after the first fix, so later fixes cannot start another geocode and fetch.
		locationManager.removeUpdates(ChangeCityActivity.this);
		ImageButton rightButton = topBar.enableRightImageButton();
		rightButton.setImageResource(R.drawable.bt_geoloc);
		rightButton.setEnabled(true);
		
		new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					// Geocoding runs off the UI thread. After a failure the cities are asked
					// without a country, which also closes the loading screen.
					currentCountry = GeoCodeManager.GetCountryFromLatLng(currentCoord.latitude, currentCoord.longitude);
					QueryCitiesFromWSAndReload();
				}
				catch( Exception e )
				{
					String msg = e.getMessage();
					TellMePlusApplication.trackEvent("TellMePlus Android", "Exception", msg, 1);
					QueryCitiesFromWSAndReload();
				}
			}
		}).start();
	}

    /**
     * Builds a new CitiesAdapter on each call, and onItemClick ignores clicks unless the list
     * holds this instance. An empty array passes the error test, since path(0) on it gives a
     * missing node, and it yields an empty list with no alert.
     */
    protected void reloadCities(JsonNode response) 
    {
    	hideLoadingScreen();
    	{
    		// No response, or a CODE field on the first element, marks an error. The list then stays
    		// empty and an alert is shown.
    		JsonNode code = response == null ? null : response.path(0).path("CODE");
			Country pays = new Country(currentCountry);
			ArrayList<String> listCities = new ArrayList<String>();
				if (code != null && code.isMissingNode())
        		{
		    		for (JsonNode node : response) 
		    		{
		    			Coordinates coord = new Coordinates();
		    			coord.latitude = node.path("LATITUDE").getValueAsDouble();
		    			coord.longitude = node.path("LONGITUDE").getValueAsDouble();
		    			// Names are upper-cased with the device locale before they are listed.
		    			pays.AddCity(new City(node.path("NAME").getTextValue().toUpperCase(Locale.getDefault()), coord));
		    			listCities.add(node.path("NAME").getTextValue().toUpperCase(Locale.getDefault()));
		    		}
        		}
        		else
        		{
        			new AD_AlertView("TellMePlus", lm.getText(368),getParent());
        		}
    	
    		cityAdapter = new CitiesAdapter(this);
			citiesListView.setAdapter(null);
			
			cityAdapter.setCities(pays.cities);
			citiesListView.setAdapter(cityAdapter);
			cityAdapter.notifyDataSetChanged();
			citiesListView.setOnItemClickListener(this);
    	}
    }
    
	@Override
	protected void onDestroy()
	{
		// If no fix ever arrived the listener is still registered, so it is removed here.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onProviderDisabled(String arg0) { }
	
	@Override
	public void onProviderEnabled(String arg0) { }
	
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) { }
	
    @Override
	public void onClick(View v) 
	{
    	// Geolocation button: time travel is turned off and currentCoord is stored; note that
    	// setCoordinates takes longitude first.
    	if (v == topBar.getRightImageButton())
    	{
    		// changed city
    		displayLoadingScreenWithMessage(lm.getText(266));
    		
    		// force reset timetravel
        	TMP_MyProfile profile = TMP_MyProfile.getInstance();
        	profile.setNOTimeAndSpaceTravel();
        	profile.setCoordinates(currentCoord.longitude, currentCoord.latitude);

        	// get city name
			new Thread(new Runnable() 
			{
				public void run() 
				{
					// The city name only feeds the tracking event; tracking failures are swallowed
					// so the return to the previous screen still happens.
					final String city = GeoCodeManager.GetCityName(currentCoord.latitude, currentCoord.longitude, true);
					try 
					{
						TellMePlusApplication.trackEvent("TellMePlus Android", "Change City " + city, "Change City " + city, 1);
					}
					catch (Exception e)
					{
						
					}
	 
					runOnUiThread(new Runnable() 
					{
			            public void run() 
			            {
		   		            hideLoadingScreen();
		 
							// invalidate offers!
			    			ws.InvalidateOffers();

			    			TMP_MyProfile.getInstance().bCityJustChanged = true ;
			    			
							// Only the captures group also refetches nearby data and drops cached
							// captures.
							if(capt_group != null)
							{
			    				ws.TPGetNewAround();
			    				ws.InvalidateCaptures();
							}
							
			    			TabGroupActivity tb = (TabGroupActivity) getParent(); 
			    			tb.GoBack();
						}
		         	});
				}
			}).start();
    	}
    	if (v == topBar.getLeftButton())
    	{
    		// Kept in a field because SetCountries fills its spinner and onSpinnerDialogPressed
    		// reads and dismisses it.
    		changeCountryDialog = new AD_SpinnerDialog(getParent(), this);
    		changeCountryDialog.show();
    		displayLoadingScreenWithMessage("Chargement");
			new Thread(new Runnable() 
			{
				public void run() 
				{
					final JsonNode node = ws.TPGetCountryOffers();
					
					runOnUiThread(new Runnable() 
					{
			            public void run() 
			            {
			            	hideLoadingScreen();
			            	SetCountries(node);
						}
		         	});
				}
			}).start();
    		
    	}
	}
    /**
     * Preselects currentCountry in the dialog's spinner: for ["France", "Spain"] and "Spain" the
     * index is 1, while a null or unlisted country gives 0. changeCountryDialog must still be set,
     * since it is dereferenced here.
     */
    protected void SetCountries(JsonNode node) 
    {
		List<String> countries = new ArrayList<String>();
		for (JsonNode countryNode : node) 
		{
			countries.add(countryNode.path("NAME").getTextValue());
		}
		
		int current_sel = 0;
		for (int i =0; i < countries.size(); i++)
		{
			if (currentCountry != null && currentCountry.equals(countries.get(i)))
			{
				current_sel = i;
				break;
			}
		}
		spinneradapter lAdapter = new spinneradapter(getParent(), android.R.layout.simple_spinner_item, countries);
		lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		changeCountryDialog.getSpinner().setAdapter(lAdapter);
		changeCountryDialog.getSpinner().setSelection(current_sel);
		lAdapter.notifyDataSetChanged();

	}
    /**
     * Its first getView call returns an empty ImageView instead of the item text, so the closed
     * spinner starts blank; later calls and the drop-down rows show normal text views.
     */
    public class spinneradapter extends ArrayAdapter<String> 
    {
    	boolean firsttime = true;
    	private Context m_cContext;

    	public spinneradapter(Context context, int textViewResourceId,List<String> objects) 
    	{
    		super(context, textViewResourceId, objects);
    		m_cContext = context;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		View view;
    		if (firsttime)
    		{
    			firsttime = false;
    			view = new ImageView(m_cContext);
    		}
    		else
    			view = super.getView(position, convertView, parent);
    		return view;
    	}
    }
    
	private AD_SpinnerDialog changeCountryDialog;

    /**
     * With an empty country list getSelectedItem returns null and toString throws; otherwise the
     * choice becomes currentCountry and the cities reload for it.
     */
    public void onSpinnerDialogPressed() 
    {
    	String selectedCountry = changeCountryDialog.getSpinner().getSelectedItem().toString();
		Log.i(TAG , "selected Country : " + selectedCountry); 
    	
    	currentCountry = selectedCountry;
    	changeCountryDialog.dismiss();
    	changeCountryDialog = null;

    	displayLoadingScreenWithMessage(lm.getText("229"));
    	QueryCitiesFromWSAndReload();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		// Clicks count only while the list holds the current cityAdapter.
		if (citiesListView.getAdapter() == cityAdapter)
		{
			// change city
			City c = (City)cityAdapter.getItem(position);

			// The picked city becomes the time-and-space-travel target, and cached offers are
			// invalidated before nearby data is refetched.
			TMP_MyProfile.getInstance().setTimeAndSpaceTraval(c.location); 
			TMP_MyProfile.getInstance().setCity(c.name);
			TMP_WebService_Manager.getInstance().InvalidateOffers();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
			// Both groups refetch nearby data off the UI thread and then go back; the captures
			// group also drops captures and flags the change. With neither group set, the profile
			// changes but the screen stays.
			if (bp_group != null)
			{
				displayLoadingScreenWithMessage(lm.getText(297));
				new Thread(new Runnable() 
				{
					public void run() 
					{
						TMP_WebService_Manager.getInstance().TPGetNewAround();
						
						runOnUiThread(new Runnable() 
				        {
				            public void run() 
				            {
				            	hideLoadingScreen();
				            	
				            	TabGroupActivity tb = (TabGroupActivity) getParent(); 
				     			tb.GoBack();
							}
			         	});
					}
				}).start();
			}
			else 
			if (capt_group != null)
			{
				displayLoadingScreenWithMessage(lm.getText(232));
				new Thread(new Runnable() 
				{
					public void run() 
					{
						TMP_WebService_Manager.getInstance().TPGetNewAround();
						ws.InvalidateCaptures();

						runOnUiThread(new Runnable() 
				        {
				            public void run() 
				            {
				            	hideLoadingScreen();
				            	
				            	TMP_MyProfile.getInstance().bCityJustChanged = true;
				            	
				            	TabGroupActivity tb = (TabGroupActivity) getParent(); 
				     			tb.GoBack();
							}
			         	});
					}
				}).start();
			}
				
		}
	}
	
	@Override
	public void afterTextChanged(Editable arg0)
	{
		// effectue le filtre
		String filter = filterEditText.getText().toString();
		// cityAdapter is null until the first reloadCities, so typing before the list loads
		// filters nothing.
		if (cityAdapter != null)
		{
			cityAdapter.filter(filter);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
