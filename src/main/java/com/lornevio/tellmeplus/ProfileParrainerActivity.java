/*
 * Builds the sponsorship screen, whose title, six texts and two button labels all come from
 * localization keys, with the two upper-cased headings set in the VAG Rounded face from
 * TMP_FontManager. Each button pushes a further sponsorship screen into the enclosing
 * TabGroupActivity, so navigation stays inside the current tab.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class ProfileParrainerActivity extends TMPActivity{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		setContentView(R.layout.profile_parrainner);
		
		TopBar topBar = (TopBar)findViewById(R.id.profileParrainer_topBar);
		topBar.setTitle(lm.getText(48));
		
		TextView wording1TextView = (TextView)findViewById(R.id.profileParrainer_wording1TextView);
		// Headings are upper-cased after the lookup and paired with the rounded font, as
		// wording4TextView is below.
		wording1TextView.setText(lm.getText(61).toUpperCase());
		Typeface vagRounded = TMP_FontManager.getInstance().getVagRounded();
		wording1TextView.setTypeface(vagRounded);
		
		TextView wording2TextView = (TextView)findViewById(R.id.profileParrainer_wording2TextView);
		wording2TextView.setText(lm.getText(56));
		TextView wording3TextView = (TextView)findViewById(R.id.profileParrainer_wording3TextView);
		wording3TextView.setText(lm.getText(351));
		
		TextView wording4TextView = (TextView)findViewById(R.id.profileParrainer_wording4TextView);
		wording4TextView.setText(lm.getText(74).toUpperCase());
		wording4TextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		
		TextView wording5TextView = (TextView)findViewById(R.id.profileParrainer_wording5TextView);
		wording5TextView.setText(lm.getText(59));
		TextView wording6TextView = (TextView)findViewById(R.id.profileParrainer_wording6TextView);
		wording6TextView.setText(lm.getText(352));
		

		
		Button sponsorShopButton = (Button)findViewById(R.id.profileParrainer_sponsorShopButton);
		sponsorShopButton.setText(lm.getText(55).toUpperCase());
		sponsorShopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getParent() is cast to TabGroupActivity because this screen runs as one of its
				// children. startChildActivity then stacks the new screen in the same tab under
				// the given tag, and the friend button below does the same.
				TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
				Intent intent = new Intent(tabGroupActivity, ParrainerMagasinActivity.class);
				tabGroupActivity.startChildActivity("ParrainerMagasinActivity", intent);
			}
		});
		
		Button sponsorFriendButton = (Button)findViewById(R.id.profileParrainer_sponsorFriendButton);
		sponsorFriendButton.setText(lm.getText(58).toUpperCase());
		sponsorFriendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TabGroupActivity tabGroupActivity = (TabGroupActivity)getParent();
				Intent intent = new Intent(tabGroupActivity, ParrainerAmiActivity.class);
				tabGroupActivity.startChildActivity("ParrainerAmiActivity", intent);
			}
		});
	}

}
