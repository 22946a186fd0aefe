/*
 * Static helpers that scale a bitmap keeping its aspect ratio, encode it as JPEG or PNG bytes,
 * write it to a PNG file, and decode an image file with growing downsampling after out-of-memory
 * errors. The scaling and encoding wrappers each delegate to rescaleBitmap or bitmapToByteArray,
 * and no state is kept between calls.
 */
package com.lornevio.adlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/// <summary>
/// This class contains multiple tools to handle bitmaps.
/// </summary>
public class ADBitmapUtils 
{
	/**
	 * Neither mode crops pixels: each only picks the larger or the smaller axis ratio, and the
	 * output keeps the source aspect ratio.
	 */
	public enum RescaleMode {
		/// Rescaled so the image covers the destination size (cropped out border will appear).
		CROP_INSIDE,
		
		/// Rescaled so the image fits into the destination size (empty border will appear).
		CROP_CENTER
	}
	
	public static final int MAX_DOWNSAMPLE = 32;
	
	private static final String TAG = "ADBitmapUtils";
	
	protected ADBitmapUtils() 
	{	// Static utility class
	}
	
	
	public static Bitmap rescaleBitmapCropCenter(Bitmap pOriginalBitmap, int pWidth, int pHeight)
	{
		Bitmap bitmap = rescaleBitmap(pOriginalBitmap, pWidth, pHeight, RescaleMode.CROP_CENTER);
		return bitmap;
	}
	
	public static Bitmap rescaleBitmapCropInside(Bitmap pOriginalBitmap, int pWidth, int pHeight)
	{
		Bitmap bitmap = rescaleBitmap(pOriginalBitmap, pWidth, pHeight, RescaleMode.CROP_INSIDE);
		return bitmap;
	}
	
	/**
	 * Both axes use one ratio. For a 400x200 bitmap and a 100x100 box, ratioWidth is 0.25 and
	 * ratioHeight 0.5, so CROP_INSIDE gives 200x100 and CROP_CENTER gives 100x50; the int cast
	 * truncates any fractional size.
	 */
	public static Bitmap rescaleBitmap(Bitmap pOriginalBitmap, int pWidth, int pHeight, RescaleMode pMode)
	{
		float ratio = 1;
		
		// Calculate new size
		float originalWidth = pOriginalBitmap.getWidth();
		float originalHeight = pOriginalBitmap.getHeight();
		float ratioWidth = pWidth / originalWidth;
		float ratioHeight = pHeight / originalHeight;
		
		switch(pMode)
		{
		case CROP_INSIDE:
			ratio = Math.max(ratioWidth, ratioHeight);
			break;
			
		case CROP_CENTER:
		default:
			ratio = Math.min(ratioWidth, ratioHeight);
			break;
		}
		
		// Scale
		int newWidth = (int) (originalWidth * ratio);
		int newHeight = (int) (originalHeight * ratio);
		Bitmap rescaledBitmap = resizeBitmap(pOriginalBitmap, newWidth, newHeight);

		return rescaledBitmap;
	}
	

	public static Bitmap resizeBitmap(Bitmap pOriginalBitmap, int pWidth, int pHeight)
	{
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(pOriginalBitmap, pWidth, pHeight, true);
		return resizedBitmap;
	}

	public static byte[] bitmapToJpegByteArray(Bitmap pBitmap, int pQuality)
	{
		byte[] imageAsBytes = bitmapToByteArray(pBitmap, Bitmap.CompressFormat.JPEG, pQuality);
		return imageAsBytes;
	}

	public static byte[] bitmapToPngByteArray(Bitmap pBitmap)
	{
		// PNG is lossless and ignores the quality argument, so 0 is passed.
		byte[] imageAsBytes = bitmapToByteArray(pBitmap, Bitmap.CompressFormat.PNG, 0);
		return imageAsBytes;
	}
	
	public static byte[] bitmapToByteArray(Bitmap pBitmap, Bitmap.CompressFormat pFormat, int pQuality) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pBitmap.compress(pFormat, pQuality, baos);
		byte[] imageAsBytes = baos.toByteArray();
		
		return imageAsBytes;
	}
	
	
	public static boolean saveImage(Bitmap pBitmap, String pPath, String filename)
	{
		// Becomes false only when an exception is thrown, for instance when the file cannot be
		// opened for writing.
		boolean success = true;

		try
		{ 
			File file = new File(pPath, filename);
			FileOutputStream out = new FileOutputStream(file); 
			try
			{
				// Always PNG at full quality, whatever extension filename has.
				pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}
			finally
			{
				// In finally so the file is released even if compress or flush throws.
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			success = false;
		}

		return success;
	}
	
	/**
	 * Do a decodeFile with possible automatic downsampling (to avoid OutOfMemoryError).
	 * return null if an error occured.
	 */
	public static Bitmap loadImage(String pPath)
	{
		Bitmap bitmap = null;
		
		// Try to load image (progressive downsampling to avoid OOM)
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Each OutOfMemoryError doubles this; a value of 4 decodes a quarter of the width and
		// height.
		opt.inSampleSize = 1;

		do
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(pPath, opt);
				
				// Null means the file could not be decoded at all, so no smaller size is tried.
				if(bitmap == null)
				{  
					Log.w(TAG, String.format("Cann't open image %s", pPath));
					return null;
				}
				else
				{
					break;
				}
			}
			catch (OutOfMemoryError ex)
			{
				 Log.w(TAG, String.format("Cann't open image %s with downsample %d", pPath, opt.inSampleSize));
				 
				// Sizes tried are 1, 2, 4, 8, 16 and 32; a failure at 32 ends the loop and the
				// method returns null.
				if (opt.inSampleSize < MAX_DOWNSAMPLE)
				{
					opt.inSampleSize *= 2;
				}
				else
				{
					Log.e(TAG, String.format("Downsample limit reached, cannot open image %s", pPath));
					bitmap = null;
					break;
				}
			}
		}
		while (bitmap == null);
		
		return bitmap;
	}
}
