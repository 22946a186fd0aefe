/*
 * Adds the shop's own fields (fav id, name, logo, address) to the common capture fields, and
 * collects the captures that belong to it.
 */
package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;

import com.lornevio.tellmeplus.managers.TMP_CacheManager;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * A favourite shop or brand, followed in TPGetMyCaptures by its captures.
 */
public class TMP_FavoriteShop extends TMP_CaptureAbstract {
	
	protected int favID;
	protected String name;
	protected String logo;
	protected String address;
	/**
	 * This initialiser is allowed because setData never touches captures; it runs after the super
	 * constructor and gives each shop an empty list.
	 */
	protected ArrayList<TMP_Capture> captures = new ArrayList<TMP_Capture>();
	
	public TMP_FavoriteShop(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		favID = jsonData.path("IDFAV").getValueAsInt();
		name = jsonData.path("NAME").getValueAsText();
		logo = jsonData.path("LOGO").getValueAsText();
		address = jsonData.path("ADDRESS").getValueAsText();
	}
	
	public int getFavID() {
		return favID;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLogo() {
		return logo;
	}
	
	public Bitmap getLogoBitmap() {
		TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
		// The cache manager is handed the whole shop and returns its logo bitmap.
		Bitmap logoBitmap = cacheManager.getBitmapFromFavoriteShop(this);
		return logoBitmap;
	}
	
	public String getAddress() {
		return address;
	}
	
	/**
	 * Appends in call order; the shop keeps every capture added, duplicates included.
	 */
	public void addCapture(TMP_Capture capture) {
		captures.add(capture);
	}
}
