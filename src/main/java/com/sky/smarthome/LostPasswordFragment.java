/*
 * Drives a password-reset screen where the user enters an account (phone number), a new password
 * and a verification code. The code button checks the account and password, then Send_YzmMessage
 * saves the account to preferences, starts a one-second countdown on the shared timer and requests
 * an SMS code of type findpwd. The submit button checks the password's length and characters
 * itself, requires a non-blank code, shows a progress dialog and runs registerTask, which calls
 * findPassword and opens LoginFragment when the status is 0. The fields time and task are shared
 * by the countdown and the code request's result handler.
 */
package com.sky.smarthome;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.sky.smarthome.utils.AndroidPerference;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseResponse;
import com.pelrivel.ucloud.request.FindPasswordRequest;
import com.pelrivel.ucloud.request.MessageCodeRequest;

import java.util.Timer;
import java.util.TimerTask;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class LostPasswordFragment extends Fragment implements View.OnClickListener{

	private View mView = null;
	EditText mUsername ;
	EditText mPwd;
	private EditText mVerification_code_edittext;
	
	ProgressDialog mDialog;
	
	
	/**
	 * Used by Send_YzmMessage to store the account before the code request.
	 */
	@Inject
	AndroidPerference mPerference;
	int mStatus = 0;
	
	private ImageView mShowPwd;
	private int mImgRes;
	EditText mPwdCb;
	
	String yzm = null;
	/**
	 * Shows toasts for validation and server errors; toasts in the async tasks pass the
	 * application, not the activity.
	 */
	@Inject
	IDialog dialoger;
	
//	获取验证码
	TimerTask task;
	/**
	 * Seconds left on the code button; reset to 60 in each Send_YzmMessage, decremented once per
	 * tick on the UI thread.
	 */
	private int time = 60;
	// cancelled in onDestroy: its thread lives as long as the timer
	private Timer timer = new Timer();
	private Button btn_getYzm;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.lost_password_frament, null);
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		EventInjectUtil.inject(this);
		return mView;
	}
	
	/**
	 * Views are looked up here, after the activity exists, so no click handler can run before
	 * these fields are set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPwd = ((EditText)mView.findViewById(R.id.pwd));
		mUsername = ((EditText)mView.findViewById(R.id.username));
		mVerification_code_edittext = ((EditText)mView.findViewById(R.id.verification_code_edittext));
		btn_getYzm = ((Button) mView.findViewById(R.id.btn_reister_getphone_yzm));
		btn_getYzm.setOnClickListener(this);
		mView.findViewById(R.id.registerButton).setOnClickListener(this);
		mView.findViewById(R.id.backTextView).setOnClickListener(this);
		mView.findViewById(R.id.backLoginTextView).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTextView:
			// The fragment may be detached when the click arrives, so the activity cast is
			// guarded.
			if (getActivity() != null) {
				MainActivity activity = (MainActivity) getActivity();
				activity.show_menu();
			}
			break;
		case R.id.showPwd:
			if (mPwd.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
				mPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mShowPwd.setImageResource(R.drawable.show_password_false);
			} else {
				mPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mShowPwd.setImageResource(R.drawable.show_password_true);
			}
			break;
		case R.id.btn_reister_getphone_yzm:
			// The code is only requested once both the account and the password pass, so the
			// countdown never starts for bad input.
			if (checkPhone() && checkPassword()) {
				new Send_YzmMessage().executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
			}
			break;
		case R.id.registerButton:
			if(!TextUtils.isEmpty(mPwd.getText()) && !TextUtils.isEmpty(mUsername.getText())){
				// Length counts chars: a five-char password such as "abcde" is rejected, as is a
				// 33-char one.
				if(mPwd.getText().length()<6 || mPwd.getText().length()>32){
					dialoger.showToastShort(getActivity(), getString(R.string.password_length_err));
				} else {
					// Every byte must be printable ASCII (33 to 126). A space (32) fails, and so
					// does a non-ASCII letter, because its encoded bytes are negative as Java
					// bytes.
					byte[] bs = mPwd.getText().toString().getBytes();
					for (int i=0;i<bs.length;i++) {
						if (bs[i]<33 || bs[i]>126) {
							dialoger.showToastShort(getActivity(), getString(R.string.password_content_err));
							return;
						}
					}
					// This path does not call checkPassword, so the account-equals-password check
					// is not applied on submit.
					if(checkVerificationCcode()){
						mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait));
						new registerTask().executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
					}
				}
			}else{
				dialoger.showToastShort(getActivity(), getString(R.string.password_account_not_empty));
			}
			break;
		case R.id.backLoginTextView:
			if (getActivity() != null) {
				MainActivity activity = (MainActivity) getActivity();
				Fragment newContent = new LoginFragment();
				activity.switchContent(newContent);
			}
			break;
		default:
			break;
		}
	}
	
	private Boolean checkVerificationCcode(){
		Boolean checkFlag = false;
		String verifYzm = mVerification_code_edittext.getText().toString();
		// A value of only spaces counts as blank.
		if (verifYzm == null || "".equals(verifYzm) || "".equals(verifYzm.trim())) {
			Toast.makeText(getActivity(), R.string.please_enter_verication, Toast.LENGTH_SHORT).show();
		} else{
			checkFlag = true;
		}
		return checkFlag;
	}
	
	private Boolean checkPhone(){
		Boolean checkFlag = false;
		String account = mUsername.getText().toString();
		if (account == null || "".equals(account) || "".equals(account.trim())) {
			Toast.makeText(getActivity(), R.string.please_enter_account, Toast.LENGTH_SHORT).show();
		} else{
			checkFlag = true;
		}
		return checkFlag;
	}
	
	/**
	 * Checks run in order and stop at the first failure, each showing its own toast. Blank comes
	 * first, then spaces, then length 6 to 32, then equality with the account after trimming the
	 * password, then printable ASCII bytes.
	 */
	private boolean checkPassword(){
		boolean checkFlag = false;
		String password = mPwd.getText().toString();
		if (password == null || "".equals(password) || "".equals(password.trim())) {
			Toast.makeText(getActivity(), R.string.please_enter_password, Toast.LENGTH_SHORT).show();
		} else if(password.contains(" ")){
			Toast.makeText(getActivity(), R.string.password_contain_spaces, Toast.LENGTH_SHORT).show();
		} else if(password.length()<6 || password.length()>32){
			Toast.makeText(getActivity(), R.string.password_length_err, Toast.LENGTH_SHORT).show();
		} else if(mUsername.getText().toString().equals(password.trim())){
			Toast.makeText(getActivity(), R.string.password_account_same, Toast.LENGTH_SHORT).show();
		} else {
			byte[] bs = password.getBytes();
			for (int i=0;i<bs.length;i++) {
				if (bs[i]<33 || bs[i]>126) {
					Toast.makeText(getActivity(), R.string.password_content_err, Toast.LENGTH_SHORT).show();
					return checkFlag;
				}
			}
			checkFlag = true;
		}
		return checkFlag;
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventInjectUtil.unInject(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After cancel this timer can no longer schedule tasks, which holds only once the fragment
		// is gone.
		timer.cancel();
	}
	
	/*************发送验证码**********************/
	class Send_YzmMessage extends AsyncTask<String, String, String>{
		String error_msg = null;
		int status = -1;

		@Override
		protected String doInBackground(String... params) {
			// Runs on the timer thread each second; view changes are posted to the UI thread. With
			// time=60, ticks 1 to 60 show 60 down to 1, and tick 61 (about 60 s in) restores the
			// button and cancels the task.
			task = new TimerTask() {
				@Override
				public void run() {
					// Once the fragment is detached, the task cancels itself so no more ticks are
					// posted.
					if (getActivity() == null) {
						task.cancel();
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (time <= 0) {
								btn_getYzm.setEnabled(true);
								btn_getYzm.setBackgroundResource(R.drawable.btn_yangzhengma_selector);
								btn_getYzm.setTextColor(Color.parseColor("#454545"));
								btn_getYzm.setText(R.string.get_verifacation);
								// Cancelling stops later ticks; the decrement below still runs
								// once, leaving time at -1.
								task.cancel();
							} else {
								btn_getYzm.setText(time + ApplicationEx.getInstance().getString(R.string.s_retry));
								btn_getYzm.setTextColor(Color.rgb(0x7D, 0x7D, 0x7D));
							}
							time--;
						}
					});
				}
			};
			time = 60;
			// The countdown starts before the network request returns, so the button counts down
			// while the request is pending.
			timer.schedule(task, 0, 1000);
			SkyUCloudAPI api = new SkyUCloudAPI(getActivity());
			String phoneNum = mUsername.getText().toString();
			mPerference.account = "user";
			mPerference.username = phoneNum;
			// Stores the entered phone number as the username, with account set to "user".
			mPerference.commit();
			MessageCodeRequest request = api.getMessageCode(phoneNum, SkyUCloudAPI.ReqSMSType.findpwd);
			UCloudBaseResponse response = request.excute();
			// A non-zero status means failure. The message is the server's error_msg (msg).
			status = response.status;
			error_msg = response.msg;
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// On failure, restore the button at once and stop the countdown.
			// The user may have left the screen (no activity): toasts and texts come from the
			// application.
			if(status!=0){
				dialoger.showToastShort(ApplicationEx.getInstance(), error_msg);
				btn_getYzm.setEnabled(true);
				btn_getYzm.setBackgroundResource(R.drawable.btn_yangzhengma_selector);
				btn_getYzm.setTextColor(Color.parseColor("#454545"));
				btn_getYzm.setText(R.string.get_verifacation);
				if(task!=null){
					task.cancel();
				}
			}else{
				Toast.makeText(ApplicationEx.getInstance(), R.string.check_verification, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Disabling the button here keeps further taps from starting a second request and
			// countdown.
			btn_getYzm.setEnabled(false);
			btn_getYzm.setBackgroundResource(R.drawable.daojishi);
		}
	}
	
	private class registerTask extends AsyncTask<String, String, String> {
		String error_msg = null;
		int status = -1;

		@Override
		protected String doInBackground(String... params) {
			String username = mUsername.getText().toString();
			String password = mPwd.getText().toString();
			String verificationCode = mVerification_code_edittext.getText().toString();
			SkyUCloudAPI api = new SkyUCloudAPI(getActivity());
			FindPasswordRequest request = api.findPassword(username, password, verificationCode);
			UCloudBaseResponse response = request.excute();
			// A non-zero status means failure; msg holds the server's error_msg.
			status = response.status;
			error_msg = response.msg;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog was shown just before this task was started from onClick.
			mDialog.dismiss();
			// The user may have left the screen (no activity): toasts and texts come from the
			// application.
			if(status==0){
				dialoger.showToastShort(ApplicationEx.getInstance(), ApplicationEx.getInstance().getString(R.string.pwd_reset_success));
				if (getActivity() != null) {
					MainActivity activity = (MainActivity) getActivity();
					Fragment newContent = new LoginFragment();
					activity.switchContent(newContent);
				}
			}else if(error_msg!=null){
				dialoger.showToastShort(ApplicationEx.getInstance(), error_msg);
			}
		}
	}
	

}
