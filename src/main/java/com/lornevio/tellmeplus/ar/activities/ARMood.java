/*
 * Landscape screen for choosing a mood filter from a cover flow and saving it to the profile; it
 * can also open AR_ParamMoodMeActivity to edit the personal mood. Cover-flow positions and profile
 * filter values differ by one above position 3. Filter value 4 has no position, so on load 4 maps
 * to position 0 and higher values drop by one, and on selection positions above 3 rise by one.
 * Validating writes the filter only when it has changed, calls InvalidateOffers on the web-service
 * manager, and closes the screen.
 */
package com.lornevio.tellmeplus.ar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TMPActivity;
import com.lornevio.tellmeplus.adapters.HumeurCoverFlowImage_AR_Adapter;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import pl.polidea.coverflow.CoverFlow;

public class ARMood extends TMPActivity implements View.OnClickListener {

	private CoverFlow mCoverflow;
	private TextView mMoodWordingTextView;
	private Button mValidateButton;
	private int mSelectedIndex;
	private Button mParamMoodMeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mSelectedIndex = TMP_MyProfile.getInstance().getFilter();

		// Example: stored filter 6 selects position 5, while stored filter 4 selects position 0
		// and is read back as 0 unless another position is chosen.
		if (mSelectedIndex == 4)
			mSelectedIndex = 0;
		else if (mSelectedIndex > 4)
			mSelectedIndex -= 1;

		// Initialisation des éléments graphiques.=> AR
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.armood);

		BaseAdapter lMoodStyleAdapter = new HumeurCoverFlowImage_AR_Adapter();

		mCoverflow = (CoverFlow) findViewById(R.id.Humeur_coverflow);
		mCoverflow.setAdapter(lMoodStyleAdapter);
		mCoverflow.setSelection(mSelectedIndex);
		setupListeners(mCoverflow);
		mCoverflow.setMaxRotationAngle(40);
		mCoverflow.setWithReflection(false);

		mMoodWordingTextView = (TextView) findViewById(R.id.Humeur_humeurName);
		mMoodWordingTextView.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		mValidateButton = (Button) findViewById(R.id.Humeur_btnValider);
		mValidateButton.setText(lm.getText(181));
		mValidateButton.setOnClickListener(this);
		mParamMoodMeButton = (Button) findViewById(R.id.Humeur_btnParam);
		mParamMoodMeButton.setText(lm.getText("367"));
		mParamMoodMeButton.setOnClickListener(this);

	}

	private void setupListeners(CoverFlow cv) {

		cv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSelectedIndex = position;

				// Example: position 5 becomes filter 6, and positions 0..3 keep their values. The
				// mood name is then looked up by the filter value, not by the position.
				if (mSelectedIndex > 3)
					mSelectedIndex += 1;
				mMoodWordingTextView.setText(TMP_Mood.getMoods().get(mSelectedIndex).name);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.i("selection", "selection : none");
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == mValidateButton) {
			// The compare uses the filter value that onItemSelected converted from the selected
			// position.
			if (TMP_MyProfile.getInstance().getFilter() != mSelectedIndex) {
				TMP_MyProfile.getInstance().setFilter(mSelectedIndex);
				TMP_WebService_Manager.getInstance().InvalidateOffers();
			}
			finish();
		}

		if (v == mParamMoodMeButton) {
			Log.i(TAG, "click mParamMoodMeButton");

			// Started for a result with request code 0.
			Intent myIntent = new Intent(this, AR_ParamMoodMeActivity.class);

			this.startActivityForResult(myIntent, 0);
		}
	}

}
