/*
 * Tab host for the cards tab; on creation it opens CartesActivity as its first child screen.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.adlibrary.gui.TabGroupActivity;

public class CartesGroup extends TabGroupActivity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("CartesGroup", "onCreate");
        
        Intent cartesActivityIntent = new Intent(this, CartesActivity.class);
        // The tag "CartesActivity" is the key under which the child is started.
        startChildActivity("CartesActivity", cartesActivityIntent);
    }
}
