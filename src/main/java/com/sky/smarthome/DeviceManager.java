/*
 * Keeps the device list as one static list behind a singleton that is created on the first
 * getInstanse call. getAll hands out that live list, so changes made through it or through add,
 * remove and delDev are seen by every caller. Lookups scan in list order and return the first
 * device whose sspid or sn matches.
 */
package com.sky.smarthome;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
	private static List<Device> mDeviceList;
	private static DeviceManager mDeviceManager;

	public static DeviceManager getInstanse() {
		if (mDeviceManager == null) {
			mDeviceManager = new DeviceManager();
			mDeviceList = new ArrayList<Device>();
		}

		return mDeviceManager;
	}

	public List<Device> getAll() {
		return mDeviceList;
	}
	
	/**
	 * The given list seeds the store only when the singleton does not exist yet; later calls
	 * ignore it.
	 */
	public static DeviceManager getInstanse(List devList) {
		if (mDeviceManager == null) {
			mDeviceManager = new DeviceManager();
			mDeviceList = new ArrayList<Device>();
			mDeviceList.addAll(devList);
		}

		return mDeviceManager;
	}

	public int size() {
		return mDeviceList.size();
	}

	public Device get(int position) {
		return mDeviceList.get(position);
	}

	public void add(Device dev) {
		mDeviceList.add(dev);
	}

	/**
	 * idx is written only on a match; when null is returned, idx keeps its old value.
	 */
	public Device findDevBySSIP(int id, IDX idx) {
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).sspid == id) {
				idx.idx = i;
				return mDeviceList.get(i);
			}
		}

		return null;
	}
	
	public Device findDevBySSIP(int id) {
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).sspid == id) {
				return mDeviceList.get(i);
			}
		}

		return null;
	}
	
	public Device findDevBySN(String sn) {
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).sn.equals(sn)) {
				return mDeviceList.get(i);
			}
		}

		return null;
	}

	public int findIdxBySN(String sn) {
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).sn.equals(sn)) {
				return i;
			}
		}

		// -1 means no device has this sn.
		return -1;
	}

	/**
	 * Removes every device with this sspid, not just the first.
	 */
	public void delDev(int id) {
		// Backwards, so a removal does not skip the device that moves into its place.
		for (int i = mDeviceList.size() - 1; i >= 0; i--) {
			if (mDeviceList.get(i).sspid == id) {
				mDeviceList.remove(i);
			}
		}
	}
    
    public void remove(int location) {
    	mDeviceList.remove(location);
    }
	
}
