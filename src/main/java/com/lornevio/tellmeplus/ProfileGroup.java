/*
 * A tab group whose stack of child activities starts at the profile landing screen. The login or
 * registration form can be pushed on top of it, each started under a string ID naming it.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.adlibrary.gui.TabGroupActivity;

public class ProfileGroup extends TabGroupActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoadProfileLanding();
    }
    
    public void LoadProfileLanding() {
            // Posting through runOnUiThread lets worker threads call this method; on the UI thread
            // it runs at once.
            runOnUiThread(new Runnable() {

                public void run() {
                    startChildActivityAndResetList("ProfileLandingActivity", 
                    new Intent(ProfileGroup.this, ProfileLandingActivity.class));
                }

            });
    }

    public void LoadTMPLoginForm() {
            Log.i("ProfileLogin", "LoadTMPLoginForm ");
            Intent myIntent = new Intent(this, ProfileLogin.class);
            // Pushed on top of the current children without resetting the list, unlike the landing
            // screen.
            startChildActivity("ProfileLogin", myIntent);
    }
    public void LoadRegisterForm() {
            Intent myIntent = new Intent(this, ProfileRegister.class);
            startChildActivity("ProfileRegister", myIntent);
    }
    
    public void clearAndLoadProfileLanding() {
            // LoadProfileLanding clears the children on the UI thread, whichever thread calls this.
            LoadProfileLanding();
    }
}
