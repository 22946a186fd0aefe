/*
 * Shows one card full screen. onCreate takes the card by the "cardID" extra, then a worker thread
 * builds the image. A card whose bar code is empty shows its photo; otherwise a bar code image is
 * fetched from the URL that TPCreateBarCode returns. Either bitmap is turned 90 degrees
 * counter-clockwise, then placed in the view on the UI thread.
 */
package com.lornevio.tellmeplus;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lornevio.tellmeplus.dataClass.TMP_Card;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class CarteDetailActivity extends TMPActivity {
	private TMP_Card mCard;
	
	private ImageView mCardImageView;
	
	/*****************************
	 * Activity                  *
	 ****************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Data    
        Bundle bundle = this.getIntent().getExtras();
        int cardID = bundle.getInt("cardID");
        mCard = TMP_WebService_Manager.getInstance().getCardById(cardID);
        
        // Bind GUI
        setContentView(R.layout.card_detail);
        mCardImageView = (ImageView) findViewById(R.id.cardDetail_cardImageView);
        // Kept hidden until a bitmap is set, so the empty view never shows.
        mCardImageView.setVisibility(View.INVISIBLE);
        
        // Get data
        if (mCard.getBarCode().length()==0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap cardBitmap = mCard.getPhotoBitmap();
					int cardBitmapWidth = cardBitmap.getWidth();
					int cardBitmapHeight = cardBitmap.getHeight();
					Matrix cardBitmapMatrix = new Matrix();
					// Rotates by -90 degrees; createBitmap fits the result to its new bounds, so
					// width and height swap: a 400x200 source becomes 200x400.
					cardBitmapMatrix.setRotate(-90, cardBitmapWidth, cardBitmapHeight);
					final Bitmap cardBitmapFinal = Bitmap.createBitmap(cardBitmap, 0, 0, cardBitmapWidth, cardBitmapHeight, cardBitmapMatrix, true);
					
					runOnUiThread(new Runnable() { public void run() {
						mCardImageView.setImageBitmap(cardBitmapFinal);
						mCardImageView.setVisibility(View.VISIBLE);
					}});
				}
			}).start();
        } else {
        	new Thread(new Runnable() { public void run() {
				// The network request and the bitmap load run on this worker thread; only
				// setImageBitmap and the visibility change are posted to the UI thread.
				String url = TMP_WebService_Manager.getInstance().TPCreateBarCode(mCard);
				Bitmap barcodeBitmap = TMP_CacheManager.getInstance().getBitmapFromUrl(url);
				int barcodeBitmapWidth = barcodeBitmap.getWidth();
				int barcodeBitmapHeight = barcodeBitmap.getHeight();
				Matrix barcodeBitmapMatrix = new Matrix();
				barcodeBitmapMatrix.setRotate(-90, barcodeBitmapWidth, barcodeBitmapHeight);
				final Bitmap barcodeBitmapFinal = Bitmap.createBitmap(barcodeBitmap, 0, 0, barcodeBitmapWidth, barcodeBitmapHeight, barcodeBitmapMatrix, true);
				runOnUiThread(new Runnable() { @Override
				public void run() {
					mCardImageView.setImageBitmap(barcodeBitmapFinal);
					mCardImageView.setVisibility(View.VISIBLE);
				}});
        	}}).start();
        }
	}
}
