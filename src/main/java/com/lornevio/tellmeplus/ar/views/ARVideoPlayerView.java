/*
 * Wraps a VideoView with a MediaController for the AR activity's view stack. As an ARView, it
 * stops the camera and starts playback when it appears, then pauses playback and restarts the
 * camera when it disappears. The video URI is set through setVideoUriString or setVideoUri before
 * onViewAppear, so that start has a source to play.
 */
package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.activities.ARActivity;

public class ARVideoPlayerView extends RelativeLayout implements ARView
{
	private VideoView mVideoView = null;
	
	//-----------------------------------------------------------------------------------------------------------------
	public ARVideoPlayerView(Context context)
	{
		super(context);
		
		initView(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public ARVideoPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView(context);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public ARVideoPlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	private void initView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.ar_video_view, this);
		
		mVideoView = (VideoView)findViewById(R.id.arVideoView_videoView);
		// The controller gives the user playback controls over the video.
		mVideoView.setMediaController(new MediaController(context));
		mVideoView.setDrawingCacheEnabled(true);
		mVideoView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setVideoUriString(String videoPath)
	{
		Uri videoUri = Uri.parse(videoPath);
		setVideoUri(videoUri);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setVideoUri(Uri videoUri)
	{
		mVideoView.setVideoURI(videoUri);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void onViewAppear(ARActivity activity)
	{
		// The camera is stopped before playback starts, and onViewDisappear reverses both steps in
		// the opposite order.
		activity.stopCamera();
		
		mVideoView.start();
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void onViewDisappear(ARActivity activity)
	{
		// Playback is paused before the camera is started again.
		mVideoView.pause();
		
		activity.startCamera();
	}
}
