/*
 * Shows one power type's scheduled jobs for one device as a list page inside a ViewPageFragment.
 * onCreateView picks the device's jobList or usbJobList and builds the adapter, whose convert
 * fills each row's time, repeat text and colours, and decides whether a one-shot job is still due.
 * Through onClick and onLongClick the rows let the user switch a job on or off, delete it, or open
 * AddTaskActivity for it. The job list is shared with the device object and mirrored in the
 * adapter's own copy, so each change must reach both. The parent's delete mode, read on each bind,
 * decides whether rows show a switch or a delete icon.
 */
package com.sky.smarthome;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.IocContainer;

/**
 * Serves as the click and long-click listener for every row's views; onClick tells them apart by
 * view id and finds the job from the position held in the view's tag.
 */
public class PageFragment extends Fragment implements
			View.OnClickListener,View.OnLongClickListener
{		
	/**
	 * Set once onCreateView has found a device and built the list; stays false when mDevIndex is
	 * negative, and then no views, device or adapter exist.
	 */
	public boolean mInitOk;	
	private QuickAdapter mAdapter ;
	/**
	 * The same list object as the device's jobList or usbJobList, so removals here also change the
	 * device's list, unless setJobList replaces it.
	 */
	private List<Job> mJobList;
	private final int mDevIndex;
	/**
	 * 0 picks the device's jobList; any other value picks usbJobList. It is also passed on to
	 * AddTaskActivity.
	 */
	private final int mpwrType;
	private ViewPageFragment  mViewPageFragment;
	private Device mDev;
	ListView mListView;
	private TextView mTextView;
	
	public PageFragment(ViewPageFragment viewPageFragment,int devIndex,int pwrType)
	{			
		mViewPageFragment = viewPageFragment;
		mDevIndex = devIndex;
		mpwrType = pwrType;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) { 
        View v = inflater.inflate(R.layout.page1, null);
		
        if(mDevIndex >= 0)
        {
			mDev = DeviceManager.getInstanse().get(mDevIndex);
			
			if(mpwrType == 0)
				mJobList = mDev.jobList;
			else
				mJobList = mDev.usbJobList;
			
			mListView = (ListView)v.findViewById(R.id.deviceList_page1);

			mTextView = (TextView)v.findViewById(R.id.deviceList_textview);
			// With no jobs, the empty-list text keeps the visibility set in the layout.
			if(mJobList.size() > 0)
				mTextView.setVisibility(View.GONE);
			
			initView();
			
			mInitOk = true;
        }
        return v;
    }
	
	private void initView()
	{
		mAdapter = new QuickAdapter(getActivity(), R.layout.job_list_item,mJobList){
			@Override
			protected void convert(BaseAdapterHelper helper, Object item)
			{
				String displaystr = "";
				String timestr = "";
				boolean bOverTime = true;
				// The job comes from mJobList by position rather than from item, so mJobList and
				// the adapter's copy must hold the same jobs in the same order; both delete paths
				// remove from each.
				Job job = mJobList.get(helper.getPosition());
				// Both sides on: the time shows as a range, e.g. "08:00 - 22:00", with no label.
				// One side on: its time plus the auto-open or auto-close label. Neither: both
				// texts stay empty.
				if (job.autoOpen && job.autoClose)
				{
					timestr= job.openTime+" - "+job.closeTime;
				}
				else
				{
					if(job.autoOpen)
					{
						timestr = job.openTime;
						displaystr = getString(R.string.auto_open);
					}
					else if(job.autoClose)
					{
						timestr = job.closeTime;
						displaystr = getString(R.string.auto_close);
					}
				}
				helper.setText(R.id.jobTimeTextView, timestr);
				helper.setText(R.id.jobTimeTextView2, displaystr);
				
				displaystr = "";
				// A one-shot job counts as over once now minus one minute is past date plus its open
				// and its close time (a side that is off takes the other side's time). For example,
				// a 10:00 job turns grey after 10:01:00. A parse failure leaves bOverTime true.
				if(job.repeatMode == MsgTools.sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_NONE.ordinal())
				{
					try {
						Long curTimeClose = System.currentTimeMillis() - 60*1000;
						String ds     = job.date+" "+(job.autoOpen ? job.openTime : job.closeTime);
						Long OpenTimesMillis  = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(ds).getTime(); 
						ds     = job.date+" "+(job.autoClose ? job.closeTime : job.openTime);
						Long CloseTimesMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(ds).getTime(); 
						if(curTimeClose>OpenTimesMillis && curTimeClose>CloseTimesMillis)
							bOverTime =false;
					} catch (ParseException e) {
						e.printStackTrace();
					}					
					// The repeat label is picked by the repeat mode's ordinal and followed by the
					// job's date.
					displaystr = ApplicationEx.mRepeatString[job.repeatMode]+" "+job.date;
					
				}
				else if(job.repeatMode == MsgTools.sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_WEEKLY.ordinal())
				{
					StringBuilder build = new StringBuilder();
					int  week = 0;
					for(int i = 0;i<7;i++)
					{
						// Bit i of job.week selects day i; e.g. week = 5 (binary 101) lists
						// mWeekString[0] and mWeekString[2].
						week = job.week & (1 << i);
						
						if (week == (1 << i)) {
							build.append(ApplicationEx.mWeekString[i]);
							build.append(' ');
						}
					}
					displaystr = build.toString();
				}
				else if(job.repeatMode == MsgTools.sstip_sche_repeat_mode_e.SSTIP_SCHE_REPEAT_EVERYDAY.ordinal())
				{
					displaystr = ApplicationEx.mRepeatString[job.repeatMode];
				}
				
				helper.setText(R.id.jobRepeatTextView, displaystr);
								
				//以下是对ListItem上各个子view进行事件的注册
				
				if(mViewPageFragment.getShowDelete()){
					helper.setVisible(R.id.jobDeleteImageView, true);
					helper.setVisible(R.id.jobSwitchImageView, false);
				}else{
					helper.setVisible(R.id.jobDeleteImageView, false);
					helper.setVisible(R.id.jobSwitchImageView, true);
				}
				
				//1。点击条目的任意位置 都会进入定时器详情页面
				helper.setOnClickListener(R.id.jobSummaryLinearLayout, PageFragment.this);
				helper.setOnLongClickListener(R.id.jobSummaryLinearLayout, PageFragment.this);
				// Each tag holds the row position as an Integer; onClick and onLongClick cast it
				// back to index mJobList.
				helper.setTag(R.id.jobSummaryLinearLayout,helper.getPosition());
				
				//2。点击删除按钮 删除任务
				helper.setTag(R.id.jobDeleteImageView,helper.getPosition());
				helper.setOnClickListener(R.id.jobDeleteImageView,PageFragment.this);
				
				//3。点击定时器开关按钮 开启或关闭定时器
				//同时，要判断定时器开关状态，更改不同图标
				if(job.enable && bOverTime)
				{
					helper.setImageResource(R.id.jobSwitchImageView, R.drawable.switch_on);
				}else{
					helper.setImageResource(R.id.jobSwitchImageView, R.drawable.switch_off);
				}
				
				// Once a one-shot job is over, its switch loses its listener (a recycled row keeps
				// the last one set) and shows off.
				helper.setOnClickListener(R.id.jobSwitchImageView, bOverTime ? PageFragment.this : null);
								
				helper.setTag(R.id.jobSwitchImageView, helper.getPosition());
				
				// Colours are set on every bind because rows are reused: grey for past one-shot
				// jobs, black time and blue labels for the rest.
				if(false ==bOverTime)
				{
					helper.setTextColor(R.id.jobTimeTextView, getResources().getColor(R.color.gray));
					helper.setTextColor(R.id.jobRepeatTextView, getResources().getColor(R.color.gray));
					helper.setTextColor(R.id.jobTimeTextView2, getResources().getColor(R.color.gray));
				}
				else
				{
					helper.setTextColor(R.id.jobTimeTextView, getResources().getColor(R.color.black_color));
					helper.setTextColor(R.id.jobRepeatTextView, getResources().getColor(R.color.blue));
					helper.setTextColor(R.id.jobTimeTextView2, getResources().getColor(R.color.blue));
				}
			}
		};
				
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * 设置该fragment监听的job列表
	 * @param list
	 */
	public void setJobList(List<Job> list){
		mJobList = list;
	}
	
	/**
	 * Call this after the job list changes. It needs the views built in onCreateView, which
	 * mInitOk marks. QuickAdapter keeps its own copy of the list, so the copy is refilled.
	 */
	public void update(){
		// jobList 有更新
		// 首先，需要通知listView，使其重新刷新列表
		if(mJobList !=null){
			mAdapter.replaceAll(mJobList);
		}
		if(mJobList.size()>0){
			mTextView.setVisibility(View.GONE);
		}else{
			mTextView.setVisibility(View.VISIBLE);
		}
	}
		
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			switch(v.getId())
			{
			case R.id.jobSwitchImageView://不同状态切换开关背景图
				{
					// Flips the flag on the shared Job, then tells the device, with the job's seq
					// cut to a byte; without a connected client only the local flag and the icon
					// change.
					int location = (Integer) v.getTag();
					
					Job jobinfo = mJobList.get(location);
					if(jobinfo.enable == true)
					{
						jobinfo.enable = false;
						// 通知mDevice
						if(mDev.client != null)
							mDev.client.enableSched(mDev.sspid, (byte)jobinfo.seq, false);
						
						((ImageView)v).setImageResource(R.drawable.switch_off);
					}
					else
					{
						jobinfo.enable = true;
						((ImageView)v).setImageResource(R.drawable.switch_on);
						// 通知mDevice
						if(mDev.client != null)
							mDev.client.enableSched(mDev.sspid, (byte)jobinfo.seq, true);
					}
				}
				break;
			case R.id.jobDeleteImageView://删除任务
				{
					int location = (Integer) v.getTag();
					
					// The job is removed from the device, the shared list, DhDB and the adapter's
					// copy, in that order.
					final Job jobinfo = mJobList.get(location);
					DhDB db = IocContainer.getShare().get(DhDB.class);
					// 通知mDev
					if(mDev.client != null)
						mDev.client.delSched(mDev.sspid,(byte)jobinfo.seq);
					mJobList.remove(location);
					db.delete(jobinfo);
					
					// 如果删除后，为空 则需要回到正常显示模式
					mAdapter.remove(location);
					// When the last job goes, the parent leaves delete mode and the empty-list
					// text returns.
					if(mJobList.size()== 0)
					{
						// 切换回正常显示模式
						mViewPageFragment.setShowDelete(false);
						mTextView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.id.jobSummaryLinearLayout://进入定时器详情页面
					// The detail screen receives the device index, this page's power type and the
					// job's position in the chosen list.
					int location = (Integer) v.getTag();
					Intent intent = new Intent();
					intent.putExtra("DevIndex", mDevIndex);
					intent.putExtra("JobIndex", location);
					intent.putExtra("PwrType", mpwrType);
					intent.setClass(getActivity(), AddTaskActivity.class);
					startActivity(intent);
				break;
			default:
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if(v != null)
		{
			switch(v.getId())
			{
			case R.id.jobSummaryLinearLayout://长按弹出删除确认框
				// The position is captured when the dialog opens; the confirm handler repeats the
				// delete steps of onClick.
				final int location = (Integer) v.getTag();
				IDialog dialoger = IocContainer.getShare().get(IDialog.class);
				dialoger.showDialog(getActivity(), null, getString(R.string.delete_job_confirm), new DialogCallBack() {
					
					@Override
					public void onClick(int which) {
						// Any other button leaves the job untouched.
						if (which==DialogInterface.BUTTON_POSITIVE) {
							//确认删除事件
							final Job jobinfo = mJobList.get(location);
							DhDB db = IocContainer.getShare().get(DhDB.class);
							// 通知mDev
							if(mDev.client != null)
								mDev.client.delSched(mDev.sspid,(byte)jobinfo.seq);
							mJobList.remove(location);
							db.delete(jobinfo);
							mAdapter.remove(location);
							if(mJobList.size()== 0)
							{
								// 切换回正常显示模式
								mViewPageFragment.setShowDelete(false);
								mTextView.setVisibility(View.VISIBLE);
							}
						}
						
					}
				});
				break;
			default:
			}
		}
		// Consumed, so lifting the finger does not also open the job behind the dialog.
		return true;
	}
}
