/*
 * Callbacks MyMusicPlayer sends on completion, error and throttled position in milliseconds.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

public interface MyPlayerListener{
    void onCompletion();
    void onError();
    void onProgress(long position);
}
