/*
 * Screen for adding a friend. The user can type a login and send a friend request, or turn on
 * their own visibility so that the search button opens the map of nearby users. onCreate builds
 * the views, then a background thread reads the current discovery setting and, on the UI thread,
 * copies it into the visibility checkbox and the search button. onClick and onCheckedChanged each
 * show a non-cancelable progress dialog, run the web service call on a new thread, and dismiss the
 * dialog back on the UI thread. The enabled state of the visibility checkbox separates user
 * toggles from the initial load.
 */
package com.lornevio.tellmeplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import org.codehaus.jackson.JsonNode;

public class AjouterAmiActivity extends TMPActivity
						implements View.OnClickListener, 
								   CompoundButton.OnCheckedChangeListener {
	
	private EditText mLoginEditText;
	private CheckBox mSharePositionCheckBox;
	private Button mAskButton;
	private Button mSearchButton;
	private CheckBox mBeVisibleCheckBox;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set ContentView
		setContentView(R.layout.ajouter_ami);
		
		// Set all static wordings
		WordingData[] wordingsData = {
			WordingData.createVagRoundedUpperCase(R.id.addFriend_wording1TextView, 271),
			WordingData.createVagRoundedUpperCase(R.id.addFriend_wording2TextView, 338),
			WordingData.createUpperCase(R.id.addFriend_wording3TextView, 267),
			WordingData.createUpperCase(R.id.addFriend_sharePositionCheckBox, 293),
			WordingData.createUpperCase(R.id.addFriend_askButton, 119),
			WordingData.createVagRoundedUpperCase(R.id.addFriend_wording4TextView, 269),
			WordingData.createVagRoundedUpperCase(R.id.addFriend_wording5TextView, 335),
			WordingData.createUpperCase(R.id.addFriend_searchButton, 234),
			WordingData.createUpperCase(R.id.addFriend_beVisibleCheckBox, 213)
		};
		// The listed ids must already exist in the inflated layout, so this runs after
		// setContentView.
		this.loadWordings(wordingsData);
		
		// Set TopBar wordings
		TopBar topBar = (TopBar) findViewById(R.id.addFriend_topBar);
		topBar.setTitle(lm.getText(215));
		
		mLoginEditText = (EditText) findViewById(R.id.addFriend_loginEditText);
		mSharePositionCheckBox = (CheckBox) findViewById(R.id.addFriend_sharePositionCheckBox);
		mAskButton = (Button) findViewById(R.id.addFriend_askButton);
		mAskButton.setOnClickListener(this);
		
		mSearchButton = (Button) findViewById(R.id.addFriend_searchButton);
		mSearchButton.setOnClickListener(this);
		// Search starts disabled and is later enabled only when discovery is on, so it is usable
		// only while the user is visible.
		mSearchButton.setEnabled(false);
		
		mBeVisibleCheckBox = (CheckBox) findViewById(R.id.addFriend_beVisibleCheckBox);
		mBeVisibleCheckBox.setChecked(false);
		mBeVisibleCheckBox.setEnabled(false); // Will be activate in thread after webservice request
		// The listener is attached after setChecked(false) and while the box is disabled, so this
		// setup never reaches the TPSetDiscovery branch in onCheckedChanged.
		mBeVisibleCheckBox.setOnCheckedChangeListener(this);
		
		// Threaded Webservice Requests
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This is a blocking network call kept off the UI thread, so the views are touched
				// only through runOnUiThread.
				final boolean result = TMP_WebService_Manager.getInstance().TPGetDiscovery();
				// Update View in Main Thread
				AjouterAmiActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setChecked runs before setEnabled(true), so the listener sees a disabled
						// box and does not send the loaded value back to the server; swapping
						// these two lines would trigger a TPSetDiscovery call.
						mBeVisibleCheckBox.setChecked(result);
						mBeVisibleCheckBox.setEnabled(true);
						mSearchButton.setEnabled(result);
					}			
				});
			}
		}).start();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == mAskButton) {
			Log.i(TAG, "mAskButtonClicked");
			// Create an show alert progress
			final ProgressDialog progressDialog = new ProgressDialog(getParent());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Get parameters from view
			final String login = mLoginEditText.getText().toString();
			// Both inputs are read on the UI thread before the worker starts and are captured as
			// finals.
			final boolean visible = mSharePositionCheckBox.isChecked();
			// Make WebService Request
			new Thread(new Runnable() {
				@Override
				public void run() {
					final JsonNode response = TMP_WebService_Manager.getInstance().TPCreateFriendRequest(login, visible);
					// Update View in Main Thread
					AjouterAmiActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// path() yields a missing node instead of null when DESC is absent. A
							// missing DESC shows the generic text 321 and clears the login;
							// otherwise the server's DESC text is shown and the login is kept for
							// editing.
							JsonNode descNode = response.path("DESC");
							if (descNode.isMissingNode()) {
								AD_AlertView.createAndShowAlert("TellMePlus", lm.getText(321), getParent());
								mLoginEditText.setText("");
							} else {
								AD_AlertView.createAndShowAlert("TellMePlus", descNode.getValueAsText(), getParent());
							}
						}			
					});
				}
			}).start();
		} else if (v == mSearchButton) {
			Log.i(TAG, "mSearchButton clicked");
			// The map screen is launched through the parent tab group's child stack rather than
			// with startActivity.
			TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			Intent intent = new Intent(tabGroupActivity, AjouterAmiCarteActivity.class);
			tabGroupActivity.startChildActivity("AjouterAmiCarteActivity", intent);
		} else {
			Log.w(TAG, "Unknow view clicked");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		// Toggles made while the box is disabled, which happens during the initial discovery load,
		// are ignored.
		if (buttonView == mBeVisibleCheckBox && mBeVisibleCheckBox.isEnabled()) {
			Log.i(TAG, String.format("mBeVisibleCheckBox checkedChange (isChecked=%b)", isChecked));
			// Search follows the new state right away, before the server call returns.
			mSearchButton.setEnabled(isChecked);
			
			// Create an show alert progress
			final ProgressDialog progressDialog = new ProgressDialog(getParent());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The return value is not used; the dialog is dismissed once this call
					// returns.
					TMP_WebService_Manager.getInstance().TPSetDiscovery(isChecked);
					// Update view in UI Thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}				
					});
				}
			}).start();
		}
		
	}
}
