/*
 * Lets the user create or edit one on/off schedule for a device outlet (220V or USB) and hand it
 * to the device's client. onCreate finds the device in DeviceManager from the DevIndex extra and
 * picks the outlet's job list from PwrType. When JobIndex points at an existing job, onCreate
 * copies that job into the form fields. Clicks and dialogs then edit the shared form state:
 * switches, HH:mm times, repeat mode, and a date or week mask. Saving validates with alert, sends
 * a SchedInfo through the client and starts a 3-second timeout; the event_add_sched event cancels
 * that timeout, writes the Job to the local database, fires event_job and closes the screen.
 */
package com.sky.smarthome;

import static com.sky.smarthome.ApplicationEx.mRepeatString;
import static com.sky.smarthome.ApplicationEx.mWeekString;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sky.smarthome.MsgTools.sstip_pwrtype_em;
import com.sky.smarthome.MsgTools.sstip_sche_repeat_mode_e;
import com.sky.smarthome.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.duohuo.dhroid.activity.BaseActivity;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.eventbus.ann.OnEvent;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public class AddTaskActivity extends BaseActivity implements
		View.OnClickListener, RepeatDialogFragment.RepeatDialogFragmentListener {
	private ImageView mAutoOpenImageView;
	private ImageView mAutoCloseImageView;
	private TextView mOpenTiemTextView;
	private TextView mCloseTimeTextView;
	private TextView mRrepeatTextView;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Posted by toAdd after a 3000 ms delay and removed by onEvent1 and onDestroy, so the timeout
	 * toast only shows if no reply event arrives first.
	 */
	private Runnable mSavingSchdDissRunnable;
	final CharSequence[] mDayItems = { "1", "2", "3", "4", "5", "6", "7", "8",
			"9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
			"20", "21", "22", "23", "24", "25", "26", "27", "28" };
	final CharSequence[] mMonitorHumItems = { "干燥", "标准", "湿润" };
	final int[] mMonitorHumItemsHUM = { 40, 50, 60 };
	final int[] mMonitorHumItemsDUM = { 40, 50, 60 };
	final int[] mMonitorAQRItemsValue = { 100, 50 };
	final CharSequence[] mMonitorAQRItems = { "标准", "洁净" };
	/**
	 * Whether the schedule switches the outlet on or off; alert rejects a save where both are
	 * false. New tasks start with on enabled and off disabled (see initDate).
	 */
	private boolean mAutoOpen;
	private boolean mAutoClose;
	private TextView mJackSelectTextView;
	private View mAutoCloseLineView;
	private View mAutoOpenLineView;
	private RelativeLayout mCloseTimeRelativeLyaout;
	private RelativeLayout mOpenTimeRelativeLyaout;
	private int mMonthOfYear;
	private int mDayOfMonth;
	private int mYear;
	private int mHourOfDay;
	private int mMinute;
	/**
	 * Times are strings built with the pattern "HH:mm" by the time pickers. They stay null on a
	 * new task until a time is picked, which alert checks for each enabled end.
	 */
	private String mOpenTimeString;
	private String mCloseTimeString;
	Integer mDevIndex;
	Integer mJobIndex;
	Device mDev;
	/**
	 * Non-null only when editing an existing job; it decides whether the save keeps its sequence
	 * number and updates in place, or takes a free number and appends a new Job.
	 */
	Job mJob;
	/**
	 * Date of a one-off schedule; NewSchedInfo parses it with "yyyy-MM-dd", and alert compares it
	 * to stored jobs by string equality.
	 */
	String mDateString;
	/**
	 * Weekday bit mask: bit i stands for mWeekString[i], so 5 (binary 101) selects entries 0 and
	 * 2. Zero means no day, which alert refuses in weekly mode.
	 */
	int mWeek;
	private String passwod;
	/**
	 * 0 selects the 220V outlet and any other value the USB outlet; the value is sent to the
	 * device and also carried by the event_job event.
	 */
	private int mPwrType;
	MsgTools.sstip_sche_repeat_mode_e mRepeatMode;
	/**
	 * The selected outlet's job list on the device (jobList or usbJobList); alert scans it for
	 * duplicates and onEvent1 appends new jobs to it.
	 */
	private List<Job> mJobList;
	private Dialog mSavingSchdDialog;
	AlertDialog mDialog;
	private int mHisAutoJob = -1;

	@Inject
	DhDB db;
	@Inject
	IDialog dialoger;

	@Inject
	EventBus bus;

	/**
	 * Handles the device's reply on the UI thread. It cancels the pending timeout and closes the
	 * progress dialog before touching any data. Returning early on a missing free sequence skips
	 * the event and finish, so the screen stays open.
	 */
	@OnEvent(name = "event_add_sched", ui = true)
	public boolean onEvent1(String msg) {

		mHandler.removeCallbacks(mSavingSchdDissRunnable);
		if (mSavingSchdDialog != null) {
			mSavingSchdDialog.dismiss();
		}
		// Editing mutates the job object already held in the device list, then persists that same
		// object; a new job is built from the form and stored both in memory and in the database.
		if (mJob != null) {
			byte seq = (byte) mJob.seq;
			mJob = updateJob(mJob);
			db.update(mJob);
		} else {
			// The free number is looked up again from the device lists. Those lists only change in
			// onEvent1, so it matches what toAdd sent unless they changed in between.
			byte seq = getIdleJobSeq(mDev);
			if (seq < 0) {
				return false;
			}
			Job job = newJob(seq);
			mJobList.add(job);
			db.save(job);

		}

		String opentime = null;
		String closetime = null;

		if (mAutoOpen) {
			opentime = mOpenTimeString;
		}
		if (mAutoClose) {
			closetime = mCloseTimeString;
		}
		// Tells listeners which outlet's jobs changed, as a string such as "0" for 220V.
		bus.fireEvent("event_job", "" + mPwrType);
		finish();

		return false;
	}
	@InjectView(click="toAdd",id=R.id.saveButton)
	View toAdd;
	/**
	 * Runs only when alert accepts the form. It sends the schedule and shows a progress dialog,
	 * and the outcome arrives later through onEvent1 or the timeout runnable.
	 */
	public void toAdd(View v) {
		if(alert()){
			byte seq;
			// An edited job reuses its own sequence number so the device entry is replaced; a new
			// one takes the lowest free number.
			if (mJob != null) {
				seq = (byte) mJob.seq;
			} else {
				seq = getIdleJobSeq(mDev);
				if (seq < 0) {
					return;
				}
			}
			SchedInfo iSched = null;

			String opentime = null;
			String closetime = null;
			// Only enabled ends are passed on; a null time leaves that end at -1 in the SchedInfo.
			if (mAutoOpen) {
				opentime = mOpenTimeString;
			}
			if (mAutoClose) {
				closetime = mCloseTimeString;
			}
			iSched = NewSchedInfo(seq, opentime, closetime);
			// If the device has no client, nothing is sent, yet the progress dialog still appears
			// and ends with the timeout toast after 3 seconds.
			if (mDev.client != null) {
				mDev.client.addSched(mDev.sspid, iSched);
			}
			mSavingSchdDialog = ProgressDialog.show(AddTaskActivity.this, null,
					getResources().getString(R.string.to_save), true);
			mSavingSchdDissRunnable = new Runnable() {
				@Override
				public void run() {
					if (mSavingSchdDialog != null) {
						mSavingSchdDialog.dismiss();
						mHandler.removeCallbacks(mSavingSchdDissRunnable);
					}
					Toast.makeText(mContext, R.string.timeout, Toast.LENGTH_SHORT)
							.show();
				}
			};
			mHandler.postDelayed(mSavingSchdDissRunnable, 3000);
		
		}
		
	}

	/**
	 * Converts the form state into the device's schedule record. The enum ordinals become bytes,
	 * so the order of sstip_sche_repeat_mode_e constants is part of the message format.
	 */
	private SchedInfo NewSchedInfo(byte seq, String openTimeString,
			String closeTimeString) {
		SchedInfo iSched = new SchedInfo();
		iSched.enable = 1;
		// -1 marks an end the schedule does not use; it is overwritten only for a non-null time
		// string.
		iSched.openTime = -1;
		iSched.closeTime = -1;
		iSched.repeatMode = (byte) mRepeatMode.ordinal();
		iSched.PwrType = (byte) mPwrType;
		iSched.seq = seq;
		if (openTimeString != null) {
			iSched.openTime = Utils.hour2long(openTimeString);
		}
		if (closeTimeString != null) {
			iSched.closeTime = Utils.hour2long(closeTimeString);
		}
		if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			try {
				// The date becomes seconds since the epoch of midnight in the phone's default time
				// zone, plus 28800 seconds (8 hours). On a parse failure the trace is printed and
				// date keeps whatever value SchedInfo starts with.
				iSched.date = (int) (sdf.parse(mDateString).getTime() / 1000 + 8 * 3600);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY) {
			// As a byte, -1 has all bits set, so every weekday bit is on.
			iSched.week = -1;
		} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY) {
			// The mask fits a byte because only bits 0 to 6 are used.
			iSched.week = (byte) mWeek;
		}
		return iSched;
	}

	/**
	 * Copies every form field into the given job, marks it enabled and ties it to the device
	 * serial number; it returns the same object, not a copy.
	 */
	private Job updateJob(Job job) {
		job.sn = mDev.sn;
		job.enable = true;
		job.date = mDateString;
		job.week = mWeek;
		job.autoOpen = mAutoOpen;
		job.autoClose = mAutoClose;
		job.openTime = mOpenTimeString;
		job.closeTime = mCloseTimeString;
		job.repeatMode = mRepeatMode.ordinal();
		job.PwrType = mPwrType;
		return job;

	}

	/**
	 * The sequence number is set here because updateJob never touches it.
	 */
	private Job newJob(byte seq) {
		Job job = new Job();
		job.seq = seq;
		updateJob(job);
		return job;
	}

	/**
	 * Finds the lowest sequence number not used by any job of the device. Both the 220V and USB
	 * lists are merged, so the two outlets never share a number.
	 */
	private byte getIdleJobSeq(Device dev) {
		byte seq = -1;

		List<Job> list = new ArrayList<Job>();
		list.addAll(mDev.jobList);
		list.addAll(mDev.usbJobList);
		int i = 0;
		if (list != null) {
			// Tries candidates from 0 up to 254; the inner loop runs past the end of the list only
			// when no job holds candidate i. Example: with jobs numbered 0, 1 and 3, candidate 2
			// is the first not found, so 2 is returned.
			for (; i < 0xff; i++) {

				int m = 0;

				for (; m < list.size()
						&& list.get(m).seq != i; m++)
					;
				if (m >= list.size()) {
					seq = (byte) i;
					break;
				}
			}
			// The outer loop reached 0xff only when every candidate was taken; a toast then
			// reports that the task list is full.
			if (i == 0xff) {
				dialoger.showToastShort(getBaseContext(),"任务已满，请删除后重试");
				seq = -1;
			}
			return seq;
		}
		return -1;

	}

	/**
	 * Treats two jobs as the same schedule when they enable the same ends with equal times. For
	 * example, on at 07:00 with off disabled matches any job that is also on-only at 07:00,
	 * whatever its off time. It shows the s_repeat toast when it returns true, so callers only
	 * need to stop.
	 */
	boolean checkTimeSame(Job job) {
		if (mAutoOpen == job.autoOpen && mAutoClose == job.autoClose) {
			if (mAutoOpen && mAutoClose) {
				if (mCloseTimeString.compareTo(job.closeTime) == 0
						&& mOpenTimeString.compareTo(job.openTime) == 0) {
					dialoger.showToastShort(getBaseContext(),getResources().getString(R.string.s_repeat));
					return true;
				}
			} else if (mAutoOpen && !mAutoClose) {
				if (mOpenTimeString.compareTo(job.openTime) == 0) {
					dialoger.showToastShort(getBaseContext(),getResources().getString(R.string.s_repeat));
					return true;
				}
			} else if (!mAutoOpen && mAutoClose) {
				if (mCloseTimeString.compareTo(job.closeTime) == 0) {
					dialoger.showToastShort(getBaseContext(),getResources().getString(R.string.s_repeat));
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Validates the form in a fixed order and shows the first failing message. The order is: at
	 * least one end enabled, a time for each enabled end, a date for one-off or a non-empty week
	 * mask for weekly, on and off times not equal, and no duplicate in the outlet's list.
	 */
	private boolean alert() {
		if (!mAutoClose && !mAutoOpen) {
			dialoger.showToastShort(getBaseContext(),
					getResources().getString(R.string.s_t));
			return false;
		} else if (mAutoOpen && mOpenTimeString == null) {
			dialoger.showToastShort(getBaseContext(),
					getResources().getString(R.string.s_t));
			return false;
		} else if (mAutoClose && mCloseTimeString == null) {
			dialoger.showToastShort(getBaseContext(),
					getResources().getString(R.string.s_t));
			return false;
		} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE) {
			if (mDateString == null) {
				dialoger.showToastShort(getBaseContext(),
						getResources().getString(R.string.s_dt));
				return false;
			}
		} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY) {
		} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY) {
			if (mWeek == 0) {
				dialoger.showToastShort(getBaseContext(),
						getResources().getString(R.string.s_pt));
				return false;
			}
		}
		// Both times use the same "HH:mm" format, so string equality means the same minute.
		if (mAutoOpen && mAutoClose) {
			if (mCloseTimeString.compareTo(mOpenTimeString) == 0) {
				dialoger.showToastShort(getBaseContext(),
						getResources().getString(R.string.s_same));
				return false;
			}

		}
		if (mDev != null) {
			if (mJobList == null) {
				return true;
			} else {
				// Only jobs with the same repeat mode are compared; one-off jobs must also share
				// the date, and weekly jobs must have exactly the same mask, so masks that only
				// overlap are not flagged.
				for (int i = 0; i < mJobList.size(); i++) {
					Job job = mJobList.get(i);
					if (job.repeatMode == mRepeatMode.ordinal()) {

						if (job.repeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE
								.ordinal()) {
							if (mDateString.equals(job.date)) {
								if (checkTimeSame(job)) {
									return false;
								}
							}
						} else if (job.repeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY
								.ordinal()) {
							if (checkTimeSame(job)) {
								return false;
							}

						} else if (job.repeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY
								.ordinal()) {
							if (job.week == mWeek) {
								if (checkTimeSame(job)) {
									return false;
								}
							}
						}
					}
				}

			}

		}

		return true;
	}

	public static Intent newInstance(Activity activity, int pos) {
		Intent intent = new Intent(activity, AddTaskActivity.class);
		intent.putExtra("pos", pos);
		return intent;
	}

	/**
	 * initView must run before initDate, because initDate writes the default repeat text into a
	 * view that initView looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_task);
		initView();
		initDate();
		// Hooks up the @OnEvent handler onEvent1; onDestroy undoes this.
		EventInjectUtil.inject(this);
		mContext = this;
		mHandler = new Handler();
		// Missing extras give -1 for the indexes and 0 for the power type, which means a new task
		// on the 220V outlet.
		mDevIndex = getIntent().getIntExtra("DevIndex", -1);
		mJobIndex = getIntent().getIntExtra("JobIndex", -1);
		mPwrType = getIntent().getIntExtra("PwrType", 0);
		if (mPwrType == 0) {
			mJackSelectTextView.setText("220V");
		} else {
			mJackSelectTextView.setText("USB");
		}
		if (mDevIndex >= 0) {
			mDev = DeviceManager.getInstanse().get(mDevIndex);
			if (mDev != null) {
				// The AC ordinal decides which of the device's lists is used, matching the 0 for
				// 220V set above.
				if (mPwrType == sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal()) {
					mJobList = mDev.jobList;
				} else {
					mJobList = mDev.usbJobList;
				}
				// With a job index, the stored job overwrites the defaults from initDate and the
				// views are set to match it. Its repeatMode must be a valid ordinal of the enum.
				if (mJobIndex >= 0) {
					if (mPwrType == sstip_pwrtype_em.SSTIP_PWRTYPE_AC
							.ordinal()) {
						mJob = mDev.jobList.get(mJobIndex);
					} else {
						mJob = mDev.usbJobList.get(mJobIndex);
					}

					mDateString = mJob.date;
					mWeek = mJob.week;
					mOpenTimeString = mJob.openTime;
					mCloseTimeString = mJob.closeTime;
					mAutoOpen = mJob.autoOpen;
					mAutoClose = mJob.autoClose;
					mRepeatMode = sstip_sche_repeat_mode_e.values()[mJob.repeatMode];
					if (mAutoOpen) {
						mOpenTimeRelativeLyaout.setVisibility(View.VISIBLE);
						mAutoOpenImageView
								.setImageResource(R.drawable.switch_on);
					} else {
						mAutoOpenImageView
								.setImageResource(R.drawable.switch_off);
						mOpenTimeRelativeLyaout.setVisibility(View.GONE);

					}
					if (mAutoClose) {
						mAutoCloseImageView
								.setImageResource(R.drawable.switch_on);
						mCloseTimeRelativeLyaout.setVisibility(View.VISIBLE);
					} else {
						mAutoCloseImageView
								.setImageResource(R.drawable.switch_off);
						mCloseTimeRelativeLyaout.setVisibility(View.GONE);
					}
					mOpenTiemTextView.setText(mOpenTimeString);
					mCloseTimeTextView.setText(mCloseTimeString);

					if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE) {
						mRrepeatTextView
								.setText(mDateString
										+ " "
										+ mRepeatString[mRepeatMode.ordinal()]);
					} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY) {
						StringBuilder build = new StringBuilder();
						// Lists the name of each weekday whose bit is set, each followed by a
						// space; mask 5 gives mWeekString[0], space, mWeekString[2], space.
						for (int i = 0; i < 7; i++) {
							int a = 1 << i;
							if ((mWeek & a) == a) {
								build.append(mWeekString[i]);
								build.append(' ');
							}
						}
						mRrepeatTextView.setText(build.toString());
					} else if (mRepeatMode == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY) {
						mRrepeatTextView.setText(mRepeatString[mRepeatMode
								.ordinal()]);
					}
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop deliveries to this activity once it is destroyed, and the save's timeout.
		mHandler.removeCallbacks(mSavingSchdDissRunnable);
		bus.clearEvents("event_add_sched");
		EventInjectUtil.unInject(this);
	}

	/**
	 * Captures the current date and time once; the time pickers open at this hour and minute, and
	 * the date is passed along when a picked time is formatted.
	 */
	private void initDate() {
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonthOfYear = calendar.get(Calendar.MONTH);
		mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		this.mAutoOpen = true;
		this.mAutoClose = false;
		// Default repeat mode for a new task; its label comes from mRepeatString at the mode's
		// ordinal.
		this.mRepeatMode = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY;
		this.mRrepeatTextView.setText(mRepeatString[mRepeatMode.ordinal()]);
	}

	private void initView() {
		this.mAutoOpenImageView = ((ImageView) findViewById(R.id.autoOpenImageView));
		this.mAutoOpenImageView.setOnClickListener(this);
		this.mAutoCloseImageView = ((ImageView) findViewById(R.id.autoCloseImageView));
		this.mAutoCloseImageView.setOnClickListener(this);
		this.mOpenTiemTextView = ((TextView) findViewById(R.id.openTiemTextView));
		this.mCloseTimeTextView = ((TextView) findViewById(R.id.closeTimeTextView));
		this.mRrepeatTextView = ((TextView) findViewById(R.id.repeatTextView));
		this.mJackSelectTextView = ((TextView) findViewById(R.id.jackSelectTextView));

		this.mAutoCloseLineView = findViewById(R.id.autoCloseLineView);
		this.mAutoOpenLineView = findViewById(R.id.autoOpenLineView);
		this.mCloseTimeRelativeLyaout = ((RelativeLayout) findViewById(R.id.closeTimRelativeLayout));
		this.mCloseTimeRelativeLyaout.setOnClickListener(this);
		this.mOpenTimeRelativeLyaout = ((RelativeLayout) findViewById(R.id.openTimeRelativeLayout));
		this.mOpenTimeRelativeLyaout.setOnClickListener(this);
		findViewById(R.id.openTimeRelativeLayout).setOnClickListener(this);
		findViewById(R.id.repeatRelativeLayout).setOnClickListener(this);
		findViewById(R.id.jackSelectRelativeLayout).setOnClickListener(this);
		findViewById(R.id.backImageView).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Every click handled here only changes form state or opens a picker; nothing is sent until
	 * the save button calls toAdd.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.backImageView:
				finish();
				break;
			case R.id.jackSelectRelativeLayout:
				pickjackSelectRelativeLayout();
				break;
			// Turning a switch off hides its time row and divider but keeps the picked time, so
			// turning it back on restores it.
			case R.id.autoOpenImageView:
				if (mAutoOpen) {
					mAutoOpen = false;
					mAutoOpenImageView.setImageResource(R.drawable.switch_off);
					mOpenTimeRelativeLyaout.setVisibility(View.GONE);
					mAutoOpenLineView.setVisibility(View.GONE);
				} else {
					mAutoOpen = true;
					mAutoOpenImageView.setImageResource(R.drawable.switch_on);
					mOpenTimeRelativeLyaout.setVisibility(View.VISIBLE);
					mAutoOpenLineView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.openTimeRelativeLayout:
				pickOpenTime();
				break;
			case R.id.autoCloseImageView:
				if (mAutoClose) {
					mAutoClose = false;
					mAutoCloseImageView.setImageResource(R.drawable.switch_off);
					mCloseTimeRelativeLyaout.setVisibility(View.GONE);
					mAutoCloseLineView.setVisibility(View.GONE);
				} else {
					mAutoClose = true;
					mAutoCloseImageView.setImageResource(R.drawable.switch_on);
					mCloseTimeRelativeLyaout.setVisibility(View.VISIBLE);
					mAutoCloseLineView.setVisibility(View.VISIBLE);

				}
				break;
			case R.id.closeTimRelativeLayout:
				pickCloseTime();
				break;
			// The repeat dialog starts from the current mode, date and mask, and reports the
			// result back through onDialogOk.
			case R.id.repeatRelativeLayout:
				RepeatDialogFragment dig = new RepeatDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("repeat", mRepeatMode.ordinal());
				bundle.putString("date", mDateString);
				bundle.putInt("week", mWeek);
				dig.setArguments(bundle);
				dig.show(getFragmentManager(), "");
				break;
			}
		}
	}

	/**
	 * Changing the outlet also switches mJobList, so the duplicate check and new jobs use the
	 * chosen outlet's list.
	 */
	private void pickjackSelectRelativeLayout() {
		new AlertDialog.Builder(this).setTitle(R.string.jack_select)
				.setItems(new String[] { "220V", "USB" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichPlace) {
								if (whichPlace == 0) {
									mPwrType = 0;
									mJackSelectTextView.setText("220V");
								} else {
									mPwrType = 1;
									mJackSelectTextView.setText("USB");
								}
								// the outlet's own list, as onCreate picks it
								mJobList = mPwrType == 0 ? mDev.jobList : mDev.usbJobList;
							}

						}).show();
	}

	/**
	 * Callback from RepeatDialogFragment. Each mode stores only its own value: the date for
	 * one-off, the mask for weekly. Any other mode's date or mask is left as it was.
	 */
	@Override
	public void onDialogOk(int repeat, int week, String date) {
		if (repeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE.ordinal()) {
			mRepeatMode = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE;
			mDateString = date;
			mRrepeatTextView.setText(mDateString
					+ " "
					+ mRepeatString[sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE
							.ordinal()]);

		} else if (repeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY
				.ordinal()) {
			// The label is built from the new mask in the same way as in onCreate.
			mWeek = week;
			StringBuilder build = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				int a = 1 << i;
				if ((mWeek & a) == a) {
					build.append(mWeekString[i]);
					build.append(' ');
				}
			}
			mRrepeatTextView.setText(build.toString());
			mRepeatMode = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY;

		} else if (repeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY
				.ordinal()) {
			mRepeatMode = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY;
			mRrepeatTextView
					.setText(mRepeatString[sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY
							.ordinal()]);
		} else if (repeat == sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_CUSTOM
				.ordinal()) {
			mRepeatMode = sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_CUSTOM;
			// mRepeatString holds once, every day and custom: custom is its last entry.
			mRrepeatTextView
					.setText(week
							+ " "
							+ mRepeatString[mRepeatString.length - 1]);

		}
	}

	private void pickWeek() {
		boolean[] checkedItems = new boolean[7];
		StringBuilder build = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			int a = 1 << i;
			if ((mWeek & a) == a) {
				checkedItems[i] = true;
			} else {
				checkedItems[i] = false;
			}
		}

		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(R.string.week)
				.setMultiChoiceItems(mWeekString, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton, boolean isChecked) {
								// Sets or clears bit whichButton in the shared mask at once;
								// checking item 2 when the mask is 1 gives 5.
								if (isChecked) {
									mWeek |= 1 << whichButton;
								} else {
									mWeek &= ~(1 << whichButton);
								}
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								StringBuilder build = new StringBuilder();
								for (int i = 0; i < 7; i++) {
									int a = 1 << i;
									if ((mWeek & a) == a) {
										build.append(mWeekString[i]);
										build.append(' ');
									}
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, null).create();
		ad.show();
	}

	/**
	 * The picked hour and minute are formatted with the date captured in initDate, so only the
	 * time part appears in the "HH:mm" result.
	 */
	private void pickOpenTime() {
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mOpenTimeString = Utils.formatTime(mYear, mMonthOfYear,
						mDayOfMonth, hourOfDay, minute, "HH:mm");
				mOpenTiemTextView.setText(mOpenTimeString);
			}
		};
		// The final true selects the 24-hour picker, which matches the "HH" in the format.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				listener, mHourOfDay, mMinute, true);
		timePickerDialog.show();
	}

	/**
	 * Mirrors pickOpenTime but fills the off time and its label.
	 */
	private void pickCloseTime() {
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mCloseTimeString = Utils.formatTime(mYear, mMonthOfYear,
						mDayOfMonth, hourOfDay, minute, "HH:mm");
				mCloseTimeTextView.setText(mCloseTimeString);
			}
		};
		TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				listener, mHourOfDay, mMinute, true);
		timePickerDialog.show();
	}

	enum sstip_relate_type_em {
		SSTIP_RELATE_NONE,
		SSTIP_RELATE_LIGHT,
		SSTIP_RELATE_AIR_PURIFIER,
		SSTIP_RELATE_HUMIDIFIER,
		SSTIP_RELATE_DEHUMIDIFIER,
		SSTIP_RELATE_BELL,
		SSTIP_RELATE_CAMERA,
		SSTIP_RELATE_STB
	}

}
