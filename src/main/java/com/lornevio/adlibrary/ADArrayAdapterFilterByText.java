package com.lornevio.adlibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * See ADArrayAdapter and ADArrayAdapterFilter.
 * Select only the objects which returns <code>getCompareStringFromObject</code>
 * which contains <code>getValidText()</code> ignoring case sensitivity.
 */
public abstract class ADArrayAdapterFilterByText<T> implements ADArrayAdapterFilter<T> 
{
	/** Will be used to filter according the user pattern. */
	protected String mValidText = null;
	protected Pattern mFilterPattern = null;
	
	/** Change the pattern used to filter the object. Null or empty means all object will be selected. */
	public void setValidText(String pText)
	{
		if (pText == null || pText.length() == 0)
		{
			mValidText = null;
			mFilterPattern = null;
		}
		else
		{
			// The pattern is recompiled only when the text changes, so repeated calls with the
			// same text reuse it.
			if (mValidText == null || !mValidText.equals(pText))
			{
				mValidText = pText;
				// quote() makes characters such as "." or "*" match literally instead of acting as
				// regex operators.
				mFilterPattern = Pattern.compile(Pattern.quote(mValidText), Pattern.CASE_INSENSITIVE);
			}
		}
	}
	
	/** See setValidText. */
	public String getValidText()
	{
		return mValidText;
	}
	
	public boolean displayThisObject(T object) 
	{
		boolean accept = true;
		
		if (mFilterPattern != null)
		{
			String compareString = getCompareStringFromObject(object);
			Matcher m = mFilterPattern.matcher(compareString);
			// find() accepts a match anywhere in the string, so "par" accepts "Paris".
			accept = m.find();
		}

		return accept;
	}

	/**
	 * Called for each object to get the String which will be compared to the objectFilter
	 */
	protected abstract String getCompareStringFromObject(T object);
}
