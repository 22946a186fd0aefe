package com.lornevio.adlibrary;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Read-only view that iterates a list from its last element to its first.
 */
public class Reversed<T> implements Iterable<T> {
	
	private final List<T> mList;
	
	public Reversed(List<T> list)
	{
		mList = list;
	}
	
	public Iterator<T> iterator()
	{
		final ListIterator<T> listIterator = mList.listIterator(mList.size());
		return new Iterator<T>()
		{
			public boolean hasNext()
			{
				return listIterator.hasPrevious();
			}
			
			public T next()
			{
				return listIterator.previous();
			}
		};
	}
}
