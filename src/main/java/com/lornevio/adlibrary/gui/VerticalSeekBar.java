/*
 * Turns the stock horizontal SeekBar on its side: sizes and measure specs are swapped on the way
 * into the superclass, the canvas is rotated for drawing, and touch Y is mapped to progress here
 * rather than in the superclass.
 */
package com.lornevio.adlibrary.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and touched vertically, with its minimum at the bottom. Its own touch handling
 * reports the start and stop of tracking to the listener.
 */
public class VerticalSeekBar extends SeekBar
{
	private OnSeekBarChangeListener mListener;
	
	public VerticalSeekBar(Context context)
	{
		super(context);
	}
	
	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Width and height are swapped so the superclass lays out its track along the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured a horizontal bar from the swapped specs, so its result is
		// swapped back into this view's width and height.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		canvas.rotate(-90);
		// After the -90 degree turn the drawing would sit above the view; shifting by the height
		// brings it back, with progress 0 at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}
	
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		// A copy is kept because onTouchEvent below replaces the superclass touch handling and
		// must report start and stop of tracking itself.
		mListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}
	
	/**
	 * The size update is run again so that the thumb moves to the new progress.
	 */
	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (mListener != null)
					mListener.onStartTrackingTouch(this);
				setPressed(true);
				// Y grows downward, so progress is counted from the top: with max 100 and height
				// 200, y 50 gives 100 - 25 = 75, and y 0 gives 100.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				break;
			case MotionEvent.ACTION_MOVE:
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				break;
			case MotionEvent.ACTION_UP:
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				// fall through
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (mListener != null)
					mListener.onStopTrackingTouch(this);
				break;
		}
		// While enabled every event is consumed; a disabled bar returns false above and lets the
		// event go on.
		return true;
	}
}
