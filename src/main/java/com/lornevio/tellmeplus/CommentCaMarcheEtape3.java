/*
 * Third tutorial page fragment, built like the second: a localised title and body, a font on the
 * title, and a button set chosen by CommentCaMarcheActivity.quitButtonIsHidden. Clicks are
 * forwarded to the tab group's GoBack or to the activity's LoadTabBar.
 */
package com.lornevio.tellmeplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lornevio.tellmeplus.managers.TMP_FontManager;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public final class CommentCaMarcheEtape3 extends TMPFragment implements View.OnClickListener{

	/**
	 * Key used when saving mContent in onSaveInstanceState.
	 */
	private static final String KEY_CONTENT = "CommentCaMarcheEtape3";

	public static CommentCaMarcheEtape3 newInstance() {
	CommentCaMarcheEtape3 fragment = new CommentCaMarcheEtape3();
	return fragment;
	}

	public TextView textView1;
	public TextView textView3;
	
	public Button quitButton;
	public Button inscrireButton;
	public Button passButton; //passer &eacute;tape	
	private String mContent = "???";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		textView1 = (TextView)view.findViewById(R.id.textView1);
		textView1.setText(TMP_LocalisationManager.getInstance().getText(263).toUpperCase());
		textView1.setTypeface(TMP_FontManager.getInstance().getVagRounded());
		
		textView3 = (TextView)view.findViewById(R.id.textView3);
		textView3.setText(TMP_LocalisationManager.getInstance().getText(311));
		
		quitButton = (Button)view.findViewById(R.id.btnQuit);
		passButton = (Button)view.findViewById(R.id.btnPasser);
		inscrireButton = (Button)view.findViewById(R.id.btnInscrire);
		
		// Only one button set is clickable: listeners are attached just to the buttons left
		// visible.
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
	=getActivity().getLayoutInflater().inflate(R.layout.commentcamarche3, null);
	return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putString(KEY_CONTENT, mContent);
	}

	@Override
	public void onClick(View v) {
		// Identity checks against the fields bound in onViewCreated; other views are ignored.
		if(v == quitButton){
			try{
				
				CommentCaMarcheActivity fa = ((CommentCaMarcheActivity)getActivity());
				// Every exception is caught, so a null tg silently leaves the user on this page.
				fa.tg.GoBack();
				
			}catch(Exception e){
				
			}
			
		}
		
		else if(v == passButton){
			CommentCaMarcheActivity fa = ((CommentCaMarcheActivity)getActivity());
			// Leaves the tutorial for tab 0; LoadTabBar also finishes the activity.
			fa.LoadTabBar(0);
			
		}
		
		else if(v == inscrireButton){
			CommentCaMarcheActivity fa = ((CommentCaMarcheActivity)getActivity());
			// Tab 4 is opened directly; the pager does not move to another page.
			fa.LoadTabBar(4);
		}
		
	}

	
	
}
