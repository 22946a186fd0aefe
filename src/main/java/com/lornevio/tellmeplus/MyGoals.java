/*
 * Lets the user tune five goals with seek bars and sends the new values to the web service.
 * onCreate binds the views and fetches the status on a background thread. It hands the JSON to
 * displayGoals on the UI thread, which fills names, bar positions, status numbers and nRank, then
 * hides the loading screen. Any seek bar callback sets _userHaveModifiedSomething. The "ok" button
 * goes straight back when that flag is false; otherwise it saves the five progress values with
 * nRank in the background, invalidates cached offers and goes back. Both paths cast getParent() to
 * TabGroupActivity, so this activity must be hosted by one.
 */
package com.lornevio.tellmeplus;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_FontManager;

import org.codehaus.jackson.JsonNode;

public class MyGoals extends TMPActivity implements SeekBar.OnSeekBarChangeListener {

	protected TitleBar titleBar;
	protected TopBar topBar;
	protected SeekBar seekBar1, seekBar2, seekBar3, seekBar4, seekBar5;
	protected TextView name_objectif1, name_objectif2, name_objectif3, name_objectif4, name_objectif5;
	protected boolean _userHaveModifiedSomething;
	protected int nRank;
	protected TextView txt_objectif1, txt_objectif2, txt_objectif3, txt_objectif4, txt_objectif5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mesobjectifs);

		_userHaveModifiedSomething = false;

		topBar = (TopBar) findViewById(R.id.BonsPlans_topBar);
		titleBar = (TitleBar) findViewById(R.id.BonsPlans_titleBar);
		topBar.setTitle(lm.getText(220));
		titleBar.setTitle(lm.getText(31));
		topBar.getLeftButton().setVisibility(View.VISIBLE);
		topBar.getLeftButton().setText("ok");
		topBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!_userHaveModifiedSomething) {
					// if user didn't modify something: nothing to save
					TabGroupActivity tg = (TabGroupActivity) getParent();
					tg.GoBack();
					return;
				}
				// Progress is read on the UI thread and captured in finals, so the worker thread
				// only sends fixed values and never touches the SeekBars.
				final int seek1 = seekBar1.getProgress();
				final int seek2 = seekBar2.getProgress();
				final int seek3 = seekBar3.getProgress();
				final int seek4 = seekBar4.getProgress();
				final int seek5 = seekBar5.getProgress();
				displayLoadingScreenWithMessage(lm.getText("303"));
				// other thread to call WS
				new Thread(new Runnable() {
					public void run() {
						// nRank is set only by displayGoals; until that has run it holds the int
						// default of 0.
						ws.TPSetObjectives(nRank, seek1, seek2, seek3, seek4,
								seek5);
						// Control returns to the UI thread only after TPSetObjectives has
						// returned, so the offer cache is invalidated and the screen closed once
						// the new goals have been sent.
						runOnUiThread(new Runnable() {
							public void run() {
								hideLoadingScreen();
								// invalidate the cached offers
								ws.InvalidateOffers();
								TabGroupActivity tg = (TabGroupActivity) getParent();
								tg.GoBack();
							}
						});
					}
				}).start();
			}
		});
		
		name_objectif1 = (TextView) findViewById(R.id.name_objectif1);
		name_objectif2 = (TextView) findViewById(R.id.name_objectif2);
		name_objectif3 = (TextView) findViewById(R.id.name_objectif3);
		name_objectif4 = (TextView) findViewById(R.id.name_objectif4);
		name_objectif5 = (TextView) findViewById(R.id.name_objectif5);
		
		txt_objectif1 = (TextView) findViewById(R.id.txt_objectif1);
		txt_objectif2 = (TextView) findViewById(R.id.txt_objectif2);
		txt_objectif3 = (TextView) findViewById(R.id.txt_objectif3);
		txt_objectif4 = (TextView) findViewById(R.id.txt_objectif4);
		txt_objectif5 = (TextView) findViewById(R.id.txt_objectif5);
		
		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		seekBar2 = (SeekBar) findViewById(R.id.seekBar2);
		seekBar3 = (SeekBar) findViewById(R.id.seekBar3);
		seekBar4 = (SeekBar) findViewById(R.id.seekBar4);
		seekBar5 = (SeekBar) findViewById(R.id.seekBar5);
		seekBar1.setOnSeekBarChangeListener(this);
		seekBar2.setOnSeekBarChangeListener(this);
		seekBar3.setOnSeekBarChangeListener(this);
		seekBar4.setOnSeekBarChangeListener(this);
		seekBar5.setOnSeekBarChangeListener(this);
		
		displayLoadingScreenWithMessage(lm.getText("230"));
		new Thread(new Runnable() {
			public void run() {
				// The network call runs off the UI thread, and its result comes back through
				// runOnUiThread because displayGoals touches views.
				final JsonNode node = ws.TPGetStatus();
				// Return to UI Thread
				runOnUiThread(new Runnable() {
					public void run() {
						displayGoals(node);
					}
				});
			}
		}).start();

	}

	protected void displayGoals(JsonNode node) {
		hideLoadingScreen();
		// Expects node[0].SCONTENT to be an array of five goal objects with TEXT, MIN, STATUS and
		// RANK. path() returns a missing node rather than null, so an absent entry or field gives
		// null text or 0 instead of throwing here.
		JsonNode n = node.path(0).path("SCONTENT");
		name_objectif1.setText(n.path(0).path("TEXT").getTextValue());
		name_objectif1.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		name_objectif2.setText(n.path(1).path("TEXT").getTextValue());
		name_objectif2.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		name_objectif3.setText(n.path(2).path("TEXT").getTextValue());
		name_objectif3.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		name_objectif4.setText(n.path(3).path("TEXT").getTextValue());
		name_objectif4.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		name_objectif5.setText(n.path(4).path("TEXT").getTextValue());
		name_objectif5.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		
		int value1 = n.path(0).path("MIN").getIntValue();
		int value2 = n.path(1).path("MIN").getIntValue();
		int value3 = n.path(2).path("MIN").getIntValue();
		int value4 = n.path(3).path("MIN").getIntValue();
		int value5 = n.path(4).path("MIN").getIntValue();
		
		// setProgress fires onProgressChanged when the value changes. Because the listeners ignore
		// fromUser, loading a MIN that differs from a bar's current progress already marks the
		// screen as modified.
		seekBar1.setProgress(value1);
		seekBar2.setProgress(value2);
		seekBar3.setProgress(value3);
		seekBar4.setProgress(value4);
		seekBar5.setProgress(value5);
		
		int my_stat1 = n.path(0).path("STATUS").getIntValue();
		int my_stat2 = n.path(1).path("STATUS").getIntValue();
		int my_stat3 = n.path(2).path("STATUS").getIntValue();
		int my_stat4 = n.path(3).path("STATUS").getIntValue();
		int my_stat5 = n.path(4).path("STATUS").getIntValue();
		txt_objectif1.setText(String.valueOf(my_stat1));
		txt_objectif2.setText(String.valueOf(my_stat2));
		txt_objectif3.setText(String.valueOf(my_stat3));
		txt_objectif4.setText(String.valueOf(my_stat4));
		txt_objectif5.setText(String.valueOf(my_stat5));
		
		// Only the first goal's RANK is kept, and it is sent back unchanged with all five
		// objectives.
		nRank = n.path(0).path("RANK").getIntValue();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// All three callbacks set the flag without checking which bar moved or who moved it;
		// nothing in this class resets it after onCreate.
		_userHaveModifiedSomething = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		_userHaveModifiedSomething = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		_userHaveModifiedSomething = true;
	}

}
