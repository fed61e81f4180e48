/*
 * Covers SetActivity's shake-to-skip switch, the sleep-timer switches with SetService, and pausing
 * for phone calls. start launches the main screen and plays the first local song, so every test
 * begins with music playing. Robolectric records started services without running them. The timer
 * tests therefore build SetService themselves from the intent SetActivity sent, and check the
 * countdown shown on the settings screen through SetService's static minute and second.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.time.Duration;

import com.example.hhmusic.R;
import com.example.hhmusic.SecondActivity;
import com.example.hhmusic.SetActivity;
import com.example.service.SetService;
import com.example.util.MediaPlayerUtils;
import com.example.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

/** Settings (shake to skip, sleep timer) and pausing for phone calls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SecondActivity main;

    @Before
    public void start() throws Exception {
        Host.device(Host.SONGS);
        main = Host.launch().get();
        // Plays local song 0 and runs pending work so it is playing before each test starts.
        Host.page(main, 0).performItemClick(null, 0, 0);
        Host.idleFor(0);
    }

    private static MediaPlayerUtils player() {
        return MediaPlayerUtils.getInstances(Host.app());
    }

    private SetActivity openSettings() {
        main.findViewById(R.id.im_set).performClick();
        return Host.follow(main, SetActivity.class).get();
    }

    /** A tap: SetActivity acts on a timer switch only while it is pressed. */
    private static void tap(SetActivity set, int id) {
        SwitchButton button = set.findViewById(id);
        // The button must read as pressed during the click; it is released afterwards, matching a
        // real touch.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    /**
     * Two accelerometer readings 100 ms apart, from gravity alone to large x and y values, form
     * the shake these tests depend on. The clock is advanced between them so the readings carry
     * distinct times.
     */
    private static void shake() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0, 0, 9.8f}).build());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{30, 30, 9.8f}).build());
        Host.idleFor(0);
    }

    @Test
    public void shakePlaysTheNextSongAndVibrates() throws Exception {
        SetActivity set = openSettings();
        // Turning the switch on stores isStart true in music_SAVE.
        set.findViewById(R.id.bt_shake_music).performClick();
        assertTrue(Host.app().getSharedPreferences("music_SAVE", Context.MODE_PRIVATE).getBoolean("isStart", false));
        set.findViewById(R.id.image_back).performClick();
        // One shake skips to song 1, keeps playing and starts the vibrator.
        shake();
        assertEquals(1, player().getPresentSong());
        assertTrue(player().isPlaying());
        assertTrue(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // A second shake right away is ignored; after 2000 ms a shake advances again, to song 2.
        shake();
        assertEquals(1, player().getPresentSong());
        Host.idleFor(2000);
        shake();
        assertEquals(2, player().getPresentSong());

        Host.idleFor(2000);
        // With the switch turned off again, a shake leaves the song unchanged.
        openSettings().findViewById(R.id.bt_shake_music).performClick();
        shake();
        assertEquals(2, player().getPresentSong());
    }

    @Test
    public void sleepTimerCountsDownStopsMusicAndClosesScreens() throws Exception {
        SetActivity set = openSettings();
        TextView show = set.findViewById(R.id.tv_show);
        assertEquals("定时功能未开启", show.getText().toString());
        // The ten-minute switch sends minute 9 and second 60. One second later the text reads
        // 09:59.
        tap(set, R.id.bt_ten);
        Application app = (Application) Host.app();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(9, started.getIntExtra("minute", 0));
        assertEquals(60, started.getIntExtra("second", 0));
        // The service is built by hand from the recorded intent, with start id 1.
        ServiceController<SetService> service = Robolectric.buildService(SetService.class, started).create().startCommand(0, 1);
        Host.idleFor(1000);
        assertEquals("09:59后，将停止播放歌曲", show.getText().toString());

        // a new timer replaces the running count
        tap(set, R.id.bt_twenty);
        // Starting the twenty-minute timer unchecks the ten-minute switch. The same service then
        // gets the new intent with start id 2.
        assertFalse(((SwitchButton) set.findViewById(R.id.bt_ten)).isChecked());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Host.idleFor(1000);
        assertEquals("19:59后，将停止播放歌曲", show.getText().toString());
        // Ticks one second at a time until the count is down to 0:01. The 1300-tick cap covers the
        // roughly 1200 seconds of a twenty-minute timer.
        for (int i = 0; i < 1300 && (SetService.minute > 0 || SetService.second > 1); i++) {
            Host.idleFor(1000);
        }
        assertTrue(player().isPlaying());
        // The last 1.1 s reaches 00:00, which stops the music and finishes both the settings and
        // main screens.
        Host.idleFor(1100);
        assertEquals("00:00后，将停止播放歌曲", show.getText().toString());
        assertFalse(player().isPlaying());
        assertTrue(set.isFinishing());
        assertTrue(main.isFinishing());

        // After a relaunch, the timer shows as off and no switch is checked.
        main = Host.launch().get();
        SetActivity again = openSettings();
        assertFalse(((SwitchButton) again.findViewById(R.id.bt_twenty)).isChecked());
        assertEquals("定时功能未开启", ((TextView) again.findViewById(R.id.tv_show)).getText().toString());
    }

    @Test
    public void uncheckingCancelsTheTimer() throws Exception {
        SetActivity set = openSettings();
        tap(set, R.id.bt_thirty);
        Application app = (Application) Host.app();
        ServiceController<SetService> service = Robolectric.buildService(SetService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 5.5 s gives five ticks, leaving 29:55; unchecking then shows the off text and records a
        // stop of SetService.
        Host.idleFor(5500);
        tap(set, R.id.bt_thirty);
        assertEquals("定时功能未开启", ((TextView) set.findViewById(R.id.tv_show)).getText().toString());
        assertEquals(SetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Once the service is destroyed, a further 60 s leaves the count frozen at 29:55.
        service.destroy();
        Host.idleFor(60000);
        assertEquals(29, SetService.minute);
        assertEquals(55, SetService.second);
    }

    @Test
    public void callsPauseAndHangingUpResumes() throws Exception {
        // Ringing pauses the music and going idle resumes it.
        Host.call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertFalse(player().isPlaying());
        Host.call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertTrue(player().isPlaying());

        // The outgoing-call broadcast pauses the music even though its state is idle; off-hook
        // followed by idle resumes it.
        Host.call(TelephonyManager.CALL_STATE_IDLE, Intent.ACTION_NEW_OUTGOING_CALL);
        assertFalse(player().isPlaying());
        Host.call(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        Host.call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertTrue(player().isPlaying());

        // music the user paused stays paused
        main.findViewById(R.id.startAndPause).performClick();
        // The user paused the music before the call, so the idle that follows must not start it
        // again.
        Host.call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        Host.call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertFalse(player().isPlaying());
    }
}
