/*
 * Supplies the images of a cover-flow strip, one drawable per position from 0 to 7. getCount fixes
 * the strip at eight items, and createBitmap decodes the matching resource through the application
 * context. Each decoded bitmap is recorded in the base class's bitmapMap under its position as a
 * weak reference, so the garbage collector may reclaim it while it is not in use.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TellMePlusApplication;

import java.lang.ref.WeakReference;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

public class HumeurCoverFlowImageAdapter extends AbstractCoverFlowImageAdapter {


    /* (non-Javadoc)
     * @see pl.polidea.coverflow.AbstractCoverFlowImageAdapter#getCount()
     */
    @Override
    synchronized public int getCount() {
    	// Fixed at eight, matching the positions createBitmap handles.
    	return 8;
    }

    /* (non-Javadoc)
     * @see pl.polidea.coverflow.AbstractCoverFlowImageAdapter#createBitmap(int)
     */
    @Override
    protected Bitmap createBitmap(final int position) {
    	// Stays null for any position outside 0 to 7, and that null is then stored and returned.
    	Bitmap bitmap = null;
    	// The application context is used, so decoding does not depend on any activity being
    	// alive.
    	final Resources res = TellMePlusApplication.getAppContext().getResources();

    	if(position == 0){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter0);
    	}
    	else if(position == 1){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter1);

    	}
    	else if(position == 2){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter2);

    	}
    	else if(position == 3){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter3);

    	}
    	else if(position == 4){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter4);

    	}
    	else if(position == 5){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter5);

    	}
    	else if(position == 6){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter6);

    	}
    	else if(position == 7){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter7);

    	}

        // Only a weak reference is kept, so the bitmap can be reclaimed once nothing else holds
        // it.
        bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
        return bitmap;
    } 
}
