/*
 * Shows one power output of a device as a single tappable icon: AC when pwrType is 0, USB0
 * otherwise. The icon starts from the device's stored status. A tap flips the icon, reports the
 * new state to the owning ViewPageFragment and sends the new state through the device's client.
 * The stored status fields are only read here, so repeated taps keep deciding from the same stored
 * value until something else updates the device.
 */
package com.sky.smarthome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.joanzapata.android.QuickAdapter;

import java.util.List;

public class SwitchFragment extends Fragment implements View.OnClickListener {

	private ViewPageFragment mViewPageFragment;
	private Device mDev;

	private QuickAdapter mAdapter;
	
	ListView mListView;
	
	private List<Job> mJobList;
	
	/**
	 * 0 selects the AC output; any other value selects USB0, both for the icon and for the
	 * command.
	 */
	private final int mpwrType;

	private ImageView mSocketImageView;


	public interface SwitchFragmentListener {
		void setDevState(boolean state);
	}


	/**
	 * Holds the owner, device and output type that every later click uses.
	 */
	public SwitchFragment(ViewPageFragment viewPageFragment,Device dev, int pwrType) {
		mViewPageFragment = viewPageFragment;
		mDev = dev;
		mpwrType = pwrType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.switch_page, null);


		mSocketImageView = (ImageView) view.findViewById(R.id.socketsImageView);
		mSocketImageView.setOnClickListener(this);
		// The stored status only picks the on or off icon; nothing is sent to the device here.
		if (mpwrType == 0) {
			if (mDev.pwr_status == true) {
				mSocketImageView.setImageResource(R.drawable.sockets_icon);
			}
			else {
				mSocketImageView.setImageResource(R.drawable.socket_icon_off2);
			}
		}
		else {
			if (mDev.usb_pwr_status == true) {
				mSocketImageView.setImageResource(R.drawable.usb_icon);
			}
			else {
				mSocketImageView.setImageResource(R.drawable.usb_icon_off2);
			}
		}

		
		

		
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.socketsImageView:
				if (mpwrType == 0) {
					pickClickSocketImage();
				}
				else {
					pickClickUsbImage();
				}
				break;
			default:
				break;
			}
		}
	}
	private void pickClickUsbImage()
	{
		// The icon, the owner's state and the device command all get the opposite of
		// usb_pwr_status, in that order.
		if (mDev.usb_pwr_status == true) {
			mSocketImageView.setImageResource(R.drawable.usb_icon_off2);
			mViewPageFragment.setDevState(false);
			mDev.client.setPwrStatus(mDev.sspid, (byte)MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal(), false);
		}
		else {
			mSocketImageView.setImageResource(R.drawable.usb_icon);
			mViewPageFragment.setDevState(true);
			mDev.client.setPwrStatus(mDev.sspid, (byte)MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal(), true);
		}
	}
	
	private void pickClickSocketImage()
	{
		// Same pattern as the USB handler, driven by pwr_status and the AC output.
		if (mDev.pwr_status == true) {
			mSocketImageView.setImageResource(R.drawable.socket_icon_off2);
			mViewPageFragment.setDevState(false);
			mDev.client.setPwrStatus(mDev.sspid, (byte)MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal(), false);
		}
		else {
			mSocketImageView.setImageResource(R.drawable.sockets_icon);
			mViewPageFragment.setDevState(true);
			mDev.client.setPwrStatus(mDev.sspid, (byte)MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal(), true);
		}
	}
	
	
}
