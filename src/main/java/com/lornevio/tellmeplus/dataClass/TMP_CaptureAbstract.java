/*
 * Parses the fields shared by captures and favourite shops from a JSON node in setData, which
 * subclasses extend and which the TMP_Data constructor runs. The kind of row decides which id key
 * fills storeID, and that id later fetches the shop details on demand.
 */
package com.lornevio.tellmeplus.dataClass;

import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import org.codehaus.jackson.JsonNode;

/**
 * Common part of a capture and of a favourite shop, both rows of TPGetMyCaptures.
 */
public abstract class TMP_CaptureAbstract extends TMP_Data {
	
	public enum CaptureAbstractType
	{
		CaptureAbstractTypeStore,
		CaptureAbstractTypeBrand,
	}
	
	/**
	 * Set from TYPE; every value but "STORE" counts as a brand.
	 */
	protected CaptureAbstractType type;
	protected int note;
	protected String gotoweb;
	protected double latitude;
	protected double longitude;
	/**
	 * Holds IDSTORE for a store and IDBRAND for a brand.
	 */
	protected int storeID;
	protected TMP_FavoriteShopDetails favoriteShopDetails;
	
	public TMP_CaptureAbstract(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		type = (jsonData.path("TYPE").getValueAsText().equals("STORE")) ? CaptureAbstractType.CaptureAbstractTypeStore : CaptureAbstractType.CaptureAbstractTypeBrand;
		// For a brand the brand id is stored, so getFavoriteShopDetails asks for details by that
		// id.
		storeID = (type == CaptureAbstractType.CaptureAbstractTypeStore) ? jsonData.path("IDSTORE").getValueAsInt() : jsonData.path("IDBRAND").getValueAsInt();
		note = jsonData.path("NOTE").getValueAsInt();
		gotoweb = jsonData.path("GOTOWEB").getValueAsText();
		latitude = jsonData.path("LATITUDE").getValueAsDouble();
		longitude = jsonData.path("LONGITUDE").getValueAsDouble();
	}
	
	public CaptureAbstractType getType() {
		return type;
	}
	
	public int getNote() {
		return note;
	}
	
	public void setNote(int note) {
		this.note = note;
	}
	
	/**
	 * An empty string means a physical store, with no online shop.
	 */
	public String getGotoweb() {
		return gotoweb;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Fetched from the web service on the first call, then kept.
	 */
	public TMP_FavoriteShopDetails getFavoriteShopDetails() {
		// The fetch runs on the calling thread; a null answer is not kept, so the next call
		// fetches again.
		if (favoriteShopDetails == null)
			favoriteShopDetails = TMP_WebService_Manager.getInstance().TPGetStoreDetails(storeID);
		return favoriteShopDetails;
	}
}
