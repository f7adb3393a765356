/*
 * Tells single clicks from double clicks by timing. A click under 200 ms after the last stamped
 * click fires onDoubleClick at once. Any other click queues onSingleClick 200 ms later, which is
 * skipped if a double click arrived in the meantime.
 */
package com.rendavo.assistivetouchscreenrecorder.customviews;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

public abstract class OnDoubleClickListener implements View.OnClickListener {
    boolean doubleClicked = false;
    private long doubleClickInterval = 200;
    private long lastClickTime = 0;

    private void dispatchSingleClick(View v) {
        if (doubleClicked)
            return;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);

    @Override
    public void onClick(View v) {
        doubleClicked = false;
        if (SystemClock.elapsedRealtime() - lastClickTime < doubleClickInterval) {
            onDoubleClick(v);
            doubleClicked = true;
        } else {
            // The single click fires only if no second click arrives within the interval
            new Handler().postDelayed(() -> dispatchSingleClick(v), doubleClickInterval);
            // Only the single-click branch stamps the time, so clicks at 0, 150 and 190 ms make
            // both later clicks doubles of the first.
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }
}
