/*
 * Groups the offers shown by one AR point; the TMP_Data photo and coordinates both come from the
 * first offer and are null while there are none.
 */
package com.lornevio.tellmeplus.ar.dataClass;

import com.lornevio.tellmeplus.dataClass.TMP_Data;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.utils.Coordinates;

import java.util.ArrayList;
import java.util.Collection;

public class TMP_AROffers extends TMP_Data {

	private ArrayList<TMP_Offer> mOffers;

	/**
	 * Empty offer constructor
	 */
	public TMP_AROffers() {
		super();
		mOffers = new ArrayList<TMP_Offer>();
	}

	/**
	 * Offers constructor
	 * 
	 * @param offers
	 */
	public TMP_AROffers(Collection<TMP_Offer> offers) {
		super();
		// Copies the collection into a new list owned by this object.
		mOffers = new ArrayList<TMP_Offer>(offers);
	}

	/**
	 * getter
	 */
	public ArrayList<TMP_Offer> getOffers() {
		// Returns the backing list itself, so callers share it.
		return mOffers;
	}

	// GETTERS
	/**
	 * Get the number of offers
	 */
	public int getSize() {
		return mOffers.size();
	}

	/**
	 * Get a given offer
	 */
	public TMP_Offer getOffer(int index) {
		TMP_Offer result = null;
		// An empty list gives null; otherwise an index outside 0..size-1 throws from
		// ArrayList.get.
		if (getSize() != 0) {
			result = mOffers.get(index);
		}
		return result;
	}

	/**
	 * Add an offer.
	 * 
	 * @param offer
	 */
	public void addOffer(TMP_Offer offer) {
		mOffers.add(offer);
	}

	@Override
	public String getPhoto() {
		TMP_Offer offer = getOffer(0);

		return (offer == null) ? null : offer.getPhoto();
	}

	@Override
	public Coordinates getCoordinates() {
		TMP_Offer offer = getOffer(0);

		Coordinates result = null;

		if (offer != null) {
			double latitude = offer.getLatitute();
			double longitude = offer.getLongitude();

			// Arguments go longitude first, then latitude, matching TMP_ARCaptures.
			result = new Coordinates(longitude, latitude);
		}

		return result;
	}
}
