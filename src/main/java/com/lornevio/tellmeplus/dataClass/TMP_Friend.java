package com.lornevio.tellmeplus.dataClass;

import org.codehaus.jackson.JsonNode;

public class TMP_Friend extends TMP_Profile {
	
	protected boolean online;
	
	public TMP_Friend(JsonNode jsonData)
	{
		// setData runs here, after TMP_Profile's field initialisers, which would reset the name,
		// photo, email and phone read by a setData called from super(jsonData).
		setData(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		// A friend without a number comes with PHONE "": no phone, as ARFriendView reads it.
		if ("".equals(phone))
			phone = null;
		online = (jsonData.path("ONLINE").getValueAsInt() == 1);
	}
	
	public boolean isOnline() {
		return online;
	}
}
