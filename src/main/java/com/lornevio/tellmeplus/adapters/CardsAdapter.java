/*
 * Binds each card to a list row showing its photo, its upper-cased name and, when the card has an
 * expiry date, a two-line validity label plus an expiry marker. Rows are recycled through a
 * ViewHolder kept in the view's tag, and each bind rewrites the image, name, validity text and
 * marker visibility. No filter is installed in the constructor, so this adapter relies on whatever
 * the base class does by default.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.ADArrayAdapter;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.TMP_Card;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.util.Date;

/**
 * Li synchronisant les cartes à une vue, la vue est la liste de ces cartes<br/>
 * Lorsque la vue requiert une cellule, le modèle la lui fournit avec ses infos
 */
public class CardsAdapter extends ADArrayAdapter<TMP_Card>{

	public CardsAdapter(Context context)
	{
		super(context);
	}

	//
	//
	// Surcharges de ArrayAdapter
	//
	//

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A null convertView means a new row must be inflated; otherwise the holder cached in its
        // tag gives direct access to the child views.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.card_list_view_item, null);

            holder = new ViewHolder();

            holder.photoCardImageView = (ImageView) convertView.findViewById(R.id.cardListViewItem_imageCardImageView);
            holder.nameCardTextView = (TextView) convertView.findViewById(R.id.cardListViewItem_nameCardTextView);
            holder.validityCardTextView = (TextView) convertView.findViewById(R.id.cardListViewItem_validityCardTextView);
            holder.obsoleteCardImageView = (ImageView) convertView.findViewById(R.id.cardListViewItem_obsoleteCardImageView);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
         
        TMP_Card card = this.getItem(position);

        // The photo bitmap is set as the card returns it, with no scaling or recycling.
        holder.photoCardImageView.setImageBitmap(card.getPhotoBitmap());
        holder.nameCardTextView.setText(card.getName().toUpperCase());
        holder.nameCardTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
    
        Date cardValidity = card.getValidity();
        // Without a validity date the text is cleared and the marker hidden; both are needed
        // because a recycled row may still show a previous card's date and marker.
        if (cardValidity == null)
        {
        	holder.validityCardTextView.setText("");
        	holder.obsoleteCardImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
	    	// Two lines: localised text 340, then the date written as day/month/year with
	    	// two-digit day and month.
	    	String validityString = String.format("%s\n%s", 
	    			TMP_LocalisationManager.getInstance().getText(340),
	    			DateHelper.dateToStringWithFormat(cardValidity, "dd/MM/yyyy"));
			
			holder.validityCardTextView.setText(validityString);
			
			// compareTo is negative only while the current instant is strictly before the validity
			// instant, so the card counts as valid until that exact moment, time of day included;
			// from then on the marker shows and the text takes the second colour.
			if (new Date().compareTo(cardValidity) < 0)
			{
				holder.obsoleteCardImageView.setVisibility(View.INVISIBLE);
		        // Valid cards and expired cards use two different text colours, set on every bind
		        // so a recycled row never keeps the other one.
		        holder.validityCardTextView.setTextColor(Color.rgb(251, 120, 1));
			}
			else
			{
		        holder.obsoleteCardImageView.setVisibility(View.VISIBLE);
		        holder.validityCardTextView.setTextColor(Color.rgb(251, 1, 1));
			}
        }
        
        return convertView;
    }
    
    private class ViewHolder
    {
        ImageView photoCardImageView;
        TextView nameCardTextView;
        TextView validityCardTextView;
        ImageView obsoleteCardImageView;
    }
}
