/*
 * A title bar view that inflates its layout into itself and keeps the one text view inside it.
 * setTitle writes that text and getText reads it back as a String.
 */
package com.lornevio.tellmeplus.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;

/**
 * Activities components.
 */
public class TitleBar extends RelativeLayout
{	
	/**
     * Title TextView corresponding to TextView.
     */
	private TextView titleTextView;
	

    /**
     * Creates the object.
     * 
     * @param context
     */
	public TitleBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// Both constructors repeat this inflate and lookup, so a change to the layout or view ID
		// has to be made in both places.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_component_title_bar, this);
		// The lookup has to come after inflate, because findViewById searches the children that
		// inflate has just added to this view.
		titleTextView = (TextView)findViewById(R.id.titleBar_titleTextView);
	}

	/**
     * Creates the object.
     * 
     * @param context
     */
	public TitleBar(Context context) 
	{
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_component_title_bar, this);
		titleTextView = (TextView)findViewById(R.id.titleBar_titleTextView);
	}

	/**
     * Sets the title.
     * 
     * @param title Title.
     */
	public void setTitle(String title)
	{
		titleTextView.setText(title);
	}
	
	/**
     * Gets the title.
     */
	public String getText()
	{
		// The shown CharSequence is turned into a String, so styled spans in the title are
		// dropped.
		return titleTextView.getText().toString();
	}
}
