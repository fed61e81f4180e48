/*
 * Drives the app through Robolectric. Each test sets up the device's songs with Host, launches the
 * splash, follows it to the main screen, then acts on views and checks the shared MediaPlayerUtils
 * singleton. The player's position moves with Robolectric's clock, so timing checks allow for the
 * time that setup and frames consume. Host.reset between launches clears the app's static state as
 * a new process would.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.hhmusic.FirstActivity;
import com.example.hhmusic.NewPlayerActivity;
import com.example.hhmusic.R;
import com.example.hhmusic.SecondActivity;
import com.example.util.MediaPlayerUtils;
import com.example.widget.PagerNavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash, the main screen's tabs and its local songs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Looks the player up on every call, since Host.reset drops the instance between launches.
     */
    private static MediaPlayerUtils player() {
        return MediaPlayerUtils.getInstances(Host.app());
    }

    @Test
    public void splashOpensMainScreenAfterThreeSeconds() throws Exception {
        Host.device(Host.SONGS);
        long start = SystemClock.uptimeMillis();
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // the splash's animations may have run part of the time already
        Host.idleFor(2900 - (SystemClock.uptimeMillis() - start));
        assertNull(shadowOf(first).getNextStartedActivity());
        Host.idleFor(200);
        assertEquals(SecondActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void tabTapTurnsThePagerAndTheBarFollows() throws Exception {
        Host.device(Host.SONGS);
        Host.musicService();
        SecondActivity main = Host.launch().get();
        PagerNavigationBar bar = main.findViewById(R.id.pager_title);
        String[] titles = {"本地歌曲", "热歌榜", "内地榜", "港台歌曲", "欧美歌曲", "日本歌曲"};
        assertEquals(titles.length, bar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) bar.getChildAt(i)).getText().toString());
        }
        bar.getChildAt(1).performClick();
        // Page 1 fills from the music service on network threads, so the test waits for its
        // adapter instead of a fixed time.
        Host.idleUntil(() -> Host.page(main, 1).getAdapter() != null);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.mPager)).getCurrentItem());
        // Tab 1 now has the selected colour, and tab 0 is back to plain black.
        assertEquals(Color.parseColor("#2BA96C"), ((TextView) bar.getChildAt(1)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) bar.getChildAt(0)).getCurrentTextColor());
        assertEquals("月亮船", ((com.example.gson.HotTopSongs) Host.page(main, 1).getAdapter().getItem(0)).songname);
    }

    @Test
    public void localSongsPlayPauseNextAndSeek() throws Exception {
        Host.device(Host.SONGS);
        SecondActivity main = Host.launch().get();
        ListView list = Host.page(main, 0);
        // Four songs are set up, but the ringtone has is_music 0, leaving three; Sunny Day sits at
        // index 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sunny Day", ((com.example.bean.Mp3) list.getAdapter().getItem(2)).name);

        list.performItemClick(null, 2, 2);
        Host.idleFor(0);
        assertTrue(player().isPlaying());
        assertEquals("Sunny Day", text(main, R.id.name));
        // Sunny Day lasts 200 s, which shows as 03:20.
        assertEquals("00:00/03:20", text(main, R.id.time));
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        Host.idleFor(3000);
        // Waiting for a progress of 3000 ms makes sure the screen has updated before the time text
        // is read.
        Host.idleUntil(() -> seekBar.getProgress() >= 3000);
        assertEquals("00:03/03:20", text(main, R.id.time));

        ImageView startAndPause = main.findViewById(R.id.startAndPause);
        startAndPause.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.start_button, Host.drawable(startAndPause));
        startAndPause.performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause_button, Host.drawable(startAndPause));

        main.findViewById(R.id.next).performClick();
        Host.idleFor(0);
        // Next from the last index wraps round to index 0, Apple Tree.
        assertEquals(0, player().getPresentSong());
        assertTrue(player().isPlaying());
        assertEquals("Apple Tree", text(main, R.id.name));

        // dragSeekBar itself asserts that the player landed between 60000 ms and that plus the
        // time elapsed since the drag.
        Host.dragSeekBar(seekBar, 60000);
    }

    @Test
    public void withNoSongsNothingPlaysAndItToasts() throws Exception {
        // An empty song array gives an empty media store, so play has nothing to start.
        Host.device(new Object[0][]);
        SecondActivity main = Host.launch().get();
        ImageView play = main.findViewById(R.id.startAndPause);
        play.performClick();
        assertFalse(player().isPlaying());
        assertEquals("播放队列未添加歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.start_button, Host.drawable(play));

        // the player screen's previous toasts too, and throws nothing
        ShadowToast.reset();
        // Opens the player screen and presses its previous button, which must also only toast.
        main.findViewById(R.id.imageView).performClick();
        NewPlayerActivity screen = Host.follow(main, NewPlayerActivity.class).get();
        screen.findViewById(R.id.image_last).performClick();
        assertFalse(player().isPlaying());
        assertEquals("播放队列未添加歌曲", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingASongKeepsTheCurrentOne() throws Exception {
        Host.device(Host.SONGS);
        SecondActivity main = Host.launch().get();
        ListView list = Host.page(main, 0);
        list.performItemClick(null, 2, 2);
        // Playing index 2 and then removing index 0 shifts the current song's index to 1, while
        // Sunny Day keeps playing.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, player().getMp3List().size());
        assertEquals(1, player().getPresentSong());
        assertEquals("Sunny Day", player().getCurrentSong().name);

        // removing the song that plays moves on to the next one
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(0);
        assertEquals(1, player().getMp3List().size());
        // Removing the playing index 1 leaves only Moon River, which plays.
        assertEquals("Moon River", player().getCurrentSong().name);
        assertTrue(player().isPlaying());
    }

    @Test
    public void lastSongAndPositionAreRestoredAtTheNextStart() throws Exception {
        Host.device(Host.SONGS);
        ActivityController<SecondActivity> controller = Host.launch();
        // Index 1 is Moon River; it is sought to 30 s before the screen is saved and destroyed.
        Host.page(controller.get(), 0).performItemClick(null, 1, 1);
        player().seekTo(30000);
        long seekedAt = SystemClock.uptimeMillis();
        Host.idleFor(0);
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();
        // the song plays on while Robolectric's frames move the clock, so it is saved a little later
        long played = SystemClock.uptimeMillis() - seekedAt;

        // Clears static state as a new process would, so only what the app saved can bring the
        // song back.
        Host.reset();
        SecondActivity main = Host.launch().get();
        assertEquals("Moon River", text(main, R.id.name));
        Host.idleFor(0);
        int at = player().getCurrentPosition();
        // The restored position may be 30000 plus at most the time played before the save.
        assertTrue("restored at " + at, at >= 30000 && at <= 30000 + played);
    }

    @Test
    public void backSendsTheAppToTheBackgroundAndPlaybackGoesOn() throws Exception {
        Host.device(Host.SONGS);
        SecondActivity main = Host.launch().get();
        Host.page(main, 0).performItemClick(null, 0, 0);
        // Back goes straight to onKeyDown; the screen must stay unfinished and the song must still
        // be playing 5 s later.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        Host.idleFor(5000);
        assertTrue(player().isPlaying());
    }
}
