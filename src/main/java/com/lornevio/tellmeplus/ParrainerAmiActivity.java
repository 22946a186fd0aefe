/*
 * Shows a screen that fills three wording views and the top bar title with localised text, then
 * asks the web service for a friend sponsorship when OK is pressed. The request runs on a worker
 * thread behind a progress dialog that cannot be cancelled. The JSON reply goes back to the UI
 * thread, which dismisses the dialog and shows an alert.
 */
package com.lornevio.tellmeplus;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import org.codehaus.jackson.JsonNode;

public class ParrainerAmiActivity extends TMPActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parrainer_ami);

        {
        	// Pairs each view ID with the text index that loadWordings puts into that view.
        	WordingData wordings[] = {
        		WordingData.createVagRoundedUpperCase(R.id.sponsorFriend_wording1TextView, 74),
        		WordingData.create(R.id.sponsorFriend_wording2TextView, 75),
        		WordingData.create(R.id.sponsorFriend_wording3TextView, 76)
        	};
        	loadWordings(wordings);
        }

        {
            TopBar topBar = (TopBar)findViewById(R.id.sponsorFriend_topBar);
            topBar.setTitle(lm.getText(48));
        }
        
        {
        	Button okButton = (Button)findViewById(R.id.sponsorFriend_okButton);
        	okButton.setText(lm.getText(70));
        	
        	okButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					Log.i(TAG, "okButton clicked");
					
					// waiting end
					final ProgressDialog progressDialog = new ProgressDialog(ParrainerAmiActivity.this.getParent());
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					// open connection
					Thread thread = new Thread(new Runnable() {
						public void run() {
							// This network call blocks, so it stays off the UI thread. Its reply
							// is read only inside runOnUiThread, because dialogs and alerts must
							// be touched on that thread.
							final JsonNode response = TMP_WebService_Manager.getInstance().TPSponsorFriend();
							
							ParrainerAmiActivity.this.runOnUiThread(new Runnable() {								
								public void run() {
									progressDialog.dismiss();
									final String KDESC = "DESC";
									
									JsonNode descNode = response.path(KDESC);
									
									// If the reply has a DESC field, that text is shown; otherwise
									// localised entry 292 is shown. path() returns a missing node,
									// not null, for an absent key, so no null check is needed on
									// the field.
									if (!descNode.isMissingNode()) {										
										new AD_AlertView("TellMePlus", descNode.getValueAsText(), ParrainerAmiActivity.this.getParent());
									}
									else {
										new AD_AlertView("TellMePlus", ParrainerAmiActivity.this.lm.getText(292), ParrainerAmiActivity.this.getParent());
									}
								}
							});
						}
					});
					thread.start();
				}
			});
        }
	}
}
