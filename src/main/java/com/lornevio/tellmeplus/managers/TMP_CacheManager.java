/*
 * Caches images on external storage under the MD5 hex of their relative URL. The typed getters
 * take a URL from a data object and pass it to getBitmapFromUrl. getBitmapFromUrl first decodes
 * the cached file downscaled to the target size. On a miss, the cacheContext value decides the
 * next step: return the default image (optionally queueing an asynchronous download), or download
 * now from TMP_WEB_BASE plus the URL and save the result. Callers get the default image whenever a
 * download yields nothing.
 */
package com.lornevio.tellmeplus.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.tellmeplus.FlushedInputStream;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.TellMePlusApplication;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_Card;
import com.lornevio.tellmeplus.dataClass.TMP_CoverflowItem;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.dataClass.TMP_Profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TMP_CacheManager {
	/**
	 * Overridable through the "tellmeplus.web" system property; every relative image URL is
	 * appended to this base.
	 */
	public static final String TMP_WEB_BASE = System.getProperty("tellmeplus.web", "http://www.service.example/WEB/");
	public static final String RESIZE_SCRIPT_BASE = "http://shop.service.example/p-img.php?u=";
	/**
	 * Created eagerly when the class loads, so the cache directory is made on first use of the
	 * class.
	 */
	private static TMP_CacheManager instance = new TMP_CacheManager();
	private String cacheImagePath;
	private int target_width;
	private int target_height;
	
	/**
	 * Chooses what getBitmapFromUrl does on a cache miss: default image only, synchronous
	 * download, or default image plus a queued asynchronous download.
	 */
	public enum cacheContext {
		CONTEXT_DEFAULT_IMAGE_IF_NOTINCACHE(0),
		CONTEXT_DOWNLOAD_IF_NOT_IN_CACHE(1),
		CONTEXT_FORCE_ASYNCHRONE_DOWNLOAD_IF_NOT_IN_CACHE(2);
		
		private int value;
		cacheContext(int value) {
			
			this.value = value;
		}
		
		public int getValue() {
			
			return this.value;
		}
	}
	
	protected TMP_CacheManager() {
		
		cacheImagePath = Environment.getExternalStorageDirectory().toString() + "/tellmeplus/";
		
		File f = new File(cacheImagePath);
		// The mkdirs() result is ignored; cached files sit directly in this folder, named by hash.
		f.mkdirs();
		
		// Every cached image is decoded to fit within 640x480.
		this.UseTargetDimensions(true, 640, 480);
		
	}
	
	public static TMP_CacheManager getInstance() {
		return instance;
	}
	
	/**
	 * Produces 32 lowercase hex digits from the 16 digest bytes, using the platform default
	 * charset for the input; returns "" if MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
	         MessageDigest digest = MessageDigest.getInstance("MD5");
	         digest.update(s.getBytes());
	         byte messageDigest[] = digest.digest();
	 
	         StringBuffer hexString = new StringBuffer();
	         for (int i=0; i<messageDigest.length; i++)
	             hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	         return hexString.toString();
	 
	} catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * bUse is ignored; the dimensions are always stored and used by every later decode.
	 */
	public void UseTargetDimensions(boolean bUse, int width, int height)
	{
		target_width = width;
		target_height = height;
	}
	
	/**
	 * Two decode passes: the first reads only the size, the second decodes subsampled; e.g.
	 * 2000x1500 against 640x480 gives ratios ceil(3.125)=4 on both axes, so inSampleSize is 4. If
	 * the file does not exist, the second decode returns null, which callers treat as a cache
	 * miss.
	 */
	public Bitmap ShrinkBitmap(String file, int width, int height)
	{
	  BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	  // First pass only reads the image size
	  bmpFactoryOptions.inJustDecodeBounds = true;
	  BitmapFactory.decodeFile(file, bmpFactoryOptions);

	  int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
	  int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

	  if (heightRatio > 1 || widthRatio > 1)
	  {
	     if (heightRatio > widthRatio)
	     {
	        bmpFactoryOptions.inSampleSize = heightRatio;
	     } else {
	        bmpFactoryOptions.inSampleSize = widthRatio;
	     }
	  }

	  bmpFactoryOptions.inJustDecodeBounds = false;
	  Bitmap bmp = BitmapFactory.decodeFile(file, bmpFactoryOptions);
	  return bmp;
	}
	
	public Bitmap getBitmapCardFromOffer(TMP_Offer offer) {
		// Uses the offer's card photo URL, not the main photo used by getBitmapFromOffer.
		String url = offer.getCphoto();
		Bitmap bitmap = getBitmapFromUrl(url);
		return bitmap;
	}
	
	public Bitmap getBitmapFromCapture(TMP_Capture capture) {
		TMP_Offer offer = capture.getOffer();
		Bitmap bitmap = getBitmapFromOffer(offer);
		return bitmap;
	}
	
	public Bitmap getBitmapFromCard(TMP_Card card) {
		String url = card.getPhoto();
		Bitmap bitmap = getBitmapFromUrl(url);
		return bitmap;
	}
	
	public Bitmap getBitmapFromFavoriteShop(TMP_FavoriteShop shop) {
		String url = shop.getLogo();
		Bitmap bitmap = getBitmapFromUrl(url);
		return bitmap;
	}
	
	public Bitmap getBitmapFromOffer(TMP_Offer offer) {
		String url = offer.getPhoto();
		Bitmap bitmap = getBitmapFromUrl(url);
		return bitmap;
	}
	
	public Bitmap getBitmapFromOffer(TMP_Offer offer, cacheContext cache_Context, int position) {
		String url = offer.getPhoto();
		Bitmap bitmap = getBitmapFromUrl(url, cache_Context, position);
		return bitmap;
	}
	
	private Bitmap getBitmapFromPath(String path) {
		
		Bitmap bitmap = null;
		try
		{
			bitmap = ShrinkBitmap(path, target_width, target_height);
			
		}
		catch (OutOfMemoryError  e)
		{
			// On OutOfMemoryError the small app icon is returned; being non-null, it counts as a
			// cache hit and no download follows.
			bitmap = BitmapFactory.decodeResource(TellMePlusApplication.getAppContext().getResources(), R.drawable.icon_small);
		}
		return bitmap;
	}
	
	public Bitmap getBitmapFromProfile(TMP_Profile profile) {
		String url = profile.getPhoto();
		Bitmap bitmap = getBitmapFromUrl(url);
		return bitmap;
	}
	
	public Bitmap getBitmapFromUrl(String url) {
		return getBitmapFromUrl(url, cacheContext.CONTEXT_DOWNLOAD_IF_NOT_IN_CACHE, 0);
	}
	
	public Bitmap getBitmapFromUrl(String url, cacheContext cache_Context, int position) {
		// The cache key depends only on the URL string, so two spellings of one address are cached
		// separately.
		String hashname = md5(url);
		
		String fullPath = cacheImagePath + hashname;
		
		Bitmap bitmap = getBitmapFromPath(fullPath);
		
		if(bitmap == null) {
			// Neither of these contexts downloads here; the asynchronous one queues the URL and
			// list position so the real image can arrive later, and both return the default image
			// at once.
			if(cache_Context == cacheContext.CONTEXT_DEFAULT_IMAGE_IF_NOTINCACHE || cache_Context == cacheContext.CONTEXT_FORCE_ASYNCHRONE_DOWNLOAD_IF_NOT_IN_CACHE) {
				if(cache_Context == cacheContext.CONTEXT_FORCE_ASYNCHRONE_DOWNLOAD_IF_NOT_IN_CACHE) {
					AsynchroneCoverflowManager acm = AsynchroneCoverflowManager.getInstance();
					TMP_CoverflowItem item = new TMP_CoverflowItem();
					item.url = url;
					item.position = position;
					item.bmpData = null;
					acm.addItem(item);
				}
				
				bitmap = getDefaultImageBitmap();
				return bitmap;
			}
			
			try {
				
				// Relative URLs are resolved against TMP_WEB_BASE before connecting.
				URL fullUrl = getFullUrl(url);
				
				Log.i("TMP_CacheManager", String.format("Load image from %s", fullUrl));
				HttpURLConnection httpUrlConnection = (HttpURLConnection) fullUrl.openConnection();

				InputStream  inputStream = httpUrlConnection.getInputStream();
				bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
				inputStream.close();
				httpUrlConnection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(bitmap == null) {
				// Failed or undecodable downloads are logged and replaced by the default image,
				// which is not saved, so the next call tries the download again.
				Log.e("TMP_CacheManager", String.format("Erreur lors du téléchargement depuis %s", url));
				bitmap = getDefaultImageBitmap();
			}
			else {
				// Saving under the hash name makes the next call for this URL a cache hit; a
				// failed save is only logged and the bitmap is still returned.
				if(!saveImage(hashname, bitmap))
					Log.e("TMP_CacheManager", String.format("Erreur lors de l'enregistrement de l'image téléchargée depuis %s", url));
			}
		}
		return bitmap;
	}
	
	private Bitmap getDefaultImageBitmap() {
		Bitmap defaultBitmap = BitmapFactory.decodeResource(TellMePlusApplication.getInstance().getResources(), R.drawable.default_image);
		return defaultBitmap;
	}
	
	/**
	 * Builds the URL the same way as getFullUrl: base plus relative path, or null if the result is
	 * malformed.
	 */
	public URL getFullUrlForOffer(String url) {
		
		String fullUrlString = TMP_WEB_BASE + url;
	    URL fullUrl = null;
	    
		try {
			fullUrl = new URL(fullUrlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return fullUrl;
	}
	
	public URL getFullUrl(String url) {
		
		String fullUrlString = TMP_WEB_BASE + url;
	    URL fullUrl = null;
	    
		try {
			fullUrl = new URL(fullUrlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return fullUrl;
	}
	
	/**
	 * Takes the relative URL used for caching, not the hash; the delete() result is ignored, so
	 * false is returned only when an exception is thrown.
	 */
	public boolean deleteCacheFile(String onlinename)
	{
		boolean bSuccess = true;
		
		try {
			Log.i("deleteCacheFile", "url : " + onlinename);
			String name = md5(onlinename);
			File file = new File(cacheImagePath, name);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			bSuccess = false;
		}
		
		return bSuccess;
	}
	
	/**
	 * name is expected to be the MD5 hash so that later lookups find the file.
	 */
	public boolean saveImage(String name, Bitmap bitmap) {
		
		return ADBitmapUtils.saveImage(bitmap, cacheImagePath, name);
	}
}
