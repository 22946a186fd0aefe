/*
 * A TextView that forces the VagRounded font from the shared font manager. The public typeface
 * setters keep the current font and change only its style.
 */
package com.lornevio.tellmeplus.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lornevio.tellmeplus.managers.TMP_FontManager;

public class VagRoundedTextView extends TextView 
{
	
	public VagRoundedTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		Init();
	}

	public VagRoundedTextView(Context context) 
	{
		super(context);
		Init();
	}

	private void Init()
	{
		// The layout editor skips the font manager, so the default font is shown there.
		if (isInEditMode() == false) 
			super.setTypeface(TMP_FontManager.getInstance().getVagRounded());
	}
	
	public void setTypeface (int style)
	{
		Typeface currentTypeface = this.getTypeface();
		// The current typeface is reused, so only the style changes and the font set in Init
		// stays.
		super.setTypeface(currentTypeface, style);
	}
	
	//Ignored so the font set in Init is kept
	@Override
	public void setTypeface (Typeface tf)
	{
		return;
	}
	
	@Override
	public void setTypeface (Typeface tf, int style)
	{
		// The given typeface is ignored and only its style is applied.
		setTypeface(style);
	}

}
