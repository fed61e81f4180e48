/*
 * Drives SecondActivity's online chart tabs, the search screen and the player screen's previous
 * button against the music service, checking list contents, playback state and toasts. chart
 * clicks a tab in the PagerNavigationBar and waits until the matching page's ListView has an
 * adapter, which marks the chart as loaded. player reads the MediaPlayerUtils instance tied to the
 * application. Two tests point the music.api system property at an unreachable port to force
 * failures, then restore the saved value so later loads succeed.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.gson.SearchSong;
import com.example.hhmusic.NewPlayerActivity;
import com.example.hhmusic.R;
import com.example.hhmusic.SearchActivity;
import com.example.hhmusic.SecondActivity;
import com.example.util.MediaPlayerUtils;
import com.example.widget.PagerNavigationBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Online charts and search, against the music service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * A fresh main screen for each test, launched in start only after the service is running.
     */
    private SecondActivity main;

    @Before
    public void start() throws Exception {
        Host.device(Host.SONGS);
        Host.musicService();
        main = Host.launch().get();
    }

    private static MediaPlayerUtils player() {
        return MediaPlayerUtils.getInstances(Host.app());
    }

    /**
     * Reads the name of the song now playing from the main screen's bar.
     */
    private String shown() {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    /**
     * The tab index also serves as the page index for Host.page. The click comes first so the page
     * starts loading before the wait.
     */
    private ListView chart(int tab) throws Exception {
        ((PagerNavigationBar) main.findViewById(R.id.pager_title)).getChildAt(tab).performClick();
        ListView list = Host.page(main, tab);
        Host.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void chartSongStreamsAndNextAndPreviousWalkTheChart() throws Exception {
        ListView list = chart(2);
        // Once loaded, the progress image is hidden and the list is shown with all four chart
        // songs.
        assertEquals(View.INVISIBLE, ((View) list.getParent()).findViewById(R.id.image_progrss).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getAdapter().getCount());

        // Position 3 is the last of the four chart entries.
        list.performItemClick(null, 3, 3);
        // The play control stays disabled while the stream is being prepared and is enabled again
        // once playback has started.
        assertFalse(main.findViewById(R.id.startAndPause).isEnabled());
        Host.idleUntil(() -> player().isPlaying());
        // Runs pending main-looper work so the bar's name and time are updated before they are
        // read.
        Host.idleFor(0);
        assertFalse(player().isLocality());
        assertTrue(main.findViewById(R.id.startAndPause).isEnabled());
        assertEquals("半个月亮", shown());
        // The time reads zero elapsed over the song's 3:28 length.
        assertEquals("00:00/03:28", ((TextView) main.findViewById(R.id.time)).getText().toString());

        // Next moves through the chart the song came from, not the local list, and the bar shows
        // the new name.
        main.findViewById(R.id.next).performClick();
        Host.idleUntil(() -> player().isPlaying());
        assertEquals("城市的灯", player().getHotTopSong().songname);
        assertEquals("城市的灯", shown());

        // The cover image opens the player screen, whose previous button returns to the song
        // played before.
        main.findViewById(R.id.imageView).performClick();
        NewPlayerActivity screen = Host.follow(main, NewPlayerActivity.class).get();
        screen.findViewById(R.id.image_last).performClick();
        Host.idleUntil(() -> player().isPlaying());
        assertEquals("半个月亮", player().getHotTopSong().songname);
        assertEquals("半个月亮", ((TextView) screen.findViewById(R.id.tv_music_mame)).getText().toString());
    }

    @Test
    public void searchPagesAndPlaysAResult() throws Exception {
        main.findViewById(R.id.relative_search).performClick();
        SearchActivity search = Host.follow(main, SearchActivity.class).get();
        ListView list = search.findViewById(R.id.list_view);
        EditText field = search.findViewById(R.id.et_search);

        // The lowercase query still matches the same two songs as the service's "Anna" search.
        field.setText("anna");
        search.findViewById(R.id.bt_search).performClick();
        Host.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Blue River", ((SearchSong) list.getAdapter().getItem(0)).songname);

        // blank searches the hint; the list reaches its bottom, so page 2 follows page 1
        field.setText("  ");
        search.findViewById(R.id.bt_search).performClick();
        Host.idleUntil(() -> list.getAdapter().getCount() == 4);
        // Four names in order: the first two rows come from page 1 and the rest from page 2.
        String[] names = {"月亮船", "月亮湾", "半个月亮", "月亮之下"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((SearchSong) list.getAdapter().getItem(i)).songname);
        }

        // Playing the fourth row shows that a row from the second page can be played like the
        // others.
        list.performItemClick(null, 3, 3);
        Host.idleUntil(() -> player().isPlaying());
        assertEquals("月亮之下", player().getHotTopSong().songname);
        Host.idleFor(0);
        assertEquals("月亮之下", shown());
    }

    @Test
    public void unreachableServiceToastsAndTheChartLoadsWhenShownAgain() throws Exception {
        // The old value is saved for restoring later; nothing accepts connections on port 1, so
        // every request fails.
        String api = System.getProperty("music.api");
        System.setProperty("music.api", "http://127.0.0.1:1");
        // The page is fetched before the click so its state can be checked after the failure.
        ListView list = Host.page(main, 1);
        ((PagerNavigationBar) main.findViewById(R.id.pager_title)).getChildAt(1).performClick();
        Host.idleUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed load, the list stays hidden and gets no adapter.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(null, list.getAdapter());

        System.setProperty("music.api", api);
        // Switching to tab 0 and back to tab 1 makes tab 1 load again, now against the reachable
        // service, giving its four songs.
        chart(0);
        assertEquals(4, chart(1).getAdapter().getCount());
    }

    @Test
    public void aFailedSearchPageToastsAndIsAskedForAgain() throws Exception {
        main.findViewById(R.id.relative_search).performClick();
        SearchActivity search = Host.follow(main, SearchActivity.class).get();
        ListView list = search.findViewById(R.id.list_view);
        String api = System.getProperty("music.api");
        // the network goes as page 1 arrives, so page 2 fails
        DataSetObserver drop = new DataSetObserver() {
            @Override
            public void onChanged() {
                // This fires when page 1's rows land in the adapter, so the request for page 2
                // goes to the unreachable address.
                System.setProperty("music.api", "http://127.0.0.1:1");
            }
        };
        list.getAdapter().registerDataSetObserver(drop);
        search.findViewById(R.id.bt_search).performClick();
        Host.idleUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        // Page 1's three rows remain after page 2 fails.
        assertEquals(3, list.getAdapter().getCount());

        // The observer is removed first so the next data change does not break the address again.
        list.getAdapter().unregisterDataSetObserver(drop);
        System.setProperty("music.api", api);
        list.requestLayout(); // the list lays out again, as on a scroll
        // The new layout makes the list ask for page 2 again, bringing the count to four.
        Host.idleUntil(() -> list.getAdapter().getCount() == 4);
    }
}
