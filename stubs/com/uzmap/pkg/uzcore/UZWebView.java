/*
 * Stand-in for the APICloud engine (a host program that can't be had here): the app page's web
 * view, filling the host activity's window.
 */
package com.uzmap.pkg.uzcore;

import android.view.ViewGroup;
import android.webkit.WebView;

public class UZWebView extends WebView {

    public UZWebView(UZAppActivity activity) {
        super(activity);
        activity.getWindowLayout().addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
