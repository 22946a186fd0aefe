package com.lornevio.tellmeplus.dataClass;

import org.codehaus.jackson.JsonNode;

/**
 * A card type the user can add. toString gives its name, as shown in the spinner.
 */
public class TMP_AvailableCard extends TMP_Data {
	
	protected int id;
	protected String name;
	
	public TMP_AvailableCard(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		id = jsonData.path("ID").getValueAsInt();
		name = jsonData.path("NAME").getValueAsText();
	}
	
	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
