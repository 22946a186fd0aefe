/*
 * Shows the offer categories from the web service as checkboxes and saves the user's choices back.
 * Each NAME of the form "Category - Filter" is split into a category key and a Filter, grouped in
 * the categories map, then drawn as alphabetically sorted headings with one checkbox per filter. A
 * checked box means the filter is off: ticking it clears bFilter through UpdateFilter and marks
 * the screen as modified. The ok button sends the IDs of the filters still set only when something
 * changed, then invalidates offers and returns.
 */
package com.lornevio.tellmeplus;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.gui.VagRoundedTextView;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

public class ChooseOfferActivity extends TMPActivity implements View.OnClickListener
{
	protected TopBar topBar;
	protected TitleBar titleBar;
	private Pattern filterPattern;
	/**
	 * Maps each category name to its filters; setFilters fills it once and UpdateFilter changes it
	 * in place, and the ok button reads it to build the request.
	 */
	protected HashMap<String, ArrayList<Filter> > categories;
	public LinearLayout LLinScroll;
	public ScrollView scrollView;
	/**
	 * Set by any checkbox click, even one that restores the original state, and decides whether
	 * the ok button calls the web service at all.
	 */
	public boolean _userHaveModifiedSomething;
    public class Filter
    {
    	public String name;
    	public int idFilter;
    	/**
    	 * True when the server's FILTER field is non-zero; these are the IDs sent back on ok.
    	 */
    	public boolean bFilter;
    }
    public class TMPCheckBox extends CheckBox
    {
    	public String filtername;

		public TMPCheckBox(Context context)
		{
			super(context);
		}

		public TMPCheckBox(Context context, AttributeSet attr)
		{
			super(context, attr);
		}
    }
    public class FilterComparator implements Comparator<Filter>
    {
    	public int compare(Filter f1, Filter f2)
    	{
    		return f1.name.compareTo(f2.name);
    	}
    }
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chooseoffer);
    	scrollView = (ScrollView)findViewById(R.id.scrollView1);
    	LLinScroll = (LinearLayout)findViewById(R.id.LLinScroll);
    	topBar = (TopBar)findViewById(R.id.BonsPlans_topBar);
    	titleBar = (TitleBar)findViewById(R.id.BonsPlans_titleBar);
    	topBar.setTitle(lm.getText(220));
    	titleBar.setTitle(lm.getText(235));
    	topBar.getLeftButton().setVisibility(View.VISIBLE);
    	topBar.getLeftButton().setText("ok");
    	topBar.getLeftButton().setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				if (_userHaveModifiedSomething == true)
				{
					// recupere les filtres selectionnes
					String filters = "";
					// Collects the IDs of filters with bFilter set, each followed by a comma: IDs
					// 3 and 7 give "3,7," and none give an empty string. The order follows HashMap
					// iteration, not screen order.
					Iterator<Map.Entry<String, ArrayList<Filter>>> it = categories.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry<String, ArrayList<Filter>> entry = it.next();
						for (Filter f : entry.getValue())
						{
							if (f.bFilter)
								filters += f.idFilter + ",";
						}
					}
					
					displayLoadingScreenWithMessage(lm.getText(302));
					
					final String FinalFilter = filters;
					Log.i("filters", "filters : " + FinalFilter);
					new Thread(new Runnable() 
					{
						public void run() 
						{
							ws.TPSetCategoryFilters(FinalFilter);
					        
							runOnUiThread(new Runnable() 
					        {
					            public void run() 
					            {
					            	// invalidate offers!
					            	ws.InvalidateOffers();
					            	
					    			hideLoadingScreen();
					    			TabGroupActivity tg = (TabGroupActivity)getParent();
					    			tg.GoBack();
								}
				         	});

						}
					}).start();
				}
				else
				{
					TabGroupActivity tg = (TabGroupActivity)getParent();
	    			tg.GoBack();
				}
			}
    	});
        categories = new HashMap<String, ArrayList<Filter>>();
		_userHaveModifiedSomething = false;
        
        // setFilters hides this loading screen once the category list arrives on the UI thread.
        displayLoadingScreenWithMessage(lm.getText(231));
		new Thread(new Runnable() 
		{
			public void run() 
			{
				final JsonNode node = ws.TPGetCategoryList();
				
				runOnUiThread(new Runnable() 
		         {
		 			public void run()
		 			{
		 				setFilters(node);
		 			}
		     	});
			}
		}).start();
    }
    
    /**
     * Sets bFilter on the first Filter whose name is the same String object as filter_name; ==
     * compares references, so an equal but distinct string finds nothing. Each Filter gets its own
     * name instance from the regex match, so a name shared by two categories still reaches only
     * the clicked one.
     */
    public void UpdateFilter(String filter_name, boolean bValue)
    {
		Iterator<Map.Entry<String, ArrayList<Filter>>> it = categories.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, ArrayList<Filter>> entry = it.next();
			for (int i = 0 ; i < entry.getValue().size() ; i++)
			{
				ArrayList<Filter> array_filter = entry.getValue();
				Filter f = entry.getValue().get(i);
				if (f.name == filter_name)
				{
					// filter found
					f.bFilter = bValue;
					array_filter.set(i, f);
					categories.put(entry.getKey(), array_filter);
					Log.i("filter updated", "filter updated");
					
					// filter updated, exit.
					return;
				}
			}
		}
    }

    public void setFilters(JsonNode node) 
    {
    	hideLoadingScreen();

    	// Greedy groups split on the last " - ": "Garage - Voiture" gives "Garage" and "Voiture",
    	// while "A - B - C" gives category "A - B" and filter "C". A name without " - " makes
    	// find() fail and group() throw IllegalStateException.
    	filterPattern = Pattern.compile("(.+) - (.+)");
    	for (JsonNode n : node) 
    	{
    		String name = n.path("NAME").getTextValue();  //Garage - Voiture

    		// expression reguliere pour capturer (categorie - nom_filtre);
    		Matcher catMatcher = filterPattern.matcher(name);
      		catMatcher.find();
      		String CategoryName = catMatcher.group(1);
      		String filterName = catMatcher.group(2);

      		Filter f = new Filter();
      		f.name = filterName;
      		f.idFilter = n.path("ID").getIntValue();
      		// gestion des filtres choisis ou non
      		if (n.path("FILTER").getIntValue() == 0)
      			f.bFilter = false;
      		else f.bFilter = true;
      		// ajoute le filtre a la bonne categorie
      		ArrayList<Filter> filters = categories.get(CategoryName);
      		if (filters == null)
      		{
      			filters = new ArrayList<Filter>();
      			categories.put(CategoryName, filters);
      		}
      		filters.add(f);
    	}
    	
    	// trie les cagories par ordre alphabetique
    	ArrayList<String> SortedKeys = new ArrayList<String>();
    	Iterator<Map.Entry<String, ArrayList<Filter>>> it = categories.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, ArrayList<Filter>> entry = it.next();
			SortedKeys.add(entry.getKey());
		}
		// HashMap keys have no order, so they are copied and sorted to fix the heading order;
		// String sorting is case-sensitive, putting uppercase initials before lowercase ones.
		Collections.sort(SortedKeys);
		
    	for (String key : SortedKeys) 
    	{
    		VagRoundedTextView categoryTxtView = new VagRoundedTextView(this);
    		categoryTxtView.setTextSize(22);
    		categoryTxtView.setTextColor(getResources().getColor(R.color.color_tmp_grey));
    		categoryTxtView.setTypeface(Typeface.BOLD);
    		categoryTxtView.setText(" " + key);
    		
    		// These margins are raw pixels, unlike the dip-converted row margins below.
    		RelativeLayout.LayoutParams category_lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	    category_lp.setMargins(15, 0, 0, 15);
    	    LLinScroll.addView(categoryTxtView, category_lp);
    	    

    		// ajout d'une case a cocher pour chaque filtre
	    	for (Filter f : categories.get(key)) 
	    	{
    			RelativeLayout rl = new RelativeLayout(TellMePlusApplication.getAppContext());
    			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    			lp.leftMargin = ResolutionHelper.dipToPix(6);
    			lp.rightMargin = ResolutionHelper.dipToPix(6);
    			
    			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    			rl.setLayoutParams(lp);
    			
    			TextView filterText = new TextView(TellMePlusApplication.getAppContext());
				filterText.setTextColor(getResources().getColor(R.color.color_tmp_blue));
    			RelativeLayout.LayoutParams filterText_lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    			filterText_lp.setMargins(15, 20, 0, 0);
    			filterText.setTextSize(18);
    			filterText.setText(f.name);
    			rl.addView(filterText, filterText_lp);
    			
    			TMPCheckBox cb = new TMPCheckBox(TellMePlusApplication.getAppContext());
    			// The box is checked when the filter is off, the inverse of bFilter; onClick
    			// applies the same inversion.
    			cb.setChecked(!f.bFilter);
    			RelativeLayout.LayoutParams cb_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			cb_lp.addRule(RelativeLayout.RIGHT_OF, filterText.getId());
    			// filtername shares the Filter's String instance, which UpdateFilter's reference
    			// comparison relies on.
    			cb.filtername = f.name;
    			cb_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		    cb.setLayoutParams(cb_lp);
    		    cb.setOnClickListener(this);
    		    rl.addView(cb);
	    		
	    		
	    		LLinScroll.addView(rl);
	    	}
    	    
    		// A separator image closes each category block.
    		ImageView sepator = new ImageView(TellMePlusApplication.getAppContext());
    		sepator.setImageResource(R.drawable.ligne);
    		LinearLayout.LayoutParams sep_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		sep_lp.setMargins(0, 5, 0, 20);
    	    LLinScroll.addView(sepator, sep_lp);

    	}
	}
	/**
	 * Runs after the box has toggled, so isChecked is the new state and a newly checked box sets
	 * bFilter to false.
	 */
	@Override
	public void onClick(View v) 
	{
		_userHaveModifiedSomething = true;
		TMPCheckBox cb = (TMPCheckBox)v;
		UpdateFilter(cb.filtername, !cb.isChecked());
	}

}
