/*
 * Stand-in for Crosswalk's org.xwalk.core.XWalkView (the Crosswalk web renderer is not served by
 * any registry): Android's own WebView, with Crosswalk's load(url, content).
 */
package org.xwalk.core;

import android.content.Context;
import android.webkit.WebView;

public class XWalkView extends WebView {

    public XWalkView(Context context) {
        super(context);
    }

    /** Loads the url when content is null, else shows the content with the url as its base. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
        }
    }
}
