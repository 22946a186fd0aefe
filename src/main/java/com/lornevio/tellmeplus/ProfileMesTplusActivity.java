/*
 * Shows the user's Tplus balance, lets the user ask by mail to be paid, and opens the top-five
 * screen from the top bar. onCreate fills in the localized texts and sizes the bottom image. It
 * then shows the balance cached in the TMP_MyProfile singleton and starts updateMyTplus, which
 * fetches the balance on a worker thread and writes it back on the UI thread. onClick checks the
 * balance and the email before mailing from another worker thread, and its dialogs use the parent
 * TabGroupActivity that hosts this screen.
 */
package com.lornevio.tellmeplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

public class ProfileMesTplusActivity extends TMPActivity implements View.OnClickListener{
	private final static String TAG = "ProfileMesTplusActivity";

	/**
	 * Both buttons are kept as fields because onClick, their shared listener, tells them apart by
	 * reference.
	 */
	private Button mTopBarRightButton;
	private TextView mMyTplusTextView;
	private Button mPayMeButton;			

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
				
		setContentView(R.layout.profile_mes_tplus);
		
		TopBar topBar = (TopBar)findViewById(R.id.profileMyTplus_topBar);
		topBar.setTitle(lm.getText(277));
		mTopBarRightButton = topBar.enableRightButton();
		mTopBarRightButton.setText(lm.getText(192));
		mTopBarRightButton.setOnClickListener(this);

		ImageView bottomImageView = (ImageView)findViewById(R.id.profileMyTplus_bottomImageView);		
		Drawable bottomImageViewDrawable = bottomImageView.getDrawable();
		int bottomImageViewDrawableHeight = bottomImageViewDrawable.getIntrinsicHeight();
		int bottomImageViewDrawableWidth = bottomImageViewDrawable.getIntrinsicWidth();
		int screenWidth = ResolutionHelper.getScreenWidth(this);
		int bottomImageViewWidth = screenWidth - ResolutionHelper.dipToPix(70);
		// The height keeps the drawable's aspect ratio at a width of the screen minus 70 dp. For
		// example, a 400×200 drawable on a 720 px screen where 70 dp is 140 px gives 200 × 580 /
		// 400 = 290 px, and integer division drops any fraction.
		int newBottomImageViewHeight = (bottomImageViewDrawableHeight * bottomImageViewWidth) / bottomImageViewDrawableWidth;
		RelativeLayout.LayoutParams bottomImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newBottomImageViewHeight);
		bottomImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomImageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomImageView.setLayoutParams(bottomImageViewLayoutParams);
		
		TextView wording1TextView = (TextView)findViewById(R.id.profileMyTplus_wording1TextView);
		wording1TextView.setText(lm.getText(167));
		mMyTplusTextView = (TextView)findViewById(R.id.profileMyTplus_myTplusTextView);
		// Shows the cached balance so the text isn't blank while updateMyTplus waits on the web
		// service.
		setMyTplusTextViewText();
		TextView wording2TextView = (TextView)findViewById(R.id.profileMyTplus_wording2TextView);
		wording2TextView.setText(lm.getText(331).toUpperCase());
		Typeface vagRounded = TMP_FontManager.getInstance().getVagRounded();
		wording2TextView.setTypeface(vagRounded);
		mPayMeButton = (Button)findViewById(R.id.profileMyTplus_payMeButton);
		mPayMeButton.setText(lm.getText(168).toUpperCase());
		mPayMeButton.setOnClickListener(this);
				
		updateMyTplus();
	}

	@Override
	public void onClick(View v)
	{
		if(v == mPayMeButton){
			Log.i(TAG, "mPayMeButton clicked");			
			final TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
			// Below 10000 no mail is sent and text 358 is shown instead; 9999 is refused, while
			// 10000 goes on to the email check.
			if(myProfile.getMiles() < 10000) {
				new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(358), getParent());
			}
			else {
				final String email = myProfile.getEmail();
				// An empty profile email stops the request, since the mail is sent with that
				// address as its sender.
				if(email.length() == 0) {
					new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(353), getParent());
				}
				else {
					// The dialog can't be cancelled, so the screen stays blocked until the UI
					// callback below dismisses it.
					final ProgressDialog progressDialog = new ProgressDialog(getParent());
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					Thread sendMailThread = new Thread(new Runnable(){
						
						public void run() {
							// payment request mail, sent from the current user's address
				           		TMP_WebService_Manager.getInstance().EnvoyerMail(email, "contact@mail.example", "Payez-moi !",
				           				String.format("id : %s<br />nom : %s<br />email : %s<br />Tplus : %d", myProfile.getProfileID(), myProfile.getName(), myProfile.getEmail(), myProfile.getMiles()));
			            	
			            	//---- then show result on UI thread

							ProfileMesTplusActivity.this.runOnUiThread(new Runnable(){
								// Runs once EnvoyerMail returns; it closes the dialog opened
								// before the thread started and then shows text 322.
								public void run() {
									progressDialog.dismiss();
									new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(322), getParent());
								}
							});
						}
					});
					sendMailThread.start();
				}
			}
		}
		else if(v == mTopBarRightButton){
			Log.e(TAG, "mTopBarRightButton clicked");
			// This screen is a child of a TabGroupActivity, so the top-five screen is pushed into
			// the same tab under the tag "Top5Activity".
			TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
			Intent intent = new Intent(tabGroupActivity, top5Activity.class);
			tabGroupActivity.startChildActivity("Top5Activity", intent);
		}
		else{
			Log.e(TAG, "unknow view clicked");
		}		
	}
	
	private void setMyTplusTextViewText()
	{
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		int miles = myProfile.getMiles();
		mMyTplusTextView.setText(String.format("%d Tplus", miles));
	}

	private void updateMyTplus()
	{
		// The network fetch runs off the UI thread, and its result is applied in runOnUiThread
		// because views may only be touched there.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				final int miles = TMP_WebService_Manager.getInstance().getUserMilesFromWS();
				ProfileMesTplusActivity.this.runOnUiThread(new Runnable(){
					public void run() {
						// Storing the fetched value in the singleton first lets later reads, such
						// as the 10000 check in onClick, see it.
						TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
						myProfile.setMiles(miles);
						setMyTplusTextViewText();
					}					
				});
			}
		});
		thread.start();
	}
}
