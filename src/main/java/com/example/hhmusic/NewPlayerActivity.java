/*
 * Shows the now-playing screen for the shared MediaPlayerUtils instance, which plays either a
 * local song (Mp3) or an online chart song (HotTopSongs). onCreate binds the views first. initData
 * then reads the playback state, picks the play-order icon, and wires up the seek bar, lyric view,
 * buffering listener and broadcast receiver. It also starts a 500 ms timer whose ticks go through
 * mHandler to move the seek bar while music plays. Track changes arrive as broadcasts and are
 * redrawn through the two showData overloads and inIsDownload. Lyrics come from .lrc files under
 * ccm/lrc on external storage; for online songs a missing file is fetched, written there and
 * loaded.
 */
package com.example.hhmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.HotTopSongsAdapter;
import com.example.bean.Mp3;
import com.example.gson.HotTopSongs;
import com.example.gson.ReferLyric;
import com.example.service.SetService;
import com.example.util.BaiduMusicUtils;
import com.example.util.DownloadUtils;
import com.example.util.JsonUtil;
import com.example.util.MediaPlayerUtils;
import com.example.util.Mp3Manage;
import com.example.util.OkHttpUtils;
import com.example.util.SharePreferenceUtil;
import com.example.widget.LyricView;
import com.example.widget.RotateImageView;

import it.sephiroth.android.library.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * HandlerLeak is suppressed because mHandler is an anonymous inner Handler that holds a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class NewPlayerActivity extends Activity implements View.OnClickListener {

	private TextView tv_music_mame, tv_artist_name, tv_start_time, tv_total_time;
	private SeekBar new_seekBar;
	private RotateImageView image_picture;
	private ImageView image_last, image_startAndPause;
	private ImageView image_next, image_music_way, im_anim;
	private LyricView lyric_view;
	private ImageView download,image_back;
	/**
	 * Set once a download finishes on this screen; finish() then returns RESULT_OK to the caller.
	 */
	private boolean isDownload;
	private DownloadUtils mDownload;
	private String mp3Name;
	/**
	 * Fetched once in initData; inIsDownload scans its files for a name that matches the online
	 * song.
	 */
	private DownloadUtils.AllFile allFile;
	private MediaPlayerUtils mpu;
	private String fileName;
	/**
	 * Play order: 0 is sequential, 1 random and 2 single-track loop, matching the icons in
	 * initData and the cycle in onClick; it is stored in preferences.
	 */
	private int flag = 0;
	private BaiduMusicUtils mBaiduMusicUtils;
	private SharePreferenceUtil mSharedPU;
	/**
	 * A 14-digit local time stamp, computed once in initData and reused in every lyric request
	 * from this screen.
	 */
	private String showApiTimeStamp;
	/**
	 * True when the local play queue was empty; it is computed only in initData, and the local
	 * controls check it and show a toast instead of acting.
	 */
	private boolean sizeIsZero;
	/**
	 * Kept so that showToast can swap the text of one toast instead of queueing a new toast on
	 * each press.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newplayer);
		// Views must be bound before initData, which sets listeners and content on them;
		// inIsDownload then relies on mpu and allFile created in initData.
		initView();
		initData();
		inIsDownload();
		hideStatusBar();
		MusicAppliction.getApplication().addActivity(this);
	}



	@SuppressWarnings("deprecation")
	private void initView() {
		tv_music_mame = findViewById(R.id.tv_music_mame);
		tv_artist_name = findViewById(R.id.tv_artist_name);
		tv_start_time = findViewById(R.id.tv_start_time);
		tv_total_time = findViewById(R.id.tv_total_time);
		new_seekBar = findViewById(R.id.new_seekBar);
		image_picture = findViewById(R.id.image_picture);
		image_last = findViewById(R.id.image_last);
		image_startAndPause = findViewById(R.id.image_startAndPause);
		image_next = findViewById(R.id.image_next);
		image_music_way = findViewById(R.id.image_music_way);
		lyric_view = findViewById(R.id.lyric_view);
		download=findViewById(R.id.download);
		image_back=findViewById(R.id.image_back);
		im_anim=findViewById(R.id.im_anim);


	}

	public void initData() {
		
		image_startAndPause.setOnClickListener(this);
		image_next.setOnClickListener(this);
		image_last.setOnClickListener(this);
		image_music_way.setOnClickListener(this);
		download.setOnClickListener(this);
		image_back.setOnClickListener(this);

		mpu = MediaPlayerUtils.getInstances(this);
		mDownload = new DownloadUtils(this);
		mSharedPU=SharePreferenceUtil.getInstance(this);
		mBaiduMusicUtils=new BaiduMusicUtils();
		allFile=mDownload.getAllFile();

		image_picture.setFillAfter(true);
		
		Date date=new Date();
		DateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
		showApiTimeStamp=format.format(date);

		//查询音乐播放的顺序
		flag=mSharedPU.getPlayMusicOrder();
		// Any stored order outside 0..2 falls back to sequential.
		if(flag>2||flag<0){
			flag=0;
		}
		sizeIsZero=mpu.getMp3List().size()==0;

		// While music already plays, the screen resumes the current track's display, cover spin
		// and seek-bar updates; local songs also load their .lrc named "name-artist".
		if (mpu.isPlaying()) {
			
			if(mpu.isLocality()){
				
				showData(mpu.getCurrentSong());
				
				searchLrc(mpu.getCurrentSong().name+"-"+mpu.getCurrentSong().artist);
				
			}else{
				if(mpu.getHotTopSong()!=null){
					showData(mpu.getHotTopSong());
				}
			}
			
			setRotateAnim();
			image_startAndPause.setImageResource(R.drawable.pause_button);
			new_seekBar.setMax(mpu.getDuration());
			mHandler.sendEmptyMessage(0);
		} else {
			
			// Local track info is shown only when the queue has songs; the online overload ignores
			// a null song.
			if(mpu.isLocality()){
				if(!sizeIsZero){
					showData(mpu.getCurrentSong());
				}
			}else{
				showData(mpu.getHotTopSong());
			}
			
		}
		

		switch (flag) {
		case 0:
			image_music_way.setImageResource(R.drawable.play_order);
			break;
		case 1:
			image_music_way.setImageResource(R.drawable.play_random);
			break;
		case 2:
			image_music_way.setImageResource(R.drawable.play_single_loop);
			break;
		default:
			break;
		}


		new_seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mpu.seekTo(seekBar.getProgress());
						
						// Dragging right to the end, e.g. progress 240000 with max 240000, also
						// calls setOnBufferingUpdateCompletion on the player wrapper.
						if(seekBar.getMax()==seekBar.getProgress()){
							mpu.setOnBufferingUpdateCompletion();
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// This fires for both user drags and timer-driven updates, so the time
						// labels and the lyric highlight follow the same progress value.
						tv_start_time.setText(Mp3Manage.toTime(progress));
						tv_total_time.setText(Mp3Manage.toTime(mpu
								.getDuration()));
						lyric_view.setCurrentTimeMillis(progress);


					}
				});

		lyric_view.setProgressive(true);
		lyric_view.setPlayable(true);
		lyric_view
				.setOnPlayerClickListener(new LyricView.OnPlayerClickListener() {

					@Override
					public void onPlayerClicked(long progress, String content) {
						// A tapped lyric line whose time lies past the track length is ignored
						// instead of seeking beyond the end.
						if (progress < mpu.getDuration()) {
							mpu.seekTo((int) progress);

						}

					}
				});
		mpu.addOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Buffered share scaled to the duration, e.g. duration 200000 at 45 percent gives
				// secondary progress 90000.
				new_seekBar.setSecondaryProgress(mp.getDuration()*percent/100);
				
			}
		});
		// Registered here and unregistered in onDestroy, so the pair must stay balanced.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MediaPlayerUtils.ACTION);
		filter.addAction(MediaPlayerUtils.ACTION_CHENGE);
		registerReceiver(playerReceiver, filter);
		
		// Closes this screen when SetService reports that its time is over.
		SetService.addOnTimeOverListener(new SetService.OnTimeOver() {
			
			@Override
			public void onTimeOver() {
				NewPlayerActivity.this.finish();
				
			}
		});
		// First tick at once, then every 500 ms.
		mTimer.schedule(timerTask, 0, 500);

	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.image_back:
			finish();
			break;			
		case R.id.download:	//下载歌曲
			download.setImageResource(R.drawable.now_downloading);
			// Only the online song is downloaded; on success the button stays disabled and
			// isDownload is set, and on error the normal icon comes back.
			mDownload.download(mpu.getHotTopSong(),new DownloadUtils.OnProgress() {
				
				@Override
				public void onResponse(String path) {
					Toast.makeText(NewPlayerActivity.this, "歌曲下载完成", Toast.LENGTH_SHORT).show();
					download.setImageResource(R.drawable.download_finish);
					isDownload=true;
					download.setEnabled(false);
					
				}
				
				@Override
				public void onProgress(int progress) {
									
					
				}
				
				@Override
				public void onError(Exception e) {
					Toast.makeText(NewPlayerActivity.this, "歌曲下载失败", Toast.LENGTH_SHORT).show();
					download.setImageResource(R.drawable.download);
				}
			});

			break;
		case R.id.image_last:
			// For local play, step back only when the queue has songs. Online, step back and, if
			// the wrapper is still in online mode, redraw from its new chart song at once.
			if(mpu.isLocality()){
				if(!sizeIsZero){
					mpu.lastMusic();
				}else{
					Toast.makeText(this, "播放队列未添加歌曲", Toast.LENGTH_SHORT).show();
				}
				
			}else{
				mpu.lastMusic();
				if(!mpu.isLocality()){
					showData(mpu.getHotTopSong());
					}
				
			}
			// Clears the old track's lines; the new lyrics load when showData or searchLrc runs
			// for the new track.
			lyric_view.setLyricFile(null, "UTF-8");
			break;
		case R.id.image_startAndPause:
			// Resuming a local song reloads its .lrc, restarts the spin and sends one seek-bar
			// update; the timer keeps it moving after that.
			if(mpu.isLocality()){
				if(!sizeIsZero){
					if (mpu.isPlaying()) {
						mpu.pause();
						lyric_view.pause();
						image_startAndPause.setImageResource(R.drawable.start_button);
						clearRotateAnim();
					} else {
						mpu.start();
						lyric_view.start();
						searchLrc(mpu.getCurrentSong().name+"-"+mpu.getCurrentSong().artist);
						setRotateAnim();		
						image_startAndPause.setImageResource(R.drawable.pause_button);
						new_seekBar.setMax(mpu.getDuration());
						mHandler.sendEmptyMessage(0);
					}
				}else{
					Toast.makeText(this, "播放队列未添加歌曲", Toast.LENGTH_SHORT).show();
				}	
			}else{
				if (mpu.isPlaying()) {
					mpu.pause();
					lyric_view.pause();
					image_startAndPause.setImageResource(R.drawable.start_button);
					clearRotateAnim();
				} else {
					// An online track starts only once the player reports it prepared; a press
					// before that does nothing.
					if(mpu.isOnPrepared()){
						mpu.start();
						lyric_view.start();
						setRotateAnim();		
						image_startAndPause.setImageResource(R.drawable.pause_button);
						new_seekBar.setMax(mpu.getDuration());
						mHandler.sendEmptyMessage(0);
					}					
				}
				
				
			}
			break;
		case R.id.image_next:
			if(mpu.isLocality()){
				if(!sizeIsZero){
					mpu.nextMusic();
				}else{
					Toast.makeText(this, "播放队列未添加歌曲", Toast.LENGTH_SHORT).show();
				}
				
			}else{	
				Log.e("NewPlayerActivity", "下一首歌曲");
				mpu.nextMusic();
				if(!mpu.isLocality()){
					showData(mpu.getHotTopSong());
					}
				
			}
			lyric_view.setLyricFile(null, "UTF-8");
			break;
		case R.id.image_music_way:
			
			// Cycles 0 to 1 to 2 and back to 0, and any other value resets to 0; the new order
			// goes to the player and into preferences, where initData reads it next time.
			switch (flag) {
			case 0:
				flag=1;
				showToast("已切换到随机播放");
				image_music_way.setImageResource(R.drawable.play_random);
				break;
			case 1:
				flag=2;
				showToast("已切换到循环播放");
				image_music_way.setImageResource(R.drawable.play_single_loop);
				break;
			case 2:
				flag=0;
				image_music_way.setImageResource(R.drawable.play_order);
				showToast("已切换到顺序播放");
				break;
			default:
				flag=0;
				image_music_way.setImageResource(R.drawable.play_order);
				showToast("已切换到顺序播放");
				break;
			}
			mpu.setFlag(flag);
			mSharedPU.setPlayMusicOrder(flag);
			Log.v("播放顺序的点击事件-----", flag+"");
			break;
		
		}
	}


	/**
	 * Builds the path external/ccm/lrc/<fileName>.lrc, so "Song-Singer" gives
	 * .../ccm/lrc/Song-Singer.lrc, and loads the file only if it exists; otherwise the view is
	 * left as it is.
	 */
	private void searchLrc(String fileName) {
		String dirName = "lrc";
		String lrcPath = Environment.getExternalStorageDirectory() + "/ccm/";
		// dirName is a constant, so the lrc subfolder is always appended.
		if (!TextUtils.isEmpty(dirName)) {
			lrcPath = lrcPath + dirName + "/";
			
		}
		lrcPath = lrcPath + fileName + ".lrc";
		File file = new File(lrcPath);

		if (file.exists()) {
			Log.e("MainActivity", "文件存在");
			lyric_view.setLyricFile(file, "UTF-8");

		}

	}

	
	
	
	
	/**
	 * Local songs are already on the device, so the button shows as finished and disabled. For
	 * online songs a matching file name disables the button and ends the scan; each non-match
	 * re-enables it, and with no downloaded files the button keeps its current state.
	 */
	public void inIsDownload() {
		
		if (mpu.isLocality()) {
			download.setImageResource(R.drawable.download_finish);
			download.setEnabled(false);
			
		} else {
			
			for (File file : allFile.files) {
				fileName = file.getName();
				if(mpu.getHotTopSong()!=null){
					// The expected name has the form "Song-[Singer].mp3".
					mp3Name=mpu.getHotTopSong().songname+"-["+mpu.getHotTopSong().singername+"].mp3";	
				}
				
				if (fileName.equals(mp3Name)) {	
					download.setImageResource(R.drawable.download_finish);
					download.setEnabled(false);
					return;
				} else {
					download.setEnabled(true);
					download.setImageResource(R.drawable.download);
					
				}
			}
		}

	}
	
	
	
	
	
	
	
	
	
	

	/**
	 * Draws a local track: the cover from mp3.uri with xiamu as placeholder and fallback, the
	 * stored time text, and the seek bar max and position from the player.
	 */
	public void showData(Mp3 mp3) {
		Picasso.with(this).load(mp3.uri).placeholder(R.drawable.xiamu)
				.error(R.drawable.xiamu).into(image_picture);
		tv_music_mame.setText(mp3.name);
		tv_artist_name.setText(mp3.artist);
		tv_start_time.setText(Mp3Manage.toTime(mpu
				.getCurrentPosition()));
		tv_total_time.setText(mp3.time);
		new_seekBar.setMax(mpu.getDuration());
		new_seekBar.setProgress(mpu.getCurrentPosition());

	}
	
	/**
	 * Prefers the large album picture and falls back to the small one when it is empty. When
	 * nothing plays, the seek bar max is the song's seconds value and the progress is 0.
	 */
	public void showData(HotTopSongs songPlay) {
	if(songPlay!=null){
		String picUrl=songPlay.albumpic_big;
		if(TextUtils.isEmpty(picUrl)){
			picUrl=songPlay.albumpic_small;
		}
		
		Picasso.with(this).load(picUrl).placeholder(R.drawable.xiamu)
				.error(R.drawable.xiamu).into(image_picture);

		tv_music_mame.setText(songPlay.songname);
		tv_artist_name.setText(songPlay.singername);
		tv_start_time.setText("00:00");
		tv_total_time.setText(HotTopSongsAdapter.toTime(songPlay.seconds));
		if (mpu.isPlaying()) {
			new_seekBar.setProgress(mpu.getCurrentPosition());
			new_seekBar.setMax(mpu.getDuration());
		} else {
			new_seekBar.setProgress(0);
			new_seekBar.setMax(songPlay.seconds);
		}
		
		//显示歌词
		String lrcName = songPlay.songname + "-" + songPlay.singername + ".lrc";
		String lrcPath = Environment.getExternalStorageDirectory() + "/ccm/lrc/";
		lrcPath = lrcPath + lrcName;
		final File file = new File(lrcPath);
		if (file.exists()) {
			lyric_view.setLyricFile(file, "UTF-8");
		}else{
			// Reached only when no cached lyric file exists. A successful reply needs ret_code 0
			// inside showapi_res_body. A missing field throws, which is caught and logged, and no file is written.
			String hotUrl="https://route.showapi.com/213-2?musicid="+mpu.getHotTopSong().songid+"&showapi_appid=YOUR_SHOWAPI_APPID&showapi_test_draft=false&showapi_timestamp="+showApiTimeStamp+"&showapi_sign=YOUR_SHOWAPI_SIGN";

			// The request is asynchronous; on success stringToFile writes the lyric and loads it
			// into the view.
			OkHttpUtils mOkHttpUtils=new OkHttpUtils();
			mOkHttpUtils.toGetAsy(hotUrl, new OkHttpUtils.ResultCallback() {
				
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject=new JSONObject(response);
						jsonObject.getString("showapi_res_code");
						JSONObject body=jsonObject.getJSONObject("showapi_res_body");
						int ret_code=body.getInt("ret_code");
						if(ret_code==0){
							String referLyric=body.toString();
							// The body is serialised again and parsed into ReferLyric; a null
							// result writes nothing.
							ReferLyric refer=JsonUtil.hangdleReferLyric(referLyric);
							if(refer!=null){
								stringToFile(refer, lrcName);
								
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(Exception e) {
					
				}
			});
		    
		}
		  }

	}
	/**
	 * Creates external ccm/lrc if needed, writes the lyric text there under lrcName, and loads the
	 * file into the lyric view; any exception is printed and the view is left unchanged.
	 */
	private void stringToFile(ReferLyric lyricData, String lrcName) {
		String dirName = "lrc";
		
		String filePath = Environment.getExternalStorageDirectory() + "/ccm/";
		if (!TextUtils.isEmpty(dirName)) {
			filePath = filePath + dirName + "/";
		}
		File dir = new File(filePath);
		if (!dir.exists()) {
			boolean isok = dir.mkdirs();
			Log.e("QQMusicUtils", "创建文件夹:" + isok);
		}


		if (lyricData != null) {	
			try {
				InputStream is = new ByteArrayInputStream(
						lyricData.lyric.getBytes("UTF-8"));
				File file = new File(filePath + lrcName);				
				// Writing is skipped when lrcName resolves outside the lyric folder, for example
				// when song or singer text contains "../".
				if (!isInsideDir(dir, file)) {
					return;
				}

				// Copies the raw UTF-8 bytes in 2048-byte chunks; try-with-resources closes the
				// stream.
				try (FileOutputStream fos = new FileOutputStream(file)) {
					byte[] buf = new byte[2048];

					int len;
					Log.v("QQMusicUtils", "读取数据中...");
					while (-1 != (len = is.read(buf))) {
						fos.write(buf, 0, len);
					}
					fos.flush();
				}
				// write then reopens the same file without append, which replaces those bytes with
				// one decoded line per "&#10;" piece.
				write(file, lyricData.lyric);
				lyric_view.setLyricFile(file, "UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Compares canonical paths, which resolve "." and "..". The trailing separator stops a sibling
	 * folder such as lrc2 from matching lrc.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	private void write(File file, String string) throws IOException {
		PrintStream ps = new PrintStream(new FileOutputStream(file));
		// "&#10;" is the HTML entity for a line feed. Each piece is decoded with Html.fromHtml and
		// printed as its own line of the .lrc file.
		String[] lyric = string.split("&#10;");

		for (String s : lyric) {

			ps.println(Html.fromHtml(s).toString());
		}
		ps.close();
	}

	
	/**
	 * Stops the cover spin and swings im_anim from -30 back to 0 degrees over 400 ms, holding the
	 * end pose; setRotateAnim is the reverse, so pause and play move it between the two angles.
	 */
	private void clearRotateAnim(){
		image_picture.stop();
		
		Animation anim=new RotateAnimation(-30.0f, 0.0f, Animation.RELATIVE_TO_SELF,
				0.689655f,Animation.RELATIVE_TO_SELF, 0.0915493f);
		anim.setDuration(400);
		anim.setFillAfter(true);
		im_anim.startAnimation(anim);
		
		
	}
	private void setRotateAnim(){
		image_picture.start();
		Animation anim=new RotateAnimation(0f, -30.0f, Animation.RELATIVE_TO_SELF,
				0.689655f,Animation.RELATIVE_TO_SELF, 0.0915493f);
		anim.setDuration(400);
		anim.setFillAfter(true);
		im_anim.startAnimation(anim);
	}

	
	@SuppressLint("NewApi")
	public void hideStatusBar(){
		// A transparent status bar with the layout drawn under it needs API 21; older versions
		// keep the default bar.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			View decorView=getWindow().getDecorView();
			int option=View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			
		}
		
		
	}
	private void showToast(String message) {
		if(mToast==null){
			mToast=Toast.makeText(this, message, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(message);
		}
		mToast.show();		
	}
	
	
	/**
	 * Runs on the main thread and moves the seek bar to the player position while music plays;
	 * onProgressChanged then updates the labels and lyrics.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mpu.isPlaying()) {
				new_seekBar.setProgress(mpu.getCurrentPosition());
			}

		}
	};
	/**
	 * Runs on the Timer's own thread and only posts to mHandler, skipping ticks while the user
	 * holds the seek bar so a drag is not overwritten.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (mpu != null && mpu.isPlaying()) {
				if (!new_seekBar.isPressed()) {
					mHandler.sendEmptyMessage(0); 
				}
			}
		}
	};
	private Timer mTimer = new Timer();
	/**
	 * ACTION_CHENGE resets both progress bars and redraws the online song. ACTION redraws
	 * whichever kind of track is current, sets the pause icon, restarts seek updates and rechecks
	 * the download button.
	 */
	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {			
			
			if(intent.getAction().equals(MediaPlayerUtils.ACTION_CHENGE)){
				new_seekBar.setProgress(0);
				new_seekBar.setSecondaryProgress(0);
				showData(mpu.getHotTopSong());
			}else if(intent.getAction().equals(MediaPlayerUtils.ACTION)){
				if (mpu.isLocality()) {
					
					showData(mpu.getCurrentSong());
					
					searchLrc(mpu.getCurrentSong().name+"-"+mpu.getCurrentSong().artist);
					
					image_startAndPause
							.setImageResource(R.drawable.pause_button);
					new_seekBar.setMax(mpu.getDuration());

					mHandler.sendEmptyMessage(0);
				} else {

					showData(mpu.getHotTopSong());
					
					image_startAndPause
							.setImageResource(R.drawable.pause_button);
					new_seekBar.setMax(mpu.getDuration());
					mHandler.sendEmptyMessage(0);
				}
				inIsDownload();
			}
			
		}
	};
	@Override
	public void finish() {
		if(isDownload){
			// Returned only after a download has finished in this screen.
			setResult(RESULT_OK);
		}
		super.finish();
	}
	@Override
	protected void onDestroy() {
		// The timer is cancelled so its task stops posting to mHandler after the screen is gone,
		// and the receiver registered in initData is released.
		super.onDestroy();
		mTimer.cancel();
		unregisterReceiver(playerReceiver);
	}
	
	



}
