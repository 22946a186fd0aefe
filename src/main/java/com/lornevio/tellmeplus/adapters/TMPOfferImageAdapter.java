/*
 * Supplies cover-flow bitmaps for offers, taken either from the shared offer list of
 * TMP_WebService_Manager or, in filtered mode, from a list handed in by the hosting
 * BonsPlansCoverflowActivity. getCount and createBitmap both read from the source chosen by
 * bFilteredMode, so a position means the same offer in both. Each bitmap is loaded through the
 * TMP_CacheManager singleton and kept in bitmapMap by position behind a weak reference.
 * replaceBitmap overwrites that entry when a newer image for the position arrives.
 */
package com.lornevio.tellmeplus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.lornevio.tellmeplus.BonsPlansCoverflowActivity;
import com.lornevio.tellmeplus.dataClass.TMP_CoverflowItem;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.managers.TMP_CacheManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

public class TMPOfferImageAdapter extends AbstractCoverFlowImageAdapter {
	private static final int DEFAULT_LIST_SIZE = 100;

	/**
	 * Static, so every instance of the adapter shares it; setResources clears and refills it.
	 */
	private static final List<Integer> OFFER_IDS = new ArrayList<Integer>(DEFAULT_LIST_SIZE);
	private final SparseArray<WeakReference<Bitmap>> bitmapMap = new SparseArray<WeakReference<Bitmap>>();
	private ArrayList<TMP_Offer> filtredSearchOffers;
	public Boolean bFilteredMode = false;

	public TMPOfferImageAdapter(Context context) {
		try {
			// The cast throws when the context is not a BonsPlansCoverflowActivity. The catch
			// prints the exception and the adapter stays in unfiltered mode.
			BonsPlansCoverflowActivity coverflowActivity = (BonsPlansCoverflowActivity) context;
			if (coverflowActivity.bFilteredSearch == true) {
				SetFilteredOffers(coverflowActivity.filtredSearchOffers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list is stored by reference, and nothing in this class sets bFilteredMode back to false.
	 */
	public void SetFilteredOffers(ArrayList<TMP_Offer> filteredoffers) {
		filtredSearchOffers = filteredoffers;
		bFilteredMode = true;
	}

	public final synchronized void setResources(final int[] resourceIds) {
		OFFER_IDS.clear();
		// Fills OFFER_IDS with 0..n-1 for the n offers the web-service manager currently holds;
		// the resourceIds argument plays no part in the result.
		for (int i = 0; i < TMP_WebService_Manager.getInstance().offers.size(); i++) {
			OFFER_IDS.add(i);
		}
		notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {

		int count;

		if (!bFilteredMode) {
			count = TMP_WebService_Manager.getInstance().offers.size();
		} else {
			count = filtredSearchOffers.size();
		}

		return count;
	}

	public void replaceBitmap(TMP_CoverflowItem item) {

		bitmapMap.put(item.position, new WeakReference<Bitmap>(item.bmpData));
	}

	@Override
	protected Bitmap createBitmap(final int position) {

		Bitmap bitmap = null;
		TMP_Offer offer;

		// An index outside the chosen list, or a null filtered list, ends in the catch and returns
		// a null bitmap.
		try {
			if (!bFilteredMode) {
				offer = TMP_WebService_Manager.getInstance().offers.get(position);
			} else {
				offer = filtredSearchOffers.get(position);
			}

		} catch (Exception e) {
			return bitmap;
		}

		TMP_CacheManager cm = TMP_CacheManager.getInstance();
		// The cache manager is a shared singleton, so its target size is set to 200x150 only for
		// this fetch. It is set back with false, 640, 640 on both the normal path and the
		// out-of-memory path.
		cm.UseTargetDimensions(true, 200, 150);

		bitmap = null;
		try {
			bitmap = cm.getBitmapFromOffer(offer, TMP_CacheManager.cacheContext.CONTEXT_DEFAULT_IMAGE_IF_NOTINCACHE, position);

			bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
			cm.UseTargetDimensions(false, 640, 640);
		} catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			cm.UseTargetDimensions(false, 640, 640);
			// The entry for this position is replaced by an empty reference after the failure.
			bitmapMap.put(position, new WeakReference<Bitmap>(null));
			bitmap = null;
		}

		return bitmap;
	}
}
