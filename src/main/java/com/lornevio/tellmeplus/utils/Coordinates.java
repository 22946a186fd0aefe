/*
 * Holds a longitude/latitude pair in degrees and offers spherical geometry on it: great-circle
 * distance in meters, conversion to a GeoPoint, and an in-place move along a bearing. The distance
 * methods leave the point unchanged, while moveBy overwrites both fields.
 */
package com.lornevio.tellmeplus.utils;

import com.lornevio.adlibrary.ADMaths;
import com.google.android.maps.GeoPoint;

public class Coordinates {

	private static final double earthRadius = 6371000;

	public double longitude; // x
	public double latitude; // y

	public Coordinates() {
		this(0, 0);
	}

	/**
	 * Argument order is longitude first, then latitude.
	 */
	public Coordinates(double x, double y) {
		set(x, y);
	}

	public Coordinates(Coordinates coords) {
		this(coords.longitude, coords.latitude);
	}

	public void set(double x, double y) {
		this.longitude = x;
		this.latitude = y;
	}

	public boolean equals(Coordinates coords) {
		return equals(coords.longitude, coords.latitude);
	}

	public boolean equals(double x, double y) {
		// Exact double comparison, with no tolerance.
		return this.longitude == x && this.latitude == y;
	}
	
	public double distanceBetweenCoords(Coordinates coords) {
		return distanceBetweenCoords(coords.longitude, coords.latitude);
	}
	
	/**
	 * Spherical law of cosines on the earthRadius sphere, so the result is in meters; two
	 * identical points give acos(1), which is 0.
	 */
	public double distanceBetweenCoords(double x, double y) {
		double lat1, lat2, long1, long2;
	    lat1 = Math.toRadians(latitude);
	    lat2 = Math.toRadians(y);
	    long1 = Math.toRadians(longitude);
	    long2 = Math.toRadians(x);
	    return earthRadius * (Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1)));
	}
	
	public GeoPoint toGeoPoint() {
		// GeoPoint takes integer microdegrees; the cast truncates toward zero, e.g. 1.5 degrees
		// becomes 1500000.
		int latidude = (int)(this.latitude * 1E6);
		int longitude = (int)(this.longitude * 1E6);
		GeoPoint geoPoint = new GeoPoint(latidude, longitude);
		return geoPoint;
	}
	
	/**
	 * Distance is given in meters and converted to km, and the bearing is given in degrees.
	 */
	public void moveBy(double movementInMeters, double movementBearing){
		double distanceKm = movementInMeters / 1000;
		double bearingDeg = movementBearing;
		double slt = this.latitude;
		double slg = this.longitude;
		// Past this distance, the bearing is reversed and the remaining distance is taken from the
		// constant below; e.g. a bearing of 90 becomes 270.
		if(distanceKm > 20001.6001280106){
			bearingDeg -= 180;
			if(bearingDeg < 0) {
				bearingDeg += 360;
			}				
			distanceKm = 40003.2002560212  - distanceKm;			
		}
		// Bearings above 180 are mapped to negative values (270 becomes -90), and that sign later
		// sets the direction of the longitude change.
		if (bearingDeg > 180) {
			bearingDeg -= 360;
		}

		double brtc = bearingDeg*(Math.PI/180);
		double dltc = distanceKm*0.008999279999999839*(Math.PI/180);
		double slat = slt*(Math.PI/180);
		slg = slg*(Math.PI/180);
		double coslat = (90 - slt)*(Math.PI/180);

		double a = ADMaths.ahaversin(ADMaths.haversin(brtc)/((ADMaths.sec(slat))*(ADMaths.csc(dltc)))+ADMaths.haversin((dltc-coslat)));
		double b = ((Math.PI/2) - a) - slat;
		double d = Math.cos(slat) * Math.cos((Math.PI/2)-a);
		double c=0;
		// d is zero when cos(slat) or sin(a) is zero; the guard avoids dividing by zero and leaves
		// the longitude unchanged.
		if(d!=0){
			c = ADMaths.ahaversin((ADMaths.haversin(dltc) - ADMaths.haversin(b)) / d);
		}

		if (brtc < 0) {
			c = -c;
		}
		
		slg += c;
		// Wraps the longitude back into [-π, π]; e.g. 3.2 rad becomes about -3.08 rad.
		if (slg < -Math.PI) {
			slg += 2*Math.PI;
		}
		else if (slg > Math.PI) {
			slg -= 2*Math.PI;
		}
		
		// a is the angle measured from the pole, so the new latitude is 90° minus a, in degrees.
		this.latitude = (180/Math.PI)*((Math.PI/2)-a);
		this.longitude = (180/Math.PI)*slg;
	}	
}
