/*
 * Login screen hosted by MainActivity. It fills the fields from saved preferences and toggles
 * password visibility. Back, register and lost-password navigate through MainActivity. Login runs
 * loginTask on ApplicationEx.FULL_TASK_EXECUTOR behind a progress dialog. On success it clears
 * local devices and jobs, broadcasts UPDATE_ALL, reconnects and switches to DeviceListFragment.
 */
package com.sky.smarthome;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sky.smarthome.utils.AndroidPerference;
import com.pelrivel.ucloud.response.LoginResponse;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class LoginFragment extends Fragment implements View.OnClickListener {
	EditText mUsername;
	EditText mPwd;

	@Inject
	AndroidPerference mPerference;
	@Inject
	IDialog dialoger;
	ProgressDialog mDialog;
	private ImageView mShowPwd;
	private View mView = null;
	boolean isChecked = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.login, null);
		// Injection happens here, so mPerference and dialoger are ready for onActivityCreated and
		// onClick.
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mShowPwd = (ImageView) mView.findViewById(R.id.showPwd);
		mPwd = (EditText) mView.findViewById(R.id.pwd);
		mPwd.setTypeface(Typeface.DEFAULT);
		mView.findViewById(R.id.lostPasswordText).setOnClickListener(this);
		mUsername = (EditText) mView.findViewById(R.id.username);
		mShowPwd.setOnClickListener(this);
		mView.findViewById(R.id.backTextView).setOnClickListener(this);
		mView.findViewById(R.id.loginButton).setOnClickListener(this);
		mView.findViewById(R.id.registerTextView).setOnClickListener(this);
		// Only non-empty saved values replace the field contents.
		if (mPerference.username != null && mPerference.username.length() > 0)
			mUsername.setText(mPerference.username);
		if (mPerference.password != null && mPerference.password.length() > 0)
			mPwd.setText(mPerference.password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTextView:
			if (getActivity() != null) {
				// Assumes the host activity is MainActivity.
				MainActivity activity = (MainActivity) getActivity();
				activity.show_menu();
			}
			break;
		case R.id.registerTextView: {
			if (getActivity() != null) {
				MainActivity activity = (MainActivity) getActivity();
				Fragment newContent = new RegisterFragment();
				activity.switchContent(newContent);
			}
		}
			break;
		case R.id.loginButton:
			// Both fields must have at least one character. Whitespace counts, since
			// TextUtils.isEmpty checks only length.
			if (!TextUtils.isEmpty(mPwd.getText()) && !TextUtils.isEmpty(mUsername.getText())) {
				// This indeterminate, cancelable dialog is stored so onPostExecute can dismiss it.
				mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait_login), true);
				// No parameters are passed; the task reads the fields itself.
				new loginTask().executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
			} else {
				dialoger.showToastShort(getActivity(), getString(R.string.password_account_not_empty));
			}
			break;
		case R.id.showPwd:
			// Same toggle rule as the configuration screen: only the exact visible-password type
			// counts as visible.
			if (mPwd.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				mPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mPwd.setTypeface(Typeface.DEFAULT);
				mShowPwd.setImageResource(R.drawable.show_password_false);
			} else {
				mPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mPwd.setTypeface(Typeface.DEFAULT);
				mShowPwd.setImageResource(R.drawable.show_password_true);
			}
			break;
		case R.id.lostPasswordText:
			if (getActivity() != null) {
				MainActivity activity = (MainActivity) getActivity();
				Fragment newContent = new LostPasswordFragment();
				activity.switchContent(newContent);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private class loginTask extends AsyncTask<String, String, LoginResponse> {
		private String error_msg = null;
		@Override
		protected LoginResponse doInBackground(String... params) {
			String username = mUsername.getText().toString();
			String password = mPwd.getText().toString();
			UserManager um = new UserManager();
			// A null response means no server reply. onPostExecute reports it as a network error.
			LoginResponse response = um.login(username, password);
			// Called whether or not the login succeeded. The screen may be gone by now: the
			// application is the context.
			um.updateUserInfo(ApplicationEx.getInstance(), null);
			return response;
		}

		@Override
		protected void onPostExecute(LoginResponse response) {
			mDialog.dismiss();
			// A null response shows a network error. Status 0 means success. Any other status
			// shows the server's error_msg (msg). The user may have left the screen meanwhile
			// (no activity): the toasts go through the application, the login is still taken.
			if (response == null) {
				dialoger.showToastShort(ApplicationEx.getInstance(), "网络连接异常");
			} else if (response.status == 0) {
				MainActivity activity = (MainActivity) getActivity();
				MenuFragment rightFragment;
				if (activity != null) {
					// Assumes the menu_frame fragment is a MenuFragment and refreshes its text for
					// the logged-in user.
					rightFragment = (MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
					rightFragment.changeText();
				}
				// Devices are cleared from memory and the database and all jobs from the database.
				// This comes before UPDATE_ALL and the reconnect, so nothing from a previous
				// account remains for them.
				DeviceManager.getInstanse().getAll().clear();
				DhDB db = IocContainer.getShare().get(DhDB.class);
				db.deleteAll(Device.class);//清空所有设备
				db.deleteAll(Job.class);//清空所有的规则
				
				if(MsgTools.getHandler()!= null){
					// The UPDATE_ALL message is sent only if a handler is registered.
					MsgTools.getHandler().sendEmptyMessage(MsgTools.UPDATE_ALL);
				}
				// Reconnects after the local data is cleared.
				ApplicationEx.mConnectionManager.reConnect();
				dialoger.showToastShort(ApplicationEx.getInstance(), "登录成功");
				// The fragment is created even when no activity is attached, but it is shown only
				// if one is.
				Fragment newContent = new DeviceListFragment();
				if (activity != null)
					activity.switchContent(newContent);
			} else {
				// Without a message from the server the generic failure toast is shown.
				error_msg = response.msg;
				if (TextUtils.isEmpty(error_msg)) {
					dialoger.showToastShort(ApplicationEx.getInstance(), "登录失败");
				} else {
					dialoger.showToastShort(ApplicationEx.getInstance(), error_msg);
				}
			}
		}
	}

}
