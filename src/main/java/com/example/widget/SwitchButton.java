/*
 * Subclasses the platform Switch with its two usual constructors and adds no behaviour; the
 * attribute constructor allows XML inflation.
 */
package com.example.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 设置界面的开关
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
