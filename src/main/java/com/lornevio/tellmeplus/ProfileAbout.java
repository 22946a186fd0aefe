/*
 * Fills the about screen. The version line puts the package's versionName into localised format
 * 312, and two more localised texts (238 and 251) go into their own views.
 */
package com.lornevio.tellmeplus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class ProfileAbout extends TMPActivity {
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_about);
        
        TMP_LocalisationManager localisationManager = TMP_LocalisationManager.getInstance();
        
        // version
        {
        	TextView versionTextView = (TextView)findViewById(R.id.about_versionTextView);
        	
	        try {
	        	// The app reads its own package info. If the lookup throws NameNotFoundException,
	        	// the version view is set empty instead of failing.
	        	String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        	
	        	versionTextView.setText(localisationManager.getFormattedText(312, new Object[]{version}));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				versionTextView.setText("");
			}
        }
        
		// concepteur
        {
	        TextView conceptionTextView = (TextView)findViewById(R.id.about_conceptionTextView);
			conceptionTextView.setText(localisationManager.getText(238));
        }
		
		// developper
        {
			TextView developperTextView = (TextView)findViewById(R.id.about_developperTextView);
			developperTextView.setText(localisationManager.getText(251));
        }
	}
}
