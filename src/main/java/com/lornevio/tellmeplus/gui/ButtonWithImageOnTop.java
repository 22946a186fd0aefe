/*
 * A compound button that inflates a layout holding a background image, an image drawn on top and a
 * text label. It takes over click handling: setOnClickListener only stores the listener, and the
 * two image views pass their clicks to onClick, which reports this whole view as the source.
 * HitTest tells callers whether a given view belongs to this button. setFullSizeImage resizes and
 * centres the top image.
 */
package com.lornevio.tellmeplus.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.utils.ResolutionHelper;

public class ButtonWithImageOnTop extends RelativeLayout implements View.OnClickListener
{
	public ImageView imgViewOnTop = null;
	public ImageView imgViewBackGround = null;
	public TextView Label = null;
	public RelativeLayout rLayout;
	/**
	 * The listener given to setOnClickListener, called from onClick; it stays null until one is
	 * set.
	 */
	private OnClickListener mOnClickListener=null;
	
	
	public ButtonWithImageOnTop(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		Init(context);
	}

	public ButtonWithImageOnTop(Context context) 
	{
		super(context);
		Init(context);
	}

	
	
	
	
	@Override
	public void setOnClickListener(OnClickListener l) 
	{
		// The listener is stored here and is not registered on the base view, so clicks reach it
		// only through the image views wired in Init.
		mOnClickListener=l;
	}
	
	///Resize Image On Top to Full size
	public void setFullSizeImage()
	{
		// The cast assumes the top image sits directly in a RelativeLayout; its size becomes 58 by
		// 43 dp, converted to pixels by ResolutionHelper.
		LayoutParams rls = (LayoutParams)imgViewOnTop.getLayoutParams();
	    rls.width = ResolutionHelper.dipToPix(58);
	    rls.height = ResolutionHelper.dipToPix(43);
	    rls.addRule(RelativeLayout.CENTER_IN_PARENT);
	    imgViewOnTop.setLayoutParams(rls);
	}	
	
///Check if given view is inside this view and returns true if so
	public boolean HitTest(View view)
	{
		if (view==this || view==rLayout)
		{
			return true;	
		}	
		
		// Only direct children of rLayout are compared, so a view nested deeper inside one of them
		// returns false.
		int cnt = rLayout.getChildCount();
			for (int i=0;i<cnt;i++)
			{
				if (view==rLayout.getChildAt(i))
					return true;
			}
			return false;
	}
	
	
	
	
	//Init custom component
	private void Init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_component_buttonwithimageontop, this);
		Label = (TextView)findViewById(R.id.buttonWithImageOnTop_text);
		imgViewOnTop = (ImageView)findViewById(R.id.buttonWithImageOnTop_imageOnTop);
		imgViewBackGround = (ImageView)findViewById(R.id.buttonWithImageOnTop_background);
		rLayout=(RelativeLayout)findViewById(R.id.buttonWithImageOnTop_RL);
		// Only the two image views forward clicks; the label gets no listener here.
		imgViewBackGround.setOnClickListener(this);
		imgViewOnTop.setOnClickListener(this);
	}
	
	
	
	//Set bacground image from given ressource
	public void SetBackGroundImageFromResources(int resource)
	{
		imgViewBackGround.setImageResource(resource);
	}
	
	//Set bacground image from given bitmap 
	public void SetBackGroundImageFromBitmap(Bitmap bitmap)
	{
		imgViewBackGround.setImageBitmap(bitmap);
	}	
	
	
	
	
	//Set Image On Top from given ressource
	public void SetImgOnTopFromResource(int resource)
	{
		imgViewOnTop.setImageResource(resource);
	}	
	//Set Image On Top from given bitmap
	public void SetImgOnTopFromBitmap(Bitmap bitmap)
	{
		imgViewOnTop.setImageBitmap(bitmap);
	}	
	
	
	public void setText(String text)
	{
		Label.setText(text);
	}

	@Override
	public void onClick(View v) 
	{
		// The tapped image is replaced by this, so the listener sees the same source whichever
		// image was touched.
		if (mOnClickListener!=null)
			mOnClickListener.onClick(this);
		
	}

}
