/*
 * Tests the bottom audio player that uexMusicPlayer.playMusic opens, using MediaPlayers that the
 * Decoder stub records in Decoder.players. setUp uploads an mp3 to the school server replacement,
 * starts it and waits until the first recorded player is playing. The tests then check what the
 * page receives: onProgress scripts and then onCompletion. They also check seeking, pausing,
 * sources that fail, release while preparing, buffering of an unknown length and phone-call
 * interruptions. Most steps go through ExampleHost.call or tap, which settle the main looper. That
 * lets listener callbacks and dialog updates run before the assertions.
 */
package org.sytavik.wbpalmstar.plugin.uexmusicplayer;

import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.engine.ExampleHost;
import org.sytavik.wbpalmstar.engine.ExampleHost.Page;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.Fixtures;

import java.time.Duration;
import java.util.List;

import stubs.device.Decoder;
import stubs.server.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.engine.ExampleHost.dialog;
import static org.sytavik.wbpalmstar.engine.ExampleHost.texts;
import static org.sytavik.wbpalmstar.engine.ExampleHost.until;

/**
 * The bottom audio player that a page starts with uexMusicPlayer.playMusic.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * The exact script the page gets when playback ends; tests compare it whole.
     */
    private static final String COMPLETION = "javascript:if(uexMusicPlayer.onCompletion){uexMusicPlayer.onCompletion('');}";
    private final List<MediaPlayer> players = Decoder.players;
    private Page page;
    private EUExBase plugin;
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        page = ExampleHost.startPage();
        plugin = ExampleHost.plugin("uexMusicPlayer", page);
        server = ExampleHost.startServer();
        String url = Fixtures.upload(server, "s.mp3", Fixtures.mp3(115));
        ExampleHost.call(plugin, "playMusic", "{\"title\":\"下雪那天\",\"attenUrl\":\"" + url + "\"}");
        // Waiting here means every test starts with the first player already playing.
        until(() -> players.get(0).isPlaying());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playsToTheEndReportingProgressThenCompletion() throws Exception {
        until(() -> page.callbacks.contains(COMPLETION));
        // The first script is a progress report whose argument is a positive integer, so it is not
        // sent at position 0.
        assertTrue(page.callbacks.get(0), page.callbacks.get(0).matches(".*uexMusicPlayer.onProgress\\('[1-9]\\d*'\\).*"));
        assertEquals(COMPLETION, page.callbacks.get(page.callbacks.size() - 1));
        // The player dialog shows the title and the duration text.
        assertTrue(texts(dialog().getWindow().getDecorView()).containsAll(List.of("下雪那天", "0:03")));

        // Tapping play after completion restarts from the beginning, within the first second.
        ExampleHost.tap("iv_play");
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).getCurrentPosition() < 1000);
        SeekBar seekBar = dialog().findViewById(EUExUtil.getResIdID("seek_bar"));
        // With progress 50 and the end of the touch, the player lands at half the duration, within
        // 100 ms. So the bar runs from 0 to 100 as a share of the length.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ExampleHost.settle();
        assertEquals(players.get(0).getDuration() / 2, players.get(0).getCurrentPosition(), 100);
        ExampleHost.call(plugin, "pausePlay", "{}");
        // pausePlay must leave the player in END, the released state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aSourceThatCannotBeOpenedReportsNoCompletion() throws Exception {
        // The two sources are a local path that does not exist and a missing file on the server.
        // After 15 s of main-looper time, neither may produce a completion, and the first player
        // stays stopped.
        for (String url : new String[]{"/no/such.mp3", server.getAddress() + "/files/none.mp3"}) {
            ExampleHost.call(plugin, "playMusic", "{\"title\":\"x\",\"attenUrl\":\"" + url + "\"}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertFalse(page.callbacks.contains(COMPLETION));
            assertFalse(players.get(0).isPlaying());
        }
    }

    @Test
    public void pausingAndPlayingAgainKeepsOneProgressTimer() throws Exception {
        String url = Fixtures.upload(server, "long.mp3", Fixtures.mp3(800));
        ExampleHost.call(plugin, "playMusic", "{\"title\":\"长\",\"attenUrl\":\"" + url + "\"}");
        until(() -> !page.callbacks.isEmpty());
        // Two taps pause and resume. The count taken after them must not grow over about 5.5 s of
        // real time settled in 20 ms steps.
        ExampleHost.tap("iv_play");
        ExampleHost.tap("iv_play");
        int reports = page.callbacks.size();
        long end = System.currentTimeMillis() + 5500;
        while (System.currentTimeMillis() < end) {
            ExampleHost.settle();
            Thread.sleep(20);
        }
        assertEquals(reports, page.callbacks.size());
    }

    @Test
    public void thePageLeavingReleasesThePlayerEvenWhileItPrepares() throws Exception {
        String url = Fixtures.upload(server, "t.mp3", Fixtures.mp3(115));
        ((EUExMusicPlayer) plugin).playMusic(new String[]{"{\"title\":\"x\",\"attenUrl\":\"" + url + "\"}"});
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        ((EUExMusicPlayer) plugin).clean();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aStreamOfUnknownLengthReportsBufferingWithoutFailing() throws Exception {
        String url = Fixtures.upload(server, "live.mp3", new byte[0]);
        ExampleHost.call(plugin, "playMusic", "{\"title\":\"直播\",\"attenUrl\":\"" + url + "\"}");
        // The buffering listener is read from the MediaPlayer's field and invoked by hand. A
        // report of 50 must show as the seek bar's secondary progress, even though the stream has
        // no length.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(players.get(0), "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(players.get(0), 50);
        assertEquals(50, ((SeekBar) dialog().findViewById(EUExUtil.getResIdID("seek_bar"))).getSecondaryProgress());
    }

    @Test
    public void aPhoneCallPausesPlaybackAndItsEndResumesIt() {
        TelephonyManager telephony = page.activity.getSystemService(TelephonyManager.class);
        // No settle runs between the state changes, so the plug-in must react within setCallState.
        // Ringing pauses, off-hook keeps it paused, and idle resumes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(players.get(0).isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(players.get(0).isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(players.get(0).isPlaying());
    }
}
