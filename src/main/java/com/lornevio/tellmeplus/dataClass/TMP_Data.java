package com.lornevio.tellmeplus.dataClass;

import com.lornevio.tellmeplus.utils.Coordinates;

import org.codehaus.jackson.JsonNode;

/**
 * Base of the classes read from a JSON node. The JsonNode constructor calls setData, which
 * subclasses override to read their fields; this runs before the subclass field initialisers,
 * so a parsed field must not have one.
 */
public class TMP_Data {
	
	protected final String TAG = getClass().getSimpleName();
	
	protected JsonNode data;
	
	public TMP_Data()
	{
	}
	
	public TMP_Data(JsonNode data)
	{
		setData(data);
	}
	
	public void setData(JsonNode data)
	{
		this.data = data;
	}
	
	public JsonNode getData()
	{
		return data;
	}
	
	public JsonNode path(String key)
	{
		return data.path(key);
	}
	
	public String getPhoto()
	{
		return null;
	}
	
	public Coordinates getCoordinates()
	{
		return null;
	}
}
