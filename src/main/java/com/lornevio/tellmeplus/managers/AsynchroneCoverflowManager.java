/*
 * Downloads coverflow images on one background thread and hands each one to the coverflow once it
 * is saved. addItem queues items, and Launch starts a DlThread that walks the queue. For each item
 * the thread resolves its full URL through the cache manager, decodes the bitmap, stores it under
 * the MD5 of the item URL, then asks the coverflow adapter to swap in the image. bIsLaunched is
 * true while a run is in progress and blocks new items. StopAllDownloads ends a run after the
 * current item.
 */
package com.lornevio.tellmeplus.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lornevio.tellmeplus.adapters.TMPOfferImageAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_CoverflowItem;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pl.polidea.coverflow.CoverFlow;
import pl.polidea.coverflow.ReflectingImageAdapter;

/*
 * Manage asynchronous requests to get images for coverflow
 */

public class AsynchroneCoverflowManager {
	/**
	 * Single shared instance, built on the first getInstance call.
	 */
	private static AsynchroneCoverflowManager Instance = null;
	protected boolean bFilteredSearch;
	private CoverFlow coverflow;
	protected DlThread downloadThread;
	protected ArrayList<TMP_Offer> filtredSearchOffers;
	/**
	 * The thread iterates this queue without removing anything, so items stay queued after a run
	 * and a later Launch fetches them again.
	 */
	public Queue<TMP_CoverflowItem> queue = new ConcurrentLinkedQueue<TMP_CoverflowItem>();
	/**
	 * True from the start of run until its loop ends; addItem checks it.
	 */
	protected Boolean bIsLaunched = false;

	public void SetFilteredMode(ArrayList<TMP_Offer> list) {
		bFilteredSearch = true;
		filtredSearchOffers = list;
	}

	public void SetNormalMode() {
		bFilteredSearch = false;
	}

	protected AsynchroneCoverflowManager() {
	}

	public void StopAllDownloads() {
		if (downloadThread != null) {
			downloadThread.requestStop();
		}
	}

	public static AsynchroneCoverflowManager getInstance() {
		if (Instance == null) {
			Instance = new AsynchroneCoverflowManager();
		}
		return Instance;
	}

	public void Launch() {
		downloadThread = new DlThread();
		downloadThread.start();
	}

	/**
	 * While a run is in progress the item is dropped without notice rather than queued.
	 */
	public void addItem(final TMP_CoverflowItem item) {
		if (!bIsLaunched) {
			queue.add(item);
		}
	}

	class DlThread extends Thread {
		private volatile boolean stop = false;

		/**
		 * Only sets the flag, so a download already in progress still completes before the loop
		 * sees it.
		 */
		public synchronized void requestStop() {
			stop = true;
		}

		@Override
		public void run() {
			Log.i("AsynchroneCoverflowManager", "launch");
			bIsLaunched = true;
			// Clearing here means a requestStop made before this thread started running does not
			// end this run.
			stop = false;
			TMP_CacheManager cm = TMP_CacheManager.getInstance();
			Iterator<TMP_CoverflowItem> it = queue.iterator();
			while (it.hasNext()) {
				TMP_CoverflowItem item = it.next();
				URL url = cm.getFullUrl(item.url);
				// The cache key is the MD5 of the item's own url string, not of the resolved full
				// URL.
				String hashName = TMP_CacheManager.md5(item.url);
				try {
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url
							.openConnection();
					InputStream inputStream = httpUrlConnection
							.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					httpUrlConnection.disconnect();
					cm.saveImage(hashName, bitmap);
					Log.i("AsynchroneCoverflowManager", "image saved : "
							+ item.url);
					try {
						// replaceBitmap is called from this download thread; with no coverflow or
						// adapter set, the image is only cached.
						if (coverflow != null && coverflow.getAdapter() != null) {
							TMPOfferImageAdapter adapter = (TMPOfferImageAdapter) coverflow
									.getAdapter();
							adapter.replaceBitmap(item);
						}
					} catch (ClassCastException e) {
						// the coverflow may use a reflecting adapter instead
						ReflectingImageAdapter adapter = (ReflectingImageAdapter) coverflow
								.getAdapter();
						adapter.replaceBitmap(item);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Checked after every item, failed ones included, so at most one more download
				// happens after a stop request.
				if (stop) {
					break;
				}
			}
			bIsLaunched = false;
		}
	}

	public void setCoverflow(CoverFlow coverflow_) {
		coverflow = coverflow_;
	}
}
