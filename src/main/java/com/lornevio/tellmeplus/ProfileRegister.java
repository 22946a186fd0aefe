/*
 * Registers the current profile from a required login and password, an optional email and an
 * optional photo taken by the camera or picked from the gallery. The picker and the camera are
 * launched through the parent TabGroupActivity, and their results come back through
 * onActivityResultFaked, which stores a resized copy in mPhotoBitmap. On validation a worker
 * thread sends the entered fields, with the rest of the TMP_MyProfile singleton, to the web
 * service and uploads the photo if one was set. Back on the UI thread it either shows the server's
 * error text or saves the profile locally and closes the screen.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.adlibrary.ADHelpers;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.OnActivityResultListener;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

import org.codehaus.jackson.JsonNode;

public class ProfileRegister extends TMPActivity implements View.OnClickListener, OnActivityResultListener
{
	/**
	 * These request codes must differ so that onActivityResultFaked can tell a camera result from
	 * a gallery result.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_PICK_PICTURE = 2;
	
	private Button mFindButton;
	private Button mTakeButton;
	private Button mValidateButton;
	private ImageView mPhotoImageView;
	private EditText mLoginEditText;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	
	/**
	 * Stays null until a photo is set, and null makes registration skip the upload.
	 */
	private Bitmap mPhotoBitmap = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile_register);
			
		TopBar topBar = (TopBar)findViewById(R.id.register_topBar);
		topBar.setTitle(lm.getText(268));			
		
		// Each entry pairs a view id with a localization key and is applied by loadWordings.
		WordingData[] wordingsData = new WordingData[]
		{
			WordingData.createUpperCase(R.id.register_wording1TextView, 142),
			WordingData.createUpperCase(R.id.register_wording2TextView, 252),
			WordingData.createUpperCase(R.id.register_wording3TextView, 283),
			WordingData.createUpperCase(R.id.register_findButton, 291),
			WordingData.createUpperCase(R.id.register_takeButton, 73),
			WordingData.create(R.id.register_validateButton, 169),
			WordingData.create(R.id.register_wording4TextView, 379),
		};
		loadWordings(wordingsData);
		
		// The " (*) " marks are appended to the text that loadWordings has just set, so these
		// lines must follow it.
		TextView wording1TextView = (TextView)findViewById(R.id.register_wording1TextView);
		wording1TextView.setText(wording1TextView.getText() + " (*) ");
		TextView wording3TextView = (TextView)findViewById(R.id.register_wording3TextView);
		wording3TextView.setText(wording3TextView.getText() + " (*) ");
		
		mFindButton = (Button)findViewById(R.id.register_findButton);
		mFindButton.setOnClickListener(this);
		mTakeButton = (Button)findViewById(R.id.register_takeButton);
		mTakeButton.setOnClickListener(this);
		mValidateButton = (Button)findViewById(R.id.register_validateButton);
		mValidateButton.setOnClickListener(this);
		
		mPhotoImageView = (ImageView)findViewById(R.id.register_photoImageView);
		mLoginEditText = (EditText)findViewById(R.id.register_loginEditText);
		mEmailEditText = (EditText)findViewById(R.id.register_emailEditText);
		mPasswordEditText = (EditText)findViewById(R.id.register_passwordEditText);		
	}

	@Override
	public void onClick(View v)
	{
		if(v == mFindButton){
			Log.i(TAG, "mFindButton clicked");
			TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
			// The picker is started from the parent TabGroupActivity with ACTION_PICK_PICTURE, so
			// that its result can be matched in onActivityResultFaked.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
            tabGroupActivity.startActivityForResult(photoPickerIntent, ACTION_PICK_PICTURE);
		}
		else if(v == mTakeButton){
			Log.i(TAG, "mTakeButton clicked");
			TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tabGroupActivity.startActivityForResult(takePictureIntent, ACTION_TAKE_PICTURE);            	
		}
		else if(v == mValidateButton){
			Log.i(TAG, "mValidateButton clicked");
		
			final String login = mLoginEditText.getText().toString();
			final String email = mEmailEditText.getText().toString();
			final String password = mPasswordEditText.getText().toString();
			
			// Login and password are required, while email is optional but must pass
			// ADHelpers.isValidEmail when given. An empty email goes through, and a non-empty one
			// that fails the check gets text 316. Key 379 here is the same text shown in
			// wording4TextView.
			if (login.length() == 0 || password.length() == 0) {
				AD_AlertView.createAndShowAlert("TellMePlus", lm.getText(379), getParent());
			}
			else
			{
				boolean isEmailValid = ADHelpers.isValidEmail(email);
				if(!isEmailValid && email.length() > 0){
					AD_AlertView.createAndShowAlert("TellMePlus", lm.getText(316), getParent());
				}
				else{
					// The dialog can't be cancelled, so the form stays blocked until the UI
					// callback dismisses it.
					final ProgressDialog progressDialog = new ProgressDialog(getParent());
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					Thread registerThread = new Thread(new Runnable()
					{
						public void run() {
									
							// ======= SEND THE PROFILE TO THE WEBSERVICE 
							
							final TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
							final TMP_WebService_Manager webserviceManager = TMP_WebService_Manager.getInstance();
							// The login fills the first two parameters and also becomes the stored
							// name on success. The birthday is sent in yyyyMMdd form, and the
							// coordinates are sent as decimal strings.
							final JsonNode response = webserviceManager.TPUpdateProfile(login, login, password, myProfile.getZip(),
									myProfile.getPhone(), myProfile.getLanguage(), email, 
									DateHelper.dateToStringWithFormat(myProfile.getBirthday(), "yyyyMMdd"), 
									myProfile.getSex(), myProfile.getRange(), myProfile.getFacebookid(), myProfile.getFacebookpw(),
									String.valueOf(myProfile.getCoordinates().latitude), String.valueOf(myProfile.getCoordinates().longitude),
									myProfile.getFilter(), myProfile.getUdid());
							// The upload runs right after the profile call and before its response
							// is examined, so it happens even when the server answers with an
							// error.
							if(mPhotoBitmap != null) {
								webserviceManager.TPUploadPhoto(ADBitmapUtils.bitmapToJpegByteArray(mPhotoBitmap,50));
							}
							// --- update UI once the webservice answered
							ProfileRegister.this.runOnUiThread(new Runnable(){
								public void run() {
									progressDialog.dismiss();
									// Jackson's path() returns a missing node rather than null, so
									// an empty array or a first element without DESC both count as
									// success. Only a DESC field is treated as an error and shown
									// as it is.
									JsonNode descNode = response.path(0).path("DESC");
									if(!descNode.isMissingNode()){
										String descNodeAsText = descNode.getValueAsText();
										AD_AlertView.createAndShowAlert("TellMePlus", descNodeAsText, getParent());
									}else{
										//save the login/password/name/email to store it on the user profile 
										myProfile.setLogin(login);
										myProfile.setName(login);
										myProfile.setEmail(email);
										myProfile.setPassword(password);
										myProfile.setTempProfile(false);

										// The fields are set on the singleton first, so that
										// storeProfile persists the login, email, password and
										// non-temporary flag together.
										myProfile.storeProfile();

								        // Hides the keyboard before finish so that it doesn't stay
								        // open over the screen underneath.
								        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE); 
								        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
										finish();	
									}									
								}
							});
						}
					});
					registerThread.start();
				}
			}
		}
		else{
			Log.w(TAG, "unknow view clicked");
		}
	}
	
	@Override
	public void onActivityResultFaked(int requestCode, int resultCode, Intent data){
		Log.i(TAG, "resultCode " + resultCode);
	
		// Only RESULT_OK with a known request code reaches a handler. A cancelled camera or picker
		// falls through to the log and leaves the photo unchanged.
		if (requestCode == ACTION_TAKE_PICTURE && resultCode == RESULT_OK) {
			Log.i(TAG, "onActivityResult, ACTION_TAKE_PICTURE");
			actionTakePictureHandler(data);
		}
		else if (requestCode == ACTION_PICK_PICTURE && resultCode == RESULT_OK) {
			Log.i(TAG, "onActivityResult, ACTION_PICK_PICTURE");
			actionPickPictureHandler(data);
		}
		else{
			Log.i(TAG, "onActivityResult, unknow ACTION");
		}
	}
	
	private void actionTakePictureHandler(Intent data){
		// When no output URI is given, the camera returns its picture as a Bitmap in the "data"
		// extra.
		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		setPhotoBitmap(bitmap);
	}
	
	private void actionPickPictureHandler(Intent data){
		// Get the Image from data
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		// Get the cursor
		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		boolean found = cursor.moveToFirst();
		
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		// When the query finds no row, the path is null and the cursor is still closed before
		// decoding.
		String imgDecodableString = found ? cursor.getString(columnIndex) : null;
		cursor.close();						
		Bitmap bitmap = BitmapFactory.decodeFile(imgDecodableString);
		
		// No file or an undecodable one leaves the photo as it was.
		if (bitmap != null) {
			setPhotoBitmap(bitmap);
		}
	}
	
	private void setPhotoBitmap(Bitmap bitmap){
		// The result of rescaleBitmapCropCenter with 320 and 240 replaces the stored photo. That
		// copy is both what the view shows and what registration uploads, so each new pick or
		// capture overwrites the last one.
		mPhotoBitmap = ADBitmapUtils.rescaleBitmapCropCenter(bitmap, 320, 240);
		mPhotoImageView.setImageBitmap(mPhotoBitmap);
	}
}
