/*
 * A WebView that draws its content scaled by scale_x and scale_y and closes the help screen on any
 * touch.
 */
package com.lornevio.tellmeplus;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class HelpWebView extends WebView
{

	public HelpWebView(Context context)
	{
		super(context);
	}

	public float scale_x = 1.0f,scale_y = 1.0f;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		Log.i("helpWebView", "touch event");
		MainTMP_Activity.getInstance().closeHelpScreen();
		// super.onTouchEvent is never called, so the page does not scroll or follow links, and
		// returning false reports the event as not consumed.
		return false;
		
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		// Save and restore limit the scale to this single draw call.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scale_x,scale_y);
		super.onDraw(canvas);
		canvas.restore();
	}
}
