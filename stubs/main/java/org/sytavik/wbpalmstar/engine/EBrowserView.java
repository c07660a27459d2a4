package org.sytavik.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the engine's browser view (the engine is the host program, not part of this
 * project): the page that calls the plug-ins and runs the "javascript:" callbacks they hand back.
 */
public class EBrowserView extends WebView {

    public EBrowserView(Context context) {
        super(context);
    }
}
