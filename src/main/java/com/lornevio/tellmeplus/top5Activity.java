/*
 * Shows the weekly top-five board inside a tab group. onCreate localises the labels, shows a
 * progress dialog on the parent, and fetches the board on a background thread. showTop5 then runs
 * on the UI thread and fills five rows from array elements 0 to 4. Element 5 holds the user's own
 * miles and the period dates, which setDateTop5 stores and formats. The two buttons open the rules
 * and tips screens as child activities of the parent TabGroupActivity, and pass the formatted
 * dates to them.
 */
package com.lornevio.tellmeplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

import org.codehaus.jackson.JsonNode;

public class top5Activity extends top5BaseActivity implements View.OnClickListener {

	public Button reglementButton;
	public TextView top5_yourScoreWording;
	public TextView top5_yourScoreScore;
	public TextView top5_wordingGain;
	public Button top5_btnAstuces;

	public top5Activity() {
		super();
		Log.e(getClass().getSimpleName(), "constructor");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.topfive);

		// Must run after setContentView, because it looks up views in this layout.
		InitTop5Activity();

		reglementButton = (Button) findViewById(R.id.top5_btnReglement);
		reglementButton.setText(lm.getText(194));

		reglementButton.setOnClickListener(this);
		top5_yourScoreWording = (TextView) findViewById(R.id.top5_yourScoreWording);
		top5_yourScoreScore = (TextView) findViewById(R.id.top5_yourScoreScore);
		top5_wordingGain = (TextView) findViewById(R.id.top5_wordingGain);
		top5_btnAstuces = (Button) findViewById(R.id.top5_btnAstuces);

		top5_yourScoreWording.setText(lm.getText("198"));
		top5_wordingGain.setText(lm.getText("197"));
		top5_btnAstuces.setText(lm.getText("199"));
		top5_btnAstuces.setOnClickListener(this);

		// The dialog is attached to getParent(), so this screen must be hosted in a tab group.
		final ProgressDialog progressDialog = new ProgressDialog(getParent());

		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// The network call runs off the UI thread; the dismiss and the view updates are
				// posted back.
				final JsonNode node = TMP_WebService_Manager.getInstance().TPTop5();
				/* results */
				runOnUiThread(new Runnable() {
					public void run() {

						progressDialog.dismiss();

						showTop5(node);
					}
				});
			}
		}).start();
	}

	/**
	 * Expects an array in which indices 0 to 4 are the ranked users and index 5 holds this user's
	 * data; a missing field gives null text or 0.
	 */
	protected void showTop5(JsonNode node) {
		if (node.path(0) != null) {
			String top5UserPT = "top5_num%dname";
			String top5UserScorePT = "top5_num%dscore";
			String top5UserGagnePT = "top5_num%dgain";

			String packageName = TellMePlusApplication.getPackageName_();
			Resources ressources = getResources();

			// Row views are found by name. For example, i = 0 gives guiIndex 1, which resolves ids
			// "top5_num1name", "top5_num1score" and "top5_num1gain" through getIdentifier.
			for (int i = 0; i < 5; ++i) {
				int guiIndex = (i + 1);
				TextView name = (TextView) findViewById(ressources.getIdentifier(String.format(
						top5UserPT, guiIndex), "id", packageName));
				name.setText(node.path(i).path("LOGIN").getTextValue());
				name.setTypeface(TMP_FontManager.getInstance().getVagRounded());

				TextView score = (TextView) findViewById(ressources.getIdentifier(String.format(
						top5UserScorePT, guiIndex), "id", packageName));
				score.setText(String.valueOf(node.path(i).path("MILES").getIntValue()));
				score.setTypeface(TMP_FontManager.getInstance().getVagRounded());

				TextView gain = (TextView) findViewById(ressources.getIdentifier(String.format(
						top5UserGagnePT, guiIndex), "id", packageName));
				gain.setText(String.valueOf(node.path(i).path("PRICE").getIntValue()));
				gain.setTypeface(TMP_FontManager.getInstance().getVagRounded());

			}
			JsonNode otherInfos = node.path(5);
			setDateTop5(otherInfos);
			int yourMiles = otherInfos.path("MILES").getIntValue();
			// A score of 0 shows as "N/A"; otherwise 1250 shows as "1250 TPlus".
			if (yourMiles == 0) {
				top5_yourScoreScore.setText("N/A");
			} else {
				top5_yourScoreScore.setText(String.format("%s TPlus", yourMiles));
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Tells the buttons apart by reference, comparing against the fields set in onCreate.
		if (v == reglementButton) {
			TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			Intent myIntent = new Intent(tabGroupActivity, topFiveReglement.class);
			// The dates are empty strings until setDateTop5 has run after the load.
			myIntent.putExtra("beginDate", mBeginDate);
			myIntent.putExtra("endDate", mEndDate);
			tabGroupActivity.startChildActivity("topFiveReglement", myIntent);

		} else if (v == top5_btnAstuces) {
			// TODO securit? ds le parent (null exception)
			TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			Intent myIntent = new Intent(tabGroupActivity, topFiveAstuces.class);
			myIntent.putExtra("beginDate", mBeginDate);
			myIntent.putExtra("endDate", mEndDate);
			tabGroupActivity.startChildActivity("topFiveAstuces", myIntent);
		}

	}

	// "LOGIN" : dateDebut,
	// "CITY" : dateFin

	private String mBeginDate = "";
	private String mEndDate = "";

	public void setDateTop5(JsonNode otherInfos) {
		String beginDate = otherInfos.path("LOGIN").getTextValue();
		String endDate = otherInfos.path("CITY").getTextValue();
		// Both dates are turned from yyyyMMdd into day and short month name, using DateHelper.
		mBeginDate = DateHelper.stringToString(beginDate, "yyyyMMdd", "d MMM");
		mEndDate = DateHelper.stringToString(endDate, "yyyyMMdd", "d MMM");
		// Formats text 193 with the begin and end dates, in that order; top5_week is bound by
		// InitTop5Activity.
		String top5_weekString = lm.getFormattedText(193, new Object[] { mBeginDate, mEndDate });
		top5_week.setText(top5_weekString);
	}

}
