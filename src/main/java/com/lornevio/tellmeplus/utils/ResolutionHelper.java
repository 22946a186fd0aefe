package com.lornevio.tellmeplus.utils;

import android.app.Activity;
import android.content.res.Resources;

public class ResolutionHelper {
	
	/**
	 * Screen density. SplashActivity sets it from its resources; until then it is the system's.
	 */
	public static float scale = Resources.getSystem().getDisplayMetrics().density;
	
	public static int dipToPix(int dip)
	{
		return (int) (dip * scale + 0.5f);
	}
	
	public static int getScreenWidth(Activity activity)
	{
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	public static int getScreenHeight(Activity activity)
	{
		return activity.getWindowManager().getDefaultDisplay().getHeight();
	}
}
