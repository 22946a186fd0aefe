/*
 * Signs a user in with an account name and password, or hands off to Facebook login, from inside
 * the parent ProfileGroup. onCreate logs the shared profile out before building the form, so the
 * screen always starts without credentials. An account login runs on a worker thread. On success
 * it returns to the UI thread to mark the profile non-temporary, store it and ask the ProfileGroup
 * to show the landing screen.
 */
package com.lornevio.tellmeplus;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.FacebookManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class ProfileLogin extends TMPActivity implements View.OnClickListener {

	public TextView wordingLogin;
	public TextView wordingPassword;
	public EditText LoginField;
	public EditText PasswordField;
	public Button btnLogin;
	public Button btnLoginFB;

	protected FacebookManager fbManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_tmplogin);

		// clear old credentials if needed
		TMP_MyProfile.getInstance().Logout();

		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		wordingLogin = (TextView) findViewById(R.id.ProfileLogin_Login);
		wordingPassword = (TextView) findViewById(R.id.ProfileLogin_Password);
		LoginField = (EditText) findViewById(R.id.ProfileLogin_LoginField);
		PasswordField = (EditText) findViewById(R.id.ProfileLogin_PasswordField);
		PasswordField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		wordingLogin.setText(lm.getText("267"));
		wordingPassword.setText(lm.getText("283"));
		
		btnLogin = (Button) findViewById(R.id.ProfileLogin_loginButton);
		btnLoginFB = (Button)findViewById(R.id.ProfileLogin_loginFB);
		btnLoginFB.setText(lm.getText("299"));
		
		btnLogin.setText(lm.getText("240"));
		btnLogin.setOnClickListener(this);
		btnLoginFB.setOnClickListener(this); 
	}

	@Override
	public void onClick(View v) {
		if (v == btnLogin) 
		{
			// With either field empty the tap does nothing and shows no message; only two filled
			// fields start a login.
			if (!LoginField.getText().toString().equals("") && !PasswordField.getText().toString().equals("")) 
			{
				displayLoadingScreenWithMessage(lm.getText(241));
				// The web-service login blocks, so it runs off the UI thread; every view change
				// after it goes back through runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() 
					{
						TMP_WebService_Manager wsm = TMP_WebService_Manager.getInstance();
						boolean bLogin = wsm.TPLoginInternal(LoginField.getText().toString(), PasswordField.getText().toString(), false);
						if (bLogin)
						{
							ProfileLogin.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideLoadingScreen();
									ProfileGroup pg = (ProfileGroup) getParent();
									TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
									// The temporary flag is cleared and stored before
									// LoadProfileLanding, so the landing screen's onResume builds
									// the logged-in layout rather than the login buttons.
									TMP_MyProfile.getInstance().setTempProfile(false);
									TMP_MyProfile.getInstance().storeProfile();
									new AD_AlertView("TellMePlus", lm.getText(332), getParent());
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(LoginField.getWindowToken(), 0);
									// Cached captures are invalidated once the logged-in account
									// changes.
									TMP_WebService_Manager.getInstance().InvalidateCaptures();
									pg.LoadProfileLanding();
								}
							});
						}
						else
						{
							ProfileLogin.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideLoadingScreen();
									TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(LoginField.getWindowToken(), 0);
									// On failure nothing marks the profile as logged in; the user
									// stays on this form and sees an alert.
									new AD_AlertView("TellMePlus", lm.getText("190"), getParent());
								}
							});
						}
					}
				}).start();
			}
		}
		else if (v == btnLoginFB) 
		{
			// Same FB_LOGIN_TMP flow as the landing screen's temporary-profile Facebook button.
			fbManager = new FacebookManager();
			fbManager.setCurrentActivity(getParent());
			fbManager.setProfileGroup((ProfileGroup) getParent());
			fbManager.currentFBContext = FacebookManager.fbContext.FB_LOGIN_TMP;
			fbManager.FBLogin();
		}
	}

}
