/*
 * Stand-in for the APICloud engine (a host program that can't be had here): the host's activity.
 * Its window holds the app page and the views that modules put over it. It is started with the
 * path of the app's config.xml in the extra "config".
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class UZAppActivity extends Activity {

    private RelativeLayout window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = new RelativeLayout(this);
        setContentView(window);
    }

    /** The activity in front; here the host has only its own. */
    public UZAppActivity getCurrentActivity() {
        return this;
    }

    public RelativeLayout getWindowLayout() {
        return window;
    }
}
