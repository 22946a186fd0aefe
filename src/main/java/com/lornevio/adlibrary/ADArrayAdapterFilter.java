package com.lornevio.adlibrary;

/// Just an interface to create a filter.
public interface ADArrayAdapterFilter<T> 
{
	/**
	 * Returns true if the passed object must be displayed in the list.
	 */
	boolean displayThisObject(T object);
	
}
