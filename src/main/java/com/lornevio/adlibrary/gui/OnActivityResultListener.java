/*
 * Declares one callback carrying a request code, a result code and an Intent.
 */
package com.lornevio.adlibrary.gui;

import android.content.Intent;

public interface OnActivityResultListener 
{
	void onActivityResultFaked(int requestCode,int resultCode, Intent data);
};
