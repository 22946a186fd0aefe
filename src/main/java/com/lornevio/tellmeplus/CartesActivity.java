/*
 * Lists the user's cards. A top-bar button opens AjouterCarteActivity, a tap opens
 * CarteDetailActivity with the card's ID, and a long press offers delete. Each onResume shows a
 * loading screen and calls reloadCards. That method fetches the card list on a worker thread, then
 * on the UI thread hides the loading screen, refills the adapter and re-enables the list. Delete
 * calls TPDeleteCard on a worker thread and then runs the same reload.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.adapters.CardsAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_Card;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

public class CartesActivity extends TMPActivity
implements AdapterView.OnItemClickListener
{	
	private ListView mCardsListView;
	private CardsAdapter mCardsAdapter;
	private MenuItem mDeleteMenuItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cartes);
        
        // TopBar
        TopBar topBar = (TopBar)findViewById(R.id.cartes_topBar);
        topBar.setTitle( TMP_LocalisationManager.getInstance().getText(104) );
        topBar.enableRightImageButton();
        int bouton_ajouter_carte;
        // One drawable is used when sLangID equals "1", and the "_en" variant for every other
        // value.
        if( lm.sLangID.equals("1") ) {
        	bouton_ajouter_carte = R.drawable.bt_ajouter_carte;
        } else {
        	bouton_ajouter_carte = R.drawable.bt_ajouter_carte_en;
        }
        topBar.setRightImageButtonRessource(bouton_ajouter_carte);
        topBar.setRightImageButtonRessource(bouton_ajouter_carte);
        topBar.setRightImageButtonOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		TabGroupActivity tabGroupActivity = (TabGroupActivity)CartesActivity.this.getParent();
    			Intent ajouterCarteIntent = new Intent(tabGroupActivity, AjouterCarteActivity.class);
    			tabGroupActivity.startChildActivity("AjouterCarteActivity", ajouterCarteIntent);
			}
		});
        
        // ListView
        mCardsAdapter = new CardsAdapter(this);
        mCardsListView = (ListView)findViewById(R.id.cartes_cartesListView);
        mCardsListView.setAdapter(mCardsAdapter);
        mCardsListView.setDivider( getResources().getDrawable(R.drawable.ligne) );
        mCardsListView.setOnItemClickListener(this);
        registerForContextMenu(mCardsListView);
	}
	
	@Override
	public void onResume()
    {
		super.onResume();
		// reloadCards hides this loading screen once the card list has been fetched.
		displayLoadingScreenWithMessage( lm.getText("233") );
		reloadCards();
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// The back key is passed to the parent TabGroupActivity; returning true stops default
		// handling here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			TabGroupActivity tg = (TabGroupActivity)this.getParent();
			tg.onBackPressed();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
    }
	
	/*****************************
     *    ContextMenu Callbacks  *
     *****************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (v == mCardsListView)
		{
			menu.setHeaderTitle("TellMePlus");
			mDeleteMenuItem = menu.add( TMP_LocalisationManager.getInstance().getText(349) );
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item == mDeleteMenuItem)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			TMP_Card card = mCardsAdapter.getItem(info.position);
			// The ID is read on the UI thread before the worker starts; the list stays disabled
			// until reloadCards finishes.
			final int cardID = card.getCardID();
			mCardsListView.setEnabled(false);
			new Thread(new Runnable() { public void run() {
				TMP_WebService_Manager _ws = TMP_WebService_Manager.getInstance();
				_ws.TPDeleteCard(cardID);
				// Req data
				runOnUiThread(new Runnable(){public void run() {
					reloadCards();
				}});
			}}).start();
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}
	
	/*****************************
     *    OnItemClickListener        *
     *****************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if ( parent == mCardsListView ) {
			final TMP_Card card = mCardsAdapter.getItem(position);
			final int cardID = card.getCardID();
			TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
			Intent carteDetailActivityIntent = new Intent(tabGroupActivity,CarteDetailActivity.class);
			carteDetailActivityIntent.putExtra("cardID", cardID);
			tabGroupActivity.startChildActivity("CarteDetailActivity",
					carteDetailActivityIntent);
		}
	}
	
	/**
     * PRIVATE
     */
    private void reloadCards() {
    	// Disabled while fetching so taps cannot index rows that are about to be replaced.
    	mCardsListView.setEnabled(false);
		new Thread(new Runnable() {public void run() {
			TMP_WebService_Manager.getInstance().TPGetCardList();
			runOnUiThread(new Runnable() { public void run() {
				hideLoadingScreen();
				mCardsAdapter.clearAndAddAll(TMP_WebService_Manager.getInstance().cards);
				mCardsAdapter.notifyDataSetChanged();
				mCardsListView.setEnabled(true);
			}});
		}}).start();
	}
	
}
