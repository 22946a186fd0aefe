/*
 * Builds, in code, an untitled dialog of fixed size holding a title bar with the small icon, a
 * localised message, an empty Spinner and an OK button. Pressing OK calls back into the
 * ChangeCityActivity given at construction, while filling the spinner is left to the caller
 * through getSpinner.
 */
package com.lornevio.adlibrary.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevio.tellmeplus.ChangeCityActivity;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class AD_SpinnerDialog extends Dialog
{
	private LinearLayout layout;
	private TextView title;
	private TextView msg;
	private Spinner spinner;
	private Button okButton;
	private ChangeCityActivity changeCityActi;

	private static final int MARGIN = 4;
	private static final int PADDING = 2;

	private static final float[] DIMENSIONS_PORTRAIT = { 280, 220 };

	public AD_SpinnerDialog(Context context, ChangeCityActivity pAct)
	{
		super(context);
		changeCityActi = pAct;
	}
	
	/**
	 * Null until onCreate has built the views, which happens when the dialog is first shown, so
	 * adapters can only be attached after that.
	 */
	public Spinner getSpinner()
	{
		return spinner;
	}
	
	/**
	 * Clearing the reference stops the dialog from holding the activity once it is closed.
	 */
	public void dismiss()
	{
		super.dismiss();
		changeCityActi = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		this.layout = new LinearLayout(this.getContext());
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setBackgroundColor(0xFFFFFFFF);
		// Must come before the addContentView call at the end of onCreate, since window features
		// cannot be requested once content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Drawable drawable = getContext().getResources().getDrawable(R.drawable.icon_small);

		this.title = new TextView(this.getContext());
		// Title and message text come from the localisation manager by numeric id.
		this.title.setText(lm.getText(370));
		this.title.setTextColor(0xFFFFFFFF);
		this.title.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		this.title.setBackgroundColor(0x994571A0);
		this.title.setPadding(PADDING + MARGIN, MARGIN, MARGIN, MARGIN);
		this.title.setCompoundDrawablePadding(PADDING + MARGIN);
		this.title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		this.layout.addView(title);

		this.msg = new TextView(this.getContext());
		this.msg.setPadding(PADDING * 4, PADDING * 4, PADDING * 4, PADDING * 8);
		this.msg.setText(lm.getText(371));
		this.layout.addView(msg);
		
		this.spinner = new Spinner(this.getContext());
		this.layout.addView(spinner);
		
		this.okButton = new Button(this.getContext());
		this.okButton.setText("OK");
		this.okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				changeCityActi.onSpinnerDialogPressed();
			}
		});
		this.layout.addView(okButton);

		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		// The 280 x 220 size is in dp and is converted to pixels with + 0.5 rounding to nearest:
		// at density 1.5 it becomes 420 x 330.
		this.addContentView(this.layout, new FrameLayout.LayoutParams((int) (DIMENSIONS_PORTRAIT[0] * scale + 0.5f),(int) (DIMENSIONS_PORTRAIT[1] * scale + 0.5f)));
	}
}
