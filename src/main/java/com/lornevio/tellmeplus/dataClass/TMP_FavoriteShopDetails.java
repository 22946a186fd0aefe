/*
 * Postal address and phone of a shop, read from a store-details JSON node in setData. The parsed
 * fields have no initialisers, so the values set while the TMP_Data constructor runs are kept.
 */
package com.lornevio.tellmeplus.dataClass;

import org.codehaus.jackson.JsonNode;

public class TMP_FavoriteShopDetails extends TMP_Data {
	
	protected String street1;
	protected String zip;
	protected String town;
	protected String phone;
	
	public TMP_FavoriteShopDetails(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		street1 = jsonData.path("STREET1").getValueAsText();
		zip = jsonData.path("ZIP").getValueAsText();
		town = jsonData.path("TOWN").getValueAsText();
		phone = jsonData.path("PHONE").getValueAsText();
	}
	
	public String getStreet1() {
		return street1;
	}
	
	public String getZip() {
		return zip;
	}
	
	public String getTown() {
		return town;
	}
	
	public String getPhone() {
		return phone;
	}
}
