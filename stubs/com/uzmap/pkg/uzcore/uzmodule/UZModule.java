/*
 * Stand-in for the APICloud engine (a host program that can't be had here): the base class of a
 * module, with only the members that the module calls.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UZModule {

    protected UZAppActivity mContext;

    public UZModule(UZWebView webView) {
        mContext = (UZAppActivity) webView.getContext();
    }

    public UZAppActivity getContext() {
        return mContext;
    }

    /** The value of {@code <param name="param">} in {@code <feature name="feature">} of config.xml, or null. */
    public String getFeatureValue(String feature, String param) {
        String config = mContext.getIntent().getStringExtra("config");
        try {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(config)).getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element f = (Element) features.item(i);
                if (!feature.equals(f.getAttribute("name")))
                    continue;
                NodeList params = f.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    if (param.equals(p.getAttribute("name")))
                        return p.getAttribute("value");
                }
            }
        } catch (Exception e) {
            System.out.println("config.xml: " + e);
        }
        return null;
    }

    public void runOnUiThread(Runnable action) {
        mContext.runOnUiThread(action);
    }

    /** One window here, so fixedOn and fixed change nothing. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        mContext.getWindowLayout().addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        mContext.getWindowLayout().removeView(view);
    }
}
