/*
 * Splash screen that plays entry animations on the name block and the text, draws under a
 * transparent status bar and registers itself with the application. After three seconds it opens
 * SecondActivity and finishes itself. onDestroy drops the pending Runnable, so nothing opens once
 * the splash is gone.
 */
package com.example.hhmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FirstActivity extends Activity {

	private TextView tv_content;
	private LinearLayout ll_name;
	/**
	 * Kept in a field so onDestroy can cancel the delayed start posted by toNext.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		tv_content = findViewById(R.id.tv_content);
		ll_name = findViewById(R.id.ll_name);
		ll_name.startAnimation(AnimationUtils.loadAnimation(FirstActivity.this, R.anim.login));
		tv_content.startAnimation(AnimationUtils.loadAnimation(FirstActivity.this, R.anim.login_text));
		hideStatusBar();
		// Adds this activity to the activity list kept by MusicAppliction.
		MusicAppliction.getApplication().addActivity(this);
		toNext();
	}

	public void toNext(){
		// The Handler is created on the UI thread with the activity, so run() executes there. The
		// delay is 3 * 1000 = 3000 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(FirstActivity.this,SecondActivity.class));
				// Finishing takes the splash off the back stack, so Back from SecondActivity
				// doesn't return here.
				finish();
			}
		}, 3 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash with Back before the delay opens nothing.
		mHandler.removeCallbacksAndMessages(null);
	}


	/** 隐藏状态栏 */
	@SuppressLint("NewApi")
	public void hideStatusBar() {
		// The status bar colour setter exists only from API 21, so older versions keep the default
		// status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			// These flags let content draw beneath the status bar while its layout insets stay
			// stable.
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}
}
