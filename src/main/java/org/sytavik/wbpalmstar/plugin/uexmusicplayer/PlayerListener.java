/*
 * Callbacks through which MusicPlayer reports playback progress, completion and errors.
 */
package org.sytavik.wbpalmstar.plugin.uexmusicplayer;

public interface PlayerListener {
    void onProgress(long progress);

    void onCompletion();

    void onError();
}
