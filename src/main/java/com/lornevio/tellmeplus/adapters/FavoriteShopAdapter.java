/*
 * Binds each favourite shop to a list row with its cached photo, its name in the app's rounded
 * typeface, its address and its rating. Rows are recycled through a ViewHolder kept in the view's
 * tag, so child views are looked up only when a row is first inflated and every field is rewritten
 * on each bind. The constructor installs FavoriteShopFilter, so text filtering of the list
 * compares against the shop's name.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lornevio.adlibrary.ADArrayAdapter;
import com.lornevio.adlibrary.ADArrayAdapterFilterByText;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;

/**
 * Liste les magasins favoris
 */
public final class FavoriteShopAdapter extends ADArrayAdapter<TMP_FavoriteShop>{

	//
	//
	// Constructeurs
	//
	//
	
	public FavoriteShopAdapter(Context context)
	{
		super(context);
        // Without this, filtering would not use the shop name supplied by FavoriteShopFilter.
        this.setFilter(new FavoriteShopFilter());
	}
	
	//
	//
	// Surcharges de ArrayAdapter
	//
	//

    Filter mFilter = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A null convertView means a fresh row; otherwise the holder saved in its tag is reused.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.shop_list_view_item, null);

            holder = new ViewHolder();

            holder.photoImageView = (ImageView) convertView.findViewById(R.id.shopListViewItem_photoImageView);
            holder.storeTextView = (TextView) convertView.findViewById(R.id.shopListViewItem_storeTextView);
            holder.addressTextView = (TextView) convertView.findViewById(R.id.shopListViewItem_addressTextView);
            holder.noteRatingBar = (RatingBar) convertView.findViewById(R.id.shopListViewItem_noteRatingBar);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        TMP_FavoriteShop shop = this.getItem(position);
        // The cached bitmap is shown as is, without cropping or recycling, unlike the capture and
        // offer rows.
        holder.photoImageView.setImageBitmap(TMP_CacheManager.getInstance().getBitmapFromFavoriteShop(shop));
        holder.storeTextView.setText(shop.getName());
        holder.storeTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
        holder.addressTextView.setText(shop.getAddress());
    	// The note value goes straight into the RatingBar, which draws it against its own star
    	// count.
    	holder.noteRatingBar.setRating(shop.getNote());

        return convertView;
    }
    
	//
	//
	// Filtre
	//
	//
	
	public class FavoriteShopFilter extends ADArrayAdapterFilterByText<TMP_FavoriteShop>
	{
		@Override
		protected String getCompareStringFromObject(TMP_FavoriteShop object)
		{
			// The name is the string the base text filter compares with the typed text.
			return object.getName();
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
        TextView addressTextView;
        RatingBar noteRatingBar;
    }
}
