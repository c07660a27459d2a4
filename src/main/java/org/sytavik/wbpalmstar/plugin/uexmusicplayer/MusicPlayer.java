/*
 * Plays one remote audio stream with an Android MediaPlayer and shows a bottom dialog with a
 * title, elapsed and total time, a seek bar and a play/pause button. playMusic shows the dialog,
 * resets the player onto the URL from the JSON argument and prepares it asynchronously; onPrepared
 * starts playback and a once-per-second timer. Each timer tick posts MESSAGE_PLAYING to a handler,
 * which updates the views and reports progress. Completion, errors and stops also reach the views
 * as handler messages, on the looper of the thread that built this object. Dismissing the dialog
 * calls stopPlay, which releases the MediaPlayer and the timer. A phone-state listener pauses
 * playback during calls and resumes it afterwards.
 */
package org.sytavik.wbpalmstar.plugin.uexmusicplayer;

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

public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = MusicPlayer.class.getName();

    private Context context;
    private Timer timer;
    private ProgressTask progressTask;
    private MediaPlayer mediaPlayer;

    private Dialog playDialog;
    private TextView tvName;
    private ImageView ivClose;
    private TextView tvScheduleTime;
    private TextView tvTotalTime;
    private SeekBar seekBar;
    private ImageView ivPlay;
    /**
     * Target seek position in milliseconds, computed while the bar moves and applied by seekTo
     * when the drag ends; stopPlay resets it to 0.
     */
    private int progress;
    /**
     * postIndex counts ticks that saw a positive position, and nextPostIndex is the count at which
     * the next progress callback fires; with ticks every 1000 ms and a step of 10, the listener
     * hears at counts 0, 10, 20 and so on.
     */
    private int nextPostIndex;
    private int postIndex;

    /**
     * Runs on the looper of the constructing thread, so the Timer thread never touches views
     * directly.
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
                    // Position and duration are in milliseconds.
                    int position = mediaPlayer.getCurrentPosition();

                    if (position > 0) {
                        if (postIndex == nextPostIndex) {
                            playerListener.onProgress(position);
                            nextPostIndex = postIndex + 10;//10秒回调一次
                        }

                        postIndex++;
                    }

                    int duration = mediaPlayer.getDuration();
                    if (duration > 0) {
                        // Scales the position to the bar's range: with max 100, position 30000 and
                        // duration 120000 the bar moves to 100 * 30000 / 120000 = 25.
                        long pos = seekBar.getMax() * position / duration;
                        seekBar.setProgress((int) pos);
                    }

                    ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_pause"));
                    tvScheduleTime.setText(formatTime(position));
                    tvTotalTime.setText(formatTime(duration));

                    // Completion is detected here too, when the position reaches the duration,
                    // besides the MediaPlayer completion callback.
                    if (position == duration) {
                        handler.sendEmptyMessage(MESSAGE_PLAY_COMPLETION);
                    }

                    break;
                case MESSAGE_PLAY_STOP:
                    isCompletion = false;
                    ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_play"));
                    break;
                case MESSAGE_PLAY_COMPLETION:
                    // Shows the full duration as elapsed and fills the bar. Cancelling the timer
                    // ends the ticks, and isCompletion makes the next press of play seek back to
                    // the start.
                    tvScheduleTime.setText(tvTotalTime.getText());
                    seekBar.setProgress(seekBar.getMax());
                    if (timer != null) {
                        timer.cancel();
                    }
                    isCompletion = true;

                    playerListener.onCompletion();
                    ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_play"));
                    break;
            }

            return false;
        }
    });

    /**
     * True from a completion message until the next playing tick or stop message.
     */
    private boolean isCompletion;
    /**
     * Remembers whether playback was running when a call began, so IDLE resumes only what a call
     * paused.
     */
    private boolean resumeAfterCall = false;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing call pauses only when the ring volume is above 0, so a silent ring leaves
            // music playing; going off-hook always pauses. The OR keeps true when ringing already
            // paused the player, because isPlaying is false by the off-hook state.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (ringvolume > 0) {
                    resumeAfterCall = (mediaPlayer.isPlaying() || resumeAfterCall);
                    mediaPlayer.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                resumeAfterCall = (mediaPlayer.isPlaying() || resumeAfterCall);
                mediaPlayer.pause();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (resumeAfterCall) {
                    mediaPlayer.start();
                    resumeAfterCall = false;
                }
            }
        }
    };

    /**
     * Message codes handled by the handler above.
     */
    private static final int MESSAGE_PLAYING = 0;
    private static final int MESSAGE_PLAY_STOP = 1;
    private static final int MESSAGE_PLAY_COMPLETION = 2;

    private PlayerListener playerListener;
    /**
     * Holds the last params array passed to playMusic, set even when parsing failed.
     */
    private String[] data;

    private boolean isInit;

    /**
     * Constructor
     *
     * @param context
     */
    MusicPlayer(Context context, PlayerListener playerListener) {
        // The listener receives progress, completion and error reports.
        this.context = context;
        this.playerListener = playerListener;

        init();
    }

    /**
     * Creates a player only when none exists. stopPlay sets it to null, so the next playMusic gets
     * a fresh one. The prepared listener is set in playMusic. Phone calls are listened to while a
     * player exists.
     */
    private void init() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // 设置播放的声音流
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // 设置事件监听器
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * 播放音频
     * uexMusicPlayer.playMusic(json)
     *
     * @param params {"title":"下雪那天","attenUrl":"音频地址"}
     */
    void playMusic(final String[] params) {
        // While isInit is true, until the source is prepared, onCompletion sends no
        // MESSAGE_PLAY_COMPLETION, so a source that fails to prepare reports no completion.
        isInit = true;

        // Recreates the MediaPlayer if stopPlay released it, for example after the dialog was
        // closed.
        init();

        //step 1
        showPlayDialog();

        //step 2
        try {
            // The dialog is already showing here, so malformed JSON or a missing title or attenUrl
            // key leaves it open, prints the JSONException and prepares nothing.
            JSONObject json = new JSONObject(params[0]);
            String title = json.getString("title");
            tvName.setText(title);

            String url = json.getString("attenUrl");

            // Stopping a playing player and then calling reset puts it back in the idle state that
            // setDataSource requires, whatever was playing before.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();    //使MediaPlayer进入到准备状态
            // onPrepared then starts playback and the timer.
            mediaPlayer.setOnPreparedListener(this);
        } catch (IOException e) {
            e.printStackTrace();

            isInit = false;
            // A source that cannot be opened clears isInit, shows the play icon and tells the
            // listener.
            handler.sendEmptyMessage(MESSAGE_PLAY_STOP);
            playerListener.onError();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //step 3
        data = params;
    }

    /**
     * Every call makes a new Timer, because a cancelled Timer cannot be scheduled again, and cancels
     * the one before. It ticks every 1000 ms, starting immediately.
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
     * Builds the dialog and its views only on the first call and reuses them afterwards, so each
     * listener below is attached once; every call shows the dialog. The context must be an
     * Activity, because its layout inflater is used.
     */
    private void showPlayDialog() {
        if (playDialog == null) {
            playDialog = new Dialog(context, EUExUtil.getResStyleID("plugin_uexmusicplayer_bottom_dialog"));
            View root = ((Activity) context).getLayoutInflater().inflate(EUExUtil.getResLayoutID("plugin_uexmusicplayer_play_dialog"), null);

            tvName = root.findViewById(EUExUtil.getResIdID("tv_name"));

            ivClose = root.findViewById(EUExUtil.getResIdID("iv_close"));
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing runs the dismiss listener below, which stops and releases
                    // playback.
                    playDialog.dismiss();
                }
            });

            tvScheduleTime = root.findViewById(EUExUtil.getResIdID("tv_schedule_time"));
            tvTotalTime = root.findViewById(EUExUtil.getResIdID("tv_total_time"));
            seekBar = root.findViewById(EUExUtil.getResIdID("seek_bar"));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    // Maps the bar value to milliseconds: with duration 200000, max 100 and value
                    // 40, progress becomes 200000 * 40 / 100 = 80000 and the label shows 1:20.
                    progress = mediaPlayer.getDuration() * progressValue / seekBar.getMax();
                    tvScheduleTime.setText(formatTime(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks only when the finger lifts, to the position last computed in
                    // onProgressChanged, and starts playback if it was paused.
                    mediaPlayer.seekTo(progress);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }
            });
            ivPlay = root.findViewById(EUExUtil.getResIdID("iv_play"));
            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles playback. Resuming after completion first seeks to 0. The bar drops
                    // to 0 and moves to the real position on the next tick. A new timer is needed
                    // because completion cancelled the old one.
                    if (mediaPlayer.isPlaying()) {
                        ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_play"));
                        mediaPlayer.pause();
                    } else {
                        if (isCompletion) {
                            mediaPlayer.seekTo(0);
                        }

                        seekBar.setProgress(0);
                        ivPlay.setImageResource(EUExUtil.getResDrawableID("plugin_uexmusicplayer_pause"));
                        mediaPlayer.start();
                        startTask();
                    }
                }
            });

            playDialog.setContentView(root);
            Window dialogWindow = playDialog.getWindow();
            if (null != dialogWindow) {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setWindowAnimations(EUExUtil.getResStyleID("plugin_uexmusicplayer_dialog_animation"));
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.x = 0;
                lp.y = 0;
                // The window spans the screen width and takes the content's measured height;
                // measure(0, 0) measures with no size limits.
                lp.width = context.getResources().getDisplayMetrics().widthPixels;
                root.measure(0, 0);
                lp.height = root.getMeasuredHeight();
                lp.alpha = 9f;
                dialogWindow.setAttributes(lp);
            }

            // Every dismissal, by the close icon or otherwise, releases the player.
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
     * Shares the lock with ProgressTask.run, so a tick never checks the player while it is being
     * released. Resets counters and bars, releases the MediaPlayer, stops call listening and
     * cancels the timer, but keeps the dialog and views for reuse. It needs the views from
     * showPlayDialog, which playMusic builds first. A second call with the player already null
     * only resets counters and views.
     */
    synchronized void stopPlay() {
        progress = 0;
        nextPostIndex = 0;
        postIndex = 0;

        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        if (mediaPlayer != null) {
            // stop is illegal while a source prepares or after it failed, so only a playing
            // player is stopped before it is released.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();    //停止特定音乐的播放
            }
            mediaPlayer.release();       //将底层资源释放
            mediaPlayer = null;
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (timer != null) {
            if (progressTask != null) {
                progressTask.cancel();
            }
            timer.cancel();
        }
    }

    /**
     * 网络流媒体的缓冲监听
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // percent runs from 0 to 100 and goes into the secondary progress unchanged; the played
        // share on the bar's scale is computed only for the log line.
        seekBar.setSecondaryProgress(percent);
        int currentProgress = mediaPlayer.getDuration() <= 0 ? 0 : seekBar.getMax() * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
        Log.d(currentProgress + "% play", percent + " buffer");
    }

    /**
     * 网络流媒体播放结束以后的监听
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Also reached after onError, because returning false there makes MediaPlayer report
        // completion next; isInit decides whether this counts as the end of playback.
        if (!isInit) {
            handler.sendEmptyMessage(MESSAGE_PLAY_COMPLETION);
        }

        isInit = false;
    }

    /**
     * 发生错误时的监听
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Shows the play icon and tells the listener.
        handler.sendEmptyMessage(MESSAGE_PLAY_STOP);
        playerListener.onError();
        // Returning false lets MediaPlayer go on to call onCompletion.
        return false;
    }

    /**
     * 对播放内容预加载、解析数据、准备播放内容等准备工作完成
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // From here on, a completion callback is reported.
        isInit = false;
        // 开始播放
        mediaPlayer.start();
        startTask();
    }

    /**
     * 将以毫秒为单位的时间戳转换为时间字符串
     *
     * @param second 毫秒单位时间戳
     * @return 分:秒 格式的时间字符串
     */
    private String formatTime(int second) {
        String min;
        String sec;
        second = second / 1000;
        if (second % 60 < 10) {
            sec = "0" + second % 60;
        } else {
            sec = second % 60 + "";
        }
        min = second / 60 + ":" + sec;
        return min;
    }

    /**
     * Runs on the Timer's own thread and only posts messages, leaving view changes to the handler.
     */
    class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Skips ticks while paused or while the seek bar is pressed, so a drag is not
            // overwritten by the playing position. stopPlay holds the same lock while it releases
            // the player.
            synchronized (MusicPlayer.this) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (!seekBar.isPressed()) {
                        handler.sendEmptyMessage(MESSAGE_PLAYING);
                    }
                }
            }
        }
    }
}
