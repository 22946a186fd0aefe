/*
 * Holds one record read from a JSON node: ID, login, name, sex, photo URL, position and distance.
 * setData copies each JSON field into a protected field, and the getters return them. The position
 * is kept as one Coordinates object, which the latitude and longitude getters read. The photo is
 * also offered as a bitmap fetched through the shared cache manager.
 */
package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;

import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.utils.Coordinates;

import org.codehaus.jackson.JsonNode;

public class TMP_TfanAround extends TMP_Data
{
	public enum Sex
	{
		MALE,
		FEMALE
	};
	
	protected int mID;
	protected String mLogin;
	protected String mName;
	protected Sex mSex;
	protected String mPhoto;
	protected Coordinates mCoordinates;
	protected int mDistance;
	
	public TMP_TfanAround()
	{
	}
	
	public TMP_TfanAround(JsonNode data)
	{
		super(data);
	}

	
	@Override
	public void setData(JsonNode data)
	{
		super.setData(data);
		
		mID = data.path("ID").getValueAsInt();
		mLogin = data.path("LOGIN").getValueAsText();
		mName = data.path("NAME").getValueAsText();
		// A SEXE value of 1 maps to MALE; every other value maps to FEMALE.
		mSex = data.path("SEXE").getValueAsInt() == 1 ? Sex.MALE : Sex.FEMALE;
		mPhoto = data.path("PHOTO").getValueAsText();
		double latitude = data.path("LATITUDE").getValueAsDouble();
		double longitude = data.path("LONGITUDE").getValueAsDouble();
		// Coordinates takes longitude first and latitude second, the reverse of the order the
		// values are read above.
		mCoordinates = new Coordinates(longitude, latitude);
		mDistance = data.path("DISTANCE").getValueAsInt();
	}
	
	public int getID()
	{
		return mID;
	}
	
	public String getLogin()
	{
		return mLogin;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public Sex getSex()
	{
		return mSex;
	}
	
	public String getPhoto()
	{
		return mPhoto;
	}
	
	public Bitmap getPhotoBitmap()
	{
		// The bitmap is looked up by the stored photo URL in the shared cache manager on every
		// call; it is not kept in this object.
		return TMP_CacheManager.getInstance().getBitmapFromUrl(mPhoto);
	}
	
	public Coordinates getCoordinates()
	{
		return mCoordinates;
	}
	
	public double getLatitude()
	{
		// mCoordinates is only assigned in setData, so this getter and getLongitude need setData
		// to have run first.
		return mCoordinates.latitude;
	}
	
	public double getLongitude()
	{
		return mCoordinates.longitude;
	}
	
	public int getDistance()
	{
		return mDistance;
	}
}
