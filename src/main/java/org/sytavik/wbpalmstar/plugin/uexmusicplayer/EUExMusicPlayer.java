/*
 * Exposes audio playback to page scripts: playMusic creates one MusicPlayer bound to this object
 * on first use and passes the JSON argument to it, while pausePlay and clean stop it. As that
 * player's PlayerListener, it turns progress and completion events into JavaScript calls of
 * uexMusicPlayer.onProgress and uexMusicPlayer.onCompletion. Each call runs only if the page
 * defines that function. Errors reach onError but go no further.
 */
package org.sytavik.wbpalmstar.plugin.uexmusicplayer;

import android.content.Context;
import android.util.Log;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExMusicPlayer extends EUExBase implements PlayerListener {
    //远程音频插件回调处理
    public static final String F_CALLBACK_ON_PROGRESS = "uexMusicPlayer.onProgress";
    public static final String F_CALLBACK_ON_COMPLETION = "uexMusicPlayer.onCompletion";

    private static final String TAG = "EUExMusicPlayer";
    private MusicPlayer musicPlayer;

    public EUExMusicPlayer(Context context, EBrowserView eBrowserView) {
        super(context, eBrowserView);
    }

    /**
     * The page goes away: its player stops and is released, as with pausePlay.
     */
    @Override
    protected boolean clean() {
        pausePlay(null);
        return false;
    }

    /**
     * 播放音频
     * uexMusicPlayer.playMusic(json)
     *
     * @param params {"title":"下雪那天","attenUrl":"音频地址"}
     */
    public void playMusic(final String[] params) {
        // The MusicPlayer is created once and reused, together with its dialog; stopping releases
        // only its MediaPlayer, which the next playMusic recreates.
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer(mContext, this);
        }
        musicPlayer.playMusic(params);
    }

    /**
     * 初始化远程音频，目前该函数采用空实现，用户可不调用该函数。
     * 请使用 uexMusicPlayer.playMusic
     * uexMusicPlayer.init(json)
     */
    public void init(final String[] params) {
    }

    /**
     * 停止远程音频播放
     * uexMusicPlayer.pausePlay()
     *
     * @param params function
     */
    public void pausePlay(final String[] params) {
        if (musicPlayer != null) {
            musicPlayer.stopPlay();
        }
    }

    /**
     * Wraps the call in a guard, for example uexMusicPlayer.onProgress with data 12000 becomes
     * javascript:if(uexMusicPlayer.onProgress){uexMusicPlayer.onProgress('12000');}, so the value
     * reaches the page as a quoted string.
     */
    private void callBackPluginJs(String methodName, String jsonData) {
        String js = "javascript:" + "if(" + methodName + "){"
                + methodName + "('" + jsonData + "');" + "}";
        onCallback(js);
    }

    /**
     * 远程音频播放进度回调
     */
    @Override
    public void onProgress(long progress) {
        Log.d(TAG, "---------progress = " + progress);
        callBackPluginJs(F_CALLBACK_ON_PROGRESS, progress + "");
    }

    /**
     * 远程音频播放完成后调用
     */
    @Override
    public void onCompletion() {
        callBackPluginJs(F_CALLBACK_ON_COMPLETION, "");
    }

    /**
     * 远程音频播放出错后调用，目前该函数是空实现
     */
    @Override
    public void onError() {

    }
}
