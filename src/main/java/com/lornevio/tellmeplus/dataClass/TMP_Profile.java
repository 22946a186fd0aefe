/*
 * A base profile parsed from server JSON: setData reads the id, name, photo, position, email and
 * phone. The photo getters take the bitmap from the cache manager and can scale it.
 */
package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;

import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.utils.Coordinates;

import org.codehaus.jackson.JsonNode;

public class TMP_Profile extends TMP_Data {
	
	protected String email = "";
	
	protected String name = "";
    
	protected int profileID;
	
	protected String phone = "";
	
	protected String photo = "";
	
	protected Coordinates coordinates;
	
	
	public TMP_Profile()
	{
	}
	
	public TMP_Profile(JsonNode jsonData)
	{
		super(jsonData);
	}

	@Override
	public void setData(JsonNode jsonData) {
		super.setData(jsonData);
		profileID = jsonData.path("ID").getValueAsInt();
		name = jsonData.path("NAME").getValueAsText();
		photo = jsonData.path("PHOTO").getValueAsText();
		// Each call to setData builds a new Coordinates object, longitude first; a missing field
		// gives 0.0.
		coordinates = new Coordinates(jsonData.path("LONGITUDE").getDoubleValue(), jsonData.path("LATITUDE").getDoubleValue());
		email = jsonData.path("EMAIL").getValueAsText();
		phone = jsonData.path("PHONE").getValueAsText();
	}
	
	/**
	 * Both conversion methods return their argument unchanged.
	 */
	public TMP_Profile outProfileWithInProfile(TMP_Profile in)
	{
		return in;
	}
	
	public TMP_Profile inProfileWithOutProfile(TMP_Profile out)
	{
		return out;
	}
	
	public int getProfileID() {
		return profileID;
	}
	
	

	public String getName()
	{
		return name;
	}
	
	public void setName(String n)
	{
		name = n;
	}
	
	public String getPhoto()
	{
		return photo;
	}
	
	public Bitmap getPhotoBitmap()
	{
		TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
		Bitmap Photo = cacheManager.getBitmapFromProfile(this);	
		return Photo;
	}
	
	/**
	 * Scales the cached bitmap to exactly w by h with filtering, without keeping the aspect ratio.
	 */
	public Bitmap getScaledPhotoBitmap(int w, int h)
	{
		return Bitmap.createScaledBitmap(getPhotoBitmap(), w, h, true);
	}
	
	
	
	public Coordinates getCoordinates()
	{
		return coordinates;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getPhone()
	{
		return phone;
	}
}
