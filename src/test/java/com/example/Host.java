package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.example.hhmusic.FirstActivity;
import com.example.hhmusic.R;
import com.example.hhmusic.SecondActivity;
import com.example.stubs.MediaStoreProvider;
import com.example.stubs.MusicServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for a run: the device's songs in the media-store stand-in, media info for each
 * data source in Robolectric's MediaPlayer shadow, the music service stand-in, and the app's start.
 */
public class Host {

    /** The device's songs: title, artist, seconds, is_music. */
    public static final Object[][] SONGS = {
            {"Sunny Day", "Ann", 200, 1}, {"Apple Tree", "Bob", 180, 1},
            {"Ringtone", "System", 5, 0}, {"Moon River", "Cat", 240, 1}};
    private static MusicServer server;

    /** A new process: the app's singletons and static state start empty. */
    public static void reset() throws Exception {
        String[][] statics = {{"com.example.util.MediaPlayerUtils", "instance"},
                {"com.example.util.SharePreferenceUtil", "manager"},
                {"com.example.util.ShakeListener", "instence"},
                {"com.example.service.SetService", "onTimeChange"}};
        for (String[] s : statics) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = Class.forName("com.example.service.SetService").getDeclaredField("onTimeOvers");
        f.setAccessible(true);
        ((java.util.List<?>) f.get(null)).clear();
        f = Class.forName("com.example.hhmusic.SetActivity").getDeclaredField("whichButton");
        f.setAccessible(true);
        f.set(null, 0);
    }

    public static String path(String title) {
        return Environment.getExternalStorageDirectory() + "/Music/" + title + ".mp3";
    }

    /**
     * A new device with the given songs in its media store and an accelerometer; the player knows
     * each song's length.
     */
    public static MediaStoreProvider device(Object[][] songs) throws Exception {
        reset();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (Object[] song : songs) {
            ContentValues values = new ContentValues();
            values.put(Media.TITLE, (String) song[0]);
            values.put(Media.ARTIST, (String) song[1]);
            values.put(Media.ALBUM, "Album");
            values.put(Media.ALBUM_ID, 1);
            values.put(Media.DURATION, (Integer) song[2] * 1000);
            values.put(Media.SIZE, (Integer) song[2] * 16000);
            values.put(Media.DATA, path((String) song[0]));
            values.put(Media.IS_MUSIC, (Integer) song[3]);
            provider.insert(Media.EXTERNAL_CONTENT_URI, values);
            mediaInfo(path((String) song[0]), (Integer) song[2]);
        }
        return provider;
    }

    public static void mediaInfo(String source, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** Starts the music service stand-in once, points the app at it and gives each song's audio. */
    public static MusicServer musicService() throws Exception {
        if (server == null) {
            server = new MusicServer();
        }
        System.setProperty("music.api", server.base);
        for (MusicServer.Entry e : server.getCatalogue()) {
            mediaInfo(server.audioUrl(e), e.seconds);
            mediaInfo(Environment.getExternalStorageDirectory() + "/ccm/song/" + e.name + "-[" + e.singer + "].mp3", e.seconds);
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Drags the seek bar to the position and lets go; the song plays on, so the position read after
     * the seek completes is the target plus the time that has passed since the drag.
     */
    public static void dragSeekBar(SeekBar seekBar, int position) {
        seekBar.setProgress(position);
        long draggedAt = SystemClock.uptimeMillis();
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idleFor(0);
        int now = com.example.util.MediaPlayerUtils.getInstances(app()).getCurrentPosition();
        if (now < position || now > position + SystemClock.uptimeMillis() - draggedAt) {
            throw new AssertionError("seeked to " + position + " but at " + now);
        }
    }

    /** The phone's call state changes, as the given broadcast tells. */
    public static void call(int state, String action) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        app().sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
        idleFor(0);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the app and returns the main screen that the splash opens after 3 s. */
    public static ActivityController<SecondActivity> launch() {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        idleFor(3000);
        Intent next = shadowOf(first).getNextStartedActivity();
        return Robolectric.buildActivity(SecondActivity.class, next).setup();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The list of the main screen's page. */
    public static ListView page(Activity main, int page) {
        return ((ViewGroup) main.findViewById(R.id.mPager)).getChildAt(page).findViewById(R.id.list_baidu);
    }

    public static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
