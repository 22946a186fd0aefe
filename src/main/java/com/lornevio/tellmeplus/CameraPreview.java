package com.lornevio.tellmeplus;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview surface for a camera owned by the screen, which also releases it. The camera may be
 * null when it could not be opened; then nothing is previewed.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;
	
	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback)
	{
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;
		getHolder().addCallback(this);
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
	}
	
	/**
	 * (Re)starts the portrait preview with the frame callback, then asks for a first autofocus.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mCamera == null)
			return;
		
		mCamera.stopPreview();
		try
		{
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		}
		catch (IOException e)
		{
			Log.e("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}
	
	/**
	 * The screen that owns the camera releases it.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
