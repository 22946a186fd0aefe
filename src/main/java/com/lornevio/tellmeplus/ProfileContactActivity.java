/*
 * A contact form whose send button sits in the top bar. On send, the profile must have an email.
 * The form then mails an HTML body with the profile ID, name, email and typed message through the
 * web service, on a worker thread behind a progress dialog that cannot be cancelled. When the call
 * returns, the UI thread dismisses the dialog and shows a confirmation alert.
 */
package com.lornevio.tellmeplus;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class ProfileContactActivity extends TMPActivity implements View.OnClickListener
{
	private static final String TAG = "ProfileContactActivity";
	
	private Button mSendButton;
	private EditText mMessageEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TMP_LocalisationManager localisationManager = TMP_LocalisationManager.getInstance();
        
        setContentView(R.layout.profile_contact);
                
        // topbar
        {
	        TopBar topBar = (TopBar)findViewById(R.id.profileContact_topBar);
            topBar.setTitle(localisationManager.getText(242));
            
            // The top bar returns its right button, which becomes the send button; onClick
            // compares clicks against this reference.
            mSendButton = topBar.enableRightButton();
            mSendButton.setText(localisationManager.getText(258));
            mSendButton.setOnClickListener(this);
        }
        
        // centerText
        {
	        TextView wordingTextView = (TextView)findViewById(R.id.profileContact_wordingTextView);
	        wordingTextView.setText(localisationManager.getText(276).toUpperCase());
	        wordingTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
        }
        
        // message EditText
        mMessageEditText = (EditText)findViewById(R.id.profileContact_messageEditText);
	}

	public void onClick(View v) {
		if (v == mSendButton) {
			Log.i(TAG, "mSendButton clicked");
			
			final TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
			
			// With an empty profile email, nothing is sent and alert 353 appears instead; the
			// email is the first argument of the mail call.
			if (myProfile.getEmail().length() == 0) {
				new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(353), ProfileContactActivity.this.getParent());
			}
			else {
				// waiting end
				final ProgressDialog progressDialog = new ProgressDialog(ProfileContactActivity.this.getParent());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
				progressDialog.setCancelable(false);
				progressDialog.show();
							
				// open connection
				new Thread(new Runnable() {
							
					public void run() {
						// send mail
						TMP_WebService_Manager.getInstance().EnvoyerMail(myProfile.getEmail(), 
								"contact@company.example",
								"Contact", 
								String.format("id : %s<br />nom : %s<br />email : %s<br /><br />%s",
										myProfile.getProfileID(),
										myProfile.getName(),
										myProfile.getEmail(),
										mMessageEditText.getText().toString()));
						
						// show alert view
						ProfileContactActivity.this.runOnUiThread(new Runnable() {								
							public void run() {
								progressDialog.dismiss();
									
								// Because no reply is checked, this confirmation shows after every
								// call.
								new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(324), ProfileContactActivity.this.getParent());
							}
						});
					}
				}).start();
			}
			
							
		}
		else {
			Log.e(TAG, "unknow view clicked");
		}
	}
}
