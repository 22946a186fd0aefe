/*
 * Shows the rules screen of the top-five feature: a title, an upper-cased heading, a rules body
 * built from four localised texts, and a week label formatted with the begin and end dates passed
 * in the starting intent. A missing date becomes an empty string, so the week label is still
 * formatted. The layout is set first, then InitTop5Activity runs, then the labels are looked up
 * and filled.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

import java.util.Locale;

public class topFiveReglement extends top5BaseActivity{
    private TextView title;
	private TextView top5WordingLabel;
	private TextView reglementLabel;

	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topfivereglement);
        
        // Get bundle information
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so this screen expects to be
        // started with a bundle.
        Bundle extras = intent.getExtras();
        String beginDate = extras.getString("beginDate");
        // A missing begin date is shown as empty text rather than the word null.
        if(beginDate == null){
        	beginDate = "";
        }
        
        String endDate = extras.getString("endDate");
        // Same fallback as for the begin date.
        if(endDate == null){
        	endDate = "";
        }
        
        // This local variable is used for every text lookup that follows.
        TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance(); 
        InitTop5Activity();
        // Get reference to the labels
        title = (TextView) findViewById(R.id.top5_top5tfan);
        top5WordingLabel = (TextView) findViewById(R.id.top5_reglementWording);
        reglementLabel = (TextView) findViewById(R.id.top5_reglementText);
        
        // Set strings in the labels
        title.setText(lm.getText("239"));
        // Upper-cased with the device's default locale.
        top5WordingLabel.setText(lm.getText("192").toUpperCase(Locale.getDefault()));
        // Four paragraphs separated by blank lines, with two blank lines before the last one.
        String reglement = String.format("%s\n\n%s\n\n%s\n\n\n%s",
        		lm.getText("348"),
        		lm.getText("200"),
        		lm.getText("201"),
                lm.getText("202"));

        reglementLabel.setText(reglement);

        // Set the week
        top5_week.setText(String.format(lm.getText("193"), beginDate, endDate));
    }
}
