/*
 * Builds one text tab per ViewPager page and keeps the tabs in step with the pager. A tap turns
 * the pager, and page events move the selected colour and the indicator. Style setters store a
 * value and then either restyle all tabs through updateTabs or just redraw, so values set before
 * setViewPager apply when the tabs are built. In scroll model the indicator slides with the drag;
 * otherwise it jumps when a page is selected.
 */
package com.example.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 上方的标签栏：每页一个标签，点击切换页面，指示线跟随当前页
 */
public class PagerNavigationBar extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private int selected;
	/** 指示线所在的标签和向下一个标签滑过的比例 */
	private int current;
	private float offset;
	private boolean shouldExpand, divider, scrollModel;
	/**
	 * lineColor, indicatorColor and indicatorHeight start at 0, so the indicator and dividers draw
	 * nothing visible until they are set.
	 */
	private int lineColor, textColor = Color.BLACK, selectedTextColor = Color.BLACK, indicatorColor;
	private int indicatorHeight;
	private float textSize = 15;
	private Paint paint = new Paint();

	public PagerNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// Clears earlier tabs, so a new pager's titles replace them rather than being appended.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A copy of i for the click listener, since an anonymous class can capture only
			// effectively final locals.
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(page);
				}
			});
			addView(tab);
		}
		selected = current = pager.getCurrentItem();
		pager.addOnPageChangeListener(this);
		updateTabs();
	}

	/** 重新设置每个标签的宽度、字号和颜色 */
	private void updateTabs() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			// With expand, every tab gets width 0 and weight 1, so the tabs share the bar's width
			// equally; otherwise each tab is as wide as its text.
			tab.setLayoutParams(shouldExpand ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
					: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// TextView.setTextSize(float) takes sp, so the default 15 means 15 sp.
			tab.setTextSize(textSize);
			tab.setTextColor(i == selected ? selectedTextColor : textColor);
		}
		invalidate();
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabs();
	}

	public void setDivider(boolean divider) {
		this.divider = divider;
		invalidate();
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
		invalidate();
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		updateTabs();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabs();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabs();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeight) {
		this.indicatorHeight = indicatorHeight;
		invalidate();
	}

	/** true：指示线随滑动移动；false：选中页面时跳到该标签 */
	public void setIndicatorScrollModel(boolean scrollModel) {
		// No redraw here; the new mode takes effect at the next page event.
		this.scrollModel = scrollModel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		View tab = getChildAt(current);
		float left = tab.getLeft(), right = tab.getRight();
		if (offset > 0 && current + 1 < getChildCount()) {
			View next = getChildAt(current + 1);
			// For example, a tab spanning 0–100 with the next spanning 100–250 at offset 0.4 puts
			// the indicator at 40–160.
			left += (next.getLeft() - left) * offset;
			right += (next.getRight() - right) * offset;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
		if (divider) {
			paint.setColor(lineColor);
			for (int i = 1; i < getChildCount(); i++) {
				float x = getChildAt(i).getLeft();
				// A 1 px divider at each tab's left edge except the first, over the middle half of
				// the height.
				canvas.drawRect(x, getHeight() / 4f, x + 1, getHeight() * 3 / 4f, paint);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Outside scroll model the indicator ignores drags and moves only in onPageSelected.
		if (scrollModel) {
			current = position;
			offset = positionOffset;
			invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
		selected = position;
		if (!scrollModel) {
			current = position;
			offset = 0;
		}
		updateTabs();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
