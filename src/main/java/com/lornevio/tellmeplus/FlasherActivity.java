/*
 * Runs a barcode scanner over the camera preview and acts on the first frame that holds a readable
 * code. A button click opens the camera and attaches a CameraPreview wired to previewCb and
 * autoFocusCB. previewCb hands each frame to the zbar ImageScanner; on a hit it stops the preview
 * and sorts each code. A code with a tag-promo URL loads offer details through the parent
 * FlasherGroup. A code containing the 14-digit use-tag pattern is matched against the user's
 * captures and redeemed through useCapture, after a PIN from PinCodeDialog when the capture has a
 * non-zero checksum. Web calls run on background threads, and UI changes are posted back with
 * runOnUiThread.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.PinCodeDialog;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.codehaus.jackson.JsonNode;

public class FlasherActivity extends TMPActivity implements android.view.View.OnClickListener
{
	private TopBar topBar;
	private TextView text1;
	private TextView text2;
	private Button button;
	private Button cancelButton;
	private TextView flasher_infoTxt;	
	
	private PinCodeDialog pincodeDlg;
	
	/**
	 * Camera and preview state: mCamera is null whenever the camera is released, and onResume
	 * reads a non-null mPreview with a null mCamera as a scan interrupted by a pause.
	 */
	private Camera mCamera ;
	private Handler autoFocusHandler;
	private CameraPreview mPreview ;
	public ImageScanner scanner;
	/**
	 * Gate for the autofocus loop: doAutoFocus only requests focus while this is true, and it is
	 * cleared on a scan hit and in releaseCamera.
	 */
	private boolean previewing = true;
	/**
	 * qrCode keeps the whole scanned use-tag string and checkSum the typed PIN; useCapture sends
	 * both as they stand, so checkSum is null until PinCodeTyped has run.
	 */
	private String qrCode;
	private String checkSum;
	
	static 
	{
		// Loaded once when the class loads, before onClick creates any zbar scanner.
		System.loadLibrary("iconv");
	 }

	/**
	 * Both patterns are compiled in onCreate, and previewCb needs them before the first frame
	 * arrives.
	 */
	protected Pattern offerPattern = null;
	protected Pattern useTagPattern = null;
	
	private FlasherGroup fl_group = null;
	/**
	 * Written by the tag-matching thread and read later by useCapture, which may run on another
	 * thread after the PIN dialog.
	 */
	private int idCapture = 0;
	private int idTag = 0;
	/**
	 * True when started with the fromCaptures extra: there is then no FlasherGroup, scanning
	 * starts at once, and cancel or success goes back in the tab group instead of switching tabs.
	 */
	private boolean bFromCaptures = false;
	private TMP_Capture scannedCapture = null;
	private int idCaptFromCaptures = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flasher);
		
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		if (extra != null){
			bFromCaptures = extra.getBoolean("fromCaptures", false);
			idCaptFromCaptures = extra.getInt("idcapt", 0);
		}
		// A ClassCastException means the parent is some other activity; fl_group then stays null
		// and the offer branch of previewCb skips its UI step.
		if (!bFromCaptures){
			try {  fl_group = (FlasherGroup)this.getParent(); }
			catch (ClassCastException e)
			{
				fl_group = null;
			}
		}else
			fl_group = null;
		
		
		
		topBar = (TopBar)findViewById(R.id.topBar);
		text1 = (TextView)findViewById(R.id.text1);
		text2 = (TextView)findViewById(R.id.text2);
		button = (Button)findViewById(R.id.btnFlasher);
		cancelButton = (Button)findViewById(R.id.ScanButton);
		flasher_infoTxt = (TextView)findViewById(R.id.flasher_infoTxt);
		cancelButton.setVisibility(View.GONE);
		// From captures, the info text carries the capture id taken from the idcapt extra.
		if (!bFromCaptures)
			flasher_infoTxt.setText(lm.getText(313));
		else
			flasher_infoTxt.setText(lm.getFormattedText(211, String.valueOf(idCaptFromCaptures)));
		flasher_infoTxt.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);
		
		button.setText(lm.getText("14").toUpperCase(Locale.getDefault()));
		button.setOnClickListener(this);
		
		
		topBar.setTitle(lm.getText("14"));
		text1.setText(lm.getText("264"));
		text2.setText(lm.getText("262"));
		
		// Example: a code ending in ?TagPromo=4521 gives group 1 = "4521". The second pattern
		// needs six digits, six more, a 0 and a 1 or 2, so 00012300004501 gives group 2 =
		// "000045". find() lets either pattern match anywhere in the code.
		offerPattern = Pattern.compile("http://www.tagpromo.example/\\?TagPromo=([0-9]{1,6})");
		useTagPattern = Pattern.compile("([0-9]{6})([0-9]{6})0(1|2)");
		
		// Opened from the captures list, the scanner starts without waiting for the button.
		if (bFromCaptures)
			onClick(button);

	}
	
	@Override
	protected void onPause()
	{
		Log.i(TAG,"FlasherActivity onPause called");
		super.onPause();
		// fl_group is cleared here and read again in onResume. The camera is released so other
		// apps can open it while this one is paused, and opened again in onResume.
		fl_group = null;
		releaseCamera();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try {  fl_group = (FlasherGroup)this.getParent(); }
		catch (ClassCastException e)
		{
			fl_group = null;
		}
		// The preview shown at pause lost its camera there: the scanner opens again.
		if (mPreview != null && mCamera == null)
		{
			((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
			onClick(button);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		scannedCapture = null;
		fl_group = null; 
	}
	
	
	public void onClick(View v) {
		if (v == button)
		{
			// Each click builds a fresh handler, camera and scanner. previewing is set before the
			// preview starts so that the first autofocus callback keeps the loop going.
			autoFocusHandler = new Handler();
			previewing = true;
			mCamera = getCameraInstance();
			flasher_infoTxt.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.GONE);
			
			// Instance barcode scanner
			scanner = new ImageScanner();
			// Symbol type 0 applies the setting to all symbol types; the density is 3 in both
			// directions.
			scanner.setConfig(0, Config.X_DENSITY, 3);
	        scanner.setConfig(0, Config.Y_DENSITY, 3);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);			
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			ViewGroup.LayoutParams params = preview.getLayoutParams();
			// The preview frame is collapsed until scanning starts; it is expanded here and set
			// back to height 0 by cancel.
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			preview.setLayoutParams(params);
			preview.addView(mPreview);
			cancelButton.setVisibility(View.VISIBLE);
		}else if (v == cancelButton)
		{
			Log.i("Flasher","cancel button");
			if (bFromCaptures){
				// From captures, cancel goes back in the parent tab group.
				TabGroupActivity tg = (TabGroupActivity) getParent();
				tg.GoBack();
			}else{
			
				// The camera is released, and its preview callback cleared, before the view is
				// removed, so previewCb gets no further frames.
				releaseCamera();
				
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				ViewGroup.LayoutParams params = preview.getLayoutParams();
				preview.removeView(mPreview);
				mPreview = null;
				params.height = 0;
				preview.setLayoutParams(params);
				
				cancelButton.setVisibility(View.GONE);
				flasher_infoTxt.setVisibility(View.GONE);
				topBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns null when Camera.open throws, for example when another app holds the camera; callers
	 * pass the result on unchanged.
	 */
	public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
	
	private void releaseCamera(){
        if (mCamera != null){
        	// previewing is cleared first so that a pending doAutoFocus does nothing once mCamera
        	// is null.
        	previewing = false;
            mCamera.setPreviewCallback(null);
            
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }


	
	/**
	 * Together with autoFocusCB this forms a loop: each finished focus posts this runnable one
	 * second later, and it asks for focus again while previewing is true.
	 */
	private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

   
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Each frame is wrapped using the current preview size. scanImage returns how many
            // symbols it found, so any non-zero result is a hit.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);
            
            if (result != 0) {
                // Stopping here ends both the frame stream and the autofocus loop. Scanning
                // resumes only through a new button click or through onResume.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                
               
                
                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    String code = sym.getData();
                    Log.i("Scanned", "barcode : "+code);
                    // Only the first symbol carrying an offer URL is handled: the callback returns
                    // as soon as its fetch is started.
                    Matcher offerMatcher = offerPattern.matcher(code);
                    if (offerMatcher.find())
                    {                    	
                    	new Thread(new Runnable()
                    	{
							@Override
							public void run() 
							{
								// Runs off the UI thread because it calls the web service; the
								// first element of the reply becomes the offer.
								JsonNode node = TMP_WebService_Manager.getInstance().TPGetTagPromoDetails(Integer.parseInt(offerMatcher.group(1)));
								
								final TMP_Offer offer = new TMP_Offer(node.path(0));
								FlasherActivity.this.runOnUiThread(new Runnable()
								{

									@Override
									public void run() 
									{
										// No flasher group from captures, nor while paused.
										if (fl_group != null)
										{
											fl_group.current_offer = offer;
											fl_group.LoadFlashTagPromoDetails(offer.getId());
										}
									}
									
								});

							}
                    		
                    	}).start();
                    	return;
                    	
                    }else 
                    {
                    	Matcher tagMatcher = useTagPattern.matcher(code);
                    	if (tagMatcher.find())
                    	{           
                    		// The whole code is kept for TPUseTagPromo. The loading screen stays
                    		// up until one of the branches below hides it.
                    		qrCode = code;
                    		
                    		displayLoadingScreenWithMessage("Scanning..");
                    		new Thread(new Runnable()
                        	{
    							@Override
    							public void run() 
    							{
    								 
    								 // Group 2 is the tag id: for example, "000045" is reduced to
    								 // "45" and parsed to idTag 45.
    								 String rawTagId = tagMatcher.group(2);
    								 
    								 // strip leading zeros from the tag id
    								 Pattern TagIdPattern = Pattern.compile("0*([0-9]*)");
    								 Matcher m = TagIdPattern.matcher(rawTagId);
    								 if (m.find()){
        								 String sTagId = m.group(1);
        								 idTag = Integer.parseInt(sTagId);
    								 }
    								 
    								 ArrayList<TMP_Capture> captures = TMP_WebService_Manager.getInstance().captures;
    								 boolean bTagFound = false;
    								 TMP_WebService_Manager.getInstance().TPGetMyCaptures();
    								 // Linear search over the user's captures for the one whose
    								 // offer IDTAG equals idTag; the first match wins and sets
    								 // idCapture and scannedCapture.
    								 for (int i=0; i < captures.size();i++)
    								 {
    									 TMP_Capture capture = captures.get(i);
    									 String Capture_idTag = capture.getOffer().path("IDTAG").getTextValue();
    									 if (idTag == Integer.parseInt(Capture_idTag))
    									 {
    										 idCapture = Integer.parseInt(capture.path("IDCAPT").getTextValue());
    										 scannedCapture = capture;
    										 bTagFound = true;
    										 break;
    									 }
    								 }
    								 
    								 // Three outcomes: no matching capture shows an alert whose
    								 // callback returns to tab 0; a non-zero checksum asks for a
    								 // PIN, which reaches PinCodeTyped; otherwise the capture is
    								 // used at once on this thread.
    								 if (!bTagFound)
    								 {
    									 FlasherActivity.this.runOnUiThread(new Runnable()
    									 {
											@Override
											public void run() {
												  hideLoadingScreen();
												  AD_AlertView av = new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText("330"), FlasherActivity.this.getParent());
												  av.SetCallBack(new AD_AlertView.AD_CallBack()
												  {
													@Override
													public int execute() 
													{
														MainTMP_Activity.getInstance().SetCurrentTab(0);
														return 0;
													}
												  });
												
											}

    										
    									 });
    								 }else if (Integer.parseInt(scannedCapture.getChecksum()) != 0)
    								 {
    									 FlasherActivity.this.runOnUiThread(new Runnable(){
											@Override
											public void run() {
												 hideLoadingScreen();
												 pincodeDlg = new PinCodeDialog(getParent(), FlasherActivity.this);
												 pincodeDlg.show();
												
											}
    										 
    									 });
    									 
    								 }else
    								 {
    									 useCapture();   
    								 }
    								 
    							}
                        		
                        	}).start();
                        	                    	
                    	}else{
                    		// A code that matches neither pattern gets an alert whose callback
                    		// returns to tab 0.
                    		AD_AlertView av = new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText("50"), FlasherActivity.this.getParent());
                    		av.SetCallBack(new AD_AlertView.AD_CallBack()
                    		{
							@Override
							public int execute() 
							{
									MainTMP_Activity.getInstance().SetCurrentTab(0);
								return 0;
							}
                    			
                    		});
                    	
                    	}
                    }
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Fires after every focus attempt, successful or not, which keeps the one-second loop
            // alive.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
    
    /**
     * Must run off the UI thread because it calls TPUseTagPromo; its callers are the scan thread
     * and the thread started by PinCodeTyped. The reply is read on the UI thread: a missing node
     * does nothing, no CODE means success, and a CODE means an error whose DESC is shown.
     */
    private void useCapture(){
    	
    	final JsonNode node = TMP_WebService_Manager.getInstance().TPUseTagPromo(idCapture,checkSum,qrCode); 
	   	
	   	FlasherActivity.this.runOnUiThread(new Runnable()
		{
			public void run() {
				hideLoadingScreen();
				// A missing reply only hides the loading screen.
				if (node.isMissingNode())
					return;
				JsonNode code = node.path("CODE");
				if (code.isMissingNode()){
					
					
					try
					{
						// Tracking failures are swallowed so they cannot stop the success alert.
						TellMePlusApplication.trackEvent("TellMePlus Android", "Use Capture ", 
								"Use Capture tag : " + idTag, 1);
					} catch (Exception e) {

					}
					
					
				
					// The miles earned, for example MILES 50, fill text 96 for the success alert.
					String message = lm.getFormattedText(96, node.path("MILES").getIntValue());
					AD_AlertView Alert = new AD_AlertView(lm.getText(95), message, getParent());
					Alert.SetCallBack(new AD_AlertView.AD_CallBack()
					{
						public int execute() {
							// On success, the flasher tab switches to tab 0; when opened from
							// captures, it goes back through the tab group instead.
							if (!bFromCaptures)
								MainTMP_Activity.getInstance().SetCurrentTab(0);
							else{
								TabGroupActivity tg = (TabGroupActivity) getParent();
								tg.GoBack();
							}
							return 0;
						}
						
					});
				}else{
					AD_AlertView Alert = new AD_AlertView("TellMePlus", node.path("DESC").getTextValue(),getParent());
					// CODE 2 reopens the PIN dialog from the alert's callback so the user can type
					// the PIN again; other codes only show DESC.
					if (code.getIntValue() == 2){
						Alert.SetCallBack(new AD_AlertView.AD_CallBack()
						{
							public int execute() {
								pincodeDlg = new PinCodeDialog(getParent(), FlasherActivity.this);
								pincodeDlg.show(); 
								return 0;
							}
							
						});

					}
				}
				
			}
			
		});
    	    	
    }

	/**
	 * Receives the entered PIN and stores it as checkSum for TPUseTagPromo. It then closes the
	 * dialog and retries the capture off the UI thread.
	 */
	public void PinCodeTyped(String pinCode) {
		
		checkSum = pinCode;
		Log.i(TAG,"pin code typed : " + pinCode);
		pincodeDlg.dismiss();
		new Thread(new Runnable()
		{
			public void run() {
				useCapture();
			}
		}).start();
		
	}
}
