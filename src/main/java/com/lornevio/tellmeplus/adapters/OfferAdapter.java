/*
 * Binds each offer to a list row: a photo cropped to the image view's size, store, title,
 * description, validity, town, distance in metres, up to five hearts for its star count, and a
 * card image when the offer is reserved. Rows are recycled through a ViewHolder kept in the view's
 * tag, so lookups happen once per inflated row and every field is rewritten on each bind. The
 * constructor installs OfferFilter, so text filtering matches on the store name.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.ADArrayAdapter;
import com.lornevio.adlibrary.ADArrayAdapterFilterByText;
import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;

/**
 * Li synchronisant les offres à une vue, la vue est la liste de ces offres<br/>
 * Lorsque la vue requiert une cellule, le modèle la lui fournit avec ses infos
 */
public class OfferAdapter extends ADArrayAdapter<TMP_Offer>{

	//
	//
	// Constructeurs
	//
	//

	public OfferAdapter(Context context)
	{
		super(context);
        // Filtering the list then compares offers by store name, as OfferFilter supplies.
        this.setFilter(new OfferFilter());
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

        // A null convertView means a fresh row whose children are cached below; otherwise the
        // holder saved in the tag is reused.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.offer_list_view_item, null);

            holder = new ViewHolder();

            holder.photoImageView = (ImageView) convertView.findViewById(R.id.offerListViewItem_photoImageView);
            holder.storeTextView = (TextView) convertView.findViewById(R.id.offerListViewItem_storeTextView);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.offerListViewItem_titleTextView);
            holder.validityAndMilesTextView = (TextView) convertView.findViewById(R.id.offerListViewItem_validityAndMilesTextView);
            holder.descriptionTextView = (TextView) convertView.findViewById(R.id.offerListViewItem_descriptionTextView);
            holder.cityTextView = (TextView) convertView.findViewById(R.id.offerListViewItem_cityTextView);
            holder.distanceTextView = (TextView) convertView.findViewById(R.id.offerListViewItem_distanceTextView);
            // The five hearts are kept in an array so the bind step can toggle them in one loop by
            // index.
            holder.hearthsImageView = new ImageView[5];
            holder.hearthsImageView[0] = (ImageView) convertView.findViewById(R.id.offerListViewItem_heart1ImageView);
            holder.hearthsImageView[1] = (ImageView) convertView.findViewById(R.id.offerListViewItem_heart2ImageView);
            holder.hearthsImageView[2] = (ImageView) convertView.findViewById(R.id.offerListViewItem_heart3ImageView);
            holder.hearthsImageView[3] = (ImageView) convertView.findViewById(R.id.offerListViewItem_heart4ImageView);
            holder.hearthsImageView[4] = (ImageView) convertView.findViewById(R.id.offerListViewItem_heart5ImageView);
            holder.cardImageView = (ImageView) convertView.findViewById(R.id.offerListViewItem_cardImageView);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        TMP_Offer offer = this.getItem(position);

        Bitmap bmp = TMP_CacheManager.getInstance().getBitmapFromOffer(offer);
        // Crops to the width and height set in the image view's layout params; these must be fixed
        // pixel sizes, since MATCH_PARENT and WRAP_CONTENT are the negative values -1 and -2, not
        // sizes. The full bitmap is recycled right after.
        Bitmap resizedBmp = ADBitmapUtils.rescaleBitmapCropCenter(bmp, holder.photoImageView.getLayoutParams().width, holder.photoImageView.getLayoutParams().height);
        // Pour éviter les OOM
        bmp.recycle();
        holder.photoImageView.setImageBitmap(resizedBmp);
        holder.storeTextView.setText(offer.getStore());
        holder.storeTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
        // Upper-casing uses the default locale.
        holder.titleTextView.setText(offer.getTitle().toUpperCase());
        holder.descriptionTextView.setText(offer.getDescription());
        holder.validityAndMilesTextView.setText(offer.getLocalisedValidityAndMilesString());
        holder.cityTextView.setText(offer.getTown());
        // The distance is rounded to whole metres with no decimals, so 152.6 prints as "153m"; the
        // number is formatted with the default locale.
        holder.distanceTextView.setText(String.format("%.0fm", offer.getDistance()));
        // With stars = 3, hearts 0 to 2 are shown and hearts 3 and 4 are GONE, freeing their
        // space; a value of 5 or more shows all five, and 0 or less hides them all.
        int stars = offer.getStars();
        for (int i = 0; i < holder.hearthsImageView.length; ++i)
        {
            holder.hearthsImageView[i].setVisibility(i < stars ? View.VISIBLE : View.GONE);
        }

        // A reserved value of 0 hides the card image. The image set for an earlier offer stays in
        // the view, only hidden, until a reserved offer is bound.
        if (offer.getReserved() == 0)
        {
            holder.cardImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.cardImageView.setVisibility(View.VISIBLE);
            // Set on each reserved bind, so a recycled row always shows this offer's card.
            holder.cardImageView.setImageBitmap(offer.getCphotoBitmap());
        }

        return convertView;
    }

	//
	//
	// Filtre
	//
	//

	public class OfferFilter extends ADArrayAdapterFilterByText<TMP_Offer>
	{
		@Override
		protected String getCompareStringFromObject(TMP_Offer object)
		{
			// The store name is the string the base text filter compares with the typed text.
			return object.getStore();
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
         * Child views cached once per inflated row.
         */
        ImageView photoImageView;
        TextView storeTextView;
        TextView titleTextView;
        TextView validityAndMilesTextView;
        TextView descriptionTextView;
        TextView cityTextView;
        TextView distanceTextView;
        ImageView[] hearthsImageView;
        ImageView cardImageView;
    }
}
