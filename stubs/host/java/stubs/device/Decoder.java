package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the device's media decoder under Robolectric: it tells the host's
 * MediaPlayer the length of the MP3 at a URL or path (or fails the source), and the host's
 * MediaMetadataRetriever the length of an MP4 video (from its mvhd box) and a first frame (a plain
 * grey picture, since no video is decoded here).
 */
public class Decoder {

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** The MediaPlayers that the app created since install, oldest first. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Lets the host's MediaPlayer play what a source holds. As on a device, a missing file fails
     * setDataSource, and a URL that cannot be read fails while it is prepared.
     */
    public static void install() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String location = ReflectionHelpers.getField(source, "dataSource");
            if (!location.contains("://") && !new File(location).isFile()) {
                Decoder.<RuntimeException>fail(new FileNotFoundException(location));
            }
            try (InputStream in = location.contains("://") ? new URL(location).openStream()
                    : Files.newInputStream(new File(location).toPath())) {
                return new ShadowMediaPlayer.MediaInfo(mp3Millis(in.readAllBytes()), 0);
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (MediaPlayer player : players) {
                        ShadowMediaPlayer shadow = Shadow.extract(player);
                        if (source.equals(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.PREPARING) {
                            shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                        }
                    }
                });
                return new ShadowMediaPlayer.MediaInfo(0, -1);
            }
        });
    }

    /** Throws the IOException from setDataSource, which declares it, through the provider. */
    @SuppressWarnings("unchecked")
    private static <T extends Exception> void fail(Exception e) throws T {
        throw (T) e;
    }

    /** Tells the host's MediaMetadataRetriever what a device's decoder reads from the video. */
    public static void register(File video) throws Exception {
        long millis = mp4Millis(Files.readAllBytes(video.toPath()), 0, (int) video.length());
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
    }

    /** Adds up the MPEG audio layer III frames after any ID3v2 tag. */
    static int mp3Millis(byte[] b) {
        int i = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        double seconds = 0;
        while (i + 4 <= b.length) {
            int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            int version = (h >> 19) & 3;
            int bitrateIndex = (h >> 12) & 15;
            int rateIndex = (h >> 10) & 3;
            if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || ((h >> 17) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            int sampleRate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[bitrateIndex];
            int samples = version == 3 ? 1152 : 576;
            seconds += (double) samples / sampleRate;
            i += samples / 8 * kbps * 1000 / sampleRate + ((h >> 9) & 1);
        }
        return (int) Math.round(seconds * 1000);
    }

    /** The movie's length from the mvhd box inside moov. */
    static long mp4Millis(byte[] b, int start, int end) {
        int i = start;
        while (i + 8 <= end) {
            long size = u32(b, i);
            String type = new String(b, i + 4, 4, StandardCharsets.US_ASCII);
            int header = 8;
            if (size == 1) {
                size = u32(b, i + 8) << 32 | u32(b, i + 12);
                header = 16;
            } else if (size == 0) {
                size = end - i;
            }
            if (size < header) {
                return 0;
            }
            if (type.equals("moov")) {
                return mp4Millis(b, i + header, (int) Math.min(end, i + size));
            }
            if (type.equals("mvhd")) {
                int p = i + header;
                return b[p] == 1 ? (u32(b, p + 24) << 32 | u32(b, p + 28)) * 1000 / u32(b, p + 20)
                        : u32(b, p + 16) * 1000 / u32(b, p + 12);
            }
            i += size;
        }
        return 0;
    }

    private static long u32(byte[] b, int i) {
        return (b[i] & 0xffL) << 24 | (b[i + 1] & 0xffL) << 16 | (b[i + 2] & 0xffL) << 8 | (b[i + 3] & 0xffL);
    }
}
