package com.example.hhmusic;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application class: every screen registers itself here when it is created.
 */
public class MusicAppliction extends Application {

	private static MusicAppliction application;
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
	}

	public static MusicAppliction getApplication() {
		return application;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}
}
