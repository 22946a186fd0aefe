/*
 * Lists city names and filters them by a case-insensitive substring. The full list and a filtered
 * copy are kept side by side; filterEnable chooses which one getCount, getItem and getView read,
 * so all three always agree on positions. filter rebuilds the filtered copy from the full list and
 * then notifies the attached view.
 */
package com.lornevio.tellmeplus.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.City;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CitiesAdapter extends BaseAdapter{

    protected LayoutInflater inflater;
    /**
     * Full list, replaced wholesale by setCities.
     */
    protected ArrayList<City> cities = new ArrayList<City>();
    /**
     * Rebuilt from cities on every filter call; read only while filterEnable is true.
     */
    protected ArrayList<City> filteredCities = new ArrayList<City>();
    /**
     * True only after filter was called with a non-empty string.
     */
    protected boolean filterEnable;

    public CitiesAdapter(Activity activity)
    {
    	this.inflater = LayoutInflater.from(activity);
        this.filterEnable = false;
    }

    public void setCities(ArrayList<City> c)
    {
    	// Keeps the caller's list itself. filteredCities is not rebuilt and no change is notified,
    	// so an active filter keeps showing matches from the previous list until filter is called
    	// again.
    	this.cities = c;
    }
    
    @Override
    public int getCount()
    {
        return this.getGoodArray().size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.getGoodArray().get(position);
    }
    
    private ArrayList<City> getGoodArray()
    {
    	// Single switch point between the two lists.
    	return this.filterEnable ? this.filteredCities : this.cities;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so the same city has a different id with and without a
        // filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.cities_item, null);

            holder = new ViewHolder();

            holder.cityTextView = (TextView) convertView.findViewById(R.id.cities_txt);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        City city = (City)this.getItem(position);
        holder.cityTextView.setText(city.name);

        return convertView;
    }
    
    public void filter(String filter)
    {
        Log.i("info", String.format("nouveau filtre de villes : \"%s\"", filter));
		this.filteredCities.clear();
		// An empty string turns filtering off and shows the full list again; the filter text must
		// not be null, since length() is called on it.
		if (filter.length() != 0)
		{
			Log.i("info", "active le filtre des captures");
			this.filterEnable = true;
			// Pattern.quote makes the text literal, so a dot matches only a dot, and find looks
			// for it anywhere in the name: "ris" matches "Paris", as does "PARIS".
			Pattern filterPattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
            for (City c : cities)
            {
            	if (filterPattern.matcher(c.name).find())
            	{
					this.filteredCities.add(c);
            	}
            }
			Log.i("info", String.format("%d villes sur %d passent le filtre", this.filteredCities.size(), this.cities.size()));
		}
		else
		{
			Log.i("info", "désactive le filtre des villes");
			this.filterEnable = false;
		}
    	// Needed in both branches, since the array the view reads from may have switched.
    	this.notifyDataSetChanged();
    }

    private class ViewHolder
    {
        TextView cityTextView;
    }
}
