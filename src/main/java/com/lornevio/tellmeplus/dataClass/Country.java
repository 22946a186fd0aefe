/*
 * A named country owning an ordered list of cities, appended through AddCity.
 */
package com.lornevio.tellmeplus.dataClass;

import java.util.ArrayList;

public class Country {
	
	public String name;
	public ArrayList<City> cities = new ArrayList<City>();
	
	public Country(String name)
	{
		this.name = name;
	}
	
	public void AddCity(City city)
	{
		cities.add(city);
	}
}
