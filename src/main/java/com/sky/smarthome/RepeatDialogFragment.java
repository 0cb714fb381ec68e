/*
 * Lets the user pick how a scheduled job repeats: once on a chosen date, every day, on chosen
 * weekdays, or a custom number. onCreateView reads the "repeat", "date" and "week" arguments,
 * highlights the current mode, and presets the date picker and weekday boxes. onClick then either
 * reports a choice at once (every day) or swaps the mode list for a sub-panel; the OK button
 * reports the result. Results go through RepeatDialogFragmentListener, which the hosting activity
 * must implement because it is cast to that type. The week mask is shared through getCheckBoxValue
 * and setCheckBoxValue.
 */
package com.sky.smarthome;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.smarthome.MsgTools.sstip_sche_repeat_mode_e;
import com.sky.smarthome.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RepeatDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Weekday boxes: mWeek7CheckBox maps to bit 0 of the week mask, and mWeek1CheckBox through
	 * mWeek6CheckBox map to bits 1 through 6.
	 */
	private CheckBox mWeek1CheckBox;
	private CheckBox mWeek2CheckBox;
	private CheckBox mWeek3CheckBox;
	private CheckBox mWeek4CheckBox;
	private CheckBox mWeek5CheckBox;
	private CheckBox mWeek6CheckBox;
	private CheckBox mWeek7CheckBox;
	private TextView mEveryDaysTextView;
	private TextView mOnceTextView;
	private TextView mRepeatTitleTextView;
	private TextView mCustomTextView;
	private TextView mWeekTextView;
	private EditText mCustomEditText;
	private ImageView mEveryDaysImageView;
	private ImageView mOnceImageView;
	private ImageView mCustomImageView;
	private ImageView mWeekImageView;
	private DatePicker mDatePicker;
	/**
	 * onClick hides the mode list and shows one sub-panel plus the OK/cancel row.
	 */
	private View mRepeatLinearLyaout;
	private View mWeekLinearLyaout;
	private View mButtonLinearLayout;
	private FrameLayout mContentFrameLayout;
	// 星期位掩码：bit0 周日，bit1-bit6 周一到周六
	int mWeek;
	/**
	 * Selected date as yyyy-MM-dd. The picker listener updates it, and it is sent for the once and
	 * every-day modes.
	 */
	private String mDateString;

	private Object checkBoxValue;
	/**
	 * Chosen mode as an ordinal of sstip_sche_repeat_mode_e. It is -1 only until onCreateView
	 * reads the "repeat" argument, and onClick overwrites it when a mode row is tapped.
	 */
	int mRepeat = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-title feature must be requested before the dialog's content is shown.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.repeat_task_dialogfragment, container, false);

		mRepeatLinearLyaout = view.findViewById(R.id.repeatLinearLyaout);
		mWeekLinearLyaout = view.findViewById(R.id.weekLinearLyaout);
		mButtonLinearLayout = view.findViewById(R.id.buttonLinearLayout);

		mContentFrameLayout = (FrameLayout) view.findViewById(R.id.contentFrameLayout);
		mRepeatTitleTextView = (TextView) view.findViewById(R.id.repeatTitleTextView);

		mEveryDaysTextView = (TextView) view.findViewById(R.id.everyDaysTextView);
		mEveryDaysImageView = (ImageView) view.findViewById(R.id.everyDaysImageView);

		mOnceTextView = (TextView) view.findViewById(R.id.onceTextView);
		mOnceImageView = (ImageView) view.findViewById(R.id.onceImageView);

		mWeekImageView = (ImageView) view.findViewById(R.id.weekImageView);
		mWeekTextView = (TextView) view.findViewById(R.id.weekTextView);

		mCustomImageView = (ImageView) view.findViewById(R.id.customImageView);
		mCustomTextView = (TextView) view.findViewById(R.id.customTextView);
		mCustomEditText = (EditText) view.findViewById(R.id.customEditText);

		view.findViewById(R.id.okButton).setOnClickListener(this);
		view.findViewById(R.id.cancleButton).setOnClickListener(this);
		view.findViewById(R.id.onceLinearLayout).setOnClickListener(this);
		view.findViewById(R.id.everyDaysLinearLayout).setOnClickListener(this);
		view.findViewById(R.id.weekLinearLayout).setOnClickListener(this);
		view.findViewById(R.id.customLinearLayout).setOnClickListener(this);

		mWeek1CheckBox = (CheckBox) view.findViewById(R.id.week1CheckBox);
		mWeek2CheckBox = (CheckBox) view.findViewById(R.id.week2CheckBox);
		mWeek3CheckBox = (CheckBox) view.findViewById(R.id.week3CheckBox);
		mWeek4CheckBox = (CheckBox) view.findViewById(R.id.week4CheckBox);
		mWeek5CheckBox = (CheckBox) view.findViewById(R.id.week5CheckBox);
		mWeek6CheckBox = (CheckBox) view.findViewById(R.id.week6CheckBox);
		mWeek7CheckBox = (CheckBox) view.findViewById(R.id.week7CheckBox);

		// Bundle.getInt returns 0 for a missing key, so absent "repeat" or "week" arguments read
		// as 0 rather than -1.
		mRepeat = getArguments().getInt("repeat");
		mDateString = getArguments().getString("date");
		mWeek = getArguments().getInt("week");

		// 初始化月历
		Calendar calendar = Calendar.getInstance();
		// If the date is null, empty or unparsable, the calendar keeps the current time; a parse
		// failure is only logged.
		if (mDateString != null && mDateString.length()> 0) {
			Date date = null;
			try {
				date = new SimpleDateFormat("yyyy-MM-dd").parse(mDateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (date!=null) {
				calendar.setTime(date);
			}
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
		// Rebuilt from the calendar, so it holds a date even if the user never moves the picker.
		mDateString = Utils.formatTime(year, month, day, 0, 0, "yyyy-MM-dd");
		mDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
				mDateString = Utils.formatTime(year1, monthOfYear, dayOfMonth, 0, 0, "yyyy-MM-dd");
			}
		});
		// The minimum comes from the same initial year, month and day, so the picker starts at its
		// own lower bound.
		mDatePicker.setMinDate(Utils.getTimeInMillis(year, month, day, 0, 0));

		// Highlights the row matching the incoming mode; a value matching no case leaves every row
		// plain.
		if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE.ordinal()) {
			mOnceTextView.setTextColor(getResources().getColor(R.color.blue));
			mOnceImageView.setVisibility(View.VISIBLE);
		} else if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY.ordinal()) {
			mEveryDaysTextView.setTextColor(getResources().getColor(R.color.blue));
			mEveryDaysImageView.setVisibility(View.VISIBLE);
		} else if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY.ordinal()) {
			mWeekTextView.setTextColor(getResources().getColor(R.color.blue));
			mWeekImageView.setVisibility(View.VISIBLE);
		} else if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_CUSTOM.ordinal()) {
			mCustomTextView.setTextColor(getResources().getColor(R.color.blue));
			mCustomImageView.setVisibility(View.VISIBLE);
		}

		// Only checks boxes and never clears them, so a mask of 0 leaves all seven unchecked.
		if (mWeek > 0) {
			setCheckBoxValue(mWeek);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.onceLinearLayout:
			mRepeat = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE.ordinal();

			mRepeatLinearLyaout.setVisibility(View.INVISIBLE);
			mDatePicker.setVisibility(View.VISIBLE);
			mButtonLinearLayout.setVisibility(View.VISIBLE);
			mRepeatTitleTextView.setText(getText(R.string.set_date));
			break;

		case R.id.everyDaysLinearLayout:
			mRepeat = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY.ordinal();
			// Every-day needs no sub-panel, so it reports at once with week 0 and the current
			// picker date, then dismisses.
			RepeatDialogFragmentListener listener = (RepeatDialogFragmentListener) getActivity();
			listener.onDialogOk(mRepeat, 0, mDateString);
			dismiss();
			break;

		case R.id.weekLinearLayout:
			mRepeat = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY.ordinal();
			mButtonLinearLayout.setVisibility(View.VISIBLE);
			mRepeatTitleTextView.setText(getText(R.string.set_week));
			mRepeatLinearLyaout.setVisibility(View.INVISIBLE);
			mWeekLinearLyaout.setVisibility(View.VISIBLE);
			
			// The cast assumes the content frame sits in a LinearLayout. The height is set to 350
			// dp via Utils.dip2px so the weekday panel has room.
			LinearLayout.LayoutParams parmas =(LinearLayout.LayoutParams) mContentFrameLayout.getLayoutParams();
			parmas.height=Utils.dip2px(getActivity(), 350);
			mContentFrameLayout.setLayoutParams(parmas);
			break;

		case R.id.customLinearLayout:
			mRepeat = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_CUSTOM.ordinal();

			mButtonLinearLayout.setVisibility(View.VISIBLE);
			mRepeatTitleTextView.setText(getText(R.string.custom));
			mRepeatLinearLyaout.setVisibility(View.GONE);
			mCustomEditText.setVisibility(View.VISIBLE);
			break;

		// EVERYDAY never reaches this point because it already dismissed. With no mode chosen
		// (mRepeat -1), or custom with its field empty, OK only dismisses.
		case R.id.okButton:

			// Once mode sends the picked date with week 0.
			if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE.ordinal()) {
				RepeatDialogFragmentListener listener1 = (RepeatDialogFragmentListener) getActivity();
				listener1.onDialogOk(mRepeat, 0, mDateString);
			} else if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY.ordinal()) {
				// Weekly mode sends the checkbox mask and a null date; with no box checked the
				// mask is 0.
				int week = getCheckBoxValue();
				RepeatDialogFragmentListener listener2 = (RepeatDialogFragmentListener) getActivity();
				listener2.onDialogOk(mRepeat, week, null);

			} else if (mRepeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_CUSTOM.ordinal()
					&& mCustomEditText.length() > 0) {
				// Custom mode parses the field text as an int and sends it in the week slot, with
				// a null date.
				String customS = mCustomEditText.getText().toString();
				RepeatDialogFragmentListener listener3 = (RepeatDialogFragmentListener) getActivity();
				listener3.onDialogOk(mRepeat, Integer.valueOf(customS), null);
			}

			dismiss();
			break;
		case R.id.cancleButton:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the mask from the seven boxes. The bits are distinct, so the sum equals a bitwise OR
	 * and ranges from 0 to 127. Example: mWeek7CheckBox and mWeek1CheckBox checked give 1 + 2 = 3.
	 */
	public int getCheckBoxValue() {
		int week1, week2, week3, week4, week5, week6, week7;
		week1 = week2 = week3 = week4 = week5 = week6 = week7 = 0;
		if (mWeek7CheckBox.isChecked()) {
			week7 = 1 << 0;
		}
		if (mWeek1CheckBox.isChecked()) {
			week1 = 1 << 1;
		}
		if (mWeek2CheckBox.isChecked()) {
			week2 = 1 << 2;
		}
		if (mWeek3CheckBox.isChecked()) {
			week3 = 1 << 3;
		}
		if (mWeek4CheckBox.isChecked()) {
			week4 = 1 << 4;
		}
		if (mWeek5CheckBox.isChecked()) {
			week5 = 1 << 5;
		}
		if (mWeek6CheckBox.isChecked()) {
			week6 = 1 << 6;
		}
		return week1 + week2 + week3 + week4 + week5 + week6 + week7;
	}

	/**
	 * Inverse of getCheckBoxValue: each set bit checks its box, so 3 checks mWeek7CheckBox and
	 * mWeek1CheckBox. Bits above 6 are ignored.
	 */
	public void setCheckBoxValue(int week) {
		if ((week & 1) == 1) {
			mWeek7CheckBox.setChecked(true);
		}
		if ((week & 2) == 2) {
			mWeek1CheckBox.setChecked(true);
		}
		if ((week & 4) == 4) {
			mWeek2CheckBox.setChecked(true);
		}
		if ((week & 8) == 8) {
			mWeek3CheckBox.setChecked(true);
		}
		if ((week & 16) == 16) {
			mWeek4CheckBox.setChecked(true);
		}
		if ((week & 32) == 32) {
			mWeek5CheckBox.setChecked(true);
		}
		if ((week & 64) == 64) {
			mWeek6CheckBox.setChecked(true);
		}

	}

	/**
	 * Callback for the hosting activity; date is null for weekly and custom results.
	 */
	public interface RepeatDialogFragmentListener {
		void onDialogOk(int mode, int week, String date);
	}
}
