/*
 * Shows the about screen: the app's version name, a button that asks the hosting MainActivity to
 * open its menu, and a QR image button that flips between two QR codes and their descriptions on
 * each tap. The view is inflated in onCreateView and wired up in onActivityCreated, which relies
 * on mView already being set.
 */
package com.sky.smarthome;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Describe:
 * 关于模块
 */
public class AboutFragment extends Fragment{
	private View mView = null;
	private int mImgRes;
	private TextView mQRDescripion;
	private Button mQRButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.about, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView tv = (TextView) mView.findViewById(R.id.textView);
		try {
			// Reads versionName for this package from PackageManager; if the lookup fails, the
			// text view keeps the text from its layout.
			String text = getString(R.string.software_versin) + ": " +
					getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			tv.setText(text);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		mView.findViewById(R.id.menu).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Only casts when the fragment is attached; the cast assumes the host is
						// MainActivity.
						if (getActivity() != null) {
							MainActivity ma = (MainActivity) getActivity();
							ma.show_menu();
						}
					}

				});
		
		mQRDescripion = (TextView)mView.findViewById(R.id.qr_des_tv);
		mQRButton = (Button)mView.findViewById(R.id.qr_btn);
		mQRButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current description decides the next state: if it mentions QQ, switch to the
				// Weixin pair, otherwise to the QQ pair, so text and image always change together.
				if(mQRDescripion.getText().toString().contains("QQ")) {
					mQRDescripion.setText(R.string.qr_des_weixin);
					mQRButton.setBackgroundResource(R.drawable.qr_weixin);
				} else {
					mQRDescripion.setText(R.string.qr_des_qq);
					mQRButton.setBackgroundResource(R.drawable.qr_qq);
				}
			}
			
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
}
