/*
 * Edits a mood made of a name plus three category choices, loaded from and saved to the web
 * service. A worker started in onCreate fetches the current mood and the category list.
 * onMoodReceived then fills the name field and three spinners that share one adapter, whose entry
 * 0 is a placeholder followed by category names in server order. onMoodReceived also keeps the
 * list in catNode, which onClick needs to turn the selected names back into IDs. onClick then
 * calls TPSetMood, updates the cached TMP_Mood name and returns to the parent TabGroupActivity.
 */
package com.lornevio.tellmeplus;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ParamMoodMeActivity extends TMPActivity implements
		View.OnClickListener {
	// UI root
	private TopBar topBar;
	private TitleBar titleBar;
	public Spinner MoodMe_Spinner1,MoodMe_Spinner2,MoodMe_Spinner3;
	private TextView MoodMe_txtCat1,MoodMe_txtCat2,MoodMe_txtCat3;
	private TextView MoodName;
	public TextView textInfo;
	private Button Humeur_btnValider;
	private EditText editName;
	private JsonNode catNode;
	
	public boolean _userHaveModifiedSomething;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the view with the parent activity
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(
				R.layout.parammoodme, null);
		this.setContentView(viewToLoad);

		// Display loading
		displayLoadingScreenWithMessage("Loading");

		// Title ,topBar
		textInfo = (TextView) findViewById(R.id.textInfo);
		textInfo.setText(lm.getText("361"));
		topBar = (TopBar) findViewById(R.id.Humeur_topBar);
		titleBar = (TitleBar) findViewById(R.id.Humeur_titleBar);
		topBar.setTitle(lm.getText(220));
		titleBar.setTitle(lm.getText("34"));
		MoodMe_txtCat1 = (TextView) findViewById(R.id.MoodMe_txtCat1);
		MoodMe_txtCat2 = (TextView) findViewById(R.id.MoodMe_txtCat2);
		MoodMe_txtCat3 = (TextView) findViewById(R.id.MoodMe_txtCat3);
		MoodName = (TextView) findViewById(R.id.MoodMe_name);
		MoodName.setText(lm.getText(366));
		MoodMe_txtCat1.setText(lm.getText("362"));
		MoodMe_txtCat2.setText(lm.getText("363"));
		MoodMe_txtCat3.setText(lm.getText("364"));
		// spinner
		MoodMe_Spinner1 = (Spinner) findViewById(R.id.MoodMe_cat1);
		MoodMe_Spinner2 = (Spinner) findViewById(R.id.MoodMe_cat2);
		MoodMe_Spinner3 = (Spinner) findViewById(R.id.MoodMe_cat3);
		editName = (EditText) findViewById(R.id.MoodMe_EditName);
		// Button Create
		Humeur_btnValider = (Button) findViewById(R.id.Humeur_btnValider);
		Humeur_btnValider.setOnClickListener(this);
		_userHaveModifiedSomething = false;
		// Web service thread
		new Thread(new Runnable() {
			public void run() {
				// retrieve current mood and category list
				final JsonNode node = TMP_WebService_Manager.getInstance().TPGetMood();
				final JsonNode categoriesNode = TMP_WebService_Manager.getInstance().TPGetCategoryList();
				// Return to UI Thread
				runOnUiThread(new Runnable() {
					public void run() {
						// display the mood settings
						onMoodReceived(node,categoriesNode);
					}
				});
			}
		}).start();
	}
	/**
	 * Scans the categories and returns the NAME of the first one whose ID equals id, or an empty
	 * string when none matches.
	 */
	private String GetNameFromID(int id,JsonNode categories)
	{
		for (final JsonNode n : categories) {
			if (n.path("ID") != null && n.path("ID").getIntValue() == id)
				return n.path("NAME").getTextValue();
		}
		return "" ;
	}
	
	public void onMoodReceived(JsonNode node,JsonNode categoriesNode) {
		hideLoadingScreen();
		catNode = categoriesNode;
		Log.i(TAG, "node : " +node);
		editName.setText(node.path( 0).path("NAME").getTextValue());
		
		List<String> cats = new ArrayList<String>();
		int sel1=0,sel2=0,sel3=0;
		int current=0;
		
		// The placeholder takes index 0, so current starts at 1 and each category's counter equals
		// its spinner index.
		cats.add(lm.getText(365));
		current ++;
		
		for (final JsonNode n : categoriesNode) {
			String key = n.path("NAME").getTextValue();
			cats.add(key);
			// PERSO values are ID text parsed with Integer.parseInt, which throws on non-numeric
			// text, and then mapped to a name. For categories A (ID 4) and B (ID 9) with PERSO1
			// "9", the name is "B", matched at index 2, so sel1 = 2. An unknown ID gives "", which
			// leaves the selection on the placeholder unless some category name is empty.
			if (key.equals(GetNameFromID(Integer.parseInt(node.path(0).path("PERSO1").getTextValue()), categoriesNode))){sel1=current;Log.i(TAG, "sel1 : " + current);}
			if (key.equals(GetNameFromID(Integer.parseInt(node.path(0).path("PERSO2").getTextValue()), categoriesNode))){sel2=current;Log.i(TAG, "sel2 : " + current);}
			if (key.equals(GetNameFromID(Integer.parseInt(node.path(0).path("PERSO3").getTextValue()), categoriesNode))){sel3=current;Log.i(TAG, "sel3 : " + current);}
			current ++;
		}
		
		spinneradapter lAdapter = new spinneradapter(this.getParent(),android.R.layout.simple_spinner_item, cats);
		lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// One adapter instance serves all three spinners, so its firsttime flag is shared among
		// them.
		MoodMe_Spinner1.setAdapter(lAdapter);
		MoodMe_Spinner2.setAdapter(lAdapter);
		MoodMe_Spinner3.setAdapter(lAdapter);
		MoodMe_Spinner1.setSelection(sel1);
		MoodMe_Spinner2.setSelection(sel2);
		MoodMe_Spinner3.setSelection(sel3);
		lAdapter.notifyDataSetChanged();
	}
	
	private int GetIdFromName(String name)
	{
		// The == test compares references. It still finds a category because the spinner items are
		// the same String objects that onMoodReceived read from catNode's NAME fields. The
		// placeholder matches nothing and yields 0.
		for (final JsonNode n : catNode) {
			if (n.path("NAME").getTextValue() == name)
				return n.path("ID").getIntValue();
		}
		return 0 ;
	}
	public void onClick(View v){ 
		displayLoadingScreenWithMessage("Loading");
		new Thread( new Runnable() {
			public void run() {
				// The spinner selections and the name field are read on this worker thread, and
				// each name becomes a category ID, with 0 meaning the placeholder.
				int cat1 = GetIdFromName(MoodMe_Spinner1.getSelectedItem().toString());
				int cat2 = GetIdFromName(MoodMe_Spinner2.getSelectedItem().toString());
				int cat3 = GetIdFromName(MoodMe_Spinner3.getSelectedItem().toString());
				
				// When all three spinners sit on the placeholder, the fixed IDs 33 and 19 are sent
				// for the first two categories and the third stays 0.
				if( cat1 == 0 && cat2 == 0 && cat3 == 0)
				{
					cat1=33;
					cat2=19;
				}
				String sname = editName.getText().toString();
				// An empty name is replaced by localized text 350 before saving.
				if ( sname.equals(""))
					sname = lm.getText(350);
				TMP_WebService_Manager.getInstance().TPSetMood(sname,cat1,cat2,cat3);
				final String name = sname;
				runOnUiThread(new Runnable () {
					public void run (){
						// This runs after TPSetMood has returned, and writes the name that was
						// sent into the mood at index 7 of TMP_Mood.getMoods().
						TMP_Mood.getMoods().get(7).name = name;
						hideLoadingScreen();
						TabGroupActivity tg=(TabGroupActivity)getParent();
						tg.GoBack() ;
					}
				});
			}	
		}).start();
			
	}
	/**
	 * Only getView is overridden, so drop-down rows still come from the standard ArrayAdapter
	 * views; firsttime is the only extra state.
	 */
	public class spinneradapter extends ArrayAdapter<String>{

        boolean firsttime=true;
        
        private Context m_cContext;
     
        public spinneradapter(Context context, int textViewResourceId, List<String> objects)
        {
            super(context, textViewResourceId, objects);
            m_cContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
   
            // The first call shows an empty view instead of the selected item
            View myAwesomeView;
            
            // The flag belongs to the adapter, not to a position or spinner, so only the very
            // first getView call across all three spinners returns the blank ImageView.
            if(firsttime)
            {
                firsttime=false;
                myAwesomeView= new ImageView(m_cContext);
            }
            else
            {
                    myAwesomeView = super.getView(position, convertView, parent);
    
            }            
            return myAwesomeView;
        }

	}
}
