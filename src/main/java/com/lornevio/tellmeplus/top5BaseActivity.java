/*
 * Abstract base for the top-five screens: InitTop5Activity, called after setContentView, binds the
 * top bar, title bar and week label, and sets both bar titles from localisation.
 */
package com.lornevio.tellmeplus;

import android.widget.TextView;

import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;

public abstract class top5BaseActivity extends TMPActivity
{
	protected TopBar topBar;
	protected TitleBar titleBar;
	protected BonsPlansGroup bp_group;
	/**
	 * Bound here, but its text is set later by the subclass.
	 */
	public TextView top5_week;
	
	public void InitTop5Activity()
	{
		
		topBar = (TopBar)    findViewById(R.id.top5_topBar);
		titleBar = (TitleBar) findViewById(R.id.top5_titleBar);
		top5_week = (TextView) findViewById(R.id.top5_week);
		topBar.setTitle(lm.getText("220"));
		titleBar.setTitle(lm.getText("239"));
		
		
	}

}
