package com.lornevio.tellmeplus.ar.views;

import com.lornevio.tellmeplus.ar.activities.ARActivity;

/**
 * View shown by the AR activity, notified when it appears and disappears.
 *
 */
public interface ARView
{
	/**
	 * Implementations undo in onViewDisappear what onViewAppear took, as ARVideoPlayerView does
	 * with the camera.
	 */
	public void onViewAppear(ARActivity activity);
	public void onViewDisappear(ARActivity activity);
}
