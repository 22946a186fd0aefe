/*
 * Lists the current offers and opens an offer's details when a row is tapped. A BonsPlansBase
 * helper handles the layout, title bar, search bar and offer reloading. It calls back into this
 * class through the delegate methods. subViewIsInflated builds the list and mood controls, the
 * offers callbacks refill the adapter from ws.offers, and the search callbacks filter it as the
 * user types. Each lifecycle call is forwarded to the helper after the activity's own handling.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevio.adlibrary.ADArrayAdapterFilterByText;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.adapters.OfferAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;

public class BonsPlansListActivity extends TMPActivity implements BonsPlansBase.BonsPlansBaseDelegate {
	private BonsPlansBase m_bonsPlansBase = null;
	private OfferAdapter m_offersAdapter = null;
	private ListView m_offersListView = null;
	/**
	 * Pushes the details screen onto the tab group, passing only the id of the offer at the tapped
	 * adapter position.
	 */
	private AdapterView.OnItemClickListener m_offersListViewItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TMP_Offer offer = m_offersAdapter.getItem(position);
			
			TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
    		Intent intent = new Intent(tabGroupActivity,BonsPlansDetailsActivity.class);
    		intent.putExtra("TagPromoId", offer.getId());
    		tabGroupActivity.startChildActivity("BonsPlansDetailsActivity", intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before the helper starts, so BonsPlansGroup reopens the list view the next time
		// it is created.
		BonsPlansBase.sCurrentSubviewType = BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeList;
		m_bonsPlansBase = new BonsPlansBase(this);
		m_bonsPlansBase.onCreate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		m_bonsPlansBase.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		m_bonsPlansBase.onPause();
	}
	
	@Override
	public int layoutIdForSubView() {
		return R.layout.bonsplans_list;
	}
	
	@Override
	public String titleBarTitle() {
		return TMP_MyProfile.getInstance().getCity();
	}
	
	@Override
	public boolean searchBarIsAvailable() {
		return true;
	}
	
	@Override
	public boolean titleBarIsAvailable() {
		return true;
	}
	
	@Override
	public Context getContext() {
		return this;
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	public TabGroupActivity getTabGroupActivity() {
		return (TabGroupActivity) getParent();
	}
	
	@Override
	public void subViewIsInflated(View subView) {
		// Called by the helper once the list layout is inflated. m_offersAdapter and
		// m_offersListView stay null until then, so the reload and search callbacks rely on this
		// having run first.
		m_offersAdapter = new OfferAdapter(this);
		
		m_offersListView = (ListView) subView.findViewById(R.id.BonsPlansList_list);
		m_offersListView.setAdapter(m_offersAdapter);
		m_offersListView.setOnItemClickListener(m_offersListViewItemClickListener);
		m_offersListView.setDivider(this.getResources().getDrawable(R.drawable.ligne));
		
		View.OnClickListener changeMoodOnClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TabGroupActivity tabGroupActivity = (TabGroupActivity) getParent();
				Intent intent = new Intent(tabGroupActivity,HumeurActivity.class);
				tabGroupActivity.startChildActivity("HumeurActivity", intent);
			}
		};
		
		// The profile's filter value selects the mood whose small image and name are shown.
		// Tapping either the button or the label opens the mood screen.
		TMP_Mood mood = TMP_Mood.getMoods().get(TMP_MyProfile.getInstance().getFilter());
		
		Button changeMoodButton = (Button) subView.findViewById(R.id.bonsPlansList_changeMoodButton);
		changeMoodButton.setBackgroundResource(mood.small_image_resid);
		changeMoodButton.setOnClickListener(changeMoodOnClick);
		
		TextView moodLabel = (TextView) subView.findViewById(R.id.bonsPlansList_moodLabel);
		moodLabel.setText(mood.name);
		
		TextView changeMoodLabel = (TextView) subView.findViewById(R.id.bonsPlansList_changeMoodLabel);
		changeMoodLabel.setText(m_bonsPlansBase.lm.getText(375));
		changeMoodLabel.setOnClickListener(changeMoodOnClick);
		changeMoodLabel.setClickable(true);
	}
	
	@Override
	public void setupMoreOptionsCustomButton(Button button) {
		button.setVisibility(View.GONE);
	}
	
	@Override
	public void offersWillReload() {
		// Shows loading text 227 and disables the list so rows cannot be tapped while offers
		// reload.
		displayLoadingScreenWithMessage(lm.getText(227));
		m_offersListView.setEnabled(false);
	}
	
	@Override
	public void offersDidReload() {
		hideLoadingScreen();
		m_offersListView.setEnabled(true);
		// Replaces every row with the freshly loaded ws.offers before redrawing.
		m_offersAdapter.clearAndAddAll(ws.offers);
		m_offersAdapter.notifyDataSetChanged();
	}

	@Override
	public void offersDidQuickReload() {
		// A quick reload refills the rows the same way but leaves the loading screen and the
		// list's enabled state untouched.
		m_offersAdapter.clearAndAddAll(ws.offers);
		m_offersAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void search(String search) {
		// Submitting only closes the search bar, because filtering already happens on each text
		// change.
		m_bonsPlansBase.closeSearchBar();
	}
	
	@Override
	public void searchTextDidChange(String searchText) {
		// The cast relies on OfferAdapter returning an ADArrayAdapterFilterByText. The text must
		// be set on the filter before filter() reapplies it, and then the list is redrawn.
		ADArrayAdapterFilterByText<TMP_Offer> filter = (ADArrayAdapterFilterByText<TMP_Offer>)m_offersAdapter.getFilter();
		
		filter.setValidText(searchText);
		m_offersAdapter.filter();
		m_offersAdapter.notifyDataSetChanged();
	}
}
