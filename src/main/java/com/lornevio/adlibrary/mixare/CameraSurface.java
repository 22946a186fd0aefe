package com.lornevio.adlibrary.mixare;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview behind the AR screen. It opens its own camera when its surface is created and
 * releases it when the surface is destroyed, for example when the view is removed.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera mCamera;
	
	public CameraSurface(Context context)
	{
		super(context);
		getHolder().addCallback(this);
	}
	
	public void setCameraDisplayOrientation(int degrees)
	{
		if (mCamera != null)
			mCamera.setDisplayOrientation(degrees);
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		mCamera = Camera.open();
		try
		{
			mCamera.setPreviewDisplay(holder);
		}
		catch (IOException e)
		{
			mCamera.release();
			mCamera = null;
		}
	}
	
	/**
	 * Starts the preview with the largest supported size that fits the surface.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mCamera == null)
			return;
		
		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size bestSize = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			if (size.width <= width && size.height <= height
					&& (bestSize == null || size.width * size.height > bestSize.width * bestSize.height))
				bestSize = size;
		}
		if (bestSize != null)
		{
			parameters.setPreviewSize(bestSize.width, bestSize.height);
			mCamera.setParameters(parameters);
		}
		mCamera.startPreview();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
