/*
 * Binds each capture to a list row showing its offer's photo, store, title, validity and
 * description, plus a share button when the capture has a share id. getView recycles rows through
 * a ViewHolder kept in the view's tag, so child views are looked up only when a row is first
 * inflated. The constructor installs CaptureFilter, so text filtering matches on the offer's store
 * name. Tapping the share button opens an alert whose message is a localised phrase built from the
 * capture's share name, shown over the CapturesGroup instance.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.ADArrayAdapter;
import com.lornevio.adlibrary.ADArrayAdapterFilterByText;
import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.CapturesGroup;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

/**
 * Li synchronisant les captures à une vue<br/>
 * Lorsque la vue requiert une cellule, le modèle la lui fournit avec ses infos
 */
public class CaptureAdapter extends ADArrayAdapter<TMP_Capture>{

	//
	//
	// Constructeurs
	//
	//
	
	public CaptureAdapter(Context context)
	{
		super(context);
        // Installed here so that any filtering of this adapter compares captures by their offer's
        // store name, as CaptureFilter supplies.
        this.setFilter(new CaptureFilter());
	}
	
	//
	//
	// Surcharges de ArrayAdapter
	//
	//

    Filter mFilter = null;
    /**
     * Builds or reuses the row for the capture at position. A null convertView means a fresh row
     * is inflated and its children cached in a ViewHolder; otherwise the holder is read back from
     * the tag. Every displayed field is then rewritten, because a recycled row still shows the
     * previous capture.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            // Inflated with a null parent, so the parent's layout parameters are not applied at
            // inflation time.
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.capture_list_view_item, null);

            holder = new ViewHolder();

            holder.photoImageView = (ImageView) convertView.findViewById(R.id.captureListViewItem_photoImageView);
            holder.storeTextView = (TextView) convertView.findViewById(R.id.captureListViewItem_storeTextView);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.captureListViewItem_titleTextView);
            holder.validityAndMilesTextView = (TextView) convertView.findViewById(R.id.captureListViewItem_validityAndMilesTextView);
            holder.descriptionTextView = (TextView) convertView.findViewById(R.id.captureListViewItem_descriptionTextView);
            holder.shareImageButton = (Button) convertView.findViewById(R.id.captureListViewItem_shareImageButton);

            // Storing the holder on the row lets the else branch skip every findViewById call when
            // the row is reused.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        TMP_Capture capture = this.getItem(position);
        TMP_Offer offer = capture.getOffer();

        Bitmap bmp = TMP_CacheManager.getInstance().getBitmapFromCapture(capture);
        // Crops around the centre to a fixed 158 by 90 size whatever the ImageView's layout size;
        // the full bitmap is recycled just below, so only this scaled copy is kept.
        Bitmap resizedBmp = ADBitmapUtils.rescaleBitmapCropCenter(bmp, 158, 90);
        // Pour éviter les OOM
        bmp.recycle();
        holder.photoImageView.setImageBitmap(resizedBmp);
        holder.storeTextView.setText(offer.getStore());
        holder.storeTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
        // Upper-casing uses the default locale.
        holder.titleTextView.setText(offer.getTitle().toUpperCase());
        holder.descriptionTextView.setText(offer.getDescription());
        holder.validityAndMilesTextView.setText(offer.getLocalisedValidityAndMilesString());
        // A share id of 0 marks a capture with nothing to share. The button is then made INVISIBLE
        // rather than GONE, so it keeps its space and the row layout does not shift between shared
        // and unshared captures.
        if (capture.getShareID() != 0)
        {
        	
        	holder.shareImageButton.setVisibility(View.VISIBLE);
        	// A new listener is built on each bind, so the phrase matches this row's capture and
        	// replaces the listener left by whatever capture the recycled row showed before.
        	holder.shareImageButton.setOnClickListener(new CaptureOnClickListener(capture.getShareName()));
        }
        else
        {
        	
        	holder.shareImageButton.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
    
	//
	//
	// Filtre
	//
	//
	
	public class CaptureFilter extends ADArrayAdapterFilterByText<TMP_Capture>
	{
		/**
		 * Gives the base text filter the offer's store name as the string to compare against the
		 * typed text.
		 */
		@Override
		protected String getCompareStringFromObject(TMP_Capture object)
		{
			return object.getOffer().getStore();
		}
	}
	
    //
    //
    // Holder ViewHolder
    //
    //
    
    private class ViewHolder
    {
        /**
         * Child views found once at inflation and reused on every later bind of the same row.
         */
        ImageView photoImageView;
        TextView storeTextView;
        TextView titleTextView;
        TextView validityAndMilesTextView;
        TextView descriptionTextView;
        Button shareImageButton;
    }
    
    //
    //
    // Event OnClickListener des boutons de partage
    //
    //
    private class CaptureOnClickListener implements View.OnClickListener
    {
    	/**
    	 * Computed once when the listener is built, so the localised formatting runs on each bind
    	 * rather than on each click.
    	 */
    	private String sharePhrase;
    	
    	public CaptureOnClickListener(String shareName)
    	{
    		// Formats localised text 225 with the share name as its only argument.
    		this.sharePhrase = TMP_LocalisationManager.getInstance().getFormattedText(225, new Object[] { shareName });
    	}
		public void onClick(View v)
		{
			// Each click builds a new alert with a fixed title and the stored phrase, attached to
			// the CapturesGroup instance rather than to the row's own context.
			new AD_AlertView("TellMePlus", this.sharePhrase, CapturesGroup.getInstance());
		}
    }
}
