/*
 * Shows a fixed-size untitled dialog asking for a numeric code: a title bar with the small icon, a
 * localised prompt, a number-only EditText and an OK button. Each OK press hands the current text,
 * possibly empty, to FlasherActivity.PinCodeTyped; the dialog never dismisses itself, so closing
 * it and checking the code are left to that activity.
 */
package com.lornevio.adlibrary.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.FlasherActivity;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class PinCodeDialog extends Dialog
{
	private LinearLayout layout;
	private TextView title;
	private TextView msg;
	private EditText editText;
	private Button okButton;
	/**
	 * Receives the typed code; set once in the constructor and read only by the OK handler.
	 */
	private FlasherActivity flasher;

	private static final int MARGIN = 4;
	private static final int PADDING = 2;

	private static final float[] DIMENSIONS_PORTRAIT = new float[] { 280, 250 };

	public PinCodeDialog(Context context, FlasherActivity pFlasher)
	{
		super(context);
		flasher = pFlasher;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.layout = new LinearLayout(this.getContext());
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setBackgroundColor(0xFFFFFFFF);
		// Requested before addContentView, as window features must be set before any content is
		// added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Drawable drawable = getContext().getResources().getDrawable(R.drawable.icon_small);

		this.title = new TextView(this.getContext());
		this.title.setText("TellMePlus");// TODO : move to lang
		this.title.setTextColor(0xFFFFFFFF);
		this.title.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		this.title.setBackgroundColor(0x994571A0);
		this.title.setPadding(PADDING + MARGIN, MARGIN, MARGIN, MARGIN);
		this.title.setCompoundDrawablePadding(PADDING + MARGIN);
		this.title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		this.layout.addView(title);

		this.msg = new TextView(this.getContext());
		this.msg.setPadding(PADDING * 4, PADDING * 4, PADDING * 4, PADDING * 8);
		this.msg.setText(TMP_LocalisationManager.getInstance().getText(92));
		this.layout.addView(msg);

		this.editText = new EditText(this.getContext());
		// Restricts typing to digits but puts no limit on the length of the code.
		this.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		this.layout.addView(editText);

		this.okButton = new Button(this.getContext());
		this.okButton.setText("OK");
		this.okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.i("click", "click ok");
				// Sends the text as it stands at the moment of the press, without trimming or
				// validation.
				flasher.PinCodeTyped(editText.getText().toString());
			}
		});
		this.layout.addView(okButton);

		// Converts the 280 x 250 dp size to pixels, rounding to nearest: density 2.0 gives 560 x
		// 500.
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		this.addContentView(this.layout, new FrameLayout.LayoutParams(
				(int) (DIMENSIONS_PORTRAIT[0] * scale + 0.5f),
				(int) (DIMENSIONS_PORTRAIT[1] * scale + 0.5f)));

	}

}
