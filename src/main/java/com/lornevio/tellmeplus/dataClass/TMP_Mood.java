/*
 * Builds, on first request, one shared list of moods, each pairing a label from the localisation
 * manager with a small drawable decoded into a bitmap. Callers pick a mood by its position in the
 * list, and the screens that show moods read the label and the bitmap from the same entry.
 */
package com.lornevio.tellmeplus.dataClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TellMePlusApplication;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

import java.util.ArrayList;

/**
 * The eight moods, indexed by the profile filter. getMoods always returns the same list, so a
 * name changed in it (the custom mood 7) stays changed.
 */
public class TMP_Mood {
	
	/**
	 * Stays null until the first getMoods call and then holds the same list for the life of the
	 * class.
	 */
	private static ArrayList<TMP_Mood> moods = null;
	
	public String name;
	public Bitmap small_image;
	public int small_image_resid;
	
	private TMP_Mood(String name, int small_image_resid)
	{
		this.name = name;
		this.small_image_resid = small_image_resid;
		// The bitmap is decoded here, on construction, so the application context must already be
		// set when getMoods first runs.
		this.small_image = BitmapFactory.decodeResource(TellMePlusApplication.getAppContext().getResources(), small_image_resid);
	}
	
	public static ArrayList<TMP_Mood> getMoods()
	{
		// Labels and bitmaps are fetched only on this first call. Positions 0 to 7 follow the
		// order filter0 to filter7, which is the index callers use.
		if (moods == null)
		{
			TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
			moods = new ArrayList<TMP_Mood>();
			moods.add(new TMP_Mood(lm.LANGTODO("Je veux tout"), R.drawable.filter0_small));
			moods.add(new TMP_Mood(lm.LANGTODO("Je m'ennuie"), R.drawable.filter1_small));
			moods.add(new TMP_Mood(lm.LANGTODO("J'ai faim"), R.drawable.filter2_small));
			moods.add(new TMP_Mood(lm.LANGTODO("Mode"), R.drawable.filter3_small));
			moods.add(new TMP_Mood(lm.LANGTODO("Moi"), R.drawable.filter4_small));
			moods.add(new TMP_Mood(lm.LANGTODO("Culture"), R.drawable.filter5_small));
			moods.add(new TMP_Mood(lm.LANGTODO("VIP"), R.drawable.filter6_small));
			moods.add(new TMP_Mood(lm.LANGTODO("MoodMe"), R.drawable.filter7_small));
		}
		return moods;
	}
}
