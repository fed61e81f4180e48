/*
 * Pauses music when a call starts and resumes it when the line goes idle. Outgoing calls are
 * recognized by their action; every other broadcast is handled by reading the current call state
 * from TelephonyManager. The flag isPlay on the shared MediaPlayerUtils instance records that a
 * call did the pausing, so the idle state resumes playback only in that case.
 */
package com.example.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.util.MediaPlayerUtils;

/**
 * 手机状态变化时广播接受者
 * 
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
	private static final String TAG = "PhoneStatReceiver";
	private MediaPlayerUtils mpu;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The player helper is fetched on the first broadcast and kept in the field.
		if(mpu == null)
		{
			mpu = MediaPlayerUtils.getInstances(context);
		}
		// 如果是去电

		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.i(TAG, "呼出电话---号码:" + phoneNumber);
			if (mpu.isPlaying())
			{
				// Set before pausing so the idle branch knows the pause came from a call.
				mpu.isPlay = true;
				mpu.pause();
			}
			
		}
		else
		{
			// 来电
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			
			switch (tm.getCallState())
			{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(TAG, "挂断");
				Log.v(TAG, "isPlay:" + mpu.isPlay);
				if (mpu.isPlay)
				{
					mpu.start();
					// Clearing the flag stops a later idle state from restarting music the user
					// paused.
					mpu.isPlay = false;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "接听");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				String incoming_number = intent.getStringExtra("incoming_number");
				Log.i(TAG, "来电---号码:" + incoming_number);
				if (mpu.isPlaying())
				{
					mpu.isPlay = true;
					Log.v(TAG, "isPlay:" + mpu.isPlay);
					mpu.pause();
				}
				break;
			}
		}
	}
}
