/*
 * A search field plus a right-hand button inflated from a layout, which report to an optional
 * delegate. Three paths lead to searchBarSearchText with the field's current text: tapping the
 * button, the keyboard's search action, and an Enter key press. Every text change calls
 * searchBarTextDidChange. The delegate is held weakly, so each handler first checks that it still
 * exists and silently drops the event when it does not.
 */
package com.lornevio.tellmeplus.gui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

import java.lang.ref.WeakReference;

public class SearchBar extends RelativeLayout 
{
	public interface SearchBarDelegate
	{
		public void searchBarSearchText(SearchBar bar, String text);
		public void searchBarTextDidChange(SearchBar bar, String text);
	}
	
	
	
	
	
	private ImageButton mRightImageButton;
	private EditText mSearchEditText;
	/**
	 * Starts as an empty weak reference, so get() returns null until setDelegate is called.
	 * Holding it weakly means the bar never keeps its delegate alive.
	 */
	private WeakReference<SearchBarDelegate> m_delegate = new WeakReference<SearchBarDelegate>(null);
	
	
	
	
	
	public SearchBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public SearchBar(Context context) 
	{
		super(context);
		init(context);
	}
	
	
	public void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_component_search_bar, this);
		
		mRightImageButton = (ImageButton) findViewById(R.id.searchBar_rightImageButton);
		mRightImageButton.setOnClickListener(mRightImageButtonClickListener);
		
		mSearchEditText = (EditText) findViewById(R.id.BonsPlans_SearchField);
		// In the layout editor the localisation manager is not used, and a fixed hint is shown
		// instead.
		if (isInEditMode() == false) {
			mSearchEditText.setHint(TMP_LocalisationManager.getInstance().getText(382));
		}
		else {
			mSearchEditText.setHint("Rechercher");
		}
		mSearchEditText.setOnEditorActionListener(mSearchEditTextEditorActionListener);
		mSearchEditText.setOnKeyListener(mSearchEditTextKeyListener);
		// Asking for the search IME action makes the keyboard offer a search key, whose action
		// code is checked in the editor action listener.
		mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchEditText.addTextChangedListener(mSearchEditTextTextWatcher);
	}

	public SearchBarDelegate getDelegate() {
		return m_delegate.get();
	}

	public void setDelegate(SearchBarDelegate delegate) {
		m_delegate = new WeakReference<SearchBar.SearchBarDelegate>(delegate);
	}

	public ImageView getRightImageButton() {
		return mRightImageButton;
	}
	
	public EditText getSearchEditText()
	{
		return mSearchEditText;
	}
	

	private OnClickListener mRightImageButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{	
			if (m_delegate.get() != null)
			{
				String searchText = mSearchEditText.getText().toString();
				m_delegate.get().searchBarSearchText(SearchBar.this, searchText);
			}
		}
	};
	
	private TextView.OnEditorActionListener mSearchEditTextEditorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{	
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				if (m_delegate.get() != null)
				{
					String searchText = mSearchEditText.getText().toString();
					m_delegate.get().searchBarSearchText(SearchBar.this, searchText);
				}	
			}
			
			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs after the delegate is told.
			return false;
		}
	};
	
	private OnKeyListener mSearchEditTextKeyListener = new OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{	
			boolean processed = false;
			
			// Only the key-down event is handled, so one Enter press gives one search rather than
			// one for the press and another for the release.
			if(event.getAction() == KeyEvent.ACTION_DOWN) 
			{
	            switch(keyCode) 
	            {
	                case KeyEvent.KEYCODE_ENTER:
	                	if (m_delegate.get() != null)
	    				{
	    					String searchText = mSearchEditText.getText().toString();
	    					m_delegate.get().searchBarSearchText(SearchBar.this, searchText);
	    					// The key counts as consumed only when a delegate received it;
	    					// otherwise Enter falls through to the default handling.
	    					processed = true;
	    				}	
	                	break;
	                default:
	                	break;
	            }
	        }
			
			return processed;
		}
	};
	
	private TextWatcher mSearchEditTextTextWatcher = new TextWatcher()
	{
	    public void afterTextChanged(Editable s) 
	    {
	    	// The text is read from the field rather than from s. This also runs when the text is
	    	// set in code, not only when the user types.
	    	if (m_delegate.get() != null)
			{
				String searchText = mSearchEditText.getText().toString();
				m_delegate.get().searchBarTextDidChange(SearchBar.this, searchText);
			}
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    {

	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) 
	    {
	    }
	};
}
