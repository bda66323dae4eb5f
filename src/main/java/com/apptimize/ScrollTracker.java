/*
 * Builds a ScrollOffsetJson for a view; building it may throw JSONException.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class ScrollTracker {
    ScrollOffsetJson getScrollOffset(View view) throws JSONException {
        return new ScrollOffsetJson(this, view);
    }
}
