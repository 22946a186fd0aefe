// Stand-in for ViewPagerIndicator's com.viewpagerindicator.PageIndicator, written for this project:
// an indicator bound to a ViewPager that passes the pager's page events on to the app's listener.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
