package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;

import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

/**
 * A loyalty card of the user.
 */
public class TMP_Card extends TMP_Data {
	
	protected int cardID;
	protected String name;
	protected String photo;
	protected String barCode;
	protected Date validity;
	
	public TMP_Card(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		cardID = jsonData.path("ID").getValueAsInt();
		name = jsonData.path("NAME").getValueAsText();
		photo = jsonData.path("PHOTO").getValueAsText();
		barCode = jsonData.path("BARCODE").getValueAsText();
		validity = DateHelper.stringToDateWithFormat(jsonData.path("VALIDITY").getValueAsText(), "yyyyMMdd");
	}
	
	public int getCardID() {
		return cardID;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public Bitmap getPhotoBitmap() {
		TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
		Bitmap Photo = cacheManager.getBitmapFromCard(this);
		return Photo;
	}
	
	/**
	 * An empty string means the card has no barcode, so its photo is shown.
	 */
	public String getBarCode() {
		return barCode;
	}
	
	/**
	 * Null when the card has no validity date.
	 */
	public Date getValidity() {
		return validity;
	}
}
