/*
 * Fills the four tip labels of the top-five tips screen with localised texts 204 to 207. The
 * layout is set before InitTop5Activity runs and before any view is looked up, since the lookups
 * search the content view that setContentView installs.
 */
package com.lornevio.tellmeplus;

import android.os.Bundle;
import android.widget.TextView;

public class topFiveAstuces extends top5BaseActivity{
	public TextView top5_astuceNum1;
	public TextView top5_astuceNum2;
	public TextView top5_astuceNum3;
	public TextView top5_astuceNum4;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, or they would return null.
        setContentView(R.layout.top5astuces);
        InitTop5Activity();
        
        top5_astuceNum1 = (TextView) super.findViewById(R.id.top5_astuce1Text);
        top5_astuceNum2 = (TextView) super.findViewById(R.id.top5_astuce2Text);
        top5_astuceNum3 = (TextView) super.findViewById(R.id.top5_astuce3Text);
        top5_astuceNum4 = (TextView) super.findViewById(R.id.top5_astuce4Text);
        
        // Each label gets the text read through the inherited lm, keyed by a string id.
        top5_astuceNum1.setText(lm.getText("204"));
        top5_astuceNum2.setText(lm.getText("205"));
        top5_astuceNum3.setText(lm.getText("206"));
        top5_astuceNum4.setText(lm.getText("207"));
    }
}
