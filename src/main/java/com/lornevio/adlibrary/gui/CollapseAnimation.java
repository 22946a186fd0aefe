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
    private int ToWidth;

    public CollapseAnimation(View v, int FromWidth, int ToWidth, int Duration)
    {
    	view = v;
        ViewGroup.LayoutParams lyp = view.getLayoutParams();
        // The static field is shared by all instances. A 1 ms duration repeated 20 times turns
        // this into 20 quick resize steps.
        ANIMATION_DURATION = 1;
        // The start width is read from the view's layout params, not from the constructor
        // arguments.
        this.ToWidth = lyp.width;
        setDuration(ANIMATION_DURATION);
        setRepeatCount(20);
        setFillAfter(false);
    	setInterpolator(new AccelerateInterpolator());
    	setAnimationListener(this);
    }

    public void onAnimationEnd(Animation anim){ }

    // Shrinks the view by a twentieth of its initial width on each repeat
    public void onAnimationRepeat(Animation anim)
    {
        ViewGroup.LayoutParams lyp = this.view.getLayoutParams();
        // Integer division: a width of 310 loses 15 per step and keeps 10 pixels after 20 steps.
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) give a step of 0.
        lyp.width -= ToWidth/20;
        
        this.view.setLayoutParams(lyp);

    }

    public void onAnimationStart(Animation anim){ }

}
