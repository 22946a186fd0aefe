package com.lornevio.tellmeplus.dataClass;

import org.codehaus.jackson.JsonNode;

/**
 * A pending friend request: the requester's profile fields, the rest of the node through path.
 */
public class TMP_FriendRequest extends TMP_Profile {
	
	public TMP_FriendRequest(JsonNode jsonData)
	{
		// setData runs here, after TMP_Profile's field initialisers, which would reset what a
		// setData called from super(jsonData) read.
		setData(jsonData);
	}
}
