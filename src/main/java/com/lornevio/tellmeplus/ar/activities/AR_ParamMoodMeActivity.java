/*
 * Edits the user's personal mood, which is a name and up to three categories chosen from spinners.
 * onCreate shows a loading screen and fetches the current mood and the category list on a
 * background thread. onMoodReceived then runs on the UI thread, fills in the name and the
 * spinners, and keeps the category list in catNode. The validate button turns the three spinner
 * choices back into category ids through catNode and sends them with the name on another
 * background thread, then hides the loading screen and finishes on the UI thread. GetIdFromName
 * reads catNode, so it can resolve names only after onMoodReceived has run.
 */
package com.lornevio.tellmeplus.ar.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TMPActivity;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class AR_ParamMoodMeActivity extends TMPActivity implements View.OnClickListener {

	public Spinner MoodMe_Spinner1;
	public Spinner MoodMe_Spinner2;
	public Spinner MoodMe_Spinner3;

	private EditText editName;
	private Button Humeur_btnValider;

	public boolean _userHaveModifiedSomething;

	private TextView MoodMe_txtCat1;
	private TextView MoodMe_txtCat2;
	private TextView MoodMe_txtCat3;
	private TextView MoodName;
	public TextView textInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// layoutInflater
		View viewToLoad = LayoutInflater.from(this).inflate(R.layout.ar_parammoodme, null);
		setContentView(viewToLoad);
		displayLoadingScreenWithMessage("Loading");
		textInfo = (TextView) this.findViewById(R.id.textInfo);
		textInfo.setText(lm.getText("361"));

		// distrib global vars
		MoodMe_txtCat1 = (TextView) this.findViewById(R.id.MoodMe_txtCat1);
		MoodMe_txtCat2 = (TextView) this.findViewById(R.id.MoodMe_txtCat2);
		MoodMe_txtCat3 = (TextView) this.findViewById(R.id.MoodMe_txtCat3);
		MoodName = (TextView) this.findViewById(R.id.MoodMe_name);
		MoodName.setText(lm.getText(34));
		MoodMe_txtCat1.setText(lm.getText("362"));
		MoodMe_txtCat2.setText(lm.getText("363"));
		MoodMe_txtCat3.setText(lm.getText("364"));
		MoodMe_Spinner1 = (Spinner) this.findViewById(R.id.MoodMe_cat1);
		MoodMe_Spinner2 = (Spinner) this.findViewById(R.id.MoodMe_cat2);
		MoodMe_Spinner3 = (Spinner) this.findViewById(R.id.MoodMe_cat3);
		editName = (EditText) this.findViewById(R.id.MoodMe_EditName);
		Humeur_btnValider = (Button) this.findViewById(R.id.Humeur_btnValider);
		Humeur_btnValider.setOnClickListener(this);

		_userHaveModifiedSomething = false;

		Thread bgThread = new Thread(new Runnable() {
			public void run() {

				final JsonNode node = TMP_WebService_Manager.getInstance().TPGetMood();
				final JsonNode categoriesNode = TMP_WebService_Manager.getInstance().TPGetCategoryList();
				AR_ParamMoodMeActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						onMoodReceived(node, categoriesNode);
					}
				});
			}
		});
		bgThread.start();
	}

	/**
	 * The category list from the server, set by onMoodReceived and read by GetIdFromName; it stays
	 * null until the first response arrives.
	 */
	private JsonNode catNode;

	/**
	 * Scans the category array in order and returns an empty string when no entry has that ID.
	 */
	private String GetNameFromID(int id, JsonNode CatNode) {
		for (JsonNode n : CatNode) {
			if (n.path("ID").getIntValue() == id) {
				return n.path("NAME").getTextValue();
			}
		}
		return "";
	}

	public void onMoodReceived(JsonNode node, JsonNode categoriesNode) {
		hideLoadingScreen();
		catNode = categoriesNode;
		Log.i(TAG, "node : " + node);
		// Only the first element of the mood response is read, both for the name here and for the
		// three PERSO ids below.
		editName.setText(node.path(0).path("NAME").getTextValue());

		List<String> cats = new ArrayList<String>();
		int sel1 = 0;
		int sel2 = 0;
		int sel3 = 0;
		// Index 0 of the spinner list is a placeholder text, so the category at array index i sits
		// at spinner index i+1, which is why current starts at 1.
		cats.add(lm.getText(365));

		int current = 1;
		for (JsonNode categoryNode : categoriesNode) {
			String key = categoryNode.path("NAME").getTextValue();
			cats.add(key);
			// Each PERSO value is read as text and parsed as an integer, and parseInt throws if it
			// is absent or not a number. An id with no matching category maps to an empty name, so
			// that spinner stays on the placeholder at 0 unless some category name is itself
			// empty. If two categories share a name, the later index wins.
			if (key.equals(GetNameFromID(Integer.parseInt(node.path(0).path("PERSO1").getTextValue()), categoriesNode))) {
				sel1 = current;
				Log.i(TAG, "sel1 : " + current);
			}
			if (key.equals(GetNameFromID(Integer.parseInt(node.path(0).path("PERSO2").getTextValue()), categoriesNode))) {
				sel2 = current;
				Log.i(TAG, "sel2 : " + current);
			}
			if (key.equals(GetNameFromID(Integer.parseInt(node.path(0).path("PERSO3").getTextValue()), categoriesNode))) {
				sel3 = current;
				Log.i(TAG, "sel3 : " + current);
			}
			current++;
		}

		spinneradapter lAdapter = new spinneradapter(this, android.R.layout.simple_spinner_item, cats);
		lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// One adapter instance backs all three spinners, so they share both the list and the
		// firsttime flag.
		MoodMe_Spinner1.setAdapter(lAdapter);
		MoodMe_Spinner2.setAdapter(lAdapter);
		MoodMe_Spinner3.setAdapter(lAdapter);

		MoodMe_Spinner1.setSelection(sel1);
		MoodMe_Spinner2.setSelection(sel2);
		MoodMe_Spinner3.setSelection(sel3);

		lAdapter.notifyDataSetChanged();

	}

	/**
	 * Returns 0 when no category name matches, which is what the placeholder entry yields.
	 */
	private int GetIdFromName(String string) {
		for (JsonNode n : catNode) {

			if (n.path("NAME").getTextValue() == string) {
				return n.path("ID").getIntValue();
			}
		}
		return 0;

	}

	public class spinneradapter extends ArrayAdapter<String> {
		private Context m_cContext;
		/**
		 * Because the adapter is shared, only the first closed-row view it ever builds is an empty
		 * ImageView, and later calls use the standard text row. Drop-down rows always use the
		 * standard view.
		 */
		boolean firsttime = true;

		public spinneradapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			m_cContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (firsttime) {
				firsttime = false;
				row = new ImageView(m_cContext);
			} else {
				row = super.getView(position, convertView, parent);
			}

			return row;
		}
	}

	@Override
	public void onClick(View v) {
		displayLoadingScreenWithMessage("Loading");

		Thread bgThread = new Thread(new Runnable() {
			public void run() {
				final int cat1 = GetIdFromName(MoodMe_Spinner1.getSelectedItem().toString());
				final int cat2 = GetIdFromName(MoodMe_Spinner2.getSelectedItem().toString());
				final int cat3 = GetIdFromName(MoodMe_Spinner3.getSelectedItem().toString());

				int lcat1 = cat1;
				int lcat2 = cat2;
				int lcat3 = cat3;

				// When none of the three choices gave an id, the first two are sent as 33 and 19
				// and the third stays 0.
				if (lcat1 == 0 && lcat2 == 0 && lcat3 == 0) {
					lcat1 = 33;
					lcat2 = 19;
				}

				String sname = editName.getText().toString();

				// An empty name is replaced by the text with key 350.
				if (sname.equals(""))
					sname = lm.getText(350);

				// This server call blocks the background thread, so the screen closes only after
				// it returns.
				TMP_WebService_Manager.getInstance().TPSetMood(sname, lcat1, lcat2, lcat3);

				AR_ParamMoodMeActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						AR_ParamMoodMeActivity.this.hideLoadingScreen();

						AR_ParamMoodMeActivity.this.finish();
					}
				});
			}
		});
		bgThread.start();

	}

}
