/*
 * Covers NewPlayerActivity: play and pause, next and previous, pausing for a call, the seek bar,
 * and the three play modes with their saved preference. It also covers what happens when a song
 * ends under each mode, lyric display and tap-to-seek for local and online songs, and song
 * download with resume and failure. Local songs are played from page 0 of the main screen, and
 * chart songs from tab 1 once its adapter appears. openPlayer reaches the player through the main
 * screen's cover image and returns its ActivityController, so the result intent can be delivered
 * back to main. Files are checked under ccm on external storage: lyrics in lrc, downloads in song.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.hhmusic.NewPlayerActivity;
import com.example.hhmusic.R;
import com.example.hhmusic.SecondActivity;
import com.example.stubs.MusicServer;
import com.example.util.MediaPlayerUtils;
import com.example.widget.LyricView;
import com.example.widget.PagerNavigationBar;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The player screen: controls, play modes, lyrics and download. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private SecondActivity main;
    /**
     * Kept so tests can read the service's catalogue, audio bytes and base address.
     */
    private MusicServer server;

    @Before
    public void start() throws Exception {
        Host.device(Host.SONGS);
        server = Host.musicService();
        main = Host.launch().get();
    }

    private static MediaPlayerUtils player() {
        return MediaPlayerUtils.getInstances(Host.app());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File ccm(String path) {
        return new File(Environment.getExternalStorageDirectory(), "ccm/" + path);
    }

    private ActivityController<NewPlayerActivity> openPlayer() {
        main.findViewById(R.id.imageView).performClick();
        return Host.follow(main, NewPlayerActivity.class);
    }

    /**
     * Plays a local row without network, so running pending main-looper work once is enough before
     * the screens are checked.
     */
    private void playLocal(int position) {
        Host.page(main, 0).performItemClick(null, position, position);
        Host.idleFor(0);
    }

    /**
     * Opens the chart tab, waits for its rows, clicks one and waits until the stream is actually
     * playing.
     */
    private void playChart(int position) throws Exception {
        ((PagerNavigationBar) main.findViewById(R.id.pager_title)).getChildAt(1).performClick();
        Host.idleUntil(() -> Host.page(main, 1).getAdapter() != null);
        Host.page(main, 1).performItemClick(null, position, position);
        Host.idleUntil(() -> player().isPlaying());
    }

    /** Pauses, sets the lyric's time through the seek bar and taps the given line from the centre. */
    private static void tapLyric(NewPlayerActivity screen, int progress, int linesBelow) {
        ((SeekBar) screen.findViewById(R.id.new_seekBar)).setProgress(progress);
        LyricView lyric = screen.findViewById(R.id.lyric_view);
        // One lyric line is taken as 16sp scaled by 1.8. With scaledDensity 1 that is 28.8 px, so
        // linesBelow 1 taps at centre + 28.8 - 7.2 = centre + 21.6, a quarter line above the
        // line's offset so the tap falls inside that line.
        float lineHeight = 16 * lyric.getResources().getDisplayMetrics().scaledDensity * 1.8f;
        float y = lyric.getHeight() / 2f + linesBelow * lineHeight - lineHeight / 4;
        // A down and an up at the same point with no movement between them make a tap.
        lyric.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        lyric.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        Host.idleFor(0);
    }

    @Test
    public void controlsAndPlayModes() throws Exception {
        playLocal(0);
        NewPlayerActivity screen = openPlayer().get();
        // The first local song, Apple Tree by Bob, is 3:00 long, and the pause icon shows because
        // it is playing.
        assertEquals("Apple Tree", text(screen, R.id.tv_music_mame));
        assertEquals("Bob", text(screen, R.id.tv_artist_name));
        assertEquals("03:00", text(screen, R.id.tv_total_time));
        ImageView playButton = screen.findViewById(R.id.image_startAndPause);
        assertEquals(R.drawable.pause_button, Host.drawable(playButton));

        playButton.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.start_button, Host.drawable(playButton));
        playButton.performClick();
        assertTrue(player().isPlaying());
        // a call pauses the song while the cover turns; play turns it again
        Host.call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertFalse(player().isPlaying());
        playButton.performClick();
        assertTrue(player().isPlaying());

        // Next goes to Moon River; two previous clicks from there land on Sunny Day.
        screen.findViewById(R.id.image_next).performClick();
        Host.idleFor(0);
        assertEquals("Moon River", text(screen, R.id.tv_music_mame));
        screen.findViewById(R.id.image_last).performClick();
        screen.findViewById(R.id.image_last).performClick();
        Host.idleFor(0);
        assertEquals("Sunny Day", text(screen, R.id.tv_music_mame));

        SeekBar seekBar = screen.findViewById(R.id.new_seekBar);
        // Dragging the seek bar to 50000 ms checks that the player follows the bar.
        Host.dragSeekBar(seekBar, 50000);

        ImageView mode = screen.findViewById(R.id.image_music_way);
        String[] toasts = {"已切换到随机播放", "已切换到循环播放", "已切换到顺序播放"};
        int[] icons = {R.drawable.play_random, R.drawable.play_single_loop, R.drawable.play_order};
        // Each click moves to the next mode, so the flag runs 1, 2, 0. Each step shows its own
        // toast and icon and saves the flag in music_SAVE under play_music_order.
        for (int i = 0; i < 3; i++) {
            mode.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], Host.drawable(mode));
            assertEquals((i + 1) % 3, player().getFlag());
            assertEquals((i + 1) % 3, Host.app().getSharedPreferences("music_SAVE", Context.MODE_PRIVATE)
                    .getInt("play_music_order", -1));
        }
    }

    @Test
    public void songEndFollowsThePlayMode() throws Exception {
        playLocal(0);
        ImageView mode = openPlayer().get().findViewById(R.id.image_music_way);
        // 181 s passes the 3:00 length of song 0, so in the starting mode the player moves on to
        // song 1 and keeps playing.
        Host.idleFor(181000);
        assertEquals(1, player().getPresentSong());
        assertTrue(player().isPlaying());

        // Two clicks from mode 0 reach flag 2, the single-loop icon. After 241 s, song 1 is still
        // the current song and still playing.
        mode.performClick();
        mode.performClick();
        Host.idleFor(241000);
        assertEquals(1, player().getPresentSong());
        assertTrue(player().isPlaying());

        // Two more clicks reach flag 1, the random icon. After 241 s, playback continues at a
        // position below 240 s, so the song did not simply run on.
        mode.performClick();
        mode.performClick();
        Host.idleFor(241000);
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 240000);
    }

    @Test
    public void localLyricFollowsPlaybackAndATapSeeks() throws Exception {
        File lrc = ccm("lrc/Apple Tree-Bob.lrc");
        lrc.getParentFile().mkdirs();
        // Line "two" has two stamps, 10 s and 30 s, so the sorted lines are one 0 s, two 10 s,
        // three 20 s, two 30 s.
        Files.write(lrc.toPath(), "[ti:Apple Tree]\n[00:00.00]one\n[00:10.00][00:30.00]two\n[00:20.00]three\n"
                .getBytes(StandardCharsets.UTF_8));
        playLocal(0);
        NewPlayerActivity screen = openPlayer().get();
        // Pausing keeps the position where the seek bar sets it, so each tap's seek can be read
        // exactly.
        screen.findViewById(R.id.image_startAndPause).performClick();
        // At 25 s the centred line is "three" at 20 s, and a tap on it seeks to 20000. One line
        // below is "two" at 30 s. At 5 s, a tap one line above the centre still gives 0.
        tapLyric(screen, 25000, 0);
        assertEquals(20000, player().getCurrentPosition());
        tapLyric(screen, 25000, 1);
        assertEquals(30000, player().getCurrentPosition());
        tapLyric(screen, 5000, -1);
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void onlineLyricIsFetchedSavedAndShown() throws Exception {
        playChart(0);
        NewPlayerActivity screen = openPlayer().get();
        File lrc = ccm("lrc/月亮船-林小川.lrc");
        // The online lyric is saved as title-artist.lrc; the test waits until the file appears.
        Host.idleUntil(lrc::exists);
        String saved = new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8);
        // A line with two stamps is saved with both stamps kept on one line.
        assertTrue(saved, saved.contains("[00:28.00][01:40.00]风吹过海面\n"));
        screen.findViewById(R.id.image_startAndPause).performClick();
        // At 13 s, tapping the centred line seeks to that line's 12 s stamp.
        tapLyric(screen, 13000, 0);
        assertEquals(12000, player().getCurrentPosition());
    }

    @Test
    public void downloadResumesAPartialAndTheMainScreenRescans() throws Exception {
        playChart(1);
        MusicServer.Entry song = server.getCatalogue().get(1);
        byte[] audio = MusicServer.audio(song);
        File mp3 = ccm("song/晚风-[周语].mp3");
        mp3.getParentFile().mkdirs();
        // A .wc file holding the first 1000 bytes of the audio is left beside the target, so the
        // download has a partial file to resume.
        Files.write(new File(mp3.getPath() + ".wc").toPath(), Arrays.copyOf(audio, 1000));

        ActivityController<NewPlayerActivity> controller = openPlayer();
        NewPlayerActivity screen = controller.get();
        ImageView download = screen.findViewById(R.id.download);
        assertTrue(download.isEnabled());
        download.performClick();
        // The icon shows the downloading image, then the finished image, after which the button
        // stays disabled.
        assertEquals(R.drawable.now_downloading, Host.drawable(download));
        Host.idleUntil(() -> Host.drawable(download) == R.drawable.download_finish);
        assertFalse(download.isEnabled());
        // The finished mp3 must equal the whole audio, so the resumed bytes joined the partial
        // correctly. A .txt file beside it holds the song's JSON.
        assertArrayEquals(audio, Files.readAllBytes(mp3.toPath()));
        assertTrue(new String(Files.readAllBytes(ccm("song/晚风-[周语].txt").toPath()), StandardCharsets.UTF_8)
                .contains("\"songname\":\"晚风\""));

        // Back sets RESULT_OK, which is handed to main by hand. Tab 0 then rescans and lists four
        // songs, with the downloaded one last.
        screen.findViewById(R.id.image_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(controller.getIntent(), Activity.RESULT_OK, null);
        ((PagerNavigationBar) main.findViewById(R.id.pager_title)).getChildAt(0).performClick();
        Host.idleFor(0);
        assertEquals(4, Host.page(main, 0).getAdapter().getCount());
        assertEquals("晚风-[周语]", player().getMp3List().get(3).name);

        // Reopening the player for a song already on disk shows the finished icon with the button
        // disabled.
        ImageView again = openPlayer().get().findViewById(R.id.download);
        assertEquals(R.drawable.download_finish, Host.drawable(again));
        assertFalse(again.isEnabled());
    }

    @Test
    public void downloadFailsOnAnErrorStatusAndTakesAWholeFileInPlaceOfThePartial() throws Exception {
        playChart(1);
        byte[] audio = MusicServer.audio(server.getCatalogue().get(1));
        File mp3 = ccm("song/晚风-[周语].mp3");
        mp3.getParentFile().mkdirs();
        Files.write(new File(mp3.getPath() + ".wc").toPath(), Arrays.copyOf(audio, 1000));
        ImageView download = openPlayer().get().findViewById(R.id.download);

        // The current song's url is changed in place to a path the service answers with an error
        // status, so the download must fail with a toast and leave no mp3.
        player().getHotTopSong().url = server.base + "/audio/0.mp3";
        download.performClick();
        Host.idleUntil(() -> Host.drawable(download) == R.drawable.download);
        assertEquals("歌曲下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(mp3.exists());

        // a server that ignores Range and sends the file with no length
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            // A length of 0 makes the JDK server send the body chunked, with no Content-Length
            // header.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(audio);
            }
        });
        plain.start();
        player().getHotTopSong().url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/song.mp3";
        download.performClick();
        // Even with a 1000-byte partial present, the whole body from this server becomes the file,
        // with nothing appended to the partial.
        Host.idleUntil(() -> Host.drawable(download) == R.drawable.download_finish);
        plain.stop(0);
        assertArrayEquals(audio, Files.readAllBytes(mp3.toPath()));
    }
}
