package org.sytavik.wbpalmstar.plugin.uexvideo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import org.sytavik.wbpalmstar.plugin.uexvideo.util.Constance;
import org.sytavik.wbpalmstar.plugin.uexvideo.util.WaterMarkUtil;

/**
 * Plays the video at the intent's Uri, with playback controls, under the watermark that the
 * "waterMark" extra names.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
        String waterMark = getIntent().getStringExtra(Constance.WATER_MARK);
        if (!TextUtils.isEmpty(waterMark)) {
            WaterMarkUtil.addWaterMark(this, waterMark);
        }
    }
}
