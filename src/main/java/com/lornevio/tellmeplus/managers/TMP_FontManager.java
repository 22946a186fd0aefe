/*
 * Loads one bold rounded typeface from the app assets on the first getInstance() call and returns
 * that same Typeface to every later caller.
 */
package com.lornevio.tellmeplus.managers;

import android.graphics.Typeface;

import com.lornevio.tellmeplus.TellMePlusApplication;

public class TMP_FontManager {

	private Typeface VagRoundedFont = null;
	private static TMP_FontManager Instance = null;
	
	protected TMP_FontManager()
	{
		this.VagRoundedFont = Typeface.createFromAsset(TellMePlusApplication.getAppContext().getAssets(), "fonts/vagrounded-bold.ttf");
	}
	
	public static TMP_FontManager getInstance()
	{
		if(null == Instance)
			Instance = new TMP_FontManager();
		return Instance;
	}
	
	public Typeface getVagRounded()
	{
		return this.VagRoundedFont;
	}
}
