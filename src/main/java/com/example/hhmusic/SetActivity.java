/*
 * Shows the settings page: one switch turns shake control on or off, and four mutually exclusive
 * switches start a 10, 20, 30 or 60 minute stop timer in SetService. onCreate must find the views
 * before initData wires listeners and restores state. The shake switch state is stored through
 * SharePreferenceUtil, while the chosen timer is kept in the static whichButton so a new instance
 * can re-check it. SetService callbacks push the remaining time into tv_show and close the page
 * when the time is up.
 */
package com.example.hhmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.service.SetService;
import com.example.util.ShakeListener;
import com.example.util.SharePreferenceUtil;
import com.example.widget.SwitchButton;

/**
 * 设置界面
 * 
 */
public class SetActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	private SwitchButton bt_shake_music, bt_ten, bt_twenty, bt_thirty, bt_one_hour;
	private ImageView image_back;
	private ShakeListener mShakeListener = null;
	/**
	 * Minutes of the running timer (0, 10, 20, 30 or 60). It is static so it outlives this
	 * activity, and initData can re-check the matching switch when the page reopens.
	 */
	private static int whichButton = 0;
	private TextView tv_show;
	private SharePreferenceUtil mShare;
	private boolean isStart;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set);
		// initView must run first, because initData dereferences the views it finds.
		initView();
		initData();
		hideStatusBar();
		MusicAppliction.getApplication().addActivity(this);
	}

	public void initView()
	{
		image_back = findViewById(R.id.image_back);
		bt_shake_music = findViewById(R.id.bt_shake_music);
		tv_show = findViewById(R.id.tv_show);
		bt_ten = findViewById(R.id.bt_ten);
		bt_twenty = findViewById(R.id.bt_twenty);
		bt_thirty = findViewById(R.id.bt_thirty);
		bt_one_hour = findViewById(R.id.bt_one_hour);
	}

	public void initData()
	{
		mShakeListener = ShakeListener.getInstence(this);
		mShare = SharePreferenceUtil.getInstance(this);
		bt_shake_music.setOnCheckedChangeListener(this);
		bt_ten.setOnCheckedChangeListener(this);
		bt_twenty.setOnCheckedChangeListener(this);
		bt_thirty.setOnCheckedChangeListener(this);
		bt_one_hour.setOnCheckedChangeListener(this);
		
		image_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Log.v("SecondActivity", "isStart------" + mShakeListener.isStart());
		// Restores the shake switch from the stored flag. The listener is already attached at this
		// point, so a change here goes through onCheckedChanged.
		isStart = mShare.getIsStart();
		bt_shake_music.setChecked(isStart);
		
		// Each tick from SetService rewrites the countdown text.
		SetService.setOnTimeChangedListener(new SetService.OnTimeChange()
		{		
			@Override
			public void onTimeChange(int minute, int second)
			{
				showTime(minute, second);
			}
		});
		
		// Closes this page when the timer runs out; no timer switch is checked after that.
		SetService.addOnTimeOverListener(new SetService.OnTimeOver()
		{		
			@Override
			public void onTimeOver()
			{
				whichButton = 0;
				finish();
			}
		});
		
		// Shows the service's current remaining time. When no timer is set (case 0), the text is
		// then replaced by the "off" message.
		showTime(SetService.minute, SetService.second);
		switch (whichButton)
		{
		case 0:
			tv_show.setText("定时功能未开启");
			break;
		case 10:
			bt_ten.setChecked(true);
			break;
		case 20:
			bt_twenty.setChecked(true);
			break;
		case 30:
			bt_thirty.setChecked(true);
			break;
		case 60:
			bt_one_hour.setChecked(true);
			break;
		}
	}
	
	@SuppressLint("NewApi") 
	public void hideStatusBar() 
	{ 
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	    { 
	        View decorView = getWindow().getDecorView(); 
	        // Lets content draw under the status bar and then colors the bar green. This runs only
	        // on Lollipop and later, where setStatusBarColor exists.
	        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;    
	        decorView.setSystemUiVisibility(option);
	        getWindow().setStatusBarColor(Color.parseColor("#13BB58"));
	    } 
	} 
	
	public void showTime(int minute, int second)
	{
		Log.v("SetService", "showTime---second=" + second + "minute=" + minute);
		// Pads minute and second to two digits. Minute 5 and second 7 give "05:07"; minute 12 and
		// second 30 give "12:30".
		if(second < 10)
		{
			if(minute < 10)
			{
				tv_show.setText("0" + minute + ":0" + second + "后，将停止播放歌曲");
			}
			else
			{
				tv_show.setText(minute+ ":0" + second + "后，将停止播放歌曲");
			}
		}
		else
		{
			if(minute < 10)
			{
				tv_show.setText("0" + minute + ":" + second + "后，将停止播放歌曲");
			}
			else
			{
				tv_show.setText(minute + ":" + second + "后，将停止播放歌曲");
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
		case R.id.bt_shake_music:
			if (isChecked)
			{
				mShakeListener.start();
			}
			else
			{
				Log.v("SetActivity", "isStart------" + mShakeListener.isStart());
				mShakeListener.stop();
			}
			// The shake state is saved on every change so initData can restore it next time.
			mShare.setIsStart(isChecked);
			break;
		case R.id.bt_ten:
			Log.v("SetActivity", "isPressed()" + buttonView.isPressed());
			// Only a touch by the user acts here. The programmatic setChecked calls made in these
			// branches and in initData leave the button unpressed, so they neither restart nor
			// stop the service.
			if (buttonView.isPressed())
			{
				if(isChecked)
				{
					tv_show.setText("10:00后，将停止播放歌曲");
					// 9 minutes plus 60 seconds adds up to the 10:00 shown above. The 20, 30 and
					// 60 branches use the same one-minute-less form.
					setTime(9,60);
					// Unchecks the other timer switches so only one stays on.
					bt_twenty.setChecked(false);
					bt_thirty.setChecked(false);
					bt_one_hour.setChecked(false);
					whichButton = 10;
					Log.v("SetActivity", "isChecked----10选中");
				}
				else
				{
					whichButton = 0;
					tv_show.setText("定时功能未开启");
					// Unchecking the active timer stops SetService.
					stopService(new Intent(this, SetService.class));
					Log.v("SetActivity", "isChecked----10未选中");
				}
				
			}
			break;
		case R.id.bt_twenty:
			if (buttonView.isPressed())
			{
				if(isChecked)
				{
					tv_show.setText("20:00后，将停止播放歌曲");
					setTime(19,60);
					bt_ten.setChecked(false);
					bt_thirty.setChecked(false);
					bt_one_hour.setChecked(false);
					whichButton = 20;
				}
				else
				{
					whichButton = 0;
					tv_show.setText("定时功能未开启");
					stopService(new Intent(this, SetService.class));
				}
			}
			break;
		case R.id.bt_thirty:
			if (buttonView.isPressed())
			{
				if(isChecked)
				{
					tv_show.setText("30:00后，将停止播放歌曲");
					setTime(29, 60);
					bt_ten.setChecked(false);
					bt_twenty.setChecked(false);
					bt_one_hour.setChecked(false);
					whichButton = 30;
				}
				else
				{
					whichButton = 0;
					tv_show.setText("定时功能未开启");
					stopService(new Intent(this, SetService.class));
				}
			}
			break;
		case R.id.bt_one_hour:
			if (buttonView.isPressed())
			{
				if(isChecked)
				{
					tv_show.setText("1:00:00后，将停止播放歌曲");
					setTime(59, 60);
					bt_ten.setChecked(false);
					bt_twenty.setChecked(false);
					bt_thirty.setChecked(false);
					whichButton = 60;
				}
				else
				{
					whichButton = 0;
					tv_show.setText("定时功能未开启");
					stopService(new Intent(this, SetService.class));
				}
			}	
			break;
		}
	}
	
	/**
	 *@param minute(分)
	 *@param second（秒）
	 *@Description 开启定时服务，多少分后停止播放
	 */
	public void setTime(int minute, int second)
	{
		// Passes minute and second as extras and starts SetService. If the service is already
		// running, it receives the new intent instead of a second copy starting.
		Intent intent = new Intent();
		intent.putExtra("minute", minute);
		intent.putExtra("second", second);
		intent.setClass(this, SetService.class);
		startService(intent);
	}
}
