package com.lornevio.tellmeplus.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;

/**
 * Top bar control.
 */
public class TopBarBonsPlans extends RelativeLayout
{
	/**
     * Left image button.
     */
	protected ImageButton mLeftImageButton;
	
	/**
     * Right image button.
     */
	protected ImageButton mRightImageButton;
	protected ImageButton mViewModeButton;
	
	/**
     * Title TextView.
     */
	protected TextView mTitleTextView;
	
	/**
	 * Field initializers run after super() returns and before init, so the first init call always
	 * sees false.
	 */
	protected boolean bInitDone = false;
	

    /**
     * Creates the object.
     * 
     * @param context
     */
	public TopBarBonsPlans(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	/**
     * Creates the object.
     * 
     * @param context
     */
	public TopBarBonsPlans(Context context) 
	{
		super(context);
		init(context);
	}

    /**
     * Initialization of the object.
     * 
     * @param context Application's context.
     */
	public void init(Context context)
	{
		// init is public. Without this guard a second call would inflate the layout again and add
		// a duplicate set of child views.
		if (!bInitDone)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.custom_component_top_bar_bonsplans, this);
			
			mTitleTextView = (TextView)findViewById(R.id.topBar_titleTextView);
			mTitleTextView.setText("");

			mLeftImageButton = (ImageButton)findViewById(R.id.topBar_leftImageButton);
			disableLeftImageButton();
			
			mRightImageButton = (ImageButton)findViewById(R.id.topBar_rightImageButton);
			disableRightImageButton();
			
			// Unlike the left and right buttons, the view mode button keeps the visibility from
			// the layout.
			mViewModeButton = (ImageButton)findViewById(R.id.topBar_modeVueButton);
			
			bInitDone = true;
		}
	}

	/**
     * Disables left image button.
     */
	public void disableLeftImageButton()
	{
		mLeftImageButton.setVisibility(View.GONE);
	}

	/**
     * Disables right image button.
     */
	public void disableRightImageButton()
	{
		mRightImageButton.setVisibility(View.GONE);
	}

	/**
     * Enables right image button.
     * 
     * @return Right image button.
     */
	public ImageButton enableRightImageButton()
	{
		// No text button exists here, so nothing else on this side is hidden. Unlike TopBar, this
		// returns the button.
		mRightImageButton.setVisibility(View.VISIBLE);
		
		return mRightImageButton;
	}

	/**
     * Gets left image button.
     * 
     * @return Left image button.
     */
	public ImageButton getLeftImageButton()
	{
		return mLeftImageButton;
	}

	/**
     * Gets right image button.
     * 
     * @return Right image button.
     */
	public ImageView getRightImageButton()
	{
		// Declared as ImageView, so callers need a cast for ImageButton-specific methods.
		return mRightImageButton;
	}

	/**
     * Gets title TextView.
     * 
     * @return Title TextView.
     */
	public TextView getTitleView()
	{
		return mTitleTextView;
	}

	/**
     * Gets mode vue Button.
     */
	public ImageButton getModeVueButton() {
		return mViewModeButton;
	}

	/**
     * Sets left image button's bitmap.
     * 
     * @param bitmap Left image button's bitmap.
     */
	public void setLeftImageButtonBitmap(Bitmap bitmap)
	{
		mLeftImageButton.setImageBitmap(bitmap);
	}

	/**
     * Sets left image button's drawable.
     * 
     * @param drawable Left image button's drawable.
     */
	public void setLeftImageButtonDrawable(Drawable drawable)
	{
		mLeftImageButton.setImageDrawable(drawable);
	}

	/**
     * Sets left image button's <code>onClickListener</code>.
     * 
     * @param onClickListener
     */
	public void setLeftImageButtonOnClickListener(View.OnClickListener onClickListener)
	{
		mLeftImageButton.setOnClickListener(onClickListener);
	}

	/**
     * Sets left image button's ressource.
     * 
     * @param resId Left image button's ressource.
     */
	public void setLeftImageButtonRessource(int resId)
	{
		mLeftImageButton.setImageResource(resId);
	}
	/**
     * Enables left image button.
     */
	public void enableLeftImageButton()
	{
		// Unlike TopBar, this returns nothing and hides no other button.
		mLeftImageButton.setVisibility(View.VISIBLE);
	}
	
	/**
     * Sets right image button's bitmap.
     * 
     * @param bitmap Right image button's bitmap.
     */
	public void setRightImageButtonBitmap(Bitmap bitmap)
	{
		mRightImageButton.setImageBitmap(bitmap);
	}

	/**
     * Sets right image button's drawable.
     * 
     * @param drawable Right image button's drawable.
     */
	public void setRightImageButtonDrawable(Drawable drawable)
	{
		mRightImageButton.setImageDrawable(drawable);
	}

	/**
     * Sets right image button's <code>onClickListener</code>.
     * 
     * @param onClickListener
     */
	public void setRightImageButtonOnClickListener(View.OnClickListener onClickListener)
	{
		mRightImageButton.setOnClickListener(onClickListener);
	}

	public void setModeDeVueOnClickListener(View.OnClickListener onClickListener)
	{
		// Only sets the listener; the button's visibility is left unchanged.
		mViewModeButton.setOnClickListener(onClickListener);
	}

	/**
     * Sets right image button's ressource.
     * 
     * @param resId Right image button's ressource.
     */
	public void setRightImageButtonRessource(int resId)
	{
		mRightImageButton.setImageResource(resId);
	}

	/**
     * Sets title.
     * 
     * @param title Title.
     */
	public void setTitle(String title)
	{
		mTitleTextView.setText(title);
	}
}
