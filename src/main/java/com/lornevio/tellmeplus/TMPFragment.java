/*
 * Base fragment whose InitFragment must run before lm, the localisation singleton, is used.
 */
package com.lornevio.tellmeplus;

import android.support.v4.app.Fragment;

import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

public class TMPFragment extends Fragment{
	
	protected TMP_LocalisationManager lm; 

	public void InitFragment(){
		lm = TMP_LocalisationManager.getInstance();
	}

}
