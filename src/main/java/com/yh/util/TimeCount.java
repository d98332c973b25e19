/*
 * Shows a countdown on a button: each tick displays the whole seconds left, and finishing restores
 * the label and makes the button clickable again.
 */
package com.yh.util;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

public class TimeCount extends CountDownTimer {

	Button btn;
	
	public TimeCount(long millisInFuture, long countDownInterval,View v)
	{
		super(millisInFuture,countDownInterval);
		// The view must be a Button, or this cast throws ClassCastException.
		btn = (Button) v;
	}
	
	@Override
	public void onFinish() {
		btn.setText("获取校验码");
		btn.setClickable(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 59999 ms shows 59.
		btn.setText(millisUntilFinished/1000+"秒后重新获取");
	}

}
