/*
 * Lets the user pick a mood from a cover flow and saves it as the profile filter. The selection
 * listener keeps SelectedIndex, the mood name and the ParamMoodMe button in step with the centred
 * item, and onResume rereads the filter. The validate button stores the choice and calls
 * InvalidateOffers before going back. Mood 7 is special: only it shows the ParamMoodMe button, and
 * its name is fetched from TPGetMood in a background thread started by onCreate.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.adapters.HumeurCoverFlowImageAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

import org.codehaus.jackson.JsonNode;

import pl.polidea.coverflow.CoverFlow;

public class HumeurActivity extends TMPActivity implements View.OnClickListener
{
	private TopBar topBar;

	private TitleBar titleBar;
	
	/** Champ d'action pour le coverFlow */
    public CoverFlow coverFlow;
	/** Wording de l'action en cours */
    public TextView HumeurWordingView ;
	/** Button d'action pour valider */
    public Button BtnValider;
   
    public Button BtnParamMoodMe;
    
    /**
     * Index into TMP_Mood.getMoods(), shared by the selection listener, onResume and both buttons.
     */
    protected int SelectedIndex;
   
    

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.humeurs);
		
		 topBar = (TopBar)findViewById(R.id.Humeur_topBar);
		 titleBar = (TitleBar)findViewById(R.id.Humeur_titleBar);
		 coverFlow=(CoverFlow)findViewById(R.id.Humeur_coverflow);
		 HumeurWordingView = (TextView)findViewById(R.id.Humeur_humeurName);
		 BtnValider = (Button)findViewById(R.id.Humeur_btnValider);
		 BtnValider.setText(lm.getText("181"));
		 BtnValider.setOnClickListener(this);
		 
         BtnParamMoodMe = (Button)findViewById(R.id.Humeur_btnParam);
         BtnParamMoodMe.setText(lm.getText("367"));
         BtnParamMoodMe.setOnClickListener(this);
         BtnParamMoodMe.setVisibility((SelectedIndex == 7) ? View.VISIBLE : View.INVISIBLE);

		 topBar.setTitle(lm.getText(220));
		 titleBar.setTitle(lm.getText("34"));
         
         // The saved filter doubles as the starting position of the cover flow.
         SelectedIndex = TMP_MyProfile.getInstance().getFilter();
         
		 BaseAdapter coverImageAdapter = new HumeurCoverFlowImageAdapter();
		 coverFlow.setAdapter(coverImageAdapter);
		 setupListeners(coverFlow);
		 coverFlow.setSelection(SelectedIndex);
		 coverFlow.setMaxRotationAngle(40);
		 coverFlow.setWithReflection(false);
		 int height = ResolutionHelper.getScreenHeight(this);
		 
		 ViewGroup.LayoutParams params = coverFlow.getLayoutParams();
		 // The layout height is treated as set for a 640-pixel-high screen and scaled to this one:
		 // for example, 300 on a 1280-pixel screen becomes 600.
		 params.height = (int)Math.round( ((double)params.height / 640) * height);
		 coverFlow.setLayoutParams(params);
		 
		 new Thread(new Runnable(){

			@Override
			public void run() {
				
				// Fetched off the UI thread; only the NAME of the first element is used, and it is
				// written into mood 7 on the UI thread.
				final JsonNode node = TMP_WebService_Manager.getInstance().TPGetMood(); 
		        
				HumeurActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						
						TMP_Mood.getMoods().get(7).name = node.path(0).path("NAME").getTextValue();
						
					}
					 
				 });
				 
			}
			 
		 }).start();
		 
		 
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-reads the filter, which ParamMoodMeActivity may have changed, without moving the
		// cover flow, and shows its name, which ParamMoodMeActivity may have renamed.
		SelectedIndex = TMP_MyProfile.getInstance().getFilter();
		HumeurWordingView.setText(TMP_Mood.getMoods().get(SelectedIndex).name);
	}
	

	public void OnDestroy() 
	{
		super.onDestroy();
	}



	private void setupListeners(CoverFlow cv) {
    	cv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			

            public void onItemSelected( AdapterView<?> parent, View view,
                    int pos, long id ) {
            	
                // Fires for each newly centred item, so the label, its font and the ParamMoodMe
                // button follow the user's scrolling.
                SelectedIndex = pos;
                HumeurWordingView.setText(TMP_Mood.getMoods().get(SelectedIndex).name);
                HumeurWordingView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
                BtnParamMoodMe.setVisibility((SelectedIndex == 7) ? View.VISIBLE : View.INVISIBLE);

            }

            public void onNothingSelected( AdapterView<?> parent ) {
            	Log.i("selection","selection : none");
            }

        });


    }

	@Override
	public void onClick(View v) 
	{
		if (v == BtnValider)
		{			
			// Mood 4 cannot be chosen while BonsPlansBase shows its map subview: an alert is shown
			// and nothing is saved.
			if (SelectedIndex == 4 &&   BonsPlansBase.sCurrentSubviewType == BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeMap)
				new AD_AlertView("TellMePlus", lm.getText(470), this.getParent());
		    else if (TMP_MyProfile.getInstance().getFilter() == SelectedIndex && SelectedIndex != 7)
		    {	
                TabGroupActivity tg = (TabGroupActivity)this.getParent();
                tg.GoBack();											
		    }
			else
			{
                    
				TMP_MyProfile.getInstance().setFilter(SelectedIndex);
                 
				// Stored offers are invalidated once the filter has changed.
				TMP_WebService_Manager.getInstance().InvalidateOffers();
				try
				{
					TellMePlusApplication.trackEvent("TellMePlus Android", "Change-Mood " + SelectedIndex, 
							 "Change-Mood " + SelectedIndex, 1);
					// If tracking throws, onBackPressed is skipped and the catch block goes back
					// through the tab group instead.
					this.onBackPressed();
				} catch (Exception e) {
					TabGroupActivity tg = (TabGroupActivity)this.getParent();
		            tg.GoBack();			

				}

			}
			
		}else if (v == BtnParamMoodMe)
		{	
				// The selection is saved before ParamMoodMeActivity opens; onResume rereads the
				// filter on the way back.
				TMP_MyProfile.getInstance().setFilter(SelectedIndex);
                TabGroupActivity tg = (TabGroupActivity)this.getParent();
                tg.startChildActivity("ParamMoodMeActivity", new Intent(this,ParamMoodMeActivity.class));
		}

	}    

	
}
