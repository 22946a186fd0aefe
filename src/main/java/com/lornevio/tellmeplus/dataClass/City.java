/*
 * A named city and its coordinates, kept in a Country's list of cities.
 */
package com.lornevio.tellmeplus.dataClass;

import com.lornevio.tellmeplus.utils.Coordinates;

public class City {
	
	public String name;
	public Coordinates location;
	
	public City(String name, Coordinates location)
	{
		this.name = name;
		this.location = location;
	}
}
