/*
 * Collects a shop's name, contact, phone, email, address and zip code plus a camera photo, checks
 * them, and sends them to the web service as a store sponsorship. On creation it also looks up a
 * zip code for the profile's coordinates in the background and pre-fills that field. The photo
 * request is started from the hosting TabGroupActivity, and this class implements
 * OnActivityResultListener to receive it in onActivityResultFaked. The resized bitmap is kept in
 * mImageBitmap, which submission requires. Submission runs on a worker thread behind a progress
 * dialog, and the reply is read on the UI thread.
 */
package com.lornevio.tellmeplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.OnActivityResultListener;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.Helpers;

import org.codehaus.jackson.JsonNode;

public class ParrainerMagasinActivity extends TMPActivity 
								 implements View.OnClickListener, OnActivityResultListener
{
	/**
	 * Request code sent with the camera intent and matched again in onActivityResultFaked.
	 */
	private static final int ACTION_TAKE_PHOTO = 1;
	
	private EditText mShopEditText;
	private EditText mContactEditText;
	private EditText mPhoneEditText;
	private EditText mEmailEditText;
	private EditText mAddressEditText;
	private EditText mZipcodeEditText;
	
	private ImageView mPhotoImageView;
	/**
	 * Stays null until a photo is received; submission is refused while it is null. The null check
	 * in handleSmallCameraPhoto reveals the preview only on the first photo.
	 */
	private Bitmap mImageBitmap = null;
	
	private Button mTakePictureButton;
	private Button mAddShopButton;
	
	/**
	 * Holds the last zip code from the location lookup; it is written only on the UI thread.
	 */
	private String code_postal = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parrainer_magasin);

        {
            TopBar topBar = (TopBar)findViewById(R.id.sponsorShop_topBar);
            topBar.setTitle(lm.getText(48));
        }
        
        {
        	WordingData wordings[] = {
		        	WordingData.createVagRoundedUpperCase(R.id.sponsorShop_titleTextView, 61),
        			WordingData.createUpperCase(R.id.sponsorShop_shopTextView, 63),
        			WordingData.createUpperCase(R.id.sponsorShop_contactTextView, 64),
        			WordingData.createUpperCase(R.id.sponsorShop_phoneTextView, 65),
        			WordingData.createUpperCase(R.id.sponsorShop_emailTextView, 66),
        			WordingData.createUpperCase(R.id.sponsorShop_addressTextView, 67),
        			WordingData.createUpperCase(R.id.sponsorShop_zipcodeTextView, 68)        		
        	};
        	loadWordings(wordings);
        }
        
        mShopEditText = (EditText) findViewById(R.id.sponsorShop_shopEditText);
        mContactEditText = (EditText) findViewById(R.id.sponsorShop_contactEditText);
        mPhoneEditText = (EditText) findViewById(R.id.sponsorShop_phoneEditText);
        mEmailEditText = (EditText) findViewById(R.id.sponsorShop_emailEditText);
        mAddressEditText = (EditText) findViewById(R.id.sponsorShop_addressEditText);
        mZipcodeEditText = (EditText) findViewById(R.id.sponsorShop_zipcodeEditText);
        
        mPhotoImageView = (ImageView) findViewById(R.id.sponsorShop_photoImageView);
        // GONE hides the preview and frees its space until handleSmallCameraPhoto gets a first
        // picture.
        mPhotoImageView.setVisibility(View.GONE);
        
        mTakePictureButton = (Button) findViewById(R.id.sponsorShop_takePictureButton);
        mTakePictureButton.setText(lm.getText(73));
        mTakePictureButton.setOnClickListener(this);
        
        mAddShopButton = (Button) findViewById(R.id.sponsorShop_addShopButton);
        mAddShopButton.setText(lm.getText(214));
        mAddShopButton.setOnClickListener(this);
        
        // Geolocalisation
        {
        	// The zip lookup runs off the UI thread. If the reply has a zip code, it replaces
        	// whatever the user has typed in the field by then.
        	new Thread(new Runnable() {				
				public void run() {
					final JsonNode node = TMP_WebService_Manager.getInstance().TPGetZip(TMP_MyProfile.getInstance().getCoordinates().latitude ,  
							TMP_MyProfile.getInstance().getCoordinates().longitude); 
					
					Log.i(TAG, "node : " + node);
					
					// process result on UI thread
					ParrainerMagasinActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// The reply is read as an array whose first element carries a CP
							// field. path() gives missing nodes for an absent index or key, so an
							// empty or unexpected reply leaves the field as it is.
							if (!node.path(0).path("CP").isMissingNode()) {
								code_postal = node.path(0).path("CP").getTextValue();
								mZipcodeEditText.setText(code_postal);
							}
						}
					});
				}
			}).start();
        }
	}

	public void onClick(View v) {
		
		if (v == mTakePictureButton) {
			Log.i(TAG, "mTakePictureButton clicked");
			
			// The capture is started from the parent group, so the group gets the result, not this
			// activity's own onActivityResult.
			TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
			

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);			
			tabGroupActivity.startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
		}
		else if (v == mAddShopButton) {
			Log.i(TAG, "mAddShopButton clicked");

			final String shopString = mShopEditText.getText().toString();
			final String contactString = mContactEditText.getText().toString();
			final String phoneString = mPhoneEditText.getText().toString();
			final String emailString = mEmailEditText.getText().toString();
			final String addressString = mAddressEditText.getText().toString();
			final String zipcodeString = mZipcodeEditText.getText().toString();
			
			// Checks run in order and only the first failure is reported: any empty field, then a
			// zip rejected by Helpers.isValidZipcode, then a missing photo. Example: all fields
			// filled, zip invalid, no photo taken: only the zip message (172) appears.
			if (shopString.length() ==0 ||
					contactString.length() == 0 ||
					phoneString.length() == 0 ||
					emailString.length() == 0 ||
					addressString.length() == 0 ||
					zipcodeString.length() == 0) {
				new AD_AlertView("TellMePlus", lm.getText(315), getParent());
			}
			else if (!Helpers.isValidZipcode(zipcodeString)) {
					new AD_AlertView("TellMePlus", lm.getText(172), getParent());
			}
			else if (mImageBitmap == null) {
				new AD_AlertView("TellMePlus", lm.getText(314), getParent());
			}
			else {
				// convert bitmap to JPEG
			    final byte[] bufPhoto = ADBitmapUtils.bitmapToJpegByteArray(mImageBitmap, 50);
				
				// waiting end
				final ProgressDialog progressDialog = new ProgressDialog(ParrainerMagasinActivity.this.getParent());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				// open connection
				Thread thread = new Thread(new Runnable() {
					public void run() {
						final JsonNode response = TMP_WebService_Manager.getInstance().TPSponsorStore(shopString, contactString, phoneString, emailString, addressString, zipcodeString, bufPhoto);
							
						ParrainerMagasinActivity.this.runOnUiThread(new Runnable() {								
								public void run() {
									progressDialog.dismiss();
									
									final String KMESSAGE = "MESSAGE";
									
									// No MESSAGE field counts as an error, and DESC is shown
									// instead. If MESSAGE is present, it is shown and the activity
									// finishes, so a failed submission keeps the form filled for
									// another try.
									JsonNode messageNode = response.path(KMESSAGE);
									
									// is error ?
									if (messageNode.isMissingNode()) {
										final String KDESC = "DESC";
										
										String desc = response.path(KDESC).getValueAsText();
										new AD_AlertView("TellMePlus", desc, ParrainerMagasinActivity.this.getParent());
									}
									else {
										String message = messageNode.getValueAsText();
										new AD_AlertView("TellMePlus", message, ParrainerMagasinActivity.this.getParent());
										
										// if success, then close this activity
										ParrainerMagasinActivity.this.finish();
									}
								}
							});
					}
				});
			
				thread.start();
			}
		}
		else {
			Log.w(TAG, String.format("unkown view clicked : %s", v.toString()));
		}
	}

    /**
     * Only ACTION_TAKE_PHOTO is handled. Any other request code, and a cancelled photo, is ignored.
     */
    public void onActivityResultFaked(int requestCode, int resultCode, Intent data) {
		// The null check on data matters because handleSmallCameraPhoto reads the thumbnail from
		// the intent's extras.
		if (data == null || resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case ACTION_TAKE_PHOTO: {
			handleSmallCameraPhoto(data);
			break;
		} // ACTION_TAKE_PHOTO
		default:
			break;
		} // switch
	}
    
 	private void handleSmallCameraPhoto(Intent intent) {
 		Bundle extras = intent.getExtras();
 		
 	    if (mImageBitmap == null) {
 	    	// display imageView
 	    	mPhotoImageView.setVisibility(View.VISIBLE);
 	    }

 	    // ACTION_IMAGE_CAPTURE returns a thumbnail bitmap under the "data" extra when no output
 	    // URI is given, as here. Each new photo replaces the previous one.
 	    mImageBitmap = (Bitmap)extras.get("data");
 	    
 	    // 320x240
 	    mImageBitmap = ADBitmapUtils.rescaleBitmapCropCenter(mImageBitmap, 320, 240);

 	    mPhotoImageView.setImageBitmap(mImageBitmap);
 	}
}
