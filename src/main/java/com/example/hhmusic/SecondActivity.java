/*
 * Main screen of the music player: a swipeable page of song lists with a tab bar above it, and a
 * mini player below it (cover, name, time, play/pause, next, seek bar), all driven by the shared
 * MediaPlayerUtils instance. The screen works in two modes chosen by mpu.isLocality(): local songs
 * shown through Mp3, and online hot-top songs shown through HotTopSongs, so each handler branches
 * on the mode and calls the matching showData overload. Progress comes from a Timer that fires
 * every 500 ms on a background thread and posts to mHandler, which copies the playback position
 * into the seek bar on the main thread. The seek bar listener then rewrites the time label.
 * Broadcasts from the player refresh the display. The song index and position are saved to
 * preferences when state is saved or the activity is destroyed, and initData restores them on the
 * next start.
 */
package com.example.hhmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.BaiduMusicAdapter;
import com.example.adapter.HotTopSongsAdapter;
import com.example.adapter.MyListenerAdapter;
import com.example.bean.Mp3;
import com.example.gson.HotTopSongs;
import com.example.service.SetService;
import com.example.util.MediaPlayerUtils;
import com.example.util.Mp3Manage;
import com.example.util.ShakeListener;
import com.example.util.SharePreferenceUtil;
import com.example.widget.PagerNavigationBar;

import it.sephiroth.android.library.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "HandlerLeak", "InflateParams", "NewApi" })
public class SecondActivity extends Activity implements View.OnClickListener {
	private ImageView im_set, imageView, startAndPause, next;
	private TextView time, name;
	private SeekBar seekBar;
	private MediaPlayerUtils mpu;
	private int flag = 0;
	// True when the local song list is empty; it blocks play/pause and next in local mode, and it
	// is recomputed after each deletion in dialogMethod.
	private boolean sizeIsZero;
	private SharePreferenceUtil mSharedPU;
	private int changeTime;
	private int which, whichSong;
	private RelativeLayout relative_search;
	private ShakeListener mShakeListener = null;
	private Vibrator mVibrator;
	private DisplayMetrics dm;
	  private PagerNavigationBar pagerTitle;
	private Dialog mDialog;
	private ViewPager viewPager;
	private BaiduMusicAdapter mBaiduMusicAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pager);
		initView();
		initData();
		hideStatusBar();
		shakeChangeMusic();
		MusicAppliction.getApplication().addActivity(this);
	}

	// Created on the main thread, so handleMessage runs there and may touch the seek bar; the
	// message code is ignored, and any message refreshes the progress while the player is playing.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mpu.isPlaying()) {
				seekBar.setProgress(mpu.getCurrentPosition());
			}
		}
	};
	// Runs on the Timer's own thread, so it does not set views itself but hands off to mHandler;
	// it skips while the bar is pressed so the timer does not overwrite a drag in progress.
	private TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			if (mpu != null && mpu.isPlaying() && !seekBar.isPressed()) {
				mHandler.sendEmptyMessage(0); // 发送消息

			}

		}
	};
	private Timer mTimer = new Timer();
	// Registered in initData for ACTION and ACTION_CHENGE and unregistered at the start of
	// onDestroy.
	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A song change resets both the played and the buffered progress before showing the
			// new online song.
			if (intent.getAction().equals(MediaPlayerUtils.ACTION_CHENGE)) {
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(0);
				showData(mpu.getHotTopSong());
			} else if (intent.getAction().equals(MediaPlayerUtils.ACTION)) {
				// In local mode the view is refreshed only if the player is actually playing; in
				// online mode it always refreshes and re-enables the button that was disabled
				// while the clicked song loaded.
				if(mpu.isLocality()){
				if (mpu.isPlaying()) {
					showData(mpu.getCurrentSong());
					startAndPause.setImageResource(R.drawable.pause_button);
					seekBar.setMax(mpu.getDuration());
					mHandler.sendEmptyMessage(0); // 发送消息
				}}else{
					showData(mpu.getHotTopSong());
					startAndPause.setImageResource(R.drawable.pause_button);
					startAndPause.setEnabled(true);
					seekBar.setMax(mpu.getDuration());
					mHandler.sendEmptyMessage(0); // 发送消息
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
			// Refreshes the mini player when returning from another screen; the local branch needs
			// a non-empty list, because otherwise there is no current song to show.
			if(mpu.isLocality()){
				if (!sizeIsZero) {
					showData(mpu.getCurrentSong());
					seekBar.setProgress(mpu.getCurrentPosition());
					time.setText(Mp3Manage.toTime(mpu.getCurrentPosition()) + "/"+ Mp3Manage.toTime(mpu.getDuration()));
					mHandler.sendEmptyMessage(0); // 发送消息
				}
				
		}else if(mpu.getHotTopSong()!=null){
			showData(mpu.getHotTopSong());
			startAndPause.setImageResource(R.drawable.pause_button);
		}
		// Runs last so the icon reflects the real play state, overriding the pause icon set just
		// above in the online branch.
		if (mpu.isPlaying()) {
			startAndPause.setImageResource(R.drawable.pause_button);
		} else {
			startAndPause.setImageResource(R.drawable.start_button);
		}
	}

	// Must run before initData, which configures and attaches listeners to these views.
	private void initView() {
		im_set = findViewById(R.id.im_set);
		relative_search = findViewById(R.id.relative_search);
		imageView=findViewById(R.id.imageView);
		time=findViewById(R.id.time);
		name=findViewById(R.id.name);
		startAndPause=findViewById(R.id.startAndPause);
		next=findViewById(R.id.next);
		seekBar=findViewById(R.id.seekBar);
		pagerTitle = findViewById(R.id.pager_title);
		viewPager = findViewById(R.id.mPager);
	}

	/**
	 * 初始化 通过SharePreferenceUtil.getIsStart()值来判断摇一摇是否开启
	 */
	private void initData() {
		mBaiduMusicAdapter = new BaiduMusicAdapter(this);
		viewPager.setAdapter(mBaiduMusicAdapter);
		pagerTitle.setViewPager(viewPager);
		pagerTitle.setShouldExpand(true);
		pagerTitle.setDivider(true);
		pagerTitle.setLineColor(0xFF888888);
		pagerTitle.setTextSize(15);
		pagerTitle.setTextColor(Color.BLACK);
		pagerTitle.setSelectedTextColor(Color.parseColor("#2BA96C"));
		pagerTitle.setIndicatorColor(Color.parseColor("#2BA96C"));
		pagerTitle.setIndicatorHeight(10);
		pagerTitle.setIndicatorScrollModel(true);
		// Only the shake listener object is fetched here; shakeChangeMusic, called after initData
		// in onCreate, attaches its callback.
		mShakeListener = ShakeListener.getInstence(this);
		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MediaPlayerUtils.ACTION);
		filter.addAction(MediaPlayerUtils.ACTION_CHENGE);
		registerReceiver(playerReceiver, filter);
		mpu = MediaPlayerUtils.getInstances(this);
		// Worked out here and again when a song is deleted.
		sizeIsZero = mpu.getMp3List().size() == 0;
		mSharedPU = SharePreferenceUtil.getInstance(this);
		// Restores the saved play order (the flag) into the player before anything is played.
		mpu.setFlag(mSharedPU.getPlayMusicOrder());
		// The last song is restored only when the list has entries, since there is no index to
		// select in an empty list.
		if (!sizeIsZero) {
			showLastLogingPlayMusicMessage();
		}
		if (mSharedPU.getIsStart()) {
			mShakeListener.start();
		} else {
			mShakeListener.stop();
		}
		startAndPause.setOnClickListener(this);
		next.setOnClickListener(this);
		imageView.setOnClickListener(this);
		relative_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SecondActivity.this,SearchActivity.class),0); //0  requestCode
			}
		});
		// For a local list, a click selects the index and starts playing at once; for an online
		// list, the whole list and position go to mpu, and play/pause stays disabled until the
		// ACTION broadcast re-enables it.
		mBaiduMusicAdapter.setOnListViewItemClick(new BaiduMusicAdapter.OnListViewItemClick() {
			@Override
			public void onListViewItemClick(AdapterView<?> parent,
					boolean isLocalityAdapter,int position) {
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(0);
				if(isLocalityAdapter){
					mpu.whichSong(position);
					showData(mpu.getCurrentSong());
					mpu.start();
					startAndPause.setImageResource(R.drawable.pause_button);
					seekBar.setMax(mpu.getDuration());
					mHandler.sendEmptyMessage(0); 
				}else{
					HotTopSongsAdapter adapter=(HotTopSongsAdapter) parent.getAdapter();
					List<HotTopSongs> list=adapter.getInfos();
					mpu.setList(list);
					mpu.setPositon(position);
					showData(list.get(position));
					startAndPause.setEnabled(false);
					mpu.palyBaiduMusic();
						
				}
				
			}
	@Override
	public void onListViewItemLongClick(AdapterView<?> parent,
				boolean isLocalityAdapter, int position) {
		// A long press opens the delete dialog only for local lists; it is ignored for online
		// lists.
		if(isLocalityAdapter){
			MyListenerAdapter adapter=(MyListenerAdapter) parent.getAdapter();
		dialogMethod(adapter,position);}
		
	}
		});
	
		mpu.addOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// mediaPlayer当前缓存的进度
				seekBar.setSecondaryProgress(mp.getDuration() * percent / 100);
				// 因为百分比是一个int值 所以乘以mediaPlayer的总时长

			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				Log.v("OnPageChangeListener", "position=" + arg0);
			}
		});
		im_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SecondActivity.this, SetActivity.class);
				startActivity(intent);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {// 拖动后后会回调
				// The progress is in milliseconds, because the max is set to getDuration() before
				// playback is shown.
				mpu.seekTo(seekBar.getProgress());
				// A drag to the very end triggers the player's completion handling.
				if (seekBar.getMax() == seekBar.getProgress()) {
					// 拖到最后会回来这里
					mpu.setOnBufferingUpdateCompletion();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {// 拖动时就会回调

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {// 拖动中不停回调
				// Also called by the programmatic setProgress from mHandler, so the label updates
				// every 500 ms during playback, not only while dragging.
				time.setText(Mp3Manage.toTime(progress) + "/"
						+ Mp3Manage.toTime(seekBar.getMax()));
			}
		});
		// When the SetService timer runs out the activity finishes, and onDestroy then saves state
		// and ends the process.
		SetService.addOnTimeOverListener(new SetService.OnTimeOver() {
			@Override
			public void onTimeOver() {
				finish();
			}
		});
		// The first run happens at once, then every 500 ms.
		mTimer.schedule(timerTask, 0, 500); // 每个500毫秒执行一次
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView:
			startActivityForResult(new Intent(this,NewPlayerActivity.class),1);  //1  requestCode
			break;
		case R.id.startAndPause:
			// Local mode refuses to toggle on an empty queue and shows a toast; online mode
			// toggles without that check.
			if(mpu.isLocality()){
			if (!sizeIsZero) {
				if (mpu.isPlaying()) {
					mpu.pause();
					startAndPause.setImageResource(R.drawable.start_button);
				} else {
					mpu.start();
					startAndPause.setImageResource(R.drawable.pause_button);
					seekBar.setMax(mpu.getDuration());
					mHandler.sendEmptyMessage(0); // 发送消息

				}
			} else {
				Toast.makeText(this, "播放队列未添加歌曲", Toast.LENGTH_SHORT).show();

			}}else{
				if (mpu.isPlaying()) {
					mpu.pause();
					startAndPause.setImageResource(R.drawable.start_button);
				} else {
					mpu.start();
					startAndPause.setImageResource(R.drawable.pause_button);
					seekBar.setMax(mpu.getDuration());
					mHandler.sendEmptyMessage(0); // 发送消息

				}
			}
			break;
		case R.id.next:
			if(mpu.isLocality()){
			if (!sizeIsZero) {
				mpu.nextMusic();
			} else {
				Toast.makeText(this, "播放队列未添加歌曲", Toast.LENGTH_SHORT).show();
			}}else{
				mpu.nextMusic();
				// In online mode the new song is shown right away instead of waiting for the
				// change broadcast.
				showData(mpu.getHotTopSong());
				
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Displays the last configuration of playback information
	 */

	private void showLastLogingPlayMusicMessage() {
		// Selects the saved index, then seeks to the saved position; the max is set before the
		// progress, because a SeekBar clamps progress to its current max.
		which = mSharedPU.getWhichSong();
		mpu.whichSong(which);
		showData(mpu.getCurrentSong());
		int change_time_seekbar = mSharedPU.getPlayMusicChangeTime();
		mpu.seekTo(change_time_seekbar);
		seekBar.setMax(mpu.getDuration());
		seekBar.setProgress(change_time_seekbar);
		time.setText(Mp3Manage.toTime(change_time_seekbar) + "/" + Mp3Manage.toTime(mpu.getDuration()));

	}
	private void showData(Mp3 mp3){
		 Picasso.with(this).load(mp3.uri).placeholder(R.drawable.fail)
         .error(R.drawable.fail).into(imageView);
		// The elapsed part starts at 00:00; the seek bar listener replaces it once progress moves.
		time.setText("00:00/" + mp3.time);
		name.setText("" + mp3.name);
	}
	//百度音乐的图片路劲不是在sd卡中所以去调用这个方法
	private void showData(HotTopSongs song){
		// getHotTopSong() can be null before any online song has been chosen, which is why
		// onResume also checks it.
		if(song!=null){
			Picasso.with(this).load(song.albumpic_small).placeholder(R.drawable.fail).error(R.drawable.fail).into(imageView);
			time.setText("00:00/"+ HotTopSongsAdapter.toTime(song.seconds));
			name.setText(""+song.songname);
		}
	}

	/**
	 * 摇一摇切换下一首，并震动提示
	 */
	public void shakeChangeMusic() {
		// The listener is stopped on a shake so one shake cannot skip several songs; after 2000 ms
		// the vibration is cancelled and listening resumes.
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

			@Override
			public void onShake() {
				mShakeListener.stop();
				startVibrato();
				mpu.nextMusic();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mVibrator.cancel();
						mShakeListener.start();
					}

				}, 2000);
			}
		});
	}

	public void startVibrato() {

		// With this pattern the device waits 500 ms, vibrates 200, waits 500, vibrates 200, a
		// total of 1400 ms, which ends before the 2000 ms restart in shakeChangeMusic.
		mVibrator.vibrate(new long[]{500, 200, 500, 200}, -1); // 第一个｛｝里面是节奏数组， 第二个参数是重复起始下标，-1为不重复，非-1为从pattern的指定下标开始重复

	}

	// On "yes" the entry is removed from the player's list and from the adapter; on "no" the
	// dialog just closes.
	public void dialogMethod(final MyListenerAdapter adapter, final int position) {
		Log.v(SecondActivity.class.getSimpleName(), "dialogMethod---position" + position);
		mDialog = new AlertDialog.Builder(this).setTitle("确定删除？")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mpu.isLocality()){
						String path = mpu.getSong(position).path;

						try {
							// If the song being deleted is the one playing, playback moves to the
							// next song first so it keeps going.
							if (mpu.isPlaying()
									&& mpu.getPresentSong() == position) {
								mpu.nextMusic();
								showData(mpu.getCurrentSong());
								mpu.start();
								mHandler.sendEmptyMessage(0);
							}
							mpu.getMp3List().remove(position);
							sizeIsZero = mpu.getMp3List().size() == 0;
							adapter.removeMp3(position);
							// Later indexes shift down after a removal: if the present song is 5
							// and index 2 is deleted, it becomes 4 and still points at the same
							// song.
							if (mpu.getPresentSong() > position) {
								mpu.setPresent(mpu.getPresentSong() - 1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(SecondActivity.this, "删除失败",Toast.LENGTH_SHORT).show();
						}
					}}
				}).create();
		mDialog.show();
	}

	/**
	 * Hides the status bar
	 */
	@SuppressLint("NewApi")
	public void hideStatus() {
		View v = this.getWindow().getDecorView();
		// The fullscreen flag hides the status bar for this window.
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Lays the content out under the status bar and tints the status bar (API 21+)
	 */
	@SuppressLint("NewApi")
	public void hideStatusBar() {
		// setStatusBarColor exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(
					Color.parseColor("#13BB58"));
		}
	}

	// Deletes the file and broadcasts a media scan for its path so the media store drops the
	// entry.
	private void deleteMedia(String path) {
		File file = new File(path);
		file.delete();
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		sendBroadcast(intent);
		Log.e("deleteMedia", "删除成功");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(playerReceiver);
		if (mShakeListener.isStart()) {
			mShakeListener.stop();
		}
		// Saves the index and position that showLastLogingPlayMusicMessage reads on the next
		// start.
		whichSong = mpu.getPresentSong();
		Log.v("退出presentSong:--------", "上" + whichSong);
		mSharedPU.setWhichSong(whichSong);
		changeTime = mpu.getCurrentPosition();
		mSharedPU.setPlayMusicChangeTime(changeTime);
		Log.v("退出presentSong:--------", "下" + whichSong);
		// The process is killed right after this, so any cleanup has to come before it.
		super.onDestroy();
		// 中止当前程序 杀死当前进程并退出。
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Saves the same data as onDestroy, since the system may end the process without calling
        // onDestroy.
        whichSong = mpu.getPresentSong();
		Log.v("退出presentSong:--------", "" + whichSong);
		mSharedPU.setWhichSong(whichSong);
		changeTime = mpu.getCurrentPosition();
		mSharedPU.setPlayMusicChangeTime(changeTime);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so the screen and
		// playback stay alive.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return moveTaskToBack(true);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			if(requestCode==0){
				String songid=data.getStringExtra("songid");
			}else if(requestCode==1){
				mpu.notifyMp3Changed();
				mBaiduMusicAdapter.setWithCanFish(0);
				mBaiduMusicAdapter.notifyDataSetChanged();
			}
		}
	}
	// Plays an online song through mpu and updates the mini player to match.
	public void  onPlay(HotTopSongs info){
		mpu.onPlay(info);
		showData(info);
	}
}
