/*
 * Lets the user edit their stored profile: the form is filled from the shared profile singleton,
 * and the changes are sent to the web service. The saved photo and the language list load on
 * background threads, and their results are applied on the UI thread. A new photo comes from the
 * camera or the gallery, and the birth date comes from a date dialog. Registering validates the
 * form, then runs the localisation fetch, profile update and photo upload in order on a worker
 * thread. A UI-thread callback then reads the response stored in a field and copies the form into
 * the profile. The flags bLangChanged and bProfileImageChanged carry the user's edits from the
 * handlers into that worker.
 */
package com.lornevio.tellmeplus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.adlibrary.ADHelpers;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.OnActivityResultListener;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.LimitedRangeDatePickerDialog;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.Helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

/**
 * Serves as its own listener for clicks, birth-date focus, spinner selection and forwarded
 * activity results, so each handler works out which view fired by comparing references.
 */
public class ProfileMesInfos extends TMPActivity 
implements View.OnClickListener, OnActivityResultListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Request codes for the camera and picker intents, which are launched through the parent tab
	 * group; onActivityResultFaked matches them to choose a handler.
	 */
	private static final int ACTION_TAKE_PHOTO = 1;
	private static final int ACTION_PICK = 2;
	
	public Button btnParcourir, btnPrendrePhoto;
	public ImageView profileImage;
	/**
	 * Holds the 150x150 center-cropped photo set by either photo handler; it is JPEG-encoded and
	 * uploaded on register only when bProfileImageChanged is true.
	 */
	private Bitmap mImageBitmap = null;
		
	public EditText profileInfos_NomEditText;
	public EditText profileInfos_PasswordEditText;
	public EditText profileInfos_DateNaissanceEditText;
	public EditText profileInfos_CodePostalEditText;
	public EditText profileInfos_TelNumEditText;
	public EditText profileInfos_EmailEditText;
	private Button profileInfos_RegisterButton;
	public Spinner profileInfos_langSpinner;
	
	private TopBar topBar;
	
	//to register birthDate
	private long DateOfBirth;
	
	//Used to check if lang was changed
	private boolean bLangChanged;
	//used to check if profile image was changed
	private boolean bProfileImageChanged;

	public DatePickerDialog dateDlg;
	
	/**
	 * Written by RegisterProfile on the worker thread and read by CheckRegisterResponse, which
	 * runs on the UI thread only after the worker posts it.
	 */
	private JsonNode updateProfileJsonReponse;
	/**
	 * One-based language id derived from the spinner position, e.g. position 0 gives "1".
	 */
	private String langID;
	
	/**
	 * JSON array from the languages web service call; the LONG text of each element becomes one
	 * spinner entry, in array order.
	 */
	private JsonNode langJson;
	
	/**
	 * Birth date in the yyyyMMdd form sent to the profile update, e.g. 5 March 1990 becomes
	 * "19900305"; set from the stored profile in onCreate and refreshed only when a date is
	 * picked.
	 */
	private String DateOfBirthWSFormat;

	

    /**  
     * Initialize the activity  
     * @param savedInstanceState If the activity is being re-initialized after   
     *     previously being shut down then this Bundle contains the data it most   
     *     recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>  
     *     
     * Post-condition: build the screen
     */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState); 
    	
    	// Inflates with the parent activity's context, since this screen is hosted inside a tab
    	// group; dialogs and activity launches below also go through getParent().
    	this.setContentView(LayoutInflater.from(getParent()).inflate(R.layout.profile_mesinfos, null));
    	
    	profileImage = (ImageView) findViewById(R.id.imgProfile);
    	
    	bLangChanged = false;
    	bProfileImageChanged = false;
    	
    	topBar = (TopBar)findViewById(R.id.topBar);
    	topBar.setTitle(lm.getText(279));

    	//Load image
    	if(!TMP_MyProfile.getInstance().getPhoto().equals(""))
    	{
    		Thread t = new Thread(new Runnable(){
    			public void run()
    			{
    				final Bitmap bmp = TMP_CacheManager.getInstance().getBitmapFromProfile(TMP_MyProfile.getInstance());
	
    				runOnUiThread(new Runnable() {
			    		public void run() {	
							try
							{
								profileImage.setImageBitmap(bmp);
							}
							catch(OutOfMemoryError e)
							{
								e.printStackTrace();
							}
			    		}
			    	});
    			}
    		});
    		
    		t.start();
    	}
    	
    	//Building of the screen
    	btnParcourir = (Button) findViewById(R.id.btnParcourir);
    	btnPrendrePhoto = (Button) findViewById(R.id.btnPrendrePhoto);
    	
    	btnParcourir.setOnClickListener(this);
    	btnPrendrePhoto.setOnClickListener(this);
    	
    	btnParcourir.setText(lm.getText(291));
    	btnPrendrePhoto.setText(lm.getText(73));
    	
    	profileInfos_NomEditText = (EditText) findViewById(R.id.profileInfos_NomEditText);
    	profileInfos_PasswordEditText = (EditText) findViewById(R.id.profileInfos_PasswordEditText);
    	profileInfos_DateNaissanceEditText  = (EditText) findViewById(R.id.profileInfos_DateNaissanceEditText);
    	profileInfos_CodePostalEditText = (EditText) findViewById(R.id.profileInfos_CodePostalEditText);
    	profileInfos_TelNumEditText = (EditText) findViewById(R.id.profileInfos_TelNumEditText);
    	profileInfos_EmailEditText = (EditText) findViewById(R.id.profileInfos_EmailEditText);
    	profileInfos_RegisterButton = (Button) findViewById(R.id.profileInfos_RegisterButton);
    	
    	profileInfos_RegisterButton.setText(lm.getText(169));
    	
    	profileInfos_RegisterButton.setOnClickListener(this);
    	
    	TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
    	
    	profileInfos_NomEditText.setText(myProfile.getName());
    	profileInfos_PasswordEditText.setText(myProfile.getPass());
    	profileInfos_CodePostalEditText.setText(myProfile.getZip());
    	// The field shows dd/MM/yyyy, e.g. "05/03/1990", while the web service form is kept
    	// separately in DateOfBirthWSFormat.
    	profileInfos_DateNaissanceEditText.setText(DateFormat.format("dd/MM/yyyy",myProfile.getBirthday()));
    	
    	profileInfos_PasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    	profileInfos_DateNaissanceEditText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
    	profileInfos_DateNaissanceEditText.setOnFocusChangeListener(this);
    	
    	profileInfos_TelNumEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    	profileInfos_TelNumEditText.setText(myProfile.getPhone());
    	
    	profileInfos_EmailEditText.setText(myProfile.getEmail());
    	
    	// Facebook-sourced profiles hide the password field and its label; the register check on
    	// password length only applies while the field is visible.
    	if (TMP_MyProfile.getInstance().getProfileSource() == TMP_MyProfile.ProfileSource.ProfileSourceFacebook)
    	{
    		profileInfos_PasswordEditText.setVisibility(View.GONE); 
    		TextView profileInfos_Password = (TextView) findViewById(R.id.profileInfos_Password);
    		profileInfos_Password.setVisibility(View.GONE);
    	}
    	
    	// Each entry pairs a label view id with a localisation text id, shown in upper case.
    	WordingData[] wordingsData = {
    			WordingData.createUpperCase(R.id.profileInfos_Nom, 284),
    			WordingData.createUpperCase(R.id.profileInfos_Password, 283),
    			WordingData.createUpperCase(R.id.profileInfos_DateNaissance, 246),
    			WordingData.createUpperCase(R.id.profileInfos_TelNum, 288),
    			WordingData.createUpperCase(R.id.profileInfos_Email, 66),
    			WordingData.createUpperCase(R.id.profileInfos_CodePostal, 236),
    			WordingData.createUpperCase(R.id.profileInfos_langue, 158)
    	};
    	loadWordings(wordingsData);
    	
    	//init
    	DateOfBirthWSFormat = DateFormat.format("yyyyMMdd", myProfile.getBirthday()).toString();

    	profileInfos_langSpinner = (Spinner) findViewById(R.id.profileInfos_langSpinner);
    	profileInfos_langSpinner.setOnItemSelectedListener(this);
    	
        //populate spinner
        Thread languagesThread = new Thread(new Runnable(){
			public void run() 
			{
						langJson = TMP_WebService_Manager.getInstance().TPGetLanguages();
				
						runOnUiThread(new Runnable() {
							public void run() 
							{
								ArrayList<String> spinnerArray = new ArrayList<String>();
								
								for(JsonNode n : langJson)
								{
									Log.i("lang","lang : " + n.path("LONG").getTextValue());
									spinnerArray.add(n.path("LONG").getTextValue());
								}
								
								ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ProfileMesInfos.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
								spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								
								profileInfos_langSpinner.setAdapter(spinnerArrayAdapter);
								// Spinner positions are zero-based and language ids one-based, so
								// id "2" selects position 1; this assumes the returned list is
								// ordered by id starting at 1.
								profileInfos_langSpinner.setSelection(Integer.parseInt(TMP_LocalisationManager.getInstance().sLangID) - 1);
							}
						});
			}});
        languagesThread.start();
    	
    }

    /**
     * Must run after DateOfBirth is set, as onDateSet does, since it formats that millisecond
     * value rather than the stored profile birthday.
     */
    public void SetDateOfBirthWSFormat()
    {
    	DateOfBirthWSFormat = DateFormat.format("yyyyMMdd", DateOfBirth).toString();
    	Log.i(TAG,"date in BD format : " + DateOfBirthWSFormat);
    }
    
	
    /**
     * The camera and picker are started through the parent TabGroupActivity, so their results come
     * back through onActivityResultFaked, not this activity's own result callback.
     */
    public void onClick(View v) 
    {
    	Log.i("onclick","v : " + v);
		if (v == btnPrendrePhoto)
		{	
			TabGroupActivity tabGroupActivity = (TabGroupActivity) this.getParent();
			
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			tabGroupActivity.startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
		}
		else if (v == btnParcourir)
		{
			TabGroupActivity tabGroupActivity = (TabGroupActivity) this.getParent();
			
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			tabGroupActivity.startActivityForResult(photoPickerIntent, ACTION_PICK);
		}
		else if (v == profileInfos_RegisterButton)
		{
			// Checks run in this order: password length of at least 6 (when the field is shown), then
			// zip code, then email. Only the first failure is shown.
			if(profileInfos_PasswordEditText.getVisibility() == View.VISIBLE && profileInfos_PasswordEditText.getText().toString().length() < 6)
			{
				new AD_AlertView("TellMePlus", lm.getText(273),getParent());
			}

			else if (!Helpers.isValidZipcode(profileInfos_CodePostalEditText.getText().toString()))
			{
				new AD_AlertView("TellMePlus", lm.getText(172),getParent());
			}
			else
			{
				final boolean isEmailValid = ADHelpers.isValidEmail(profileInfos_EmailEditText.getText().toString());
				
				// An empty email is accepted; only non-empty text that fails validation is
				// rejected.
				if(!isEmailValid && profileInfos_EmailEditText.getText().length() > 0)
				{		
					AD_AlertView.createAndShowAlert("TellMePlus", lm.getText(316), getParent());
				}
				else
				{
					// The loading screen stays up until CheckRegisterResponse hides it after the
					// worker has finished.
					this.displayLoadingScreenWithMessage(lm.getText("255"));
					
					//if lang changed, set it as forced language
					if(bLangChanged)
					{
						// The new language is saved as forced before the worker starts, so the
						// localisation fetch on the worker uses the new id.
						lm.bForceLanguage = true;
						lm.sForcedLangID = langID;
						
						lm.sLangID = langID;
						lm.saveSettings();
					}
						
					// The worker's order is localisation fetch (if the language changed), then
					// profile update, then photo upload; the result check is posted only after all
					// of them. The upload does not depend on the update's response.
					Thread t = new Thread(new Runnable(){
						public void run() {
							
							if(bLangChanged)
							{
								ws.TPGetLocalisation();
							}
							
							RegisterProfile();
							
							if(bProfileImageChanged)
							{
								//binarize picture
								byte[] bufPhoto = ADBitmapUtils.bitmapToJpegByteArray(mImageBitmap, 50);
								//upload
								ws.TPUploadPhoto(bufPhoto);
							}
									
							runOnUiThread(new Runnable() {
					    		public void run() {														
										CheckRegisterResponse();
					    		}
					    	});
					}});
					
					t.start();
				}
				
			}
			
		}
    }
    
    /**
     * Runs on the UI thread after the worker. The tab host language refresh at the end happens
     * whether or not the update succeeded, because the new language was already saved to settings.
     */
    private void CheckRegisterResponse()
    {
		this.hideLoadingScreen();
		
		// A response without a "DESC" field on its first element counts as success. Only then are
		// the edited fields copied into the local profile and stored; else the DESC is shown.
		if (updateProfileJsonReponse.path(0).path("DESC").isMissingNode())
		{
			//recharge les données du profil
			TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
			// The birthday is not copied here because onDateSet already wrote it to the profile
			// when it was picked.
			myProfile.setTempProfile(false);
			myProfile.setName(profileInfos_NomEditText.getText().toString());
			myProfile.setPassword(profileInfos_PasswordEditText.getText().toString());
			myProfile.setZip(profileInfos_CodePostalEditText.getText().toString());
			myProfile.setPhone(profileInfos_TelNumEditText.getText().toString());
			myProfile.setEmail(profileInfos_EmailEditText.getText().toString());
			
			TMP_MyProfile.getInstance().storeProfile();
			new AD_AlertView("TellMePlus", lm.getText(326),getParent());
		}
		else
			new AD_AlertView("TellMePlus", updateProfileJsonReponse.path(0).path("DESC").getValueAsText(),getParent());
				
		//Update de la langue
		if(bLangChanged)
			MainTMP_Activity.getInstance().TabHostLanguageChanged();
    }
    
	/**
	 * Runs on the worker thread. Name, password, zip, phone, email and birth date come from the
	 * form, the other values come from the stored profile, and the device's ANDROID_ID is sent
	 * last. The response is left in updateProfileJsonReponse.
	 */
	private void RegisterProfile()
    {
    	TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
    	
    	updateProfileJsonReponse = ws.TPUpdateProfile(
				profileInfos_NomEditText.getText().toString(),
				myProfile.getLogin(),
				profileInfos_PasswordEditText.getText().toString(),
				profileInfos_CodePostalEditText.getText().toString(),
				profileInfos_TelNumEditText.getText().toString(),
				1,
				profileInfos_EmailEditText.getText().toString(),
				DateOfBirthWSFormat,    
				myProfile.getSex(),
				myProfile.getRange(),
				myProfile.getFacebookid(),
				myProfile.getFacebookpw(),
				String.valueOf(myProfile.getCoordinates().latitude),
				String.valueOf(myProfile.getCoordinates().longitude),	
				myProfile.getPushtime(),
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
				);
    }
    
	/**
	 * Receives the result of the camera or picker activity, forwarded by the parent tab group.
	 */
	@Override
    public void onActivityResultFaked(final int requestCode, final int resultCode, final Intent data) {
		// Cancelled results, results with no data and unknown request codes are all ignored.
		if (data != null && resultCode == RESULT_OK) {
	        switch (requestCode) { 
		            case ACTION_TAKE_PHOTO: {
		                handleSmallCameraPhoto(data);
		                break;
		            }
		
		            case ACTION_PICK: {
		                handlePhotoPick(data);
		                break;
		            }
	        }
		}
    }
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second samples down by
	 * the larger ratio. Example: a 1000x800 file with a 200x200 target gives heightRatio
	 * ceil(800/200)=4 and widthRatio ceil(1000/200)=5, so inSampleSize is 5. If neither ratio
	 * exceeds 1, the file is decoded at full size.
	 */
	private Bitmap ShrinkBitmap(String file, int width, int height){

		  BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		  bmpFactoryOptions.inJustDecodeBounds = true;

		  // With inJustDecodeBounds set, only outWidth and outHeight are filled, and no pixel data
		  // is decoded.
		  Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		  int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
		  int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

		  if (heightRatio > 1 || widthRatio > 1)
		  {
		     if (heightRatio > widthRatio)
		     {
		      bmpFactoryOptions.inSampleSize = heightRatio;
		     } else {
		      bmpFactoryOptions.inSampleSize = widthRatio; 
		     }
		  }

		  bmpFactoryOptions.inJustDecodeBounds = false;
		  bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		  return bitmap;
	}
	
	/**
	 * Resolves the picked content URI to a file path through the MediaStore DATA column; the path
	 * is null when the cursor has no row.
	 */
	private void handlePhotoPick(Intent data) {
		
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		boolean found = cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = found ? cursor.getString(columnIndex) : null;
		cursor.close();

		Log.i(TAG, "file path : " + filePath);
		// Decodage de l'image
		Bitmap tempImageBitmap;
		
		// A full decode is tried first; on OutOfMemoryError it retries downsampled toward 200x200,
		// and then toward 100x100.
		try
		{
			tempImageBitmap = BitmapFactory.decodeFile(filePath);
		}
		catch(OutOfMemoryError e)
		{
			try
			{
				tempImageBitmap = ShrinkBitmap(filePath,200,200);
			}
			catch(OutOfMemoryError ee)
			{
				tempImageBitmap = ShrinkBitmap(filePath,100,100);
			}
		} 
		// No file or an undecodable one leaves the image as it was.
		if (tempImageBitmap == null)
			return;
		bProfileImageChanged = true;
		
		// The decoded image is center-cropped to 150x150 and the source bitmap is recycled.
		// Deleting the cached file of the old photo keeps the cache from serving the previous
		// image.
		mImageBitmap = ADBitmapUtils.rescaleBitmapCropCenter(tempImageBitmap, 150, 150);
		tempImageBitmap.recycle();

		profileImage.setImageBitmap(mImageBitmap);
		
		TMP_CacheManager.getInstance().deleteCacheFile((TMP_MyProfile.getInstance()).getPhoto());
    }
	
	/**
	 * The camera returns a small bitmap in the "data" extra; the change flag is set before it is
	 * read.
	 */
	private void handleSmallCameraPhoto(Intent intent) {
		
		bProfileImageChanged = true;
		
		Bundle extras = intent.getExtras();
        Bitmap tempImageBitmap = (Bitmap) extras.get("data");
        mImageBitmap = ADBitmapUtils.rescaleBitmapCropCenter(tempImageBitmap, 150, 150);
		tempImageBitmap.recycle();

		profileImage.setImageBitmap(mImageBitmap);
		TMP_CacheManager.getInstance().deleteCacheFile((TMP_MyProfile.getInstance()).getPhoto());
    }


	/**
	 * On focus gain, any open dialog is dismissed first so only one exists. The keyboard is
	 * hidden, and a date dialog opens on the stored birthday, limited to between 100 and 13 years
	 * before today.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		
		Log.i(TAG, "onFocusChange on view : " + v);
		
		if(v == profileInfos_DateNaissanceEditText)
		{
			if(hasFocus)
			{
				Log.i(TAG, "profileInfos_DateNaissanceEditText a le focus!");
				
				if(dateDlg != null)
				{
					dateDlg.dismiss();
					dateDlg = null;
				}
				
				TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
				
				Calendar minDate = (Calendar) Calendar.getInstance().clone(); 
				Calendar maxDate = (Calendar) Calendar.getInstance().clone(); 
				
				// minDate moves 100 years back and maxDate 13 years back from now, so a picked
				// birth date means an age from 13 to 100.
				minDate.add(Calendar.YEAR, -100); 
				maxDate.add(Calendar.YEAR, -13);
				
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(profileInfos_DateNaissanceEditText.getWindowToken(), 0);
				
				dateDlg = new LimitedRangeDatePickerDialog(this.getParent(), new DatePickerDialog.OnDateSetListener() {						
					public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
					{
						// Time.set takes the month zero-based, like the picker, and toMillis(true)
						// ignores daylight saving; the Date constructor likewise takes years since
						// 1900 and a zero-based month.
						Time chosenDate = new Time();
						chosenDate.set(dayOfMonth, monthOfYear, year);
						DateOfBirth = chosenDate.toMillis(true);
						
						TMP_MyProfile.getInstance().setBirthDay(new Date(year - 1900,monthOfYear,dayOfMonth));
						
						CharSequence strDate = DateFormat.format("dd/MM/yyyy",DateOfBirth);
						Log.i("date","Date picked :   " + strDate);
						profileInfos_DateNaissanceEditText.setText(strDate);
						SetDateOfBirthWSFormat();
						
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(profileInfos_DateNaissanceEditText.getWindowToken(), 0);
					}
				},
				Integer.parseInt((String) DateFormat.format("yyyy",myProfile.getBirthday())),
				Integer.parseInt((String) DateFormat.format("MM",myProfile.getBirthday())) - 1,
				Integer.parseInt((String) DateFormat.format("dd",myProfile.getBirthday())),
				minDate,
				maxDate
				);
				
				dateDlg.show();
				dateDlg.setMessage(lm.getText(246));
			}
		}
	}


	/**
	 * Stores the selected position as a one-based id; the language is applied only when the user
	 * registers.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
        String selectedLang = parent.getItemAtPosition(pos).toString();
        
        Log.i(TAG, "selected lang : " + selectedLang + " pos : " + pos);
        
        // The spinner's own initial selection of the current language is no change.
        bLangChanged = !String.valueOf(pos + 1).equals(TMP_LocalisationManager.getInstance().sLangID);
        langID = String.valueOf(pos + 1);		
	}


	public void onNothingSelected(AdapterView<?> parent) {
	}
}
