/*
 * Groups the captures shown by one AR point and exposes them through the TMP_Data photo and
 * coordinate accessors. Both overrides read only the first capture, taking the photo from its
 * offer and the position from the capture itself, and both return null while the list is empty.
 */
package com.lornevio.tellmeplus.ar.dataClass;

import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_Data;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.utils.Coordinates;

import java.util.ArrayList;
import java.util.Collection;

public class TMP_ARCaptures extends TMP_Data {

	/**
	 * Backing list; getCaptures hands it out directly, so changes made through that reference show
	 * up here.
	 */
	private ArrayList<TMP_Capture> mCaptures;

	/**
	 * Empty capture constructor
	 */
	public TMP_ARCaptures() {
		super();
		mCaptures = new ArrayList<TMP_Capture>();
	}

	/**
	 * Captures constructor
	 * 
	 * @param captures
	 */
	public TMP_ARCaptures(Collection<TMP_Capture> captures) {
		super();
		// Copies the given collection into a new list, so later changes to that collection do not
		// reach this object.
		mCaptures = new ArrayList<TMP_Capture>(captures);
	}

	/**
	 * getter
	 */
	public ArrayList<TMP_Capture> getCaptures() {
		return mCaptures;
	}

	// GETTERS
	/**
	 * Get the number of captures
	 */
	public int getSize() {
		return mCaptures.size();
	}

	/**
	 * Get a given capture
	 */
	public TMP_Capture getCapture(int index) {
		TMP_Capture result = null;
		// Only an empty list yields null; on a non-empty list an index outside 0..size-1 still
		// throws from ArrayList.get.
		if (getSize() != 0) {
			result = mCaptures.get(index);
		}
		return result;
	}

	/**
	 * Add a capture.
	 * 
	 * @param capture
	 */
	public void addCapture(TMP_Capture capture) {
		mCaptures.add(capture);
	}

	@Override
	public String getPhoto() {
		TMP_Capture capture = getCapture(0);

		String result = null;

		if (capture != null) {
			TMP_Offer offer = capture.getOffer();
			result = offer.getPhoto();
		}

		return result;
	}

	@Override
	public Coordinates getCoordinates() {
		TMP_Capture capture = getCapture(0);

		Coordinates result = null;

		if (capture != null) {
			double latitude = capture.getLatitude();
			double longitude = capture.getLongitude();

			// Longitude is passed first, then latitude, the same argument order used in
			// TMP_AROffers.
			result = new Coordinates(longitude, latitude);
		}

		return result;
	}
}
