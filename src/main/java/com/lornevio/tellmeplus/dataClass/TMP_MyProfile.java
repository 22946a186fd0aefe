/*
 * Holds the device user's own profile as one shared instance. It adds account, Facebook and
 * preference fields to the parsed server profile, and it tracks the device position as a
 * LocationListener. Creating the instance runs init, which resets session flags and then either
 * sets a fixed emulator position or asks the location providers for one reading; onLocationChanged
 * writes that reading into the inherited coordinates. Login credentials, profile id, temp flag,
 * source and Facebook fields persist in the private "TMP_MyProfile" preferences: storeProfile
 * writes them, getStoredProfile reads them back, and DisconnectAndRecreateTempProfile clears most
 * of them before asking the web service for a new temporary profile.
 */
package com.lornevio.tellmeplus.dataClass;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.adlibrary.ADHelpers;
import com.lornevio.tellmeplus.TellMePlusApplication;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.Coordinates;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.io.StringReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class TMP_MyProfile extends TMP_Profile implements LocationListener {

	/**
	 * Records where the account comes from; storeProfile persists the int value and factory turns
	 * it back into a constant.
	 */
	public enum ProfileSource
	{
		ProfileSourceInternal(0),
		ProfileSourceFacebook(1)
		;
		
		/**
		 * Maps a stored int back to a constant: 1 gives ProfileSourceFacebook, while 0 and every
		 * other value, such as -1 or 7, reach ProfileSourceInternal through the shared default
		 * branch.
		 */
		public static ProfileSource factory(int id)
		{
			ProfileSource s;
			switch(id)
			{
				case 0:
				default:s =  ProfileSourceInternal;break;
				case 1: s = ProfileSourceFacebook;break;
			}
			return s;
		}
		
		private final int value;
		private ProfileSource(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}

		
	} ;
	
	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	static private TMP_MyProfile Instance = null;
	
	public JsonNode fbData = null;
	
	protected int language;
	
	protected String country = "";
	
	protected String city = "";
	/**
	 * init sets this public flag to false; nothing in this class sets it to true.
	 */
	public boolean bCityJustChanged;
	
	public String getCity() {
		return city;
	}

	protected String zip;
	
	protected String udid;
	
	protected int sex = 1;
	
	protected Date birthday;
    
    
    public Coordinates getCoordinatesTS() {
		return coordinatesTS;
	}

    /**
     * A position kept apart from the device position for time-and-space travel; init sets it to
     * (0.0, 0.0) and setTimeAndSpaceTraval replaces it.
     */
    protected Coordinates coordinatesTS;
	
	protected boolean timeAndSpaceTravel;
	
	protected ProfileSource profileSource = ProfileSource.ProfileSourceInternal;
	
	protected int pushtime;
	

    protected boolean logged;
    
    protected boolean loginInProgress;
    
    protected String login;
    
    protected String pass;
    
    protected String facebookid;
    
    protected String facebookpw;
    
    protected boolean tempProfile;
    
    protected boolean validated;
    
    protected int filter;
    
    protected boolean gpsPositionAvaible;
    
    protected Timer GPS_UpdateTimer;
    
    protected Date lastKnowPositionDate;
    
    protected int miles;
    
    protected int range;
    
    
    public Date getBirthday() {
		return birthday;
	}
    
    /**
     * Writes a record with empty credentials, id 0, the temporary flag and the internal source,
     * and sets the stored flag to 0, so a later getStoredProfile returns false. The Facebook keys
     * and the in-memory fields are left as they are. commit finishes the write before the web
     * service call, whose result is returned.
     */
    public boolean DisconnectAndRecreateTempProfile()
    {
    	Context context = TellMePlusApplication.getAppContext();
    	SharedPreferences prefs = context.getSharedPreferences("TMP_MyProfile",
                Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putInt("myprofile_stored", 0);
		edit.putString("myprofile_login", "");
		edit.putString("myprofile_pass", "");
		edit.putInt("myprofile_id", 0);
		edit.putBoolean("myprofile_tempProfile", true);
		edit.putInt("myprofile_profileSource", 0);
		
		
		edit.commit();
		
		return TMP_WebService_Manager.getInstance().CreateTempProfile();
    }
    
    /**
     * Returns false and leaves every field unchanged when the stored flag is 0 or absent.
     * Otherwise it loads the keys storeProfile writes, using "" for missing strings, 0 for the id,
     * false for the temp flag and the internal source for an unknown source value.
     */
    public boolean getStoredProfile()
    {
    	boolean loadedProfile = true;
    	Context context = TellMePlusApplication.getAppContext();
    	SharedPreferences prefs = context.getSharedPreferences("TMP_MyProfile",
                Context.MODE_PRIVATE);
    	
    	int stored = prefs.getInt("myprofile_stored", 0);
    	if (stored == 0)
    	{
    		Log.e(TAG, "we dont have a stored profile");
    		loadedProfile = false;
    	}
    	else
    	{
    		Log.e(TAG, "we have a stored profile");
    		
    		login = prefs.getString("myprofile_login", "");
    		pass = prefs.getString("myprofile_pass", "");
    		profileID = prefs.getInt("myprofile_id", 0);
    		tempProfile = prefs.getBoolean("myprofile_tempProfile", false);
    		profileSource = ProfileSource.factory(prefs.getInt("myprofile_profileSource", 0));
    		facebookid  = prefs.getString("myprofile_facebookid", "");
    		facebookpw  = prefs.getString("myprofile_facebookpw", "");
    		
    	}
    	
    	return loadedProfile;
    }
    
	public String getCountry() {
		return country;
	}
	
	public String getFacebookid() {
		return facebookid;
	}
	
	public String getFacebookpw() {
		return facebookpw;
	}


	public int getFilter() {
		return filter;
	}
	
	public int getLanguage() {
		return language;
	}
	
	/**
	 * Both constructors end in init, so the session flags and coordinates it sets replace any
	 * values the parent constructor gave those fields.
	 */
	protected TMP_MyProfile()
	{
		init();
	}
	
	protected TMP_MyProfile(JsonNode jsonData)
	{
		super(jsonData);
		init();
	}

	/**
	 * The first call builds the instance, which also starts a location request through init; later
	 * calls return the same object.
	 */
	public static TMP_MyProfile getInstance() {
		
		if (Instance == null)
		{
			Instance = new TMP_MyProfile();
		}
		return Instance;
	}
	
	public Date getLastKnowPositionDate() {
		return lastKnowPositionDate;
	}
	
	
	public String getLogin() {
		return login;
	}
	
	public int getMiles() {
		return miles;
	}

	public String getPass() {
		return pass;
	}
	
	public ProfileSource getProfileSource() {
		return profileSource;
	}
	
	
	public int getPushtime() {
		return pushtime;
	}
	
	public int getRange() {
		return range;
	}
	
	public int getSex() {
		return sex;
	}

	public String getUdid() {
		return udid;
	}
	
	public String getZip() {
		return zip;
	}
	
	/**
	 * Resets session state to a logged-out, temporary, internal profile with filter 0 and fresh
	 * coordinates; it does not touch login, password, the Facebook fields or the profile id.
	 * Logout also calls it, so every logout discards the old coordinates object and asks for a new
	 * position.
	 */
	private void init()
	{
		bCityJustChanged = false;
		logged = false;
		loginInProgress = false;
		tempProfile = true;
		profileSource = ProfileSource.ProfileSourceInternal;
		filter = 0;
		coordinates = new Coordinates();
		coordinatesTS = new Coordinates(0.0,0.0);
		
		// On an emulator build, whose model name contains "sdk", the profile gets a fixed position
		// and city and is marked as having a position without asking the location service.
		if (Build.MODEL.contains("sdk")) {
			Log.i(TAG, "running in simulator");
			coordinates.latitude = 43.614741;
			coordinates.longitude = 3.87912; 
			gpsPositionAvaible = true;
			city = "Montpellier";
		}
		else
		{
			RequestLocationUpdate();
		}
	}
	
	class RequestGPSUpdate extends TimerTask{
		@Override
		public void run()
		{
		}
	}
	
	private LocationManager lm = null;
	/**
	 * Fetches the LocationManager once and reuses it. It asks each enabled provider, GPS and
	 * network, for a single update, so up to two readings can arrive and the later one wins in
	 * onLocationChanged. With neither provider enabled nothing is requested and gpsPositionAvaible
	 * keeps its value. The null looper makes the callbacks run on the calling thread's looper.
	 */
	public void RequestLocationUpdate()
	{
		if (lm == null)
		{
			Context context = TellMePlusApplication.getAppContext();
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		  lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
		} 
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);

		} 
	}
    
	public boolean isGpsPositionAvaible() {
		return gpsPositionAvaible;
	}

	public boolean isLogged() {
		return logged;
	}

	
	
	
	public boolean isLoginInProgress() {
		return loginInProgress;
	}

	public boolean isTempProfile() {
		return tempProfile;
	}
	
	
	
	public boolean isTimeAndSpaceTravel() {
		return timeAndSpaceTravel;
	}

	
	public boolean isValidated() {
		return validated;
	}
	
	public void Logout()
	{
		// a full profile still here (no temporary one could be made) is not stored again; a
		// temporary profile keeps its credentials, which its captures hang on
		if (!tempProfile)
			login = pass = "";
		facebookid = facebookpw = "";
		init();
		storeProfile();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		coordinates.latitude = location.getLatitude();
		coordinates.longitude = location.getLongitude();
		gpsPositionAvaible = true;
		Log.i(TAG, String.format("new user location : {%f, %f}", coordinates.latitude,coordinates.longitude));
		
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
	
	public void setBirthDay(Date bd) {
		birthday = bd;
	}

	
	public void setCity(String currentCity) {
		city = currentCity;
	}


	/**
	 * Copies the values into the current coordinates object rather than keeping the argument; both
	 * overloads pass longitude first.
	 */
	public void setCoordinates(Coordinates newcoord) {
		coordinates.set(newcoord.longitude, newcoord.latitude);
	}
	
	public void setCoordinates(double longitude, double latitude) {
		coordinates.set(longitude, latitude);
	}
	
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		
		
		language = jsonData.path("LANGUAGE").getValueAsInt();
		country = jsonData.path("COUNTRY").getValueAsText();
		city = jsonData.path("CITY").getValueAsText();
		zip = jsonData.path("ZIP").getValueAsText();
		sex = jsonData.path("SEX").getIntValue();
		String birthdayString = jsonData.path("BIRTHDAY").getValueAsText();
		
		// Expects BIRTHDAY as eight digits in yyyyMMdd order; a thrown exception or a null result
		// both fall back to the current time.
		try{
			birthday = DateHelper.stringToDateWithFormat(birthdayString, "yyyyMMdd" );
		}catch(Exception e)
		{
			birthday = new Date();
		}
		
		if (birthday == null)
		{
			Log.e(TAG, String.format("Cannot parse date (%s) for birth day, use current date", birthdayString));
			birthday = new Date(); 
		}
		
		range = jsonData.path("RANGE").getValueAsInt();
		
		
		
		facebookid = jsonData.path("FACEBOOKID").getTextValue();
		facebookpw = jsonData.path("FACEBOOKPW").getTextValue();
		
		miles = jsonData.path("MILES").getValueAsInt();
		
		// Joins LASTDATE and LASTTIME and parses the result as yyyyMMddhhmm: an eight-digit date
		// followed by four digits of hour and minute. A missing part adds the text "null" to the
		// string. If parsing gives null, the current time is used.
		String lastKnowPositionDateString = jsonData.path("LASTDATE").getTextValue() + jsonData.path("LASTTIME").getTextValue();
		lastKnowPositionDate = DateHelper.stringToDateWithFormat(lastKnowPositionDateString, "yyyyMMddhhmm");
		if (lastKnowPositionDate == null)
		{
			Log.e(TAG, String.format("Cannot parse date (%s) for last know position, use current date", lastKnowPositionDateString));
			lastKnowPositionDate = new Date(); 
		}

		login = jsonData.path("LOGIN").getTextValue();
		pass = jsonData.path("PASS").getTextValue();
		
		validated = jsonData.path("VALIDATED").getBooleanValue();
		
		
		pushtime = jsonData.path("PUSHTIME").getIntValue();
	}
	
	/**
	 * Parses fbstate's toString as JSON, keeps the ID node's toString as facebookid and the token
	 * as facebookpw, then persists them. Any exception is swallowed; a parse failure happens
	 * before either field is set, so nothing changes in that case.
	 */
	public void setDataFromFBGraphPathMeAndAccessToken(Object fbstate, String accessToken)
	{
		try{
			
			JsonFactory jfactory = new JsonFactory();
	        JsonNode jsonRootNodeLocal = null;
	        ObjectMapper m = new ObjectMapper();
	        StringReader s = new StringReader(fbstate.toString());
	        JsonParser jp;
	        jp = jfactory.createJsonParser(s);
	        jsonRootNodeLocal = m.readTree(jp);
	        facebookid = jsonRootNodeLocal.path("ID").toString();
	        facebookpw = accessToken;
	        storeProfile();
		}catch(Exception e)
		{
			
		}
	}
	
	
	public void setFacebookId(String fbuid) {
		facebookid = fbuid;
	}
	
	public void setFacebookPwd(String pwd) {
		facebookpw = pwd;
	}
	
	public void setFilter(int f) {
		filter = f;
	}
	
	public void setGpsPositionAvaible(boolean gpsPositionAvaible) {
		this.gpsPositionAvaible = gpsPositionAvaible;
	}
	
	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	
	
	public void setLogin(String newLogin) {
		login = newLogin;
	}
	
	public void setLoginInProgress(boolean loginInProgress) {
		this.loginInProgress = loginInProgress;
	}

	
	
	public void setMiles(int miles) {
		this.miles = miles;
	}

	
	
	public void setNOTimeAndSpaceTravel() {
		timeAndSpaceTravel = false;
	}

	
	
	public void setPassword(String password) {
		pass = password;
	}

	public void setProfileID(int profileID) {
		this.profileID = profileID;
	}
		
	public void setProfileSource(ProfileSource profileSource) {
		this.profileSource = profileSource;
	}
	
	
	public void setPushtime(int pushtime) {
		// Passes the value through ADHelpers.clamp with bounds 0 and 23 before storing it.
		this.pushtime = ADHelpers.clamp(pushtime, 0,23);
	}

	
	public void setRange(int range) {
		// A negative range becomes 0, so -5 stores 0; zero and positive values are kept.
		this.range = Math.max(0, range);
	}
	
	
	public void setSex(int s) {
		sex = s;
	}
	
	
	public void setTempProfile(boolean tempProfile) {
		this.tempProfile = tempProfile;
	}
	
	
	/**
	 * Keeps the given object itself, not a copy, and sets the flag; setNOTimeAndSpaceTravel clears
	 * only the flag and leaves coordinatesTS unchanged.
	 */
	public void setTimeAndSpaceTraval(Coordinates c) {
		timeAndSpaceTravel = true;
		coordinatesTS = c;
	}

	
	/**
	 * Sets the stored flag to 1 and writes the same keys getStoredProfile reads, with the source
	 * saved as its int value; commit writes synchronously before returning. Only these identity
	 * fields persist: values from setData such as city, range or miles are not written.
	 */
	public void storeProfile()
	{
		Log.i(TAG, "TMP_MyProfile.storeProfile");
		Context context = TellMePlusApplication.getAppContext();
		
		SharedPreferences prefs = context.getSharedPreferences("TMP_MyProfile",
                Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putInt("myprofile_stored", 1);
		edit.putString("myprofile_login", login);
		edit.putString("myprofile_pass", pass);
		edit.putInt("myprofile_id", profileID);
		edit.putBoolean("myprofile_tempProfile", tempProfile);
		edit.putString("myprofile_facebookid", facebookid);
		edit.putString("myprofile_facebookpw", facebookpw);
		edit.putInt("myprofile_profileSource", profileSource.getValue());
		
		edit.commit();
		
	}
	
	public void setZip(String code) {
		zip = code;
	}
	
	public void setEmail(String mail) {
		email = mail;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
