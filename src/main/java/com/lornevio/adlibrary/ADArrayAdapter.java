package com.lornevio.adlibrary;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/// Adapter holding a list of objects and the subset of them accepted by an optional filter.
public abstract class ADArrayAdapter<T> extends BaseAdapter 
{
	/** Contains the source objects. */
	protected List<T> mObjects = new ArrayList<T>();
	
	/** Contains subset of objects corresponding the filter. */
	protected List<T> mFilteredObjects = new ArrayList<T>();
	
	/** Used when accessing mObjects or mFilteredObjects. */
	protected final Object mLock = new Object();

	/** To filter out the objects that does will not be displayed. */
	protected ADArrayAdapterFilter<T> mFilter = null;

	/** What activity we are. */
	protected Context mContext;
	

	/**
	 * The context is kept for the adapter's lifetime and is returned as is by getContext().
	 */
	public ADArrayAdapter(Context context)
	{
		mContext = context;
	}

	public int getCount() 
	{
		synchronized(mLock)
		{
			return mFilteredObjects.size();
		}
	}

	public T getItem(int position) 
	{
		synchronized(mLock)
		{
			// Positions index the filtered list, so a position refers to a displayed object and
			// not to its place in mObjects.
			return mFilteredObjects.get(position);
		}
	}

	public long getItemId(int position) 
	{
		// The id is the filtered position, so the same object gets a new id whenever filtering or
		// sorting moves it.
		return position;
	}
	
	public Context getContext() 
	{
		return mContext;
	}


	public void add(T object)
	{
		synchronized(mLock)
		{
			mObjects.add(object);
			// Every change to mObjects re-runs filter() so mFilteredObjects never lags behind the
			// source list.
			filter();
		}
	}

	public void addAll(Collection<T> objects)
	{
		synchronized(mLock)
		{
			mObjects.addAll(objects);
			filter();
		}
	}

	public void remove(T object)
	{
		synchronized(mLock)
		{
			mObjects.remove(object);
			filter();
		}
	}
	
	public void clear()
	{
		synchronized(mLock)
		{
			mObjects.clear();
			filter();
		}
	}
	
	public void clearAndAddAll(Collection<T> pCollection)
	{
		synchronized(mLock)
		{
			mObjects.clear();
			mObjects.addAll(pCollection);
			filter();
		}
	}
	
	public void sort(Comparator<? super T> comparator)
	{
		synchronized(mLock)
		{
			// The source list is sorted, then refiltered, so the displayed order follows the
			// comparator.
			Collections.sort(mObjects, comparator);
			filter();
		}
	}
	
	
	/**
	 * Rebuilds the subset from scratch and keeps the order of mObjects; with no filter every
	 * object is kept.
	 */
	public void filter()
	{
		synchronized(mLock)
		{
			// Clear list
			mFilteredObjects.clear();
			
			// Add object regarding the filter
			for (T obj : mObjects)
			{
				if (mFilter == null || mFilter.displayThisObject(obj))
					mFilteredObjects.add(obj);
			}
		}
	}

	public void setFilter(ADArrayAdapterFilter<T> filter)
	{
		// Setting a filter does not refilter; call filter() afterwards for it to take effect.
		mFilter = filter;
	}

	public ADArrayAdapterFilter<T> getFilter() 
	{
		return mFilter;
	}
}
