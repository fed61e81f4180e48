package com.example;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hhmusic.R;
import com.example.hhmusic.SecondActivity;
import com.example.widget.PagerNavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (mvn -q test -Dtest=StartApp): does the host's part, launches the launcher
 * activity, waits out the splash and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.device(Host.SONGS);
        Host.musicService();
        SecondActivity main = Host.launch().get();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        PagerNavigationBar bar = main.findViewById(R.id.pager_title);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            tabs.append(((TextView) bar.getChildAt(i)).getText()).append("  ");
        }
        System.out.println("Tabs: " + tabs);
        print("Local songs", Host.page(main, 0));
        bar.getChildAt(1).performClick();
        ListView chart = Host.page(main, 1);
        Host.idleUntil(() -> chart.getAdapter() != null);
        print("热歌榜", chart);
        System.out.println("Mini player: " + ((TextView) main.findViewById(R.id.name)).getText() + "  "
                + ((TextView) main.findViewById(R.id.time)).getText());
    }

    private static void print(String title, ListView list) {
        System.out.println(title + ":");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
