/*
 * Edits the alert settings of the shared profile: a daily push hour, a minimum interest rating and
 * a maximum distance. onCreate fills the form from TMP_MyProfile, converting metres to kilometres.
 * It fetches the current rank in the background and enables the rating bar only once that arrives.
 * Validate sends the rank to the web service, writes range and push hour back into the profile,
 * uploads it and closes the screen. A push time of 0 means alerts are off, both when reading and
 * when saving.
 */
package com.lornevio.tellmeplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.lornevio.adlibrary.ADHelpers;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import org.codehaus.jackson.JsonNode;

public class ProfileMesAlertes extends TMPActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener
{
	//GUI Elements
    private TopBar mTopBar;
    private CheckBox mNotifyMeCheckBox;
    private EditText mHourNotifyMeEditText;
    private RatingBar mMinInterrestRatingBar;
    private EditText mMaxDistanceEditText;
    private Button mValidateButton;
    
    /**
     * Hour kept even while the checkbox is off, so re-checking restores the last hour; saved as
     * push time only when checked.
     */
    private int mPushHour;
    
    private final static int TIME_DIALOG_ID = 1;
        
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.profile_myalerts );
        
        WordingData[] wordingsData = {
        		WordingData.createVagRoundedUpperCase(R.id.myAlerts_wording1TextView, 290),
        		WordingData.create(R.id.myAlerts_wording2TextView, 287),
        		WordingData.create(R.id.myAlerts_wording3TextView, 286),
        		WordingData.create(R.id.myAlerts_wording4TextView, 320),
        		WordingData.create(R.id.myAlerts_wording5TextView, 319),
        		WordingData.create(R.id.myAlerts_validateButton, 169)
        };
        loadWordings(wordingsData);
        
        //Top Bar
        mTopBar = (TopBar) findViewById(R.id.myAlerts_topBar);
        mTopBar.setTitle(lm.getText("278"));
        
        mNotifyMeCheckBox = (CheckBox) findViewById(R.id.myAlerts_notyfyMeCheckBox);
       	mHourNotifyMeEditText = (EditText) findViewById(R.id.myAlerts_hourNotifyMeEditText);
       	TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
       	// A stored push time of 0 stands for notifications off; the form then shows 10:00 disabled
       	// and keeps 10 as the hour to use if the box is later checked.
       	mPushHour = myProfile.getPushtime();
       	if(mPushHour == 0) {
       		mNotifyMeCheckBox.setChecked(false);
       		mHourNotifyMeEditText.setEnabled(false);
       		mHourNotifyMeEditText.setText("10:00");
       		mPushHour = 10;
       	} else {
       		mNotifyMeCheckBox.setChecked(true);
       		mHourNotifyMeEditText.setEnabled(true);
       		// %2d pads to two characters with a space, so hour 9 shows as " 9:00" and 14 as
       		// "14:00".
       		mHourNotifyMeEditText.setText(String.format("%2d:00", mPushHour));
       	}
        mNotifyMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(TAG, String.format("mNotifyMeCheckBox is checked change (isChecked=%b)", isChecked));
				if(isChecked) {
					mHourNotifyMeEditText.setEnabled(true);
				} else {
					mHourNotifyMeEditText.setEnabled(false);
				}
			}
        	
        });
        // With touch focus off, a tap arrives as a click that opens the time picker instead of
        // starting text entry.
        mHourNotifyMeEditText.setFocusableInTouchMode(false);
        mHourNotifyMeEditText.setOnClickListener(this);        
                
        mMinInterrestRatingBar = (RatingBar) findViewById(R.id.myAlerts_minInterrestRatingBar);
        mMinInterrestRatingBar.setEnabled(false); // Disable until we get TP status
        mMinInterrestRatingBar.setNumStars(5);
        mMinInterrestRatingBar.setRating(0.0f);
        
        int rangeInMeter = myProfile.getRange();
        // Integer division drops the remainder: a range of 2500 m shows as 2 and is saved back as
        // 2000 m.
        int rangeInKiloMeter = rangeInMeter / 1000;
        String rangeInKiloMeterString = String.valueOf(rangeInKiloMeter);
        mMaxDistanceEditText = (EditText) findViewById(R.id.myAlerts_maxDistanceEditText);
        mMaxDistanceEditText.setText(rangeInKiloMeterString);
                
        mValidateButton = (Button) findViewById(R.id.myAlerts_validateButton);
        mValidateButton.setOnClickListener(this);
        
        new Thread(new Runnable() {
			
			public void run() {
				JsonNode response = TMP_WebService_Manager.getInstance().TPGetStatus();
				JsonNode node = response.path(0);
		    	// The service's RANK is divided by 20 to become stars, so 60 shows as 3.0;
		    	// validation multiplies by 20 to reverse it.
		    	final float rankingFloat = node.path("RANK").getValueAsInt() / 20f;
				try {
					node.path("RANK").getValueAsInt();
				} catch (Exception e) {					
				}
				ProfileMesAlertes.this.runOnUiThread(new Runnable() {
					
					public void run() {
						mMinInterrestRatingBar.setRating(rankingFloat);
		            	mMinInterrestRatingBar.setEnabled(true);
					}
				});
			}
		}).start();
        
    }
    @Override
    public void onClick( View v )
    {
    	if(v == mValidateButton) {
        	Log.i(TAG, "mValidateButton clicked");
        	final ProgressDialog progressDialog = new ProgressDialog(getParent());
        	progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	progressDialog.setMessage(lm.getText(254));
        	progressDialog.setCancelable(false);
        	progressDialog.show();
        	// Read on the UI thread before the worker starts; 2.5 stars sends 50.
        	final int ranking = (int) (mMinInterrestRatingBar.getRating() * 20);
        	new Thread(new Runnable() {
				
				public void run() {
					TMP_WebService_Manager webserviceManager = TMP_WebService_Manager.getInstance();
					boolean tPSetRankingStatus = webserviceManager.TPSetRanking(ranking);
					
					if(tPSetRankingStatus)
					{
						// Offers are invalidated only when the ranking call reports success; range
						// and push time are saved either way.
						webserviceManager.InvalidateOffers();
					}
					
					String rangeInKilometerString = mMaxDistanceEditText.getText().toString();
					int rangeInMetter = TMP_MyProfile.getInstance().getRange();
					try {
						// Typed kilometres become metres, so 5 gives 5000.
						int rangeInKilometer = Integer.parseInt(rangeInKilometerString);
						rangeInMetter = rangeInKilometer * 1000;
					} catch (NumberFormatException e) {
						// keep the current range when the field is not a number
					}
					int pushTime = 0;
					// An unchecked box saves 0, which onCreate reads back as notifications off.
					if(mNotifyMeCheckBox.isChecked()) {
						pushTime = mPushHour;
					}
					TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
					myProfile.setRange(rangeInMetter);
					myProfile.setPushtime(pushTime);
					// The profile fields are set before TPUpdateProfile so the upload carries the
					// new range and push time.
					webserviceManager.TPUpdateProfile();
								
					ProfileMesAlertes.this.runOnUiThread(new Runnable() {
						
						public void run() {
							progressDialog.dismiss();
			            	// The dialog cannot be cancelled, so the screen stays blocked until
			            	// the update thread dismisses it and closes the activity.
			            	finish();
						}
					});
				}
			}).start();
        } else if(v == mHourNotifyMeEditText) {
        	Log.i(TAG, "mHourNotifyMeEditText clicked");
        	showDialog(TIME_DIALOG_ID);
        } else {
        	Log.i(TAG, String.format("unkown view %s clicked", v.toString()));
        }
    }
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case TIME_DIALOG_ID:
	        // showDialog creates this once per id and reuses it, so the picker opens at the hour
	        // current when it was first built, with minutes at 0 and 24-hour mode.
	        return new TimePickerDialog(getParent(), this, mPushHour, 0, true);
	    }
	    return null;
	}
	
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only the hour is kept, so the field always shows ":00"; the hour goes through
		// ADHelpers.clamp with bounds 1 and 23, since a push time of 0 means off.
		mPushHour = ADHelpers.clamp(hourOfDay, 1, 23);
		mHourNotifyMeEditText.setText(String.format("%2d:00", mPushHour));
	}
}
