/*
 * Builds a form for adding a card: the user picks a card type from a list fetched in the
 * background, enters an owner, a validity date through a date picker, a number and a barcode, then
 * submits them to the web service on a worker thread. The barcode can be filled by a camera
 * scanner overlay. setUpScanner opens the camera and a ZBar ImageScanner, frames arrive in
 * onPreviewFrame, and an autofocus loop re-arms itself every second while mPreviewing is true.
 * setDownScanner hides the overlay and releases the camera, and onPause and onResume use
 * mScanOnResume to close the camera while the screen is away and reopen it on return. Both
 * background threads hand their results back to the UI through runOnUiThread.
 */
package com.lornevio.tellmeplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.dataClass.TMP_AvailableCard;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.codehaus.jackson.JsonNode;

public class AjouterCarteActivity extends TMPActivity implements View.OnClickListener, 
                                                                 Camera.AutoFocusCallback,
                                                                 Camera.PreviewCallback,
                                                                 DatePickerDialog.OnDateSetListener 
{
	private final static String TAG = "AjouterCarteActivity";
	
	static {
		// Loads the native iconv library once, when the class is first used, before any ZBar
		// ImageScanner is created in setUpScanner.
		System.loadLibrary("iconv");
	}
	/**
	 * Passed to showDialog and matched in onCreateDialog; any other id makes onCreateDialog return
	 * null.
	 */
	private static final int DATE_DIALOG_ID = 1;
	
	private Spinner mCardSpinner;
	private EditText mOwnerEditText;
	private EditText mValidityEditText;
	/**
	 * Set only by onDateSet, so it stays null until a date is picked, and formIsValid fails while
	 * it is null.
	 */
	private Date mValidityDate = null;
	private EditText mNumberEditText;
	private EditText mBarcodeEditText;
	private ImageButton mReadBarcodeImageButton;
	private Button mAddButton;
	private Button mMeButton;
	
	/**
	 * Filled by reloadAvailableCards; each entry is shown through its toString, as ArrayAdapter
	 * does by default.
	 */
	private ArrayAdapter<TMP_AvailableCard> mCardSpinnerAdapter;
	
	// scanning section-------------------------

	private RelativeLayout mScanningLayout;
	private FrameLayout mScanningLayoutCameraLayout;
	private Button mScanningLayoutCancelButton;
	
	/**
	 * Non-null only between setUpScanner and setDownScanner; onPause reads it to decide whether
	 * the scanner must reopen.
	 */
	private Camera mCamera = null;
	private CameraPreview mCameraPreview = null;
	/**
	 * Guards mDoAutoFocus: once it is false, a pending autofocus tick does nothing and the loop
	 * ends.
	 */
	private boolean mPreviewing;
	private ImageScanner mImageScanner = null;
	/**
	 * Created anew on each setUpScanner call, on the UI thread, so mDoAutoFocus runs there too.
	 */
	private Handler mAutoFocusHandler = null;
	private boolean mScanOnResume = false;

	//------------------------------------------
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCardSpinnerAdapter = new ArrayAdapter<TMP_AvailableCard>(this, android.R.layout.simple_spinner_item);
		mCardSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        // The layout is inflated from the parent activity, and the dialogs and alerts below are
        // also attached to getParent().
        setContentView(LayoutInflater.from(getParent()).inflate(R.layout.ajouter_carte, null));
        TopBar tb = (TopBar)findViewById(R.id.addCard_topBar);
        tb.setTitle(lm.getText(104));
        
        TMP_LocalisationManager lManager = TMP_LocalisationManager.getInstance();
        
        TextView addCardTextView = (TextView)findViewById(R.id.addCard_addCardTextView); 
        addCardTextView.setText(lManager.getText(216).toUpperCase());
        addCardTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
        
        TextView nameCardTextView = (TextView)findViewById(R.id.addCard_nameCardTextView);
        nameCardTextView.setText(lManager.getText(224).toUpperCase());
        
        TextView ownerTextView = (TextView)findViewById(R.id.addCard_ownerTextView);
        ownerTextView.setText(lManager.getText(295).toUpperCase());
        
        TextView validityTextView = (TextView)findViewById(R.id.addCard_validityTextView);
        validityTextView.setText(lManager.getText(245).toUpperCase());
        
        TextView numberTextView = (TextView)findViewById(R.id.addCard_numberTextView);
        numberTextView.setText(lManager.getText(136).toUpperCase());
        
        TextView barcodeTextView = (TextView)findViewById(R.id.addCard_barcodeTextView);
        barcodeTextView.setText(lManager.getText(132).toUpperCase());
        
        mMeButton = (Button)findViewById(R.id.addCard_meButton);
        mMeButton.setText(lManager.getText(350).toUpperCase());
        mMeButton.setOnClickListener(this);
        
        mReadBarcodeImageButton = (ImageButton)findViewById(R.id.addCard_readBarcodeImageButton);
        mReadBarcodeImageButton.setOnClickListener(this);
        
        mAddButton = (Button)findViewById(R.id.addCard_addButton);
        mAddButton.setText(lManager.getText(133).toUpperCase());
        mAddButton.setOnClickListener(this);
        
        mCardSpinner = (Spinner)findViewById(R.id.addCard_nameSpinner);
        mCardSpinner.setAdapter(mCardSpinnerAdapter);
        
        mOwnerEditText = (EditText)findViewById(R.id.addCard_ownerEditText);
        
        mValidityEditText = (EditText)findViewById(R.id.addCard_validityEditText);
        // Not focusable in touch mode, so a tap opens the date picker instead of the keyboard; its
        // text is only ever set by onDateSet.
        mValidityEditText.setFocusableInTouchMode(false);
        mValidityEditText.setClickable(true);
        mValidityEditText.setOnClickListener(new View.OnClickListener() 
        {	
			public void onClick(View v)
			{
				showDialog(DATE_DIALOG_ID);
			}
		});
        
        mNumberEditText = (EditText)findViewById(R.id.addCard_numberEditText);
        mBarcodeEditText = (EditText)findViewById(R.id.addCard_barcodeEditText);
        
        // scanning section--------------------------------------------------------------------------
        
        mScanningLayout = (RelativeLayout)findViewById(R.id.addCard_scanningLayout);
        // The scanner overlay starts hidden and becomes visible only through setUpScanner.
        mScanningLayout.setVisibility(View.GONE);
        
        mScanningLayoutCameraLayout = (FrameLayout)findViewById(R.id.addCard_scanningLayout_cameraLayout);
        
        mScanningLayoutCancelButton = (Button)findViewById(R.id.addCard_scanningLayout_cancelButton);
        mScanningLayoutCancelButton.setText(lManager.getText(218).toUpperCase());
        mScanningLayoutCancelButton.setOnClickListener(this);
        
        //------------------------------------------------------------------------------------------
        
        reloadAvailableCards();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The camera is released while the screen is away; the scanner opens again on return.
		mScanOnResume = mCamera != null;
		// Runs even when no camera is open; then it only hides the overlay and drops the preview
		// and scanner references.
		setDownScanner();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mScanOnResume)
			setUpScanner();
	}
	//-------------------------------------------------
	// OnClickListener
	//-------------------------------------------------
	public void onClick(View v) 
	{	
		if (v == mMeButton)
		{
			Log.i(TAG, "mMeButton clicked");
			mOwnerEditText.setText(TMP_MyProfile.getInstance().getName());
		}
		else if (v == mReadBarcodeImageButton)
		{
			Log.i(TAG, "mReadBarcodeButton clicked");			
			setUpScanner();
		}
		else if (v == mAddButton)
		{
			Log.i(TAG, "mAddButton clicked");
			if (formIsValid()==false)
			{
				// Shown when formIsValid fails; no request is sent and the form stays as typed.
				new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(134), getParent());
			}
			else
			{		
				// Hides the keyboard of whichever view has focus before the progress dialog covers
				// the form; with no focused view this step is skipped.
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			    if (imm != null)
			    {
			    	View cView = getCurrentFocus();
			    	if (cView != null)
			    		imm.hideSoftInputFromWindow(cView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		
			    }
				final ProgressDialog progressDialog = new ProgressDialog(getParent());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
				// Not cancelable, so the form cannot be used mid-request; it is dismissed only in
				// the UI callback below.
				progressDialog.setCancelable(false);
				progressDialog.show();	
				
				// formIsValid has already checked that a card type is selected, so the selected
				// item is non-null here.
				TMP_AvailableCard aCard = (TMP_AvailableCard)mCardSpinner.getSelectedItem();
				final int nIDCardT = aCard.getId();
				final String sCard = mOwnerEditText.getText().toString();
				final String sNum = mNumberEditText.getText().toString();
				final String sBar = mBarcodeEditText.getText().toString();  
				// All field values are read on the UI thread into finals before the worker starts,
				// because views must not be touched from another thread.
				final String sValid = DateHelper.dateToStringWithFormat(mValidityDate, "yyyyMMdd");
				
				new Thread(new Runnable()
				{
					public void run()
					{
						final JsonNode responseJson = TMP_WebService_Manager.getInstance().TPAddCard(nIDCardT,
																							         sCard,
																							         sNum,
																							         sBar,
																							         sValid);				
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{							
								progressDialog.dismiss();
								// A response carrying JCONTENT counts as success and closes the
								// screen; otherwise the DESC text is shown and the form stays open
								// for another try.
								JsonNode jcontentJson = responseJson.path("JCONTENT");
								if (jcontentJson.isMissingNode())
								{									
									JsonNode descJson = responseJson.path("DESC");
									String text = descJson.getValueAsText();
									new AD_AlertView("TellMePlus", text, getParent());
								}
								else
								{
									
									finish();
								}								
							}
						});						
					}
				}).start();
			}
		}
		else if (v == mScanningLayoutCancelButton)
		{
			Log.i(TAG, "mScanningLayoutCancelButton clicked");
			setDownScanner();
		}
		else
		{
			Log.i(TAG, "unknow view clicked");
		}
	}
	//Récupérer la caméra
	private static Camera getCameraInstance()
	{
		Camera c = null;
		try 
		{
			// Camera.open opens the first back-facing camera; if it throws, the error is logged
			// and null is returned to setUpScanner.
			c = Camera.open(); 
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Impossible d'ouvrir la caméra");
		}
		return c;
	}
	//En cas de scan
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
 
		// Y800 is a single 8-bit luminance plane, so ZBar reads only the first width×height bytes
		// of the buffer, which in the default NV21 preview format are the luma samples.
		Image barcode = new Image(size.width, size.height, "Y800");
		barcode.setData(data);
 
		int result = mImageScanner.scanImage(barcode);

		// scanImage returns the number of symbols found; zero means this frame is ignored and the
		// next one is tried.
		if (result != 0)
		{
			SymbolSet syms = mImageScanner.getResults();
			// When several symbols are decoded, each overwrites the field, so the last one in the
			// set is kept.
			for (Symbol sym : syms)
			{
				mBarcodeEditText.setText(sym.getData());
			}
			// Closes the scanner right after the first frame that decodes anything.
			setDownScanner();
		}
	}
		//Autofocus
	private Runnable mDoAutoFocus = new Runnable()
	{
		public void run() 
		{
			if (mPreviewing)
				mCamera.autoFocus(AjouterCarteActivity.this);
		}
	};
	
	public void onAutoFocus(boolean success, Camera camera)
	{
		// Each focus completion schedules another attempt 1000 ms later, whether or not focus
		// succeeded, forming a loop that stops once mPreviewing is false.
		mAutoFocusHandler.postDelayed(mDoAutoFocus, 1000);
	}
	//Lancer le scanner
	private void setUpScanner()
	{
		// Set before the camera is handed to CameraPreview, so the autofocus loop is live from the
		// first callback.
		mPreviewing = true;
		mAutoFocusHandler = new Handler();
		mCamera = getCameraInstance();
		mImageScanner = new ImageScanner();
		// Symbol type 0 applies the setting to all symbologies; a density of 3 makes ZBar scan
		// every third pixel line in each direction, trading accuracy for speed.
		mImageScanner.setConfig(0, Config.X_DENSITY, 3);
        mImageScanner.setConfig(0, Config.Y_DENSITY, 3);
        mCameraPreview = new CameraPreview(this, mCamera, this, this);
        mScanningLayoutCameraLayout.addView(mCameraPreview);
        mScanningLayout.setVisibility(View.VISIBLE);
	}
	//Arrêter le scanner
	private void setDownScanner()
	{
		mScanningLayout.setVisibility(View.GONE);
		mScanningLayoutCameraLayout.removeView(mCameraPreview);
		mCameraPreview = null;
		mImageScanner = null;
		// With no camera open, mPreviewing is left unchanged and only the views and scanner were
		// cleared above.
		if (mCamera != null)
		{
			// Cleared first so an already-posted mDoAutoFocus tick exits without touching the
			// camera released below.
			mPreviewing = false;
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			// Preview is stopped and the callback cleared before release, since the Camera object
			// cannot be used after release.
			mCamera.release();
			mCamera = null;
		}
	}
	//-------------------------------------------------
	// Private
	//-------------------------------------------------
	private void reloadAvailableCards()
	{
		//Recherche de la liste des cartes disponible
		mCardSpinner.setEnabled(false);		
		// The spinner stays disabled while the list is fetched off the UI thread; the adapter is
		// then cleared and refilled on the UI thread, replacing any earlier entries.
		new Thread(new Runnable()
		{
			public void run()
			{
				final ArrayList<TMP_AvailableCard> availableCards = TMP_WebService_Manager.getInstance().TPGetAvailableCardsArray();
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mCardSpinnerAdapter.clear();
						for (TMP_AvailableCard availableCard : availableCards)
						{
							mCardSpinnerAdapter.add(availableCard);
						}
						mCardSpinnerAdapter.notifyDataSetChanged();
						mCardSpinner.setEnabled(true);
					}
				});
			}
		}).start();
	}	
	//-------------------------------------------------
	/*
	 * Date picker
	 */
	@Override
	    protected Dialog onCreateDialog(int id) 
	    {
	        Dialog dialog = null;
	        
	        switch(id) {
	        case DATE_DIALOG_ID:
	            // On instancie et on retourne le dialog
	        	Calendar c = Calendar.getInstance();
	    		int year = c.get(Calendar.YEAR);
	    		int month = c.get(Calendar.MONTH);
	    		int day = c.get(Calendar.DAY_OF_MONTH);
	    		// Managed dialogs from showDialog are created once and reused, so this runs on the
	    		// first opening only and later openings keep the last picked date.
	    		dialog = new DatePickerDialog(getParent(), this, year, month, day);
	            break;
	        }
	        return dialog;
	    }
	    
	 public void onDateSet(DatePicker dataPicker, int year, int monthOfYear,
			int dayOfMonth) 
	 {
		//On recupère la date
		mValidityDate = DateHelper.stringToDateWithFormat(String.format("%04d%02d%02d", year, monthOfYear+1, dayOfMonth), "yyyyMMdd"); 
		Log.i(TAG, mValidityDate.toString());
		
		//On affiche le date
		String localizedDateString = DateHelper.dateToStringWithFormat(mValidityDate, "dd/MM/yyyy");
		// The field shows dd/MM/yyyy, while the value sent on submit is formatted as yyyyMMdd from
		// the same Date.
		mValidityEditText.setText(localizedDateString);
		
	 }

	/**
	 * Only the owner, the validity date and a card type (none until the list has loaded, or
	 * when it is empty) are required. The number and barcode may be empty.
	 */
	private boolean formIsValid()
	{
		return mOwnerEditText.getText().length()!=0 && mValidityDate != null && mCardSpinner.getSelectedItem() != null;
	}
	

}
