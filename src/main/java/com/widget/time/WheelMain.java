/*
 * The constructor finds five NumberPickers in the given view. initDateTimePicker sets their ranges
 * and start values and ties year and month changes to updateDays, which keeps the day wheel's
 * maximum equal to the chosen month's length. getTime formats whatever the wheels show, so
 * initDateTimePicker must run first. The hour and minute wheels are hidden when time is not
 * wanted, and getTime then leaves them out.
 */
package com.widget.time;

import android.view.View;
import android.widget.NumberPicker;

import com.yh.cws.R;

import java.util.Calendar;

/**
 * Date and time wheels on the timepicker layout. getTime gives the picked moment as
 * "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" when the time wheels are not used.
 */
public class WheelMain {
	/** 屏幕高度，由调用者设置 */
	public int screenheight;
	private boolean hasSelectTime;
	private NumberPicker wv_year;
	private NumberPicker wv_month;
	private NumberPicker wv_day;
	private NumberPicker wv_hours;
	private NumberPicker wv_mins;

	public WheelMain(View view, boolean hasSelectTime) {
		this.hasSelectTime = hasSelectTime;
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		wv_hours = (NumberPicker) view.findViewById(R.id.hour);
		wv_mins = (NumberPicker) view.findViewById(R.id.min);
	}

	/**
	 * Month is 0-based, as Calendar gives it. The year wheel runs ten years on from the given one.
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		// A start year Y gives the range Y to Y+10, so no earlier year can be picked.
		setRange(wv_year, year, year + 10, year);
		// Adds one to turn Calendar's 0-based month into the 1 to 12 shown, so month 1 appears as
		// 2.
		setRange(wv_month, 1, 12, month + 1);
		// Starts at 31 and is narrowed by updateDays right after; NumberPicker pulls a value above
		// the new maximum down to it, so day 31 in a 30-day month becomes 30.
		setRange(wv_day, 1, 31, day);
		updateDays();
		setRange(wv_hours, 0, 23, h);
		setRange(wv_mins, 0, 59, m);
		NumberPicker.OnValueChangeListener dateListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		// Only year and month change a month's length, so the day wheel gets no listener.
		wv_year.setOnValueChangedListener(dateListener);
		wv_month.setOnValueChangedListener(dateListener);
		int timeVisibility = hasSelectTime ? View.VISIBLE : View.GONE;
		wv_hours.setVisibility(timeVisibility);
		wv_mins.setVisibility(timeVisibility);
	}

	private void setRange(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
	}

	/** 月份或年份变化时，日期上限随之变化（含闰年二月） */
	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		// clear() removes the current time fields, and day 1 keeps set() from rolling over.
		// getActualMaximum then gives 29 for February in a leap year and 28 otherwise.
		calendar.clear();
		calendar.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		wv_day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public String getTime() {
		// Pads month and day to two digits, so year 2030, month 3, day 5 gives "2030-03-05".
		String date = String.format("%d-%02d-%02d", wv_year.getValue(), wv_month.getValue(), wv_day.getValue());
		if (!hasSelectTime) {
			return date;
		}
		// Seconds are always ":00", so 9 h 7 min gives " 09:07:00".
		return date + String.format(" %02d:%02d:00", wv_hours.getValue(), wv_mins.getValue());
	}
}
