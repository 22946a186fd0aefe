/*
 * Supplies the images of a seven-item cover-flow strip. Positions 0 to 3 decode filter0 to filter3
 * and positions 4 to 6 decode filter5 to filter7, so filter4 is not part of this strip. Each
 * bitmap is decoded through the application context and recorded in the base class's bitmapMap as
 * a weak reference under its position.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TellMePlusApplication;

import java.lang.ref.WeakReference;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

public class HumeurCoverFlowImage_AR_Adapter extends AbstractCoverFlowImageAdapter {


    /* (non-Javadoc)
     * @see pl.polidea.coverflow.AbstractCoverFlowImageAdapter#getCount()
     */
    @Override
    synchronized public int getCount() {
    	// Seven items, matching positions 0 to 6 below.
    	return 7;
    }

    /* (non-Javadoc)
     * @see pl.polidea.coverflow.AbstractCoverFlowImageAdapter#createBitmap(int)
     */
    @Override
    protected Bitmap createBitmap(final int position) {
    	// Stays null for a position outside 0 to 6, and that null is stored and returned.
    	Bitmap bitmap = null;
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
            // From this position on the drawable index is one higher than the position.
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter5);

    	}
    	else if(position == 5){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter6);

    	}

    	else if(position == 6){
            bitmap = BitmapFactory.decodeResource(res, R.drawable.filter7);

    	}

        // Weakly held, so the garbage collector may reclaim the bitmap while it is not displayed.
        bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
        return bitmap;
    } 
}
