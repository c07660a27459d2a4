/*
 * Plays one audio URL at a time in a bottom dialog with a title, seek bar, play/pause button and
 * time labels, and reports progress, completion and errors to an optional MyPlayerListener.
 * playMusic builds the MediaPlayer and the dialog, then prepares the URL asynchronously.
 * onPrepared starts playback and a Timer whose ProgressTask posts a message each second to the
 * handler, which redraws the controls. Dismissing the dialog runs stopPlay, which releases the
 * player and timer and stops listening for calls, so the next playMusic builds a new player but
 * reuses the dialog. A phone-state listener pauses playback for calls and resumes it afterwards.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class MyMusicPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Handler message codes: MESSAGE_PLAYING is a progress tick, MESSAGE_PLAY_STOP resets the
     * button after a failure, and MESSAGE_PLAY_COMPLETION finishes the controls at track end.
     */
    private static final int MESSAGE_PLAYING = 0;
    private static final int MESSAGE_PLAY_STOP = 1;
    private static final int MESSAGE_PLAY_COMPLETION = 2;
    private static final String TAG = MyMusicPlayer.class.getName();

    private Context context;
    private boolean isCompletion;//播放是否已经完成
    private boolean isInit;//是否第一次初始化
    private int postIndex, nextPostIndex;
    private MyPlayerListener playerListener;

    /***
     * view
     **/
    private ImageView ivClose;
    private TextView tvName, tvTotalTime, tvScheduleTime;
    private SeekBar seekBar;
    private ImageView ivPlay;

    /***
     * player
     **/
    private MediaPlayer mediaPlayer;
    private Timer timer;
    private ProgressTask progressTask;
    private Dialog playDialog;

    /**
     * Set from the seek bar in onProgressChanged and used by onStopTrackingTouch as the seek
     * target.
     */
    private int progress;//media 当前时间
    private String[] data;

    /**
     * Bound to the looper of the thread that constructed this object, so ticks sent from the Timer
     * thread update the views on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PLAYING:
                    // A tick that the timer sent just before stopPlay released the player.
                    if (mediaPlayer == null) {
                        break;
                    }
                    isCompletion = false;
                    int mediaPlayerCurrentPosition = mediaPlayer.getCurrentPosition();
                    if (mediaPlayerCurrentPosition > 0) {
                        // Limits onProgress to one call per 10 ticks with a positive position,
                        // about every 10 s. Counters 0 and 0 report and move the target to 10,
                        // ticks 1 to 9 skip, and tick 10 reports and moves it to 20.
                        if (postIndex == nextPostIndex) {
                            if (playerListener != null) {
                                playerListener.onProgress(mediaPlayerCurrentPosition);
                            }
                            nextPostIndex = postIndex + 10;
                        }
                        postIndex++;
                    }
                    int mediaPlayerDuration = mediaPlayer.getDuration();
                    if (mediaPlayerDuration > 0) {
                        // Integer arithmetic, so the bar moves in whole steps: with max 100,
                        // position 30000 ms and duration 120000 ms the bar is set to 25.
                        long pos = seekBar.getMax() * mediaPlayerCurrentPosition / mediaPlayerDuration;
                        seekBar.setProgress((int) pos);
                    }
                    ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_pause"));
                    tvScheduleTime.setText(formatTime(mediaPlayerCurrentPosition));
                    tvTotalTime.setText(formatTime(mediaPlayerDuration));
                    // Reaching the end during a tick also posts completion, besides the
                    // MediaPlayer's own onCompletion callback.
                    if (mediaPlayerCurrentPosition == mediaPlayerDuration) {
                        handler.sendEmptyMessage(MESSAGE_PLAY_COMPLETION);
                    }
                    break;
                // Cancels the timer, so ticks stop until the play button or onPrepared starts a
                // new one, and sets isCompletion so the next press of play replays from 0.
                case MESSAGE_PLAY_COMPLETION:
                    tvScheduleTime.setText(tvTotalTime.getText());
                    seekBar.setProgress(seekBar.getMax());
                    if (timer != null) timer.cancel();
                    isCompletion = true;
                    if (playerListener != null) {
                        playerListener.onCompletion();
                    }
                    ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_play"));
                    break;
                // Posted after an IOException in playMusic or from onError; it only clears
                // isCompletion and shows the play icon.
                case MESSAGE_PLAY_STOP:
                    isCompletion = false;
                    ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_play"));
                    break;
            }
            return false;
        }
    });

    /**
     * With this constructor, progress, completion and error events go to listener; init builds the
     * player at once.
     */
    public MyMusicPlayer(Context context, MyPlayerListener listener) {
        this.context = context;
        playerListener = listener;
        init();
    }

    /**
     * Leaves playerListener null; each listener call checks for that, so events are dropped.
     */
    public MyMusicPlayer(Context context) {
        this.context = context;
        init();
    }

    /**
     * A player is only built when none exists. stopPlay sets it to null, so the next playMusic
     * gets a fresh one. Phone calls are listened to while a player exists.
     */
    private void init() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置音频流类型
            mediaPlayer.setOnCompletionListener(this);//监听流结束
            mediaPlayer.setOnErrorListener(this);//监听异常
            mediaPlayer.setOnBufferingUpdateListener(this);//监听缓冲流
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }


    /**
     * parm[0] must be a JSON object with "title" and "attenUrl". While isInit is true, until the
     * source is prepared, an onCompletion callback only clears the flag and posts no completion.
     * A JSON error is only logged, and parm is still stored in data.
     */
    public void playMusic(String[] parm) {
        isInit = true;
        init();
        showPlayDialog();
        try {
            JSONObject obj = new JSONObject(parm[0]);
            String title = obj.getString("title");
            tvName.setText(title);
            String attenUrl = obj.getString("attenUrl");
            // reset returns the player to its idle state, the only state where setDataSource is
            // allowed, so a second playMusic can load a new URL into the same player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(attenUrl);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
        } catch (IOException e) {
            e.printStackTrace();
            // Clears isInit because no prepare is pending, and posts MESSAGE_PLAY_STOP so the
            // button shows play.
            isInit = false;
            handler.sendEmptyMessage(MESSAGE_PLAY_STOP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data = parm;
    }

    /**
     * The first tick runs at once, then every 1000 ms. A timer from an earlier start is cancelled.
     */
    private void startTask() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        progressTask = new ProgressTask();
        timer.schedule(progressTask, 0, 1000);
    }

    /**
     * Runs on the Timer's own thread and touches no views; it only posts MESSAGE_PLAYING, and
     * nothing is posted while paused because isPlaying is false then.
     */
    class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Ticks are skipped while the user holds the seek bar, so the drag position is not
            // overwritten. stopPlay holds the same lock while it releases the player.
            synchronized (MyMusicPlayer.this) {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && !seekBar.isPressed()) {
                    handler.sendEmptyMessage(MESSAGE_PLAYING);
                }
            }
        }
    }

    /**
     * Builds the dialog and wires its views only on the first call; later calls just show it again
     * with the same views and listeners.
     */
    private void showPlayDialog() {
        if (playDialog == null) {
            playDialog = new Dialog(context, EUExUtil.getResStyleID("plugin_uexmusicplayer_bottom_dialog"));
            // context must be an Activity because of this cast; views are found by resource names
            // resolved through EUExUtil.
            View playView = ((Activity) context).getLayoutInflater().inflate(EUExUtil.getResLayoutID("plugin_uexmusicplayer_play_dialog"), null);

            tvName = playView.findViewById(EUExUtil.getResIdID("tv_name"));
            ivClose = playView.findViewById(EUExUtil.getResIdID("iv_close"));
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing also runs the onDismiss listener set below, so closing stops
                    // playback and releases the player.
                    playDialog.dismiss();
                }
            });
            tvScheduleTime = playView.findViewById(EUExUtil.getResIdID("tv_schedule_time"));
            tvTotalTime = playView.findViewById(EUExUtil.getResIdID("tv_total_time"));
            seekBar = playView.findViewById(EUExUtil.getResIdID("seek_bar"));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Also runs when code calls setProgress, keeping the time label in step with
                    // ticks: duration 120000 ms, i 25 and max 100 give progress 30000, shown as
                    // 0:30.
                    progress = mediaPlayer.getDuration() * i / seekBar.getMax();
                    tvScheduleTime.setText(formatTime(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks to the position computed during the drag, and starts the player if it
                    // was paused or finished.
                    mediaPlayer.seekTo(progress);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }
            });

            ivPlay = playView.findViewById(EUExUtil.getResIdID("iv_play"));
            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pausing keeps the timer, whose ticks then post nothing; resuming after
                    // completion rewinds first, and startTask replaces any earlier timer.
                    if (mediaPlayer.isPlaying()) {
                        ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_play"));
                        mediaPlayer.pause();
                    } else {
                        if (isCompletion) {//重播
                            mediaPlayer.seekTo(0);
                        }
                        // The bar drops to 0 until the first tick, which startTask runs at once
                        // and which sets the bar from the real position.
                        seekBar.setProgress(0);
                        ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_pause"));
                        mediaPlayer.start();
                        startTask();
                    }
                }
            });
            playDialog.setContentView(playView);
            Window dialogWindow = playDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setWindowAnimations(EUExUtil.getResStyleID("plugin_uexmusicplayer_dialog_animation"));
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.x = 0;
                lp.y = 0;
                DisplayMetrics d = context.getResources().getDisplayMetrics();
                lp.width = d.widthPixels;
                // measure(0, 0) passes unspecified specs, so the view reports its natural height;
                // the window spans the full screen width at the bottom.
                playView.measure(0, 0);
                lp.height = playView.getMeasuredHeight();
                lp.alpha = 9f;
                dialogWindow.setAttributes(lp);
            }
            // Every way the dialog is dismissed ends in stopPlay.
            playDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    stopPlay();
                }
            });
        }
        playDialog.show();
    }

    /**
     * A second call finds mediaPlayer null and only resets the bar and cancels the timer again.
     */
    synchronized void stopPlay() {
        progress = 0;
        // Zeroed counters make the next playback report onProgress on its first tick with a
        // positive position.
        postIndex = nextPostIndex = 0;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        if (mediaPlayer != null) {
            // stop is illegal while a source prepares or after it failed, so only a playing
            // player is stopped before it is released.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // timer is not set to null; startTask cancels it again before making a new one, and
        // cancelling a Timer twice has no effect.
        if (timer != null) {
            if (progressTask != null) {
                progressTask.cancel();
            }
            timer.cancel();
        }
    }


    @Override//缓冲
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // percent, from 0 to 100, goes straight into secondary progress, so it matches the bar's
        // length when the bar's max is 100.
        seekBar.setSecondaryProgress(percent);
        // currentProgress only feeds the debug log; a duration of 0 or less, as for an unknown
        // length, yields 0 instead of dividing by zero.
        int currentProgress = mediaPlayer.getDuration() <= 0 ? 0 : seekBar.getMax()
                * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
        Log.d(currentProgress + "% play", percent + " buffer");
    }

    /**
     * Ignored while isInit is set, that is for a source that failed to prepare.
     */
    @Override //播放结束
    public void onCompletion(MediaPlayer player) {
        if (!isInit) {
            handler.sendEmptyMessage(MESSAGE_PLAY_COMPLETION);
        }
        isInit = false;
    }

    @Override //播放出错
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next; when the error happens during
        // prepare, isInit is still true there, so no completion is posted on top of the stop.
        handler.sendEmptyMessage(MESSAGE_PLAY_STOP);
        if (playerListener != null) {
            playerListener.onError();
        }
        return false;
    }

    @Override //开始播放
    public void onPrepared(MediaPlayer player) {
        // Clearing isInit here lets the real end of the track post MESSAGE_PLAY_COMPLETION.
        isInit = false;
        player.start();
        startTask();
    }

    /**
     * 格式化时间
     *
     * @param time time
     * @return time
     */
    private String formatTime(int time) {
        // Converts milliseconds to m:ss, padding seconds below 10 and leaving minutes unbounded:
        // 65000 gives 1:05, 600000 gives 10:00, 3725000 gives 62:05.
        return time / 1000 % 60 < 10 ?
                time / 1000 / 60 + ":" + "0" + time / 1000 % 60 :
                time / 1000 / 60 + ":" + time / 1000 % 60;
    }

    /**
     * Records whether a call interrupted playback; it is ORed with its old value, so when a ring
     * is followed by answering and the player is already paused, playback still resumes
     * afterwards.
     */
    private boolean resumeAfterCall = false;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // With the ringer muted, a ringing call leaves playback running.
                if (ringvolume > 0) {
                    resumeAfterCall = (mediaPlayer.isPlaying() || resumeAfterCall);
                    mediaPlayer.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                resumeAfterCall = (mediaPlayer.isPlaying() || resumeAfterCall);
                mediaPlayer.pause();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // resume
                if (resumeAfterCall) {
                    // Playback resumes only if it was running when the call began, and the flag is
                    // cleared so a later idle event does nothing.
                    mediaPlayer.start();

                    resumeAfterCall = false;
                }
            }
        }
    };

}
