package com.lornevio.adlibrary.gui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

/**
 * Shrinks a view step by step from the repeat callbacks rather than by transforming it.
 */
public class CollapseAnimation extends Animation implements Animation.AnimationListener
{
	private static int ANIMATION_DURATION;
	
    private View view;
    private int FromWidth;
    private int ToWidth;

    public CollapseAnimation(View v, int FromWidth, int ToWidth, int Duration)
    {
    	view = v;
        ViewGroup.LayoutParams lyp = view.getLayoutParams();
        // The static field is shared by all instances. The duration is split among the 20
        // resize steps.
        ANIMATION_DURATION = Duration / 20;
        // The start width is read from the view's layout params, not from the constructor
        // arguments.
        this.FromWidth = lyp.width;
        this.ToWidth = ToWidth;
        setDuration(ANIMATION_DURATION);
        setRepeatCount(20);
        setFillAfter(false);
    	setInterpolator(new AccelerateInterpolator());
    	setAnimationListener(this);
    }

    public void onAnimationEnd(Animation anim){ }

    // Shrinks the view by a twentieth of the way from its initial width to ToWidth on each repeat
    public void onAnimationRepeat(Animation anim)
    {
        ViewGroup.LayoutParams lyp = this.view.getLayoutParams();
        // Integer division: a width of 310 shrinking to 0 loses 15 per step and keeps 10 pixels
        // after 20 steps.
        lyp.width -= (FromWidth - ToWidth)/20;
        
        this.view.setLayoutParams(lyp);

    }

    public void onAnimationStart(Animation anim){ }

}
