/*
 * Shows the user's captures in a list that can be switched to favorite shops, narrowed by a text
 * filter, with a hidden top pane that leads to city and top-5 screens. Each onResume calls
 * getCapturesFromWS, which either fetches on a worker thread or reuses held data. Both paths end
 * in reloadCaptures on the UI thread, which copies the TMP_WebService_Manager captures and shops
 * into the two adapters. A long press offers delete: a worker thread calls the web service,
 * refetches, then calls reloadCaptures. Detail and navigation screens open as children of the
 * parent TabGroupActivity, so this activity must run inside one.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lornevio.adlibrary.ADArrayAdapter;
import com.lornevio.adlibrary.ADArrayAdapterFilterByText;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.adapters.CaptureAdapter;
import com.lornevio.tellmeplus.adapters.FavoriteShopAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class CapturesActivity
	extends TMPActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String TAG = "CapturesActivity";
	
	private CaptureAdapter captureAdapter;
	private FavoriteShopAdapter favoriteShopAdapter;
	
	private ImageButton topBarLeftButton;
	private Button cityTopPaneButton;
	private Button top5TopPaneButton;
	private RelativeLayout topPaneLayout;
	/**
	 * Mirrors the visibility of topPaneLayout; onCreate hides the pane, onResume closes it, and
	 * onClick toggles both together.
	 */
	private Boolean topPaneIsOpen = false;
	private Button topBarRightButton;
	private EditText filterEditText;
	private ListView capturesListView;
	private TitleBar titleBar;
	
	
	/**
	 * Set again on each long press by onCreateContextMenu; onContextItemSelected matches the
	 * chosen item against it by identity.
	 */
	private MenuItem deleteMenuItem = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captures);
        
        TMP_MyProfile.getInstance().RequestLocationUpdate();
        
        // TopBar
        final TopBar topBar = (TopBar)findViewById(R.id.captures_topBar);
        topBar.setTitle( lm.getText(177) );
        topBarLeftButton = topBar.enableLeftImageButton();
        topBar.setLeftImageButtonRessource(R.drawable.plusdoptions);
        topBar.setLeftImageButtonOnClickListener(this);
        topBarRightButton = topBar.enableRightButton();
        topBar.setRightButtonTitle( lm.getText(275) );
        topBar.setRightButtonOnClickListener(this);
        // Stays disabled until reloadCaptures first fills the adapters, so the list cannot be
        // swapped to shops before any data has arrived.
        topBarRightButton.setEnabled(false);

        // TitleBar
        titleBar = (TitleBar)findViewById(R.id.captures_titleBar);
        titleBar.setTitle( TMP_MyProfile.getInstance().getCity() );
        
        // ListView
        captureAdapter = new CaptureAdapter(this);
        favoriteShopAdapter = new FavoriteShopAdapter(this);
        capturesListView = (ListView)findViewById(R.id.captures_capturesListView);
        capturesListView.setAdapter(captureAdapter);
        capturesListView.setOnItemClickListener(this);
        capturesListView.setDivider( getResources().getDrawable(R.drawable.ligne) );
        // Makes a long press on a row call onCreateContextMenu, which adds the delete entry.
        registerForContextMenu(capturesListView);
        
        // Filter
        filterEditText = (EditText)findViewById(R.id.captures_filterEditText);
        filterEditText.setHint( lm.getText("234") );
        
        // Add watcher on Filter
        filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@SuppressWarnings("unchecked")
			@Override
			public void afterTextChanged(Editable s)
			{
				// Filters whichever adapter is on the list at that moment, captures or shops; the
				// other adapter is not refiltered until text changes while it is shown.
				String filterWording = filterEditText.getText().toString();
				// Both CaptureAdapter and FavoriteShopAdapter must be ADArrayAdapter instances
				// whose filter is an ADArrayAdapterFilterByText, or these casts throw
				// ClassCastException.
				ADArrayAdapter<Object> adapter = (ADArrayAdapter<Object>)capturesListView.getAdapter();
				ADArrayAdapterFilterByText<Object> filter = (ADArrayAdapterFilterByText<Object>)adapter.getFilter();
				filter.setValidText(filterWording);
				// The filter text is set first, the filter is applied next, and the list is
				// notified last, so the view redraws from the filtered rows.
				adapter.filter();
				adapter.notifyDataSetChanged();
			}
        });
        
        // TopPane
        topPaneLayout = (RelativeLayout)findViewById(R.id.captures_topPane_layout);
        // Starts hidden to match topPaneIsOpen being false.
        topPaneLayout.setVisibility(View.INVISIBLE);
        cityTopPaneButton = (Button)findViewById(R.id.captures_topPane_cityButton);
        cityTopPaneButton.setText( TMP_LocalisationManager.getInstance().getText(40) );
        cityTopPaneButton.setOnClickListener(this);
        top5TopPaneButton = (Button)findViewById(R.id.captures_topPane_top5Button);
        top5TopPaneButton.setText( TMP_LocalisationManager.getInstance().getText(306) );
        top5TopPaneButton.setOnClickListener(this);
        
    }
    
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// The back key is passed to the parent TabGroupActivity; returning true keeps this
		// activity from handling it as well.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			TabGroupActivity tg = (TabGroupActivity)this.getParent();
			tg.onBackPressed();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
    }
	
	public void getCapturesFromWS()
	{
		// A worker thread is used only when the cache helper reports that an update is needed;
		// otherwise the list is rebuilt at once from the data already held.
		if ( ws.getCapturesCacheHelper().needUpdate()  )
		{
			// reloadCaptures hides this loading screen, and it calls hideLoadingScreen on both
			// branches.
			displayLoadingScreenWithMessage( lm.getText(232) );
			
			// Request Infos
			new Thread(new Runnable() { public void run() {
				// Blocks the worker thread; reloadCaptures is then posted with runOnUiThread
				// because the adapters and views may only be changed on the UI thread.
				TMP_WebService_Manager.getInstance().TPGetMyCaptures();
				runOnUiThread(new Runnable(){ public void run() {
					reloadCaptures();
				}});
			}}).start();
		}
		else
		{
			reloadCaptures();
		}
	}

    /*****************************
     * ActivityLifeCycle Methods *
     *****************************/
    
    @Override
	protected void onDestroy()
    {
    	super.onDestroy();    	
    }
    
    @Override
	protected void onPause()
	{
    	super.onPause();		
	}
    
    @Override
	protected void onResume()
    {
    	super.onResume();

    	// Close TopPane
    	topPaneLayout.setVisibility(View.INVISIBLE);
    	// Every return to this screen closes the pane, even if it was open when the user left.
    	topPaneIsOpen = false;
    	
    	// Set title
    	if (TMP_MyProfile.getInstance().bCityJustChanged)
    	{
        	titleBar.setTitle( TMP_MyProfile.getInstance().getCity() );
        	titleBar.invalidate();
        	TMP_MyProfile.getInstance().bCityJustChanged = false;
    	}
    	
    	// Req data
    	getCapturesFromWS();
	}
    
    /*****************************
     *    reloadCaptures()       *
     *****************************/
    public void reloadCaptures()
    {
    	// Also called when no loading screen was shown, for example on the path that needs no
    	// fetch.
    	hideLoadingScreen();
    	
    	// Copy data to Adapter
		captureAdapter.clearAndAddAll( TMP_WebService_Manager.getInstance().captures );
		favoriteShopAdapter.clearAndAddAll( TMP_WebService_Manager.getInstance().shops );
		((BaseAdapter)capturesListView.getAdapter()).notifyDataSetChanged();
		topBarRightButton.setEnabled(true);
		// Re-enables the list that onContextItemSelected disables while a delete is running.
		capturesListView.setEnabled(true);
		
		// If just added a captured, select this item and show its Detail
		if ( ws.lastAddedCaptureId > 0 )
		{
			// Searches TMP_WebService_Manager.captures by index, so i is the position in that
			// list. Example: if the capture with lastAddedCaptureId is third, row 2 is selected
			// and its detail screen opens.
			int i, size = ws.captures.size();
			for (i=0; i<size; i++)
			{
				TMP_Capture cap = ws.captures.get(i);
				if ( cap.getCaptureID() != ws.lastAddedCaptureId )
					continue;
				
				// We found it
				capturesListView.setSelection(i);
				TabGroupActivity tabGroupActivity = (TabGroupActivity)this.getParent();
				Intent captureDetailActivityIntent = new Intent(tabGroupActivity, CaptureDetailActivity.class);
				captureDetailActivityIntent.putExtra("captureID", cap.getCaptureID());
				tabGroupActivity.startChildActivity("CaptureDetailActivity", captureDetailActivityIntent);
				break;
			}
			// Reset whether or not a match was found, so the detail screen opens at most once for
			// each newly added capture.
			ws.lastAddedCaptureId = 0;
		}
    }
    
    /*****************************
     *    OnClickListener        *
     *****************************/
	@Override
	public void onClick(View v)
	{
		if (v == topBarLeftButton)
		{
			// Click on TopBar LeftButton
			Log.i(TAG, "topBarLeftButton clicked");
			if (topPaneIsOpen)
			{
				topPaneLayout.setVisibility(View.INVISIBLE);
				topPaneIsOpen = false;
			}
			else
			{
				topPaneLayout.setVisibility(View.VISIBLE);
				topPaneIsOpen = true;
			}
		}
		else if ( v == topBarRightButton )
		{
			// Click on TopBar RightButton
			Log.i(TAG, "topBarRightButton clicked");
			BaseAdapter adaptater;
			String wording;
			// The label reads text 275 while captures are listed, as set in onCreate, and text 221
			// while shops are listed. Each click swaps both the adapter and the label.
			if ( capturesListView.getAdapter() == captureAdapter )
			{
				wording = TMP_LocalisationManager.getInstance().getText(221);
				adaptater = favoriteShopAdapter;
			}
			else
			{
				wording = TMP_LocalisationManager.getInstance().getText(275);
				adaptater = captureAdapter;
			}
			topBarRightButton.setText(wording);
			capturesListView.setAdapter(adaptater);
			adaptater.notifyDataSetChanged();
		}
		else if (v == cityTopPaneButton)
		{
			// Click on TopPane city Button
			Log.i(TAG, "cityTopPaneButton clicked");
			TabGroupActivity tabGroupActivity = (TabGroupActivity)this.getParent();
			Intent changeCityActivityIntent = new Intent(tabGroupActivity, ChangeCityActivity.class);
			tabGroupActivity.startChildActivity("ChangeCityActivity", changeCityActivityIntent);
		}
		else if (v == top5TopPaneButton)
		{
			// Click on TopPane top5 Button
			Log.i(TAG, "top5TopPaneButton clicked");
			TabGroupActivity tabGroupActivity = (TabGroupActivity)this.getParent();
			Intent top5ActivityIntent = new Intent(tabGroupActivity, top5Activity.class);
			tabGroupActivity.startChildActivity("top5Activity", top5ActivityIntent);
		}
		else
		{
			Log.e(TAG, "unknow view clicked");
		}
	}

	/*****************************
     *    OnItemClickListener        *
     *****************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.i(TAG, String.format("item selected : %d", position));
		// position indexes the adapter shown now, so the item is read from that same adapter; a
		// capture passes "captureID" and a shop passes "favoriteID" to its detail screen.
		if ( capturesListView.getAdapter() == captureAdapter )
		{
			final TMP_Capture capture = captureAdapter.getItem(position);
            TabGroupActivity tabGroupActivity = (TabGroupActivity)this.getParent();
            Intent captureDetailActivityIntent = new Intent(tabGroupActivity, CaptureDetailActivity.class);
            captureDetailActivityIntent.putExtra("captureID", capture.getCaptureID());
            tabGroupActivity.startChildActivity("CaptureDetailActivity", captureDetailActivityIntent);
		}
		else
		{
			final TMP_FavoriteShop shop = favoriteShopAdapter.getItem(position);
			TabGroupActivity tabGroupActivity = (TabGroupActivity)this.getParent();
			Intent favoriteShopDetailActivityIntent = new Intent(tabGroupActivity, FavoriteShopDetailActivity.class);
			favoriteShopDetailActivityIntent.putExtra("favoriteID", shop.getFavID());
			tabGroupActivity.startChildActivity("FavoriteShopDetail", favoriteShopDetailActivityIntent);
		}
	}
	
    /*****************************
     *    ContextMenu Callbacks  *
     *****************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the list gets a menu, with a single delete entry; the chosen row arrives later in
		// the item's AdapterContextMenuInfo.
		if (v == capturesListView)
		{
			menu.setHeaderTitle("TellMePlus");
			deleteMenuItem = menu.add( TMP_LocalisationManager.getInstance().getText(349) );
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item == deleteMenuItem)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// Disabled so no further taps reach rows that are about to change; reloadCaptures
			// re-enables it.
			capturesListView.setEnabled(false);
			if ( capturesListView.getAdapter() == captureAdapter )
			{
				final TMP_Capture capture = captureAdapter.getItem(info.position);
				// The ID is read on the UI thread before the worker starts, so the worker never
				// touches the adapter.
				final int captureID = capture.getCaptureID();
				new Thread(new Runnable() { public void run() {
					TMP_WebService_Manager _ws = TMP_WebService_Manager.getInstance();
					// Invalidation runs before the refetch, and reloadCaptures runs after both, so
					// the rebuilt lists come from the refetch.
					_ws.TPForgetTagPromo(captureID);
					// Invalidate Captures
					_ws.InvalidateCaptures();
					// Req data
					_ws.TPGetMyCaptures();
					runOnUiThread(new Runnable(){public void run(){
						reloadCaptures();
					}});
				}}).start();
			}
			else
			{
				final TMP_FavoriteShop shop = favoriteShopAdapter.getItem(info.position);
				final int shopID = shop.getFavID();
				new Thread(new Runnable() { public void run() {
					TMP_WebService_Manager _ws = TMP_WebService_Manager.getInstance();
					// Deleting a shop also refetches captures, because reloadCaptures refills both
					// the capture and shop adapters from the same call.
					_ws.TPForgetFavorite(shopID);
					// Invalidate Captures
					_ws.InvalidateCaptures();
					// Req data
					_ws.TPGetMyCaptures();
					runOnUiThread(new Runnable(){public void run(){
						reloadCaptures();
					}});
				}}).start();
			}
			// Returning true marks the delete as handled; any other item goes to the superclass.
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

}
