/*
 * Checks BaiduMusicUtils' search, chart and play requests and DownloadUtils.downloadLrc against
 * the music service that start brings up, then checks how BaiduDecode handles input it cannot
 * parse. Each asynchronous call gets an AtomicReference setter as its callback. await then hands
 * Host.idleUntil the condition that the reference is set, so results are read only after the
 * callback has fired. Before every test, start sets up the device with Host.SONGS and then starts
 * the service.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.bean.Song;
import com.example.bean.SongList;
import com.example.bean.SongPaly;
import com.example.util.BaiduDecode;
import com.example.util.BaiduMusicUtils;
import com.example.util.DownloadUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BaiduMusicUtils' calls and DownloadUtils.downloadLrc against the music service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * JUnit builds a new test instance for each method, so this BaiduMusicUtils is not shared
     * across tests.
     */
    private final BaiduMusicUtils utils = new BaiduMusicUtils();

    @Before
    public void start() throws Exception {
        Host.device(Host.SONGS);
        Host.musicService();
    }

    /**
     * The wait ends only once the reference holds a non-null value. A callback that delivered null
     * would leave the condition false, so a returned result is never null.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void searchHandsBackTheMatchingSongs() throws Exception {
        AtomicReference<List<Song>> result = new AtomicReference<>();
        // The query "Anna" must give exactly two songs: first "Blue River" with id 1003, then one
        // whose artist is Anna Lee.
        utils.search("Anna", result::set);
        List<Song> songs = await(result);
        assertEquals(2, songs.size());
        assertEquals("Blue River", songs.get(0).songname);
        assertEquals("1003", songs.get(0).songid);
        assertEquals("Anna Lee", songs.get(1).artistname);
    }

    @Test
    public void billListHandsBackThatSliceOfTheChart() throws Exception {
        AtomicReference<List<SongList>> result = new AtomicReference<>();
        // The three string arguments select the slice; the two entries must come back in chart
        // order, with title and author filled in.
        utils.getBillList("26", "2", "1", result::set);
        List<SongList> songs = await(result);
        assertEquals(2, songs.size());
        assertEquals("晚风", songs.get(0).title);
        assertEquals("Blue River", songs.get(1).title);
        assertEquals("Anna Lee", songs.get(1).author);
    }

    @Test
    public void playAndPlayAacHandBackTheSongsPlayInfo() throws Exception {
        // The plain and aac variants must decode the same song info for 1007 and a file link
        // ending in that song's mp3 path.
        for (boolean aac : new boolean[]{false, true}) {
            // A fresh reference on each pass keeps await from returning the previous pass's
            // result.
            AtomicReference<SongPaly> result = new AtomicReference<>();
            utils.play("1007", aac, result::set);
            SongPaly play = await(result);
            assertEquals("Night Train", play.songinfo.title);
            assertEquals("Tom Gray", play.songinfo.author);
            assertTrue(play.bitrate.file_link.endsWith("/audio/1007.mp3"));
        }
    }

    @Test
    public void downloadLrcSavesTheLyricAndThenFindsIt() throws Exception {
        AtomicReference<SongPaly> play = new AtomicReference<>();
        utils.play("1003", false, play::set);
        DownloadUtils download = new DownloadUtils(Host.app());
        AtomicReference<File> result = new AtomicReference<>();
        // The play info is awaited before the lyric download starts. The saved file name is built
        // from title and author under ccm/lrc.
        download.downloadLrc(await(play), result::set);
        File lrc = await(result);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ccm/lrc/Blue River-Anna Lee.lrc"), lrc);
        String text = new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("[00:00.00]Blue River\n[00:08.00]Down by the blue river"));

        // The file is overwritten and the result cleared, so the second call can only succeed by
        // finding the existing file and leaving its contents alone.
        Files.write(lrc.toPath(), "[00:00.00]kept".getBytes(StandardCharsets.UTF_8));
        result.set(null);
        download.downloadLrc(play.get(), result::set);
        // There is no await here, so the callback must run synchronously when the lyric file
        // already exists.
        assertEquals(lrc, result.get());
        assertEquals("[00:00.00]kept", new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void decodingInputItCannotParseGivesNull() {
        BaiduDecode decode = BaiduDecode.getInstance();
        // Three kinds of bad input each must give null: text that is not JSON, a JSON array, and a
        // songinfo field holding a number.
        assertNull(decode.decodeSearchJSON("not json"));
        assertNull(decode.decodeBillListJSON("[1, 2]"));
        assertNull(decode.decodePlayJSON("{\"songinfo\": 5}"));
    }
}
