package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.EBrowserView;

/**
 * Stand-in for the engine's plug-in base class: the engine creates each plug-in with the page's
 * Activity and browser view, calls its methods with the page's arguments, and runs the script a
 * plug-in hands to onCallback in that page.
 */
public abstract class EUExBase {

    public Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
    }

    /**
     * Called by the engine when the page goes away.
     */
    protected abstract boolean clean();

    public void onCallback(String js) {
        mBrwView.loadUrl(js);
    }
}
