/*
 * Shows a browsable coverflow of offers and fills text, heart icons, arrows and a card button for
 * whichever offer is selected. The offers come either from the web-service manager's full list or
 * from a text-search subset, and bFilteredSearch decides which list every position or selected
 * item id indexes into. A BonsPlansBase helper created in onCreate handles the lifecycle and calls
 * back through the delegate methods: subViewIsInflated binds the views and resets state, and each
 * reload callback ends in setupCoverFlow, which rebuilds the adapter. The selection listener,
 * arrow clicks and reloads all share the static LastSelectedIndex.
 */
package com.lornevio.tellmeplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.adapters.TMPOfferImageAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_Mood;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.util.ArrayList;
import java.util.Locale;

import pl.polidea.coverflow.CoverFlow;

public class BonsPlansCoverflowActivity extends TMPActivity implements BonsPlansBase.BonsPlansBaseDelegate, View.OnClickListener
{

	/**
	 * Static, so it outlives this instance; setupCoverFlow reselects it after every reload, brought
	 * within the new list (an empty list selects nothing), and subViewIsInflated and a successful
	 * search reset it to 0.
	 */
	private static int LastSelectedIndex = 0;
	/**
	 * Stays null until subViewIsInflated binds it; reloads, clicks and the delete listener all
	 * read it afterwards.
	 */
	public CoverFlow coverFlow;
	
	private TextView			villeDistanceView;
	private TextView			milesView;
	private TextView			NomShopView;
	private TextView			TitleOfferView;
	private TextView			ValidityOffreView;
	private TextView			DetailsOfferView;

	private ButtonWithImageOnTop btnFilter;
	private ButtonWithImageOnTop btnCapture;
	private ButtonWithImageOnTop btnCarte;
	private ImageView imageCoeur1;
	private ImageView imageCoeur2;
	private ImageView imageCoeur3;
	private ImageView imageCoeur4;
	private ImageView imageCoeur5;
	private ScrollView scrollView;
	private LinearLayout BonsPlans_coverFlowAndArrows;
	private ImageView			leftArrow;
	private ImageView			rightArrow;
	private LinearLayout BonsPlans_mainlayout;
	
	private BonsPlansBase m_bonsPlansBase = null;
	
	/**
	 * Holds the matches from the latest successful search, as the same objects found in ws.offers.
	 * Whenever bFilteredSearch is true, positions are read from this list.
	 */
	public ArrayList<TMP_Offer>		filtredSearchOffers;		
	/**
	 * A boxed Boolean that stays null until subViewIsInflated sets it, so every branch on it needs
	 * the view to be inflated first.
	 */
	public Boolean				bFilteredSearch;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Records the coverflow variant in a static shared with BonsPlansBase before the helper is
		// constructed and its onCreate runs.
		BonsPlansBase.sCurrentSubviewType = BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeCoverflow;
		
		// Registers this activity with ws, and onResume does it again; onPause clears it, so the
		// registration holds only while the activity is in the foreground.
		ws.setBPActivity(this);
		
		m_bonsPlansBase = new BonsPlansBase(this);
		m_bonsPlansBase.onCreate();

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		ws.setBPActivity(this);
		
		m_bonsPlansBase.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		ws.setBPActivity(null);

		m_bonsPlansBase.onPause();
		
	}



	/**
	 * Scales the coverflow height to 145/640 of the screen height; for example, 1280 px gives
	 * round(290.0) = 290. The wrapper row and both arrows get the same height, so the arrows line
	 * up with the covers.
	 */
	protected void AdjustCoverFlowToScreenHeight()
	{
  		int ScreenHeight = m_bonsPlansBase.screenHeigth;
		ViewGroup.LayoutParams params = coverFlow.getLayoutParams();
		{
			params.height = (int) Math.round(145.0 /  640.0 * ScreenHeight); 
			coverFlow.setLayoutParams(params);		
			
			
			ViewGroup.LayoutParams params_rl = BonsPlans_coverFlowAndArrows.getLayoutParams();
			params_rl.height = params.height;
			BonsPlans_coverFlowAndArrows.setLayoutParams(params_rl);		
			
			ViewGroup.LayoutParams leftArrowParams = leftArrow.getLayoutParams();
			ViewGroup.LayoutParams rightArrowParams = rightArrow.getLayoutParams();
			
			leftArrowParams.height = params.height;
			rightArrowParams.height = params.height;
			
			// Below 500 px the scaled value is discarded: 480 px would give round(108.75) = 109,
			// but the height is forced to 100 and the texts shrink.
			if (ScreenHeight < 500)
			{
				NomShopView.setTextSize(14);
				ValidityOffreView.setTextSize(10);
				milesView.setTextSize(10);
				
				params.height = 100;
				leftArrowParams.height = params.height;
				rightArrowParams.height = params.height;
				params_rl.height = params.height;
				coverFlow.setLayoutParams(params);		
				BonsPlans_coverFlowAndArrows.setLayoutParams(params_rl);		
			}
		
			// The arrow params are applied after the branch so they carry whichever height was
			// chosen.
			leftArrow.setLayoutParams(leftArrowParams);	
			rightArrow.setLayoutParams(rightArrowParams);
		
		}
	}

	/**
	 * The saved filter value is used as the key into TMP_Mood.getMoods(), and the filter button
	 * shows that mood's small image.
	 */
	protected void SetFilterBtnFromSavedFilter()
	{
		TMP_MyProfile profile = TMP_MyProfile.getInstance();
		int filter = profile.getFilter();

		TMP_Mood mood =  TMP_Mood.getMoods().get(filter);
		
		btnFilter.SetImgOnTopFromBitmap(mood.small_image);
	}

	/**
	 * A new adapter is built on every reload, then the saved index is clamped to it. Example: an
	 * index of 7 with 5 items gives min(7, 4) = 4; with 0 items, min(7, -1) = -1 becomes 0, and
	 * setSelection is skipped.
	 */
	private void setupCoverFlow(CoverFlow cv)
	{
		BaseAdapter coverImageAdapter = new TMPOfferImageAdapter(this);
		cv.setAdapter(coverImageAdapter);
		// Listeners are set again on every reload; each setter replaces the listener set before
		// it.
		setupListeners(cv);
		LastSelectedIndex = Math.max(0, Math.min(LastSelectedIndex, coverImageAdapter.getCount() - 1));
		if (coverImageAdapter.getCount() > 0)
			cv.setSelection(LastSelectedIndex);
	}
	
	private void setupListeners(CoverFlow mCoverFlow)
	{
		// Click slide show (screens)
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
			{
				onCapture();
			}// onItemClick
		});
		
		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
	
			// The position must index the same list the adapter shows, so it is read from
			// filtredSearchOffers or from the full offers list depending on bFilteredSearch. Work
			// is done on a copy of the offer.
			@Override
			public void onItemSelected(AdapterView< ? > parent, View view, int position, long id)
			{
				TMP_Offer offer;
				if (bFilteredSearch)
				{
					offer =  new TMP_Offer (filtredSearchOffers.get(position));
				}
				else
				{
					offer = new TMP_Offer (TMP_WebService_Manager.getInstance().offers.get(position));
				}
				
				try
				{
					// The distance is truncated by the int cast, so 1234.7 shows as "1234 m ". A
					// null town throws here and leaves the line blank.
					villeDistanceView.setText(offer.getTown().toUpperCase(Locale.getDefault()) + " - " + (int) offer.getDistance() + " m ");
				}
				catch(NullPointerException e)
				{
					villeDistanceView.setText("");
				}

				// Any failure below is only printed and skips the remaining fields, but the index
				// and arrow updates after this block still run.
				try
				{
					NomShopView.setText(offer.getStore());
					TitleOfferView.setText(offer.getTitle().toUpperCase(Locale.getDefault()));
					DetailsOfferView.setText(offer.getDescription());
					// The localised pattern under key "180" receives the end date formatted as
					// dd/MM/yyyy.
					ValidityOffreView.setText(String.format(TMP_LocalisationManager.getInstance().getText("180"), DateHelper.dateToStringWithFormat(offer.getEndDate(), "dd/MM/yyyy")));
					
					if (offer.getMiles() > 0)
						milesView.setText(String.format(" - %d TPlus", offer.getMiles()));
					else
						milesView.setText("");
					
					// Shows one heart per star: 3 makes the first three visible and hides the
					// other two; 0 or less hides all of them, and 5 or more shows all of them.
					int stars = offer.getStars();
					imageCoeur1.setVisibility(stars > 0 ? View.VISIBLE : View.GONE);
					imageCoeur2.setVisibility(stars > 1 ? View.VISIBLE : View.GONE);
					imageCoeur3.setVisibility(stars > 2 ? View.VISIBLE : View.GONE);
					imageCoeur4.setVisibility(stars > 3 ? View.VISIBLE : View.GONE);
					imageCoeur5.setVisibility(stars > 4 ? View.VISIBLE : View.GONE);
					
					int iReservation =  offer.getReserved();
					// A reserved value of 0 hides the card button; any other value shows it.
					Boolean bIsHiddenByReservation = (iReservation == 0);
            		
            		btnCarte.setVisibility(bIsHiddenByReservation? View.GONE : View.VISIBLE);

            		if (bIsHiddenByReservation == false)
            		{
            			boolean bNeedChangeCardImg = true;
            			// LastSelectedIndex still holds the previous position here, because it is
            			// only updated after this block. The card bitmap is fetched again unless
            			// the previous offer had the same card photo; a previous index of 0 always
            			// refetches.
            			if (LastSelectedIndex != 0)
            			{
            				TMP_Offer previousOffer = new TMP_Offer (bFilteredSearch ? filtredSearchOffers.get(LastSelectedIndex) : TMP_WebService_Manager.getInstance().offers.get(LastSelectedIndex));
            				String previousOfferCardPhoto = previousOffer.getCphoto();
            				String offerCardPhoto = offer.getCphoto();
            				
            				if (previousOfferCardPhoto.equals(offerCardPhoto))
            				{
            					bNeedChangeCardImg = false;
            				}
            			}

            			if (bNeedChangeCardImg)
            			{
			    			Bitmap bmp = TMP_CacheManager.getInstance().getBitmapCardFromOffer(offer);
			    			
			    			btnCarte.SetImgOnTopFromBitmap(bmp);
            			}
            		}
            		else
            		{
            			btnCarte.SetImgOnTopFromBitmap(null);
            		}
					
    
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// Saved only after the card check so that the check could compare against the
				// prior selection.
				LastSelectedIndex = position;
				// The left arrow hides on the first item and the right arrow on the last: with 5
				// offers, position 4 gives 4 < 4, which is false, so the right arrow is hidden.
				leftArrow.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				
				if (bFilteredSearch)
				{
					rightArrow.setVisibility(position < filtredSearchOffers.size() - 1 ? View.VISIBLE : View.GONE);
				}
				else
				{
					rightArrow.setVisibility(position < ws.offers.size() - 1 ? View.VISIBLE : View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView< ? > parent)
			{
			}
		});
	}
	
	/**
	 * Sends the offer id together with the store id read from the offer's raw data under IDSTORE,
	 * passing the parent activity to the web-service call.
	 */
	protected void CaptureTagPromo(TMP_Offer offer)
	{
		final int TagPromoId  = offer.getId();
		final int StoreId  = offer.getData().path("IDSTORE").getValueAsInt();
		
        TMP_WebService_Manager.getInstance().TPCaptureTagPromo(TagPromoId, StoreId, getParent());
	}

	/**
	 * The adapter's selected item id is used as a list index. The bounds check below makes an id
	 * outside the active list do nothing.
	 */
	public void onCapture()
	{
		int index = (int) coverFlow.getSelectedItemId();
        ArrayList<TMP_Offer> offers;
        if(bFilteredSearch)
        	offers = filtredSearchOffers;
    	else
    		offers = TMP_WebService_Manager.getInstance().offers;
        
        if (index >= 0 && index < offers.size())
		{
			final TMP_Offer offer = new TMP_Offer (offers.get(index));
			
			
			// A temporary profile gets a prompt. The positive choice switches to tab 4, and the
			// negative choice ("Plus Tard") still captures the offer.
			if (TMP_MyProfile.getInstance().isTempProfile())
    		{
		
                AD_AlertView av = new AD_AlertView("TellMePlus", lm.getText("318"), getParent(), "OK", "Plus Tard");

            	av.SetCallBackPositive(new AD_AlertView.AD_CallBack()
            	{
            		public int execute()
            		{
            	 		  MainTMP_Activity.getInstance().SetCurrentTab(4);
            	 		  return 0;
            		}
            	});
            	
            	av.SetCallBackNegative(new AD_AlertView.AD_CallBack()
            	{
            		public int execute()
            		{
            			CaptureTagPromo (offer);
            			return 0;
            		}
            	});
            	
            	
    		}
            else if (!"".equals(offer.getClink()) && offer.isCcard() == false && offer.getCname().equals("VIDEO") == false)
    		{
                // Reached for offers with a non-empty link that are neither a card nor named
                // VIDEO; these open in the in-tab browser instead of being captured.
                String linkCard = offer.getClink();
                
    			if (linkCard.startsWith("https://") == false && linkCard.startsWith("http://") == false)
    				linkCard = "http://" + linkCard;
            	
    			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
    		 	Intent myIntent = new Intent(parentActivity, BrowserActivity.class);
    		 	myIntent.putExtra("url", linkCard);
    		 	parentActivity.startChildActivity("BrowserActivity", myIntent);
    		}
         	else
        	{
        		CaptureTagPromo (offer);
        	}
		}
	}

	/**
	 * Each arrow moves the selection by one within the active list. The selection listener then
	 * updates LastSelectedIndex and the arrow visibility.
	 */
	@Override
	public void onClick(View v)
	{
    	if (v == leftArrow)
    	{
    		if (LastSelectedIndex > 0)
        		coverFlow.setSelection(LastSelectedIndex - 1);
    	}
    	else if (v == rightArrow)
    	{
    		if (!bFilteredSearch)
    		{
    			if (LastSelectedIndex < ws.offers.size() - 1)
    	    		coverFlow.setSelection(LastSelectedIndex + 1);
    		}
    		else
    		{
    			if (LastSelectedIndex < filtredSearchOffers.size() - 1)
    	    		coverFlow.setSelection(LastSelectedIndex + 1);
    		}
    	}
		
		if (btnCapture.HitTest(v))
		{
			onCapture();
		}
		else if (btnFilter.HitTest(v))
		{
			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
		 	Intent myIntent = new Intent(parentActivity, HumeurActivity.class);
		 	parentActivity.startChildActivity("HumeurActivity", myIntent);
		}
		else if (btnCarte.HitTest(v))
		{
			// The card button reads the same selected item id as onCapture and acts only when the
			// offer has a non-empty link.
			int index = (int) coverFlow.getSelectedItemId();

			final TMP_Offer offer;
			if (bFilteredSearch)
				offer = new TMP_Offer (filtredSearchOffers.get(index));
			else
				offer = new TMP_Offer (TMP_WebService_Manager.getInstance().offers.get(index));
			
			String url;
			if (!"".equals(offer.getClink()))
			{
				if (offer.getReserved() == 777)
				{
					// Offer is a video
                    new Thread(new Runnable() {
                       // Reports the video view on a background thread so the network call does
                       // not block the UI thread.
                       public void run() {
                             TMP_WebService_Manager.getInstance().TPVisuVideo(offer.getId());
                        }
                    }).start();
					// Only an "http" prefix is checked, so both http and https links pass
					// unchanged.
					if (offer.getClink().startsWith("http"))
						url = offer.getClink();
					else
						url = "http://" + offer.getClink();
					TabGroupActivity parentActivity = (TabGroupActivity) getParent();
	    			Intent myIntent = new Intent(parentActivity, VideoActivity.class);
	    			myIntent.putExtra("videourl", url);
	    			// The video is started through the parent's startActivity, outside the tab's
	    			// child stack, unlike the browser and info screens.
	    			parentActivity.startActivity(myIntent);
				}
				else
				{
					// A link offer that is not a card opens the info screen for its id; a card
					// offer opens its link in the browser.
					if (offer.isCcard() == false)
					{
						loadInfoCarteActivity(offer.getId());
					}
					else
					{
						if (offer.getClink().startsWith("http"))
							url = offer.getClink();
						else
							url = "http://" + offer.getClink();
							
						TabGroupActivity parentActivity = (TabGroupActivity) getParent();
		    		 	Intent myIntent = new Intent(parentActivity, BrowserActivity.class);
		    		 	myIntent.putExtra("url", url);
		    		 	parentActivity.startChildActivity("BrowserActivity", myIntent);
					}
				}
			}
		}
	}
	
	/**
	 * Opens InfoCarteActivity as a child of the tab group, passing the offer id and an activitySrc
	 * of 0.
	 */
	public void loadInfoCarteActivity(int TagPromoId)
	{
		Log.i("loadInfoCarteActivity", "loadInfoCarteActivity");
		
		TabGroupActivity parentActivity = (TabGroupActivity) getParent();
		 	Intent myIntent = new Intent(parentActivity, InfoCarteActivity.class);
		 	myIntent.putExtra("TagPromoId", TagPromoId);
		 	myIntent.putExtra("activitySrc", 0);
		 	parentActivity.startChildActivity("InfoCarteActivity", myIntent);				
	}

	@Override
	public int layoutIdForSubView() {
		return R.layout.bonsplans_coverflow;
	}

	@Override
	public String titleBarTitle() {
		// Builds the title as "city - mood name" from the profile's city and the mood under the
		// saved filter.
		return String.format("%s - %s", TMP_MyProfile.getInstance().getCity(), TMP_Mood.getMoods().get(TMP_MyProfile.getInstance().getFilter()).name);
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
		return (TabGroupActivity)getParent();
	}

	/**
	 * Binds every view field and sets up the buttons; this must happen before any listener or
	 * reload touches those fields. It also resets the selection index and returns to the
	 * unfiltered list.
	 */
	@Override
    public void subViewIsInflated(View subView) {

		LastSelectedIndex = 0;
		
		BonsPlans_mainlayout = (LinearLayout) findViewById(R.id.BonsPlans_mainlayout);
		
		// Forces the main layout to the screen width measured by the helper.
		android.view.ViewGroup.LayoutParams p = BonsPlans_mainlayout.getLayoutParams();
		p.width = m_bonsPlansBase.screenWidth;
		BonsPlans_mainlayout.setLayoutParams(p);
  
		coverFlow = (CoverFlow) findViewById(R.id.BonsPlans_coverflow);
        
		NomShopView = (TextView)findViewById(R.id.BonsPlans_NomShop);
		TitleOfferView = (TextView)findViewById(R.id.BonsPlans_TitleOffer);
		ValidityOffreView = (TextView)findViewById(R.id.BonsPlans_ValidityInfo);
		DetailsOfferView = (TextView)findViewById(R.id.BonsPlans_DetailOffer);

		
		btnCapture = (ButtonWithImageOnTop) findViewById(R.id.BonsPlans_btncapture);
		btnCarte = (ButtonWithImageOnTop) findViewById(R.id.BonsPlans_btncarte);
		btnFilter = (ButtonWithImageOnTop) findViewById(R.id.BonsPlans_Filter);
		
		villeDistanceView = (TextView)findViewById(R.id.BonsPlans_VilleDistance);
		milesView = (TextView)findViewById(R.id.BonsPlans_Miles);
		
		imageCoeur1 = (ImageView) findViewById(R.id.bonsplans_coeur1);
		imageCoeur2 = (ImageView) findViewById(R.id.bonsplans_coeur2);
		imageCoeur3 = (ImageView) findViewById(R.id.bonsplans_coeur3);
		imageCoeur4 = (ImageView) findViewById(R.id.bonsplans_coeur4);
		imageCoeur5 = (ImageView) findViewById(R.id.bonsplans_coeur5);

		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		
		BonsPlans_coverFlowAndArrows = (LinearLayout) findViewById(R.id.BonsPlans_coverFlowAndArrows);
		leftArrow= (ImageView)findViewById(R.id.bonsplans_fleche_gauche);
		rightArrow = (ImageView)findViewById(R.id.bonsplans_fleche_droite);
		// The arrows and hearts start hidden and appear only once an offer is selected.
		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);
		
		
		imageCoeur1.setVisibility(View.GONE);
		imageCoeur2.setVisibility(View.GONE);
		imageCoeur3.setVisibility(View.GONE);
		imageCoeur4.setVisibility(View.GONE);
		imageCoeur5.setVisibility(View.GONE);
		
		NomShopView.setTypeface(TMP_FontManager.getInstance().getVagRounded());

		AdjustCoverFlowToScreenHeight();

		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);

		btnCarte.setText("");
        btnCarte.SetBackGroundImageFromResources(R.drawable.bt_carte);
        btnCarte.setVisibility(View.GONE);
        btnCarte.setFullSizeImage();

        btnFilter.setText(lm.getText(261));
        btnFilter.SetBackGroundImageFromResources(R.drawable.bt_filtrer);

        btnCapture.SetBackGroundImageFromResources(R.drawable.bt_capture);
        btnCapture.setText(lm.getText(12));


        SetFilterBtnFromSavedFilter();

        btnCapture.setOnClickListener(this);
        btnCarte.setOnClickListener(this);
        btnFilter.setOnClickListener(this);
        
        // Scales the scroll view's layout height by screen height over 640; for example, 300 at a
        // 960 px screen becomes 450.
        int ScreenHeight = m_bonsPlansBase.screenHeigth;
        ViewGroup.LayoutParams scrollViewParams = scrollView.getLayoutParams();
        scrollViewParams.height = (int) Math.round(scrollViewParams.height /  640.0 * ScreenHeight); 
        
        coverFlow.setMaxRotationAngle(65);
		coverFlow.setWithReflection(true);
		coverFlow.setReflectionGap(0.28f);
        
        
		// Initialize filtredSearchOffers
		bFilteredSearch = false;
		filtredSearchOffers = new ArrayList<TMP_Offer>();
		
	}


	@Override
	public void setupMoreOptionsCustomButton(Button button) {
		// The more-options button is labelled with text key 344 and runs the delete listener
		// below.
		button.setText(lm.getText(344));
		button.setOnClickListener(moreOptionsDeleteButtonClickListener);
	}
	
	@Override
	public void offersWillReload() {
		displayLoadingScreenWithMessage(lm.getText(227));
	}
	
	/**
	 * A full reload hides the loading screen shown by offersWillReload and then takes the same
	 * path as a quick reload.
	 */
	@Override
	public void offersDidReload() {
		hideLoadingScreen();
		offersDidQuickReload();
	}
	
	@Override
	public void offersDidQuickReload() {
    	setupCoverFlow(coverFlow); 
	}

	@Override
    public void searchTextDidChange(String searchText) {
    	
    }


	@Override
	public void search(String searchText) {
		// Matches case-insensitively on title, town, category, store and description. The || stops
		// at the first match, so an offer throws and is skipped only if a null field is reached
		// before any field matches.
		if(!searchText.isEmpty())
        {
            // Préparer les tableaux
        	// Réaliser la recherche
        	filtredSearchOffers = new ArrayList<TMP_Offer>();
        	Boolean bFound = false;
        	
        	String search = searchText.toLowerCase(Locale.getDefault());
        	
            int size = ws.offers.size();
            for(int i = 0; i < size; i++)
            {
                TMP_Offer offer = ws.offers.get(i);
                try {
                    if(
				(offer.getTitle().toLowerCase(Locale.getDefault()).contains(search)) ||
				(offer.getTown().toLowerCase(Locale.getDefault()).contains(search)) ||
				(offer.getCategory().toLowerCase(Locale.getDefault()).contains(search)) ||
				(offer.getStore().toLowerCase(Locale.getDefault()).contains(search)) ||
				(offer.getDescription().toLowerCase(Locale.getDefault()).contains(search)))
                    {
                        bFound = true;
                        filtredSearchOffers.add(offer);
                    }
                    
                    
                } catch (NullPointerException e){
                    
                }
            }
            // On at least one hit, the search bar closes, the selection restarts at 0 and the
            // offers reload in filtered mode. With no hits, only an alert with text key "468" is
            // built and bFilteredSearch is left as it was.
            if(bFound)
            {
            	m_bonsPlansBase.closeSearchBar();
        		
                LastSelectedIndex = 0;
                bFilteredSearch = true;
                
                m_bonsPlansBase.reloadOffers();
            }
            else
            {
    			AD_AlertView av = new AD_AlertView ("TellMePlus", lm.getText("468"), getParent());
            }
        }
        else
        {
        	// An empty search closes the bar, and it reloads the full list only if a filtered list
        	// was showing.
        	m_bonsPlansBase.closeSearchBar();
        	
        	if (bFilteredSearch)
    		{
    			bFilteredSearch = false;
    			
    			filtredSearchOffers = new ArrayList<TMP_Offer>();
    			m_bonsPlansBase.reloadOffers();
    		}
        }
	}

	/**
	 * Reads the index and copies the offer on the UI thread, then deletes on a background thread.
	 * Back on the UI thread, it removes the same index from the filtered list, invalidates the
	 * cached offers, closes the options and reloads.
	 */
	private View.OnClickListener moreOptionsDeleteButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			displayLoadingScreenWithMessage(TMP_LocalisationManager.getInstance().getText("304"));
	        final int index = (int) coverFlow.getSelectedItemId();
            final TMP_Offer offer = new TMP_Offer (bFilteredSearch ? filtredSearchOffers.get(index) : TMP_WebService_Manager.getInstance().offers.get(index));
			new Thread(new Runnable() {
	            public void run() {
	            	TMP_WebService_Manager.getInstance().TPDeleteTagPromo(offer.getId());
	            	
	            	runOnUiThread(new Runnable() {
	                    public void run() {
	                		hideLoadingScreen();
	                		if (bFilteredSearch)
	                			filtredSearchOffers.remove(index);
	                    	TMP_WebService_Manager.getInstance().InvalidateOffers();
	                    	m_bonsPlansBase.closeMoreOptions();
	                    	m_bonsPlansBase.reloadOffers(true);
	                    }
	            	});
	            }
	        }).start();
		}
	};
}
