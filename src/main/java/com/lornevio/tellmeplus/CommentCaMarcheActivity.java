/*
 * Runs a four-page tutorial carousel in a ViewPager with a tab indicator, and keeps a title bar
 * showing the current page number. A Timer task moves to the next page every ten seconds and wraps
 * from the last page to the first; each page selection restarts that timer. The adapter's
 * currentPos is the shared position: the timer task and NextOne read and write it, and
 * onPageSelected writes it. Page fragments call back into NextOne and LoadTabBar, and read the
 * static quitButtonIsHidden to choose which buttons to show.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.gui.TitleBar;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class CommentCaMarcheActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnFocusChangeListener {

	public TabGroupActivity tg;
	
	/**
	 * Static so the page fragments can read it without a reference to this activity. Each onCreate
	 * sets it from the iTutorial extra.
	 */
	public static boolean quitButtonIsHidden = false;
	
	static final int PAGE_COUNT = 4;
	
	CommentCaMarcheAdapter mAdapter=null;//this will handle our adapter for our ViewPager
    ViewPager mPager;
    PageIndicator mIndicator;
    
    public TopBar topBar;
	public TitleBar titleBar;
	private Timer pageTimer;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
	try {
  		// tg is null when there is no parent, since a null cast succeeds, and also when the parent
  		// is not a tab group. Page fragments then cannot go back through it.
  		tg=(TabGroupActivity)getParent();
  	} catch (ClassCastException  e) {
  		tg = null;
	}
	
    Intent intent = getIntent();	
	Bundle extra = intent.getExtras();	
	quitButtonIsHidden = false;
	
	if (extra != null) {
		int iTutorial = extra.getInt("iTutorial", 0);		
		// Any positive iTutorial value switches to tutorial mode. The parent tab group is dropped,
		// and the fragments show the pass and inscrire buttons instead of quit.
		if(iTutorial>0){
			tg = null;
			quitButtonIsHidden = true;
		}		
	} 
	
	
    setContentView(R.layout.commentcamarchetabs);
    
    mAdapter = new CommentCaMarcheAdapter(getSupportFragmentManager());        
    mPager = (ViewPager)findViewById(R.id.pager);
    mPager.setAdapter(mAdapter);
    mIndicator = (TabPageIndicator)findViewById(R.id.indicator);    
    mIndicator.setViewPager(mPager);
    mIndicator.setOnPageChangeListener(this);
    
    topBar = (TopBar)findViewById(R.id.BonsPlans_topBar);
	titleBar = (TitleBar)findViewById(R.id.BonsPlans_titleBar);
	
	String missionTitle = TMP_LocalisationManager.getInstance().getText(237);	
	topBar.getTitleView().setText(missionTitle);
	
	
	// The title starts at page 1 of PAGE_COUNT. A NullPointerException here is swallowed and
	// leaves the title unset.
	try{		
		  titleBar.setTitle(TMP_LocalisationManager.getInstance().getFormattedText(343, new Object[]{1, PAGE_COUNT}));
	  } catch (NullPointerException e){
	  } 
	
	
	pageTimer = new Timer();
	// The first change fires ten seconds after creation, then every ten seconds.
	pageTimer.scheduleAtFixedRate(new ChangePage(), 10000, 10000);
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further page changes from being posted once the activity is destroyed.
		pageTimer.cancel();
	}

	class CommentCaMarcheAdapter extends FragmentPagerAdapter {
		 
		public int currentPos=0;
		
		public CommentCaMarcheAdapter(FragmentManager fm) {
		super(fm);
		}
	 
		@Override
		public Fragment getItem(int position) {
			// Maps positions 0, 1 and 2 to the first three steps; every other position gets step
			// 4.
			return position==0? CommentCaMarcheEtape1.newInstance(): position==1? CommentCaMarcheEtape2.newInstance(): position==2? CommentCaMarcheEtape3.newInstance(): CommentCaMarcheEtape4.newInstance();
		}
	 
		public void setCount(int count)
		{
			if(count>0 && count< getCount())
			{
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
		return PAGE_COUNT;
		}
	 
		@Override
		public CharSequence getPageTitle(int position) {
		// An empty title for every page, so the tab indicator shows no text labels.
		return "";
		}
	 
		}

	 public void onPageScrollStateChanged(int arg0) {
	 }


	 public void onPageScrolled(int arg0, float arg1, int arg2) {
	 }


	 /**
	  * Called alike for changes from the timer, from a swipe and from NextOne. Replacing the Timer
	  * makes the next automatic change come ten seconds after the latest selection.
	  */
	 public void onPageSelected(int pos) {
			
		 mAdapter.currentPos=pos;
		 
		 titleBar.setTitle(TMP_LocalisationManager.getInstance().getFormattedText(343, new Object[]{pos+1, PAGE_COUNT}));
		 
		 pageTimer.cancel();
		 pageTimer = new Timer();
		 pageTimer.scheduleAtFixedRate(new ChangePage(), 10000, 10000);
	 }

	 
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.i("onFocusChange", "page : "+v);
		
	}

	 
	 /**
	  * On the last page (currentPos 3, nextPos 4) this leaves the carousel through LoadTabBar(0)
	  * instead of wrapping as the timer does.
	  */
	 public void NextOne(){
		 
		 int nextPos = mAdapter.currentPos+1;		 
		 if(nextPos<PAGE_COUNT)mPager.setCurrentItem(nextPos, true);
		 else LoadTabBar(0);
		 
		 mAdapter.currentPos=nextPos;
	 }
	 
	 class ChangePage extends TimerTask{

	    public void run() {
	    	 // Timer callbacks run on the Timer's own thread, so the pager is moved on the UI
	    	 // thread.
	    	 runOnUiThread(new Runnable() {
	    	     public void run() {
	    	    	 
	    	  		int nextPos = mAdapter.currentPos+1;		
		   		 
			   		 if(nextPos<PAGE_COUNT)mPager.setCurrentItem(nextPos, true);
			   		 else mPager.setCurrentItem(0, true);
			   		 
			    	  // Keeps the position in 0..3: from page 3, nextPos 4 shows page 0 and stores
			    	  // 4 % 4 = 0.
			    	  mAdapter.currentPos=nextPos%PAGE_COUNT;
			   		 
	    	     }
	    	 }
	    	 );
	    }
	 }
	 
     /**
      * Starts MainTMP_Activity with the chosen tab id and finishes this activity, so the tutorial
      * does not stay behind it.
      */
     public void LoadTabBar(int tabId){
	 	  Intent myIntent = new Intent(this, MainTMP_Activity.class);			 
		 	  myIntent.putExtra("tabId", tabId);
		 	  startActivityForResult(myIntent, 0);
		 	  finish();
		 
	 }
    
}
