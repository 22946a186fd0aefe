/*
 * Tab host for the captures tab: it stores itself in a static field and opens CapturesActivity as
 * its first child screen.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;

import com.lornevio.adlibrary.gui.TabGroupActivity;

public class CapturesGroup extends TabGroupActivity
{
	private static CapturesGroup instance = null;
	
	public static CapturesGroup getInstance()
	{
		// Returns null until onCreate has run.
		return instance;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Set before super.onCreate, so the instance is reachable even while the superclass sets
    	// up.
    	instance = this;
        super.onCreate(savedInstanceState);
        
        Intent capturesActivityIntent = new Intent(this, CapturesActivity.class);
        startChildActivity("CapturesActivity", capturesActivityIntent);
    }
}
