package com.lornevio.tellmeplus;

import android.os.Bundle;

/**
 * This only calls the base onCreate and sets no layout of its own.
 */
public class MesAmisActivity extends TMPActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
}
