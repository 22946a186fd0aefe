package com.lornevio.tellmeplus.ar.dataClass;

import com.lornevio.tellmeplus.ar.views.ARMarkerView;
import com.lornevio.tellmeplus.dataClass.TMP_Data;
import com.lornevio.tellmeplus.utils.Coordinates;

/**
 * Marker for the AR. Contain the different kind of data. It also contain the view and its position.
 * 
 */
public class ARMarker {

	public int type;
	public double azimuth;

	// Distance and position :
	public Coordinates coordinates;
	/**
	 * Starts at Integer.MAX_VALUE, so until a real distance is set this marker compares as farther
	 * than any measured one.
	 */
	public int distance = Integer.MAX_VALUE;
	public int previousDistance;
	public int currentLeftMargin;
	public int currentTopMargin;
	public boolean isVisible;

	// Associated View and content :
	public ARMarkerView markerView;
	public TMP_Data data;
}
