/*
 * Shows a barcode image for a capture. A worker thread asks the web service manager for an image
 * URL built from the capture id and code, then loads the bitmap through the cache manager. It
 * turns the bitmap a quarter turn and hands it to the UI thread, which shows it and removes the
 * loading screen raised in onCreate.
 */
package com.lornevio.tellmeplus;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class CodeBarreActivity extends TMPActivity {
	
	private static final String TAG = "CodeBarreActivity";
	private TopBar topBar;
	private String codebarre;
	private int captureId;
	private ImageView imageCodeBarre;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.i(TAG, "CodeBarreActivity");
	    setContentView(R.layout.codebarre);
	    
	    Bundle extras = getIntent().getExtras(); 
    	
    	displayLoadingScreenWithMessage("");
    	
	    if(extras !=null)
	    {
	    	codebarre = extras.getString("codebarre");	    	
	    	captureId = extras.getInt("captureId");
	    	// An empty code is replaced by a fixed string of twelve zeros before the request is
	    	// built. Without extras, both fields keep their defaults: null for the code and 0 for
	    	// the capture id.
	    	if(codebarre.equals("")) codebarre = "000000000000";	    		
	    }
	    
	    topBar = (TopBar)findViewById(R.id.topBar);		
		
		imageCodeBarre = (ImageView) findViewById(R.id.imageCodeBarre);

		// Network and bitmap work run off the UI thread; only the final view update is posted back
		// through runOnUiThread.
		Thread t = new Thread(new Runnable() {
		    public void run() {
		    	TMP_WebService_Manager webService = TMP_WebService_Manager.getInstance();
	    		final String url = webService.TPCreateBarCodeFromCaptureIdAndBarCode(captureId, codebarre);
	    		
	    		try {
					Thread.sleep(150);
				} catch (InterruptedException e2) {
					// An interrupted pause is only logged; the thread goes on to fetch the bitmap.
					e2.printStackTrace();				
				}

				final TMP_CacheManager man = TMP_CacheManager.getInstance();
				final Bitmap bitmap = man.getBitmapFromUrl(url);
				
				int bitmapWidth = bitmap.getWidth();		 
				int bitmapHeight = bitmap.getHeight();
				
				Matrix bitmapMatrix = new Matrix();
				
				// -90 degrees turns the image counter-clockwise. createBitmap shifts the rotated
				// result back to the origin, so width and height simply swap: 300x100 becomes
				// 100x300.
				bitmapMatrix.setRotate(-90, bitmapWidth,bitmapHeight);
		 
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, bitmapMatrix, true);
				
				runOnUiThread(new Runnable() {
			        public void run() {
			        		imageCodeBarre.invalidate();
			        		imageCodeBarre.setImageBitmap(rotatedBitmap);
		        		hideLoadingScreen();
			        }
			    });
		    }
		});
		t.start();
	}

}
