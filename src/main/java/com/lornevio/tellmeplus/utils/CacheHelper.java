/*
 * Decides whether location-dependent data should be refreshed, using a force flag, the distance
 * moved since the last refresh and the time elapsed since then. needUpdate and updated both read
 * the current position from the TMP_MyProfile singleton, taking getCoordinatesTS when
 * isTimeAndSpaceTravel is true and getCoordinates otherwise. Callers check needUpdate, refresh,
 * then call updated so that the saved baseline moves to the new position and time.
 */
package com.lornevio.tellmeplus.utils;

import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;

import java.util.Date;

public class CacheHelper {
	
	public double distanceBetweenUpdate;
	public long timeBetweenUpdate;
	public boolean forceUpdate;
	public Coordinates lastUpdateCoordinates;
	public Date lastUpdateDate;
	
	public CacheHelper(){
		this.forceUpdate = false;
		// Thresholds are in meters and seconds; e.g. moving 600 m makes needUpdate true even if no
		// time has passed.
		this.distanceBetweenUpdate = 500;
		this.timeBetweenUpdate = 300;
		// The baseline starts at longitude 0, latitude 0, so the first distance check measures
		// from that point.
		this.lastUpdateCoordinates = new Coordinates();
		this.lastUpdateDate = new Date();
	}
	
	public boolean needUpdate(){
		if(forceUpdate) {
			return true;
		}
		TMP_MyProfile mp = TMP_MyProfile.getInstance();
		Coordinates currentUserCoords;
		if(mp.isTimeAndSpaceTravel()){
			currentUserCoords = mp.getCoordinatesTS();
		}
		else{
			currentUserCoords = mp.getCoordinates();
		}
		
		double distanceBetweenUserPosAndLastUpdatePos = this.lastUpdateCoordinates.distanceBetweenCoords(currentUserCoords);
		if(distanceBetweenUserPosAndLastUpdatePos >= distanceBetweenUpdate){
			return true;
		}
		Date currentTime = new Date();
		// Milliseconds become whole seconds by integer division: 299999 ms gives 299, below 300,
		// so no update yet.
		long timeBetweenNowAndLastUpdateTime = (currentTime.getTime() - this.lastUpdateDate.getTime())/1000;
		if (timeBetweenNowAndLastUpdateTime >= timeBetweenUpdate){
			return true;
		}
		
		return false;
	}
	
	public void updated(){
		this.forceUpdate = false;
		this.lastUpdateDate = new Date();
		TMP_MyProfile mp = TMP_MyProfile.getInstance();
		Coordinates currentUserCoords;
		if(mp.isTimeAndSpaceTravel()){
			currentUserCoords = mp.getCoordinatesTS();
		}
		else{
			currentUserCoords = mp.getCoordinates();
		}
		this.lastUpdateCoordinates = currentUserCoords;
	}
}
