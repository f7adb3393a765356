/*
 * Scroll view whose scrolling is switched by a flag: while it is false, both touch callbacks
 * return false without reaching the superclass.
 */
package com.rendavo.assistivetouchscreenrecorder.customviews;

import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	/**
	 * Defaults to false, so scrolling stays off until setScrolling(true) runs.
	 */
	private boolean scrollEnabled;
	
	private boolean isScrollEnabled() {
	    return scrollEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    if (isScrollEnabled()) {
	        return super.onInterceptTouchEvent(ev);
	    }
	    // Not intercepting leaves the touches to the child views.
	    return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    if (isScrollEnabled()) {
	        return super.onTouchEvent(ev);
	    }
	    return false;
	}

	public void setScrolling(boolean enable) {
	    scrollEnabled = enable;
	}

	protected MyScrollView() {
	    super(null);
	}
}
