package com.lornevio.adlibrary.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert shown as soon as it is built. A click dismisses it, then runs the callback of that
 * button. The callback is read at click time, so one set after construction is still called.
 */
public class AD_AlertView
{
	public interface AD_CallBack
	{
		int execute();
	}
	
	private AD_CallBack mCallBackPositive;
	private AD_CallBack mCallBackNegative;
	
	private final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			AD_CallBack callBack = (which == DialogInterface.BUTTON_NEGATIVE) ? mCallBackNegative : mCallBackPositive;
			if (callBack != null)
				callBack.execute();
		}
	};
	
	/**
	 * Shows an alert with a single OK button.
	 */
	public AD_AlertView(String title, String msg, Context ctx)
	{
		createAlert(title, msg, ctx).setPositiveButton("OK", mOnClickListener).show();
	}
	
	/**
	 * Shows an alert with a positive and a negative button under the given labels.
	 */
	public AD_AlertView(String title, String msg, Context ctx, String positiveLabel, String negativeLabel)
	{
		createAlert(title, msg, ctx).setPositiveButton(positiveLabel, mOnClickListener).setNegativeButton(negativeLabel, mOnClickListener).show();
	}
	
	/**
	 * Callback of the OK button.
	 */
	public void SetCallBack(AD_CallBack callBack)
	{
		mCallBackPositive = callBack;
	}
	
	public void SetCallBackPositive(AD_CallBack callBack)
	{
		mCallBackPositive = callBack;
	}
	
	public void SetCallBackNegative(AD_CallBack callBack)
	{
		mCallBackNegative = callBack;
	}
	
	public static void createAndShowAlert(String title, String msg, Context ctx)
	{
		new AD_AlertView(title, msg, ctx);
	}
	
	/**
	 * Returns a builder with the title and message set; the caller adds the buttons and shows it.
	 */
	public static AlertDialog.Builder createAlert(String title, String msg, Context ctx)
	{
		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg);
	}
}
