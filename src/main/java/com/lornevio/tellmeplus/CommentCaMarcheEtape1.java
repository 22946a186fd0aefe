/*
 * First tutorial page fragment. It inflates its layout and fills four text views and a capture
 * button with localised text. It shows either a quit button or the pass and inscrire pair,
 * depending on CommentCaMarcheActivity.quitButtonIsHidden. Clicks are routed back to the hosting
 * CommentCaMarcheActivity, whose tab group, LoadTabBar or NextOne decides what happens next.
 */
package com.lornevio.tellmeplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public final class CommentCaMarcheEtape1 extends TMPFragment implements View.OnClickListener{

	/**
	 * Bundle key under which mContent is saved and restored.
	 */
	private static final String KEY_CONTENT = "CommentCaMarcheEtape1";

	public static CommentCaMarcheEtape1 newInstance() {
	CommentCaMarcheEtape1 fragment = new CommentCaMarcheEtape1();
	return fragment;
	}
	
	public TextView textView1;
	public TextView textView2;
	public TextView textView3;
	public TextView textView4;
	public ButtonWithImageOnTop btnCapture;
	
	
	public Button quitButton;
	public Button inscrireButton;
	public Button passButton; //passer &eacute;tape	
	private String mContent = "????";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// mContent is restored only when a saved state carries this key; otherwise the default
	// placeholder stays.
	if ((savedInstanceState != null)
	&& savedInstanceState.containsKey(KEY_CONTENT)) {
	mContent = savedInstanceState.getString(KEY_CONTENT);
	}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Views are looked up here, after onCreateView has returned the inflated layout.
		textView1 = (TextView)view.findViewById(R.id.textView1);
		textView1.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		textView1.setText(TMP_LocalisationManager.getInstance().getText(260).toUpperCase());
		
		textView2 = (TextView)view.findViewById(R.id.textView2);
		textView2.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		textView2.setText(TMP_LocalisationManager.getInstance().getText(336).toUpperCase());
		
		textView3 = (TextView)view.findViewById(R.id.textView3);
		textView3.setText(TMP_LocalisationManager.getInstance().getText(222));
		
		textView4 = (TextView)view.findViewById(R.id.textView4);
		textView4.setText(TMP_LocalisationManager.getInstance().getText(337));
		
		btnCapture = (ButtonWithImageOnTop)view.findViewById(R.id.BonsPlans_btncapture);				
		btnCapture.SetBackGroundImageFromResources(R.drawable.bt_capture);		
		btnCapture.setText(TMP_LocalisationManager.getInstance().getText(12));
			
		quitButton = (Button)view.findViewById(R.id.btnQuit);
		passButton = (Button)view.findViewById(R.id.btnPasser);
		inscrireButton = (Button)view.findViewById(R.id.btnInscrire);
		
		// The static flag is read each time the view is built, so it reflects the most recent
		// CommentCaMarcheActivity.onCreate.
		if(CommentCaMarcheActivity.quitButtonIsHidden){
			quitButton.setVisibility(View.GONE);
			
			passButton.setOnClickListener(this);
			passButton.setText(TMP_LocalisationManager.getInstance().getText(294).toUpperCase());
			
			inscrireButton.setOnClickListener(this);
			inscrireButton.setText(TMP_LocalisationManager.getInstance().getText(461).toUpperCase());
			
		}else{
			quitButton.setOnClickListener(this);
			quitButton.setText(TMP_LocalisationManager.getInstance().getText(296).toUpperCase());
			
			passButton.setVisibility(View.GONE);
			inscrireButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	View v
	=getActivity().getLayoutInflater().inflate(R.layout.commentcamarche1, null);
	return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putString(KEY_CONTENT, mContent);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity against the fields set in onViewCreated; clicks on
		// other views do nothing.
		if(v == quitButton){
			
			try{
				CommentCaMarcheActivity fa = ((CommentCaMarcheActivity)getActivity());	
				// Any exception is swallowed, including the one from a null tg when the activity
				// was opened outside a tab group or in tutorial mode. The quit button then does
				// nothing.
				fa.tg.GoBack();
				
			}catch(Exception e){
				
			}
			
			
		}
		else if(v == passButton){
			CommentCaMarcheActivity fa = ((CommentCaMarcheActivity)getActivity());
			fa.LoadTabBar(0);
		}	
		
		else if(v == inscrireButton){
			CommentCaMarcheActivity fa = ((CommentCaMarcheActivity)getActivity());
			// Unlike the other pages, this page's inscrire button moves the carousel to the next
			// page instead of opening a tab.
			fa.NextOne();
		}
	}


}
