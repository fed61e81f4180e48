/*
 * Draws timed lyrics centred on the line for the current playback time. setLyricFile parses an
 * .lrc file into Line entries sorted by time. The time comes from setCurrentTimeMillis and,
 * between start and pause, also runs on by the system clock while advance redraws every 50 ms. A
 * tap while playable reports the tapped line's time and text.
 */
package com.example.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词控件：读取 .lrc 文件，高亮并居中当前播放的一行，点击一行可跳转到该行的时间
 */
public class LyricView extends View {

	private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");
	private List<Line> lines = new ArrayList<Line>();
	private long currentTime;
	/** 上次更新时间时的系统时间，start() 后用于让时间自行前进 */
	private long updateClock;
	private boolean running, progressive, playable;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lineHeight;
	private OnPlayerClickListener onPlayerClickListener;

	private Runnable advance = new Runnable() {
		@Override
		public void run() {
			invalidate();
			postDelayed(this, 50);
		}
	};

	private static class Line implements Comparable<Line> {
		long time;
		String text;

		Line(long time, String text) {
			this.time = time;
			this.text = text;
		}

		@Override
		public int compareTo(Line other) {
			return Long.compare(time, other.time);
		}
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		lineHeight = paint.getTextSize() * 1.8f;
	}

	/**
	 * 读取歌词文件，每行可有多个 [mm:ss.xx] 时间标签；null 或不存在的文件清空歌词
	 */
	public void setLyricFile(File file, String charset) {
		lines.clear();
		if (file != null && file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = TAG.matcher(line);
					List<Long> times = new ArrayList<Long>();
					int end = 0;
					// Only tags packed at the start of a line count; a line with no leading time
					// tag, such as a metadata tag, adds nothing.
					while (m.find() && m.start() == end) {
						// [01:02.50] gives 1*60000 + round(2.50*1000) = 62500 ms.
						times.add(Long.parseLong(m.group(1)) * 60000 + Math.round(Double.parseDouble(m.group(2)) * 1000));
						end = m.end();
					}
					for (long time : times) {
						// A line with two tags yields two entries with the same text, one per
						// time.
						lines.add(new Line(time, line.substring(end).trim()));
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sorting lets indexOf and the progressive fill assume ascending times; lines read
			// before a failure are kept.
			Collections.sort(lines);
		}
		invalidate();
	}

	public void setCurrentTimeMillis(long time) {
		currentTime = time;
		updateClock = SystemClock.uptimeMillis();
		invalidate();
	}

	private long getTime() {
		// While running, time moves on by the uptime passed since the last update, so
		// setCurrentTimeMillis(10000) followed by 300 ms of running reads 10300.
		return running ? currentTime + SystemClock.uptimeMillis() - updateClock : currentTime;
	}

	/** 当前时间所在的行，时间在第一行之前时为 0 */
	private int indexOf(long time) {
		int index = 0;
		// Keeps the last line whose time has passed; with lines at 0, 5000 and 12000 ms, a time of
		// 7000 gives index 1.
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).time <= time) {
				index = i;
			}
		}
		return index;
	}

	public void setProgressive(boolean progressive) {
		this.progressive = progressive;
	}

	public void setPlayable(boolean playable) {
		this.playable = playable;
	}

	public void start() {
		updateClock = SystemClock.uptimeMillis();
		running = true;
		removeCallbacks(advance);
		post(advance);
	}

	public void pause() {
		// Freezes the clock at the time reached, so a later start resumes from there.
		currentTime = getTime();
		running = false;
		removeCallbacks(advance);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long time = getTime();
		int current = indexOf(time);
		float x = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		for (int i = 0; i < lines.size(); i++) {
			float y = centerY + (i - current) * lineHeight;
			String text = lines.get(i).text;
			paint.setColor(i == current && !progressive ? Color.parseColor("#2BA96C") : Color.GRAY);
			canvas.drawText(text, x, y, paint);
			if (i == current && progressive) {
				// 当前行按到下一行的时间比例填色
				long next = i + 1 < lines.size() ? lines.get(i + 1).time : time;
				// With this line at 5000, the next at 12000 and the time at 7000, 2000/7000 ≈ 0.29
				// of the text is filled. The last line has no next line, so it always gets 1. A
				// time before the first line gives a negative value, which is clamped to 0 below.
				float fraction = next > lines.get(i).time ? (float) (time - lines.get(i).time) / (next - lines.get(i).time) : 1;
				float width = paint.measureText(text);
				canvas.save();
				canvas.clipRect(x - width / 2, y - lineHeight, x - width / 2 + width * Math.max(0, Math.min(1, fraction)), y + lineHeight);
				paint.setColor(Color.parseColor("#2BA96C"));
				canvas.drawText(text, x, y, paint);
				canvas.restore();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!playable || lines.isEmpty()) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP && onPlayerClickListener != null) {
			// 点击位置相对居中行的行数
			int index = indexOf(getTime()) + Math.round((event.getY() - getHeight() / 2f) / lineHeight);
			Line line = lines.get(Math.max(0, Math.min(lines.size() - 1, index)));
			onPlayerClickListener.onPlayerClicked(line.time, line.text);
		}
		// Returning true for every event while playable is what lets the view receive ACTION_UP
		// after the DOWN.
		return true;
	}

	public void setOnPlayerClickListener(OnPlayerClickListener listener) {
		onPlayerClickListener = listener;
	}

	public interface OnPlayerClickListener {
		void onPlayerClicked(long progress, String content);
	}
}
