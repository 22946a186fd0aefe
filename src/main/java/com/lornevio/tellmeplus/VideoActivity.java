/*
 * Plays the video at the "videourl" intent extra in a VideoView with media controls, starting at
 * once; without extras, no source is set.
 */
package com.lornevio.tellmeplus;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends TMPActivity {

	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video);

		mVideoView = (VideoView) findViewById(R.id.video_video);

		String videoURL;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			videoURL = extras.getString("videourl");

			mVideoView.setVideoURI(Uri.parse(videoURL));
		}

		mVideoView.setMediaController(new MediaController(this));

		mVideoView.requestFocus();

		// Asks for a redraw of the view after 100 ms.
		mVideoView.postInvalidateDelayed(100);

		mVideoView.start();

		mVideoView.setDrawingCacheEnabled(true);
		mVideoView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

	}
}
