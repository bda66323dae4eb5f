/*
 * Builds a JSON object by putting the given view's scroll X and then scroll Y offsets into it at
 * construction, and keeps the view and scroll tracker as fields.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollOffsetJson extends JSONObject {
    final View view;
    final ScrollTracker scrollTracker;

    ScrollOffsetJson(ScrollTracker scrollTracker, View view) throws JSONException {
        super();
        this.scrollTracker = scrollTracker;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
