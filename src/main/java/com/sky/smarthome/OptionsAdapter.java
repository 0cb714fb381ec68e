/*
 * Adapts a list of strings to single-TextView rows inflated from option_item, reusing recycled row
 * views; the position also serves as the item id.
 */
package com.sky.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the SSID popup in DeviceSmartConfigActivity, one TextView per Wi-Fi name. Row n shows
 * datas.get(n), so the caller can index its own list with the clicked position.
 */
public class OptionsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> mDatas;

	public OptionsAdapter(Context context, ArrayList<String> datas) {
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
	}

	/**
	 * The list is kept, not copied, and the rows are redrawn.
	 */
	public void setDatas(ArrayList<String> datas) {
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows as no rows instead of failing.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public String getItem(int position) {
		// position must be below getCount().
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		// Recycled views are reused, but the text view is looked up again on every call because no
		// holder is kept.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.option_item, parent, false);
		}
		textView = (TextView) convertView.findViewById(R.id.optionTextView);
		textView.setText(mDatas.get(position));
		return convertView;
	}
}
