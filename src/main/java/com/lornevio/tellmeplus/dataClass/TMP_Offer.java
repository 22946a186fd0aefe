/*
 * Represents one store or brand offer parsed from a server JSON record. setData reads the fields,
 * replaces "&amp;" with "&" in the store name and title, splits the OFFER text into a description
 * and an end date, and takes a star rating from trailing '*' characters on the store name. Getters
 * expose the values, map the icon number to drawable resources, fetch photos through the cache
 * manager and build a localised validity text.
 */
package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

public class TMP_Offer extends TMP_Data {

	/**
	 * Group 1 is the text before " =>", which may be followed by a '*'. Group 2 is a
	 * day/month/year date with a one- or two-digit day and month and a four-digit year. For an
	 * OFFER of some text, then " => ", then such a date, group 1 gives that text and group 2 the
	 * date string.
	 */
	static protected final Pattern offerPattern = Pattern.compile("(.*) =>\\*? ([0-9]{1,2}/[0-9]{1,2}/[0-9]{4})");
	
	public enum OfferType
	{
		OfferTypeStore,
		OfferTypeBrand,
	}
	
	protected String category;	
	protected Date endDate;
	protected double latitute;
	protected double longitude;
	
	protected String description;
	protected int distance;
	protected String photo;
	protected String town;
	protected String store;
	protected int storeID;
	protected String title;
	protected int stars;
	protected int minage;
	protected int maxage;
	protected int sex;
	protected int miles;
	protected int icon;
	protected int id;
	protected int captured;
	protected boolean open;
	protected String cphoto;
	protected String cname;
	protected boolean ccard;
	protected String clink;
	protected String gotoweb;
	protected int reserved;
	protected String codebarre;
	protected OfferType type;
	
	
	public TMP_Offer()
	{
	}
	
	public TMP_Offer(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	/**
	 * Builds the copy from the source offer's getData result rather than copying its fields one by
	 * one.
	 */
	public TMP_Offer(TMP_Offer offer)
	{
		super(offer.getData());
	}
	

	public int getCaptured() {
		return captured;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getClink() {
		return clink;
	}

	public String getCname() {
		return cname;
	}
	
	public String getCodebarre() {
		return codebarre;
	}

	public String getCphoto() {
		return cphoto;
	}
	
	public Bitmap getCphotoBitmap() {
		TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
		Bitmap Photo = cacheManager.getBitmapFromUrl(cphoto);	
		return Photo;
	}
	
	public String getDDMMYYEndDate()
	{
		return getFormattedEndDate("dd/MM/yyyy");
	}
	
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Widens the int distance to a float.
	 */
	public float getDistance() {
		return distance;
	}
	
	
	public Date getEndDate() {
		return endDate;
	}

	public String getFormattedEndDate(String Format) {

		return DateHelper.dateToStringWithFormat(endDate, Format);
	}
	
	public String getGotoweb() {
		return gotoweb;
	}
	
	
	public int getId() {
		return id;
	}
	
	public int getIcon() {
		return icon;
	}
	
	/**
	 * Icon values 1 to 6 select specific pointer drawables; 0 and any other value keep the default
	 * pointeur_jeveuxtout.
	 */
	public int getIconPointerResId()
	{
		int id = R.drawable.pointeur_jeveuxtout;
		switch(icon)
		{
			case 1: id = R.drawable.pointeur_mennuie;break;
			case 2: id = R.drawable.pointeur_faim;break;
			case 3: id = R.drawable.pointeur_mode;break;
			case 4: id = R.drawable.pointeur_moi;break;
			case 5: id = R.drawable.pointeur_culture;break;
			case 6: id = R.drawable.pointeur_vip;break;
			
		}		
		return id;
	}
	
	/**
	 * Uses the same icon numbers as getIconPointerResId to pick the small drawables, with
	 * jeveuxtoutsmall as the default.
	 */
	public int getIconSmallResId()
	{
		int id = R.drawable.jeveuxtoutsmall;
		switch(icon)
		{
			case 1: id = R.drawable.menuuie_small;break;
			case 2: id = R.drawable.resto_small;break;
			case 3: id = R.drawable.fashion_small;break;
			case 4: id = R.drawable.moi_small;break;
			case 5: id = R.drawable.culture_small;break;
			case 6: id = R.drawable.vip_small;break;
			
		}		
		return id;
	}
	
	public double getLatitute() {
		return latitute;
	}
	
	
	
	/**
	 * Formats localisation text 180 with the dd/MM/yyyy end date, then appends " - <miles> Tplus";
	 * miles 50 appends " - 50 Tplus".
	 */
	public String getLocalisedValidityAndMilesString()
	{
		TMP_LocalisationManager tlm = TMP_LocalisationManager.getInstance();
		String validityAndMilesString = tlm.getFormattedText(180, getDDMMYYEndDate());
		validityAndMilesString += String.format(" - %d Tplus", miles);
		return validityAndMilesString;
		
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	
	public int getMaxage() {
			return maxage;
	}
	
	public int getMiles() {
		return miles;
	}
	
	public int getMinage() {
		return minage;
	}


	public String getPhoto() {
		return photo;
	}
	
	public Bitmap getPhotoBitmap() {
		TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
		Bitmap Photo = cacheManager.getBitmapFromUrl(photo);	
		return Photo;
	}
	
	
	
	
	public int getReserved() {
		return reserved;
	}
	
	public int getSex() {
		return sex;
	}
	public int getStars() {
		return stars;
	}
	
	public String getStore() {
		return store;
	}
	
	public int getStoreID() {
		return storeID;
	}
	

	
	public String getTitle() {
		return title;
	}
	
	public String getTown() {
		return town;
	}
	
	
	public OfferType getType() {
		return type;
	}

	
	public boolean isCcard() {
		return ccard;
	}
	

	
	public boolean isOpen() {
		return open;
	}

	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		JsonNode tempNode = jsonData.path("ID");
		if ( tempNode.isMissingNode())
		{
			tempNode = jsonData.path("IDTAG");
		}
		id = tempNode.getValueAsInt();
		type = (jsonData.path("TYPE").getValueAsText().equals("STORE")) ? OfferType.OfferTypeStore : OfferType.OfferTypeBrand;
		storeID = (type == OfferType.OfferTypeStore) ? jsonData.path("IDSTORE").getValueAsInt() : jsonData.path("IDBRAND").getValueAsInt();
		tempNode = jsonData.path("STORE");
		if ( tempNode.isMissingNode())
		{
			tempNode = (jsonData.path("NAME").isMissingNode()) ? jsonData.path("BRAND") : jsonData.path("NAME");
		}
		
		
		
		
		
		store = tempNode.getValueAsText();
		store = store.replaceAll("&amp;", "&");
		latitute = jsonData.path("LATITUDE").getDoubleValue();
		longitude = jsonData.path("LONGITUDE").getDoubleValue();
		
    	JsonNode dis = jsonData.path("DISTANCE");
    	// DISTANCE and CAPTURED are only written when present, so a record without them keeps the
    	// previous values, or 0 on a new object.
    	if (!dis.isMissingNode())
    		distance = jsonData.path("DISTANCE").getValueAsInt();
    	
		open = jsonData.path("OPEN").getBooleanValue();
		JsonNode CapturedNode = jsonData.path("CAPTURED");
		if(!CapturedNode.isMissingNode())
		{
			captured = jsonData.path("CAPTURED").getValueAsInt();
		}
		title = jsonData.path("TITLE").getValueAsText();
		title = title.replaceAll("&amp;", "&");
		gotoweb = jsonData.path("GOTOWEB").getValueAsText();
		reserved = jsonData.path("RESERVED").getValueAsInt();
		cphoto = jsonData.path("CPHOTO").getValueAsText();
		clink = jsonData.path("CLINK").getValueAsText();
		cname = jsonData.path("CNAME").getValueAsText();
		// CCARD counts as true only when its integer value is 1.
		ccard = (jsonData.path("CCARD").getValueAsInt() == 1);
		category = jsonData.path("CATEGORY").getValueAsText();
		photo = jsonData.path("PHOTO").getValueAsText();
		minage = jsonData.path("MINAGE").getValueAsInt();
		maxage = jsonData.path("MAXAGE").getValueAsInt();
		sex =  jsonData.path("SEX").getValueAsInt();
		miles = jsonData.path("MILES").getValueAsInt();
		codebarre = jsonData.path("CODEBARRE").getValueAsText();
		town = jsonData.path("TOWN").getValueAsText();
		
		String offer = jsonData.path("OFFER").getValueAsText();
		
		// find accepts a match anywhere in the text. Without a match, the whole OFFER text becomes
		// the description and the end date is the current time, which is also used when the date
		// text fails to parse.
		Matcher m = offerPattern.matcher(offer);
		boolean found = m.find();
				
		description = found ? m.group(1) : offer;
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
		
		try
		{
			endDate = found ? dateFormatter.parse(m.group(2)) : new Date();
		}catch(ParseException pe)
		{
			pe.printStackTrace();
			endDate = new Date();
		}

		
		// trailing '*' characters on the store name give the star rating
		int numberOfStars = 0;
		// Counts from the end of the name, after "&amp;" has been replaced: "Cafe**" gives 2 stars
		// and the name "Cafe". A name made only of asterisks stops at index -1 and becomes empty.
		int i = store.length()-1;
		while ( i >= 0 && store.charAt(i) == '*'  )
		{
			--i;
			++numberOfStars;
		}
		
		stars = numberOfStars;
		
		store = store.substring(0, store.length()-numberOfStars);
		
		icon = jsonData.path("ICON").getValueAsInt();
	}
}
