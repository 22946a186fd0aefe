/*
 * Builds the profile tab's landing screen in one of two forms, chosen on each onResume by whether
 * the shared TMP_MyProfile singleton holds a temporary profile. The temporary form offers Facebook
 * login, account login and registration. All three route through this activity's onClick to
 * FacebookManager or to forms loaded by the parent ProfileGroup. The logged-in form shows a top
 * bar whose right button disconnects, plus tiles whose own listeners push child screens into the
 * parent TabGroupActivity or open the store page. Clicks cast getParent() to ProfileGroup or
 * TabGroupActivity, so the activity must run inside such a parent, and onDestroy unhooks the
 * listener set matching the profile state.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.FacebookManager;
import com.lornevio.tellmeplus.managers.HelpManager;

public class ProfileLandingActivity extends TMPActivity implements	View.OnClickListener	{

	/**
	 * Stays null until the logged-in layout is built; onDestroy uses it to tell whether that set
	 * of views exists.
	 */
	public ImageView btnInfos = null;

	public ImageView btnAlertes;

	public ImageView btnTPlus;

	public ImageView btnFacebook;

	public ImageView btnMyFriends;

	public ImageView btnRateAppli;

	public ImageView btnParrainer;
	
	public ImageView btnContact;

	public ImageView btnApropos;

	/**
	 * Stays null until contentForTempProfile runs; onDestroy checks it before clearing the
	 * temporary-layout listeners.
	 */
	public Button btn_LoginFB = null;
	
	public TextView profil_txtinfos;
	public TextView profil_txtAlerte;
	public TextView profil_txtTplus;
	public TextView profil_txtFacebook;
	public TextView profil_txtAmis;
	public TextView profil_txtParrainer;
	public TextView profil_txtApropos;
	public TextView profil_txtContact;
	public TextView profil_txtAvis;
	
	private TopBar topBar;
	
	public Button btn_LoginTMP;
	public Button btn_InscriptionTMP;

	/**
	 * Replaced by a new FacebookManager on each Facebook click, so only the latest login attempt
	 * is referenced here.
	 */
	protected FacebookManager fbManager;
	private static final String TAG = "ProfileLandingActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Location updates are requested once per creation, whichever layout onResume later
		// chooses.
		TMP_MyProfile.getInstance().RequestLocationUpdate();
	}

	/**
	 * Inflates the not-logged-in layout and wires its three buttons to this activity, so their
	 * clicks land in onClick's temporary-profile branch; labels come from lm by wording key.
	 */
	public void contentForTempProfile() {
		Log.i(TAG, "contentForTempProfile");
		setContentView(R.layout.profilenotlogged);
		btn_LoginFB = (Button) findViewById(R.id.profileLandingNotConnected_loginFB);
		btn_LoginTMP = (Button) findViewById(R.id.profileLandingNotConnected_loginTMP);
		btn_InscriptionTMP = (Button) findViewById(R.id.profileLandingNotConnected_SubscribeTMP);

		btn_LoginFB.setText(lm.getText("299"));
		btn_LoginTMP.setText(lm.getText("300"));
		btn_InscriptionTMP.setText(lm.getText("301"));

		// All three share one listener; onClick tells them apart by reference.
		btn_LoginFB.setOnClickListener(this);
		btn_LoginTMP.setOnClickListener(this);
		btn_InscriptionTMP.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The layout is rebuilt on every resume, not in onCreate, so coming back after a login or
		// logout shows the form for the current profile state; each call re-inflates and reassigns
		// the view fields.
		if (TMP_MyProfile.getInstance().isTempProfile())
			contentForTempProfile();
		else {
			setContentView(R.layout.profil);

			// TOP BAR + NAVIGATION
			topBar = (TopBar) findViewById(R.id.topBar);
			topBar.setTitle(lm.getText(123));
			topBar.enableRightButton();
			topBar.setRightButtonTitle(lm.getText(247));
			// The right button goes to onClick, which treats it as the disconnect action while the
			// profile is not temporary.
			topBar.getRightButton().setOnClickListener(this);
	
			profil_txtinfos = (TextView) findViewById(R.id.profil_txtinfos);
			profil_txtinfos.setText(lm.getText("279"));
			
			profil_txtAlerte =(TextView)findViewById(R.id.profil_txtAlerte);
			profil_txtAlerte.setText(lm.getText("278"));
			
			profil_txtTplus =(TextView)findViewById(R.id.profil_txtTplus);
			profil_txtTplus.setText(lm.getText("277"));
			
			profil_txtFacebook =(TextView)findViewById(R.id.profil_txtFacebook);
			profil_txtFacebook.setText(lm.getText("282"));
			
			profil_txtAmis =(TextView)findViewById(R.id.profil_txtAmis);
			profil_txtAmis.setText(lm.getText("81"));
			
			profil_txtParrainer =(TextView)findViewById(R.id.profil_txtParrainer);
			profil_txtParrainer.setText(lm.getText("48"));
			
			profil_txtApropos =(TextView)findViewById(R.id.profil_txtApropos);
			profil_txtApropos.setText(lm.getText("212"));
			
			profil_txtContact=(TextView)findViewById(R.id.profil_txtContact);
			profil_txtContact.setText(lm.getText("242"));
			
			profil_txtAvis=(TextView)findViewById(R.id.profil_txtAvis);
			profil_txtAvis.setText(lm.getText("249"));
			
			
			// bouton facebook
			btnFacebook = (ImageView) findViewById(R.id.profil_btnFacebook);
			// Links Facebook to the existing profile with FB_LINK_WITH_PROFILE, unlike the
			// temporary layout's button, which uses FB_LOGIN_TMP; the manager gets the parent
			// activity and ProfileGroup as its context.
			btnFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "Btn clicked" + v);
					fbManager = new FacebookManager();
					fbManager.setCurrentActivity(getParent());
					fbManager.profileGroup = (ProfileGroup)getParent();
					fbManager.currentFBContext = FacebookManager.fbContext.FB_LINK_WITH_PROFILE;
					fbManager.FBLogin();
				}
			});

			// bouton de compte
			btnInfos = (ImageView) findViewById(R.id.profil_btninfos);
			// Each tile below opens its screen as a child of the parent TabGroupActivity through
			// startChildActivity, under the given string, so it stays inside the profile tab.
			btnInfos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
					final Intent profileMesInfosIntent = new Intent(tabGroupActivity, ProfileMesInfos.class);
					tabGroupActivity.startChildActivity("ProfileMesInfos", profileMesInfosIntent);
	
				}
			});
	
			// bouton d'alerte
			btnAlertes = (ImageView) findViewById(R.id.profil_btnalertes);
			btnAlertes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TabGroupActivity tabGroupActivity = ((TabGroupActivity) getParent());
					final Intent profileMesAlertesIntent = new Intent(tabGroupActivity, ProfileMesAlertes.class);
					tabGroupActivity.startChildActivity("ProfileMesAlertes", profileMesAlertesIntent);
	
				}
			});
	
			// bouton Tplus
	
			btnTPlus = (ImageView) findViewById(R.id.profil_btntplus);
			btnTPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "btnTPlus clicked");
					TabGroupActivity tabGroupActivity = ((TabGroupActivity) getParent());
					final Intent profileMesTplusIntent = new Intent(tabGroupActivity, ProfileMesTplusActivity.class);
					tabGroupActivity.startChildActivity("ProfileMesTplusActivity", profileMesTplusIntent);
	
				}
			});
	
			// bouton à propos
	
			btnApropos = (ImageView) findViewById(R.id.profil_btnApropos);
			btnApropos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "btnApropos clicked");
					TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
					final Intent profileAboutIntent = new Intent(tabGroupActivity, ProfileAbout.class);
					tabGroupActivity.startChildActivity("ProfileAbout", profileAboutIntent);
				}
			});
	
			// bouton Contact
	
			btnContact = (ImageView) findViewById(R.id.profil_btnContact);
			btnContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "btnContact clicked");
					TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
					final Intent profileContactIntent = new Intent(tabGroupActivity, ProfileContactActivity.class);
					tabGroupActivity.startChildActivity("ProfileContactActivity", profileContactIntent);
				}
			});
	
			// bouton parrainer
			btnParrainer = (ImageView) findViewById(R.id.profil_btnParrainer);
			btnParrainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
					final Intent profileParrainerIntent = new Intent(tabGroupActivity, ProfileParrainerActivity.class);
					tabGroupActivity.startChildActivity("ProfileParrainner", profileParrainerIntent);
				}
			});
	
			// bouton d'avis
			btnRateAppli = (ImageView) findViewById(R.id.profil_btnAvis);
			// Opens the app's store listing through an ACTION_VIEW market URI; unlike the other
			// tiles this starts a normal activity rather than a tab child.
			btnRateAppli.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.lornevio.tellmeplus"));
					startActivity(intent);
				}
			});
	
			// bouton d'ami
			btnMyFriends = (ImageView) findViewById(R.id.profil_btnAmis);
			btnMyFriends.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "bouton amis pressed");
					TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
					final Intent myFriendsIntent = new Intent(tabGroupActivity, MesAmisActivity.class);
					tabGroupActivity.startChildActivity("MesAmisAcitivity", myFriendsIntent);
	
				}
			});
		}

	}
	
	
	

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// The branch follows the profile state at destroy time, and each branch null-checks only
		// its first button, relying on contentForTempProfile and onResume assigning every button
		// of their set together.
		if (TMP_MyProfile.getInstance().isTempProfile())
		{
			if (btn_LoginFB != null) {
				btn_LoginFB.setOnClickListener(null);
				btn_LoginTMP.setOnClickListener(null);
				btn_InscriptionTMP.setOnClickListener(null);
			}
		}
		else
		{
			if (btnInfos != null) {
				btnInfos.setOnClickListener(null);
				btnAlertes.setOnClickListener(null);
				btnTPlus.setOnClickListener(null);
				btnFacebook.setOnClickListener(null);
				btnMyFriends.setOnClickListener(null);
				btnParrainer.setOnClickListener(null);
				btnApropos.setOnClickListener(null);
				btnContact.setOnClickListener(null);
				btnRateAppli.setOnClickListener(null);
				topBar.getRightButton().setOnClickListener(null);
			}
		}
		
		super.onDestroy();
	}
	
	// UI ACTIONS
	
	public void onClick(View v)
	{
		// The same profile check as onResume decides which layout's buttons can be the source, so
		// v is compared only against that set; any other view falls through with no effect.
		if (!TMP_MyProfile.getInstance().isTempProfile())
		{
			if (v == topBar.getRightButton())
			{
				Log.i(TAG, "click deconnnexion");
				ProfileGroup pg = (ProfileGroup) getParent();
				// The profile is reset to a fresh temporary one before the login form loads, so
				// screens built afterwards see a temporary profile.
				TMP_MyProfile.getInstance().DisconnectAndRecreateTempProfile();
				pg.LoadTMPLoginForm();
			}
		}
		else
		{
			// Logs in with Facebook under FB_LOGIN_TMP, passing the parent as activity and
			// ProfileGroup; the logged-in tile uses FB_LINK_WITH_PROFILE instead.
			if (v == btn_LoginFB)
			{
				fbManager = new FacebookManager();
				fbManager.setCurrentActivity(getParent());
				fbManager.currentFBContext = FacebookManager.fbContext.FB_LOGIN_TMP;
				fbManager.setProfileGroup((ProfileGroup)getParent());
				fbManager.FBLogin();
			}
			else if (v == btn_LoginTMP)
			{
				// Account login and registration are both forms that the parent ProfileGroup loads
				// in place of this screen.
				ProfileGroup pg = (ProfileGroup) getParent();
				pg.LoadTMPLoginForm();
			}
			else if (v == btn_InscriptionTMP)
			{
				ProfileGroup pg = (ProfileGroup) getParent();
				pg.LoadRegisterForm();
			}
		}
	}
	
	/**
	 * Help is offered only when a non-temporary profile is logged in, which is when the tile
	 * layout is showing.
	 */
	@Override
	public boolean helpManagerHelpCanDisplay(HelpManager helpManager)
	{
		return !TMP_MyProfile.getInstance().isTempProfile();
	}
}
