package com.lornevio.tellmeplus.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;

/**
 * Top bar control.
 */
public class TopBar extends RelativeLayout
{
	/**
     * Left image button.
     */
	protected ImageButton mLeftImageButton;
	
	/**
     * Right image button.
     */
	protected ImageButton mRightImageButton;
	
	/**
     * Title TextView.
     */
	protected TextView mTitleTextView;
	
	/**
     * Left button.
     */
	protected Button mLeftButton;
	
	/**
     * Right button.
     */
	protected Button mRightButton;
	

    /**
     * Creates the object.
     * 
     * @param context
     */
	public TopBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	/**
     * Creates the object.
     * 
     * @param context
     */
	public TopBar(Context context) 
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
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_component_top_bar, this);
		
		mTitleTextView = (TextView)findViewById(R.id.topBar_titleTextView);
		// The title starts empty whatever text the layout holds.
		mTitleTextView.setText("");
		
		mLeftButton = (Button)findViewById(R.id.topBar_leftButton);
		// Every button starts hidden; a caller must call an enable method before it appears.
		disableLeftButton();
		
		mRightButton = (Button)findViewById(R.id.topBar_rightButton);
		disableRightButton();
		
		mLeftImageButton = (ImageButton)findViewById(R.id.topBar_leftImageButton);
		disableLeftImageButton();
		
		mRightImageButton = (ImageButton)findViewById(R.id.topBar_rightImageButton);
		disableRightImageButton();
	}

	/**
     * Disables left button.
     */
	public void disableLeftButton()
	{
		// GONE, not INVISIBLE, so a hidden button takes no room and the title can use the space.
		mLeftButton.setVisibility(View.GONE);
	}

	/**
     * Disables left image button.
     */
	public void disableLeftImageButton()
	{
		mLeftImageButton.setVisibility(View.GONE);
	}

	/**
     * Disables right button.
     */
	public void disableRightButton()
	{
		mRightButton.setVisibility(View.GONE);
	}

	/**
     * Disables right image button.
     */
	public void disableRightImageButton()
	{
		mRightImageButton.setVisibility(View.GONE);
	}

	/**
     * Enables left button.
     * 
     * @return Left button.
     */
	public Button enableLeftButton()
	{
		// Setters below never change visibility. Text or a listener set on a hidden button stays
		// unseen until it is enabled.
		mLeftButton.setVisibility(View.VISIBLE);
		
		// Hides the image button on the same side so the two never show together.
		disableLeftImageButton();
		
		return mLeftButton;
	}

	/**
     * Enables left image button.
     * 
     * @return Left image button.
     */
	public ImageButton enableLeftImageButton()
	{
		mLeftImageButton.setVisibility(View.VISIBLE);
		
		// Hides the text button on the same side so the two never show together.
		disableLeftButton();
		
		return mLeftImageButton;
	}

	/**
     * Enables right button.
     * 
     * @return Right button.
     */
	public Button enableRightButton()
	{
		mRightButton.setVisibility(View.VISIBLE);
		
		// Hides the right image button so the two never show together.
		disableRightImageButton();
		
		return mRightButton;
	}

	/**
     * Enables right image button.
     * 
     * @return Right image button.
     */
	public ImageButton enableRightImageButton()
	{
		mRightImageButton.setVisibility(View.VISIBLE);
		
		// Hides the right text button so the two never show together.
		disableRightButton();
		
		return mRightImageButton;
	}

	/**
     * Gets left button.
     * 
     * @return Left button.
     */
	public Button getLeftButton()
	{
		return mLeftButton;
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
     * Gets right button.
     * 
     * @return Right button.
     */
	public Button getRightButton()
	{
		return mRightButton;
	}

	/**
     * Gets right image button.
     * 
     * @return Right image button.
     */
	public ImageView getRightImageButton()
	{
		// Declared as ImageView, so callers need a cast to use ImageButton-specific methods.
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
     * Sets left button's <code>onClickListener</code>.
     * 
     * @param onClickListener
     */
	public void setLeftButtonOnClickListener(View.OnClickListener onClickListener)
	{
		// Does not show the button; enableLeftButton must still be called.
		mLeftButton.setOnClickListener(onClickListener);
	}

	/**
     * Sets left button's title.
     * 
     * @param title Left button's title.
     */
	public void setLeftButtonTitle(String title)
	{
		mLeftButton.setText(title);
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
     * Sets right button's <code>onClickListener</code>.
     * 
     * @param onClickListener
     */
	public void setRightButtonOnClickListener(View.OnClickListener onClickListener)
	{
		mRightButton.setOnClickListener(onClickListener);
	}

	/**
     * Sets right button's title.
     * 
     * @param title Right button's title.
     */
	public void setRightButtonTitle(String title)
	{
		mRightButton.setText(title);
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
