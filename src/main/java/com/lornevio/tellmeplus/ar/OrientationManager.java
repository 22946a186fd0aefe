/*
 * Turns accelerometer and magnetometer readings into a smoothed compass azimuth in whole degrees,
 * within -180..179. Between startUpdating and stopUpdating, each sensor event stores the latest
 * vector for its sensor and then recomputes the azimuth from both stored vectors. The value
 * therefore only starts changing once both sensors have given usable readings. Each result is
 * remapped when the device is held sideways, averaged over the last five values, stored in
 * mAzimuth and passed to the optional listener.
 */
package com.lornevio.tellmeplus.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lornevio.adlibrary.ADMaths;

import java.util.LinkedList;
import java.util.Queue;

public class OrientationManager implements SensorEventListener {
	
	public interface OrientationManagerListener {
		void onAzimuthUpdate(OrientationManager orientationManager, int azimuth);
	}
	
	private final float[] mMagneticSensorValues = new float[3];
	private final float[] mAccelerationSensorValues = new float[3];
	private final float[] mRotationMatrix = new float[9];
	private final float[] mInclinaisonMatrix = new float[9];
	private final float[] mOrientationValues = new float[3];
	private int mAzimuth = 0;
	/**
	 * Holds at most five recent remapped azimuths, and m_azimuthSum is always their sum, so any
	 * change to one must be matched in the other.
	 */
	private Queue<Integer> m_lastAzimuths = new LinkedList<Integer>();
	private int m_azimuthSum = 0;
	
	SensorManager mSensorManager;
	Sensor mMagneticSensor;
	Sensor mAccelerationSensor;

	private OrientationManagerListener mOrientationManagerListener = null;

	public OrientationManager(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mAccelerationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void startUpdating() {
		mSensorManager.registerListener(this, mMagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mAccelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void stopUpdating() {
		mSensorManager.unregisterListener(this, mMagneticSensor);
		mSensorManager.unregisterListener(this, mAccelerationSensor);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from any other sensor store nothing, but they still trigger a recomputation.
		if(event.sensor == mAccelerationSensor) 
			for(int i = 0; i < 3; i++) mAccelerationSensorValues[i] = event.values[i];
		else if(event.sensor == mMagneticSensor)
			for(int i = 0; i < 3; i++) mMagneticSensorValues[i] = event.values[i];
		updateAzimuth();
	}
	
	private void updateAzimuth() {
		// Returns false when the stored vectors cannot give a rotation, for example while either
		// one is still all zeros, and in that case no value is updated.
		boolean getRotationMatrixResult = SensorManager.getRotationMatrix(mRotationMatrix, mInclinaisonMatrix, mAccelerationSensorValues, mMagneticSensorValues);
		if(getRotationMatrixResult) {
			SensorManager.getOrientation(mRotationMatrix, mOrientationValues);
			// radians -> degrés
			float azimuth = mOrientationValues[0] * ADMaths.RAD2DEG_f;
			float pitch = mOrientationValues[1] * ADMaths.RAD2DEG_f;
			float roll = mOrientationValues[2] * ADMaths.RAD2DEG_f;
			int azimuth_remaped;
			// When the device is held sideways (pitch within ±25° and roll beyond ±45°), the
			// azimuth is shifted by 90°, with the sign taken from the roll. For example, azimuth
			// 10 with roll -60 gives (10+270)%360-180 = 100; with roll 60 it gives (10+450)%360-180
			// = -80.
			if(pitch > -25 && pitch < 25 && (roll < -45 || roll > 45)) {
				if(roll < 0)
					azimuth_remaped = (int)(((azimuth + 180 + 90) % 360) - 180);
				else
					azimuth_remaped = (int)(((azimuth + 180 + 270) % 360) - 180);
			} else
				azimuth_remaped = (int)azimuth;
			// Running sum over the last five values. Each value is taken within 180 degrees of the
			// average, so readings on both sides of -180/180 average near 180, not 0; the average
			// uses integer division, so it truncates toward zero, and is brought back to -180..179.
			if(!m_lastAzimuths.isEmpty())
				azimuth_remaped += 360 * Math.round((m_azimuthSum / (float)m_lastAzimuths.size() - azimuth_remaped) / 360);
			m_azimuthSum += azimuth_remaped;
			m_lastAzimuths.offer(azimuth_remaped);
			// Drops the oldest value once a sixth arrives, so the average covers the last five
			// updates.
			if(m_lastAzimuths.size() > 5) {
				Integer removed_value = m_lastAzimuths.remove();
				m_azimuthSum -= (int)removed_value;
			}
			// Example: five stored values summing to 925 give 925 / 5 = 185, then (185 % 360 +
			// 540) % 360 - 180 = -175.
			mAzimuth = ((m_azimuthSum / m_lastAzimuths.size()) % 360 + 540) % 360 - 180;
			if(mOrientationManagerListener != null) {
				mOrientationManagerListener.onAzimuthUpdate(this, mAzimuth);
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Returns the last smoothed value as a float; it stays 0 until the first successful update.
	 */
	public float getAzimuth() {
		return mAzimuth;
	}
	
	/**
	 * Only one listener is kept, and passing null stops the callbacks.
	 */
	public void setOnOrientationManagerListener(OrientationManagerListener orientationManagerListener) {
		mOrientationManagerListener = orientationManagerListener;
	}
}
