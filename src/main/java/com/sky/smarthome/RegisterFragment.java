/*
 * Runs the sign-up screen: the user enters an account (sent as the SMS target) and a password,
 * asks for a verification code, then registers with it through SkyUCloudAPI. Button clicks check
 * the fields, then start one of two AsyncTasks that call the server off the UI thread and report
 * in onPostExecute. The code request also starts a one-second countdown on the fragment's single
 * Timer that keeps the request button disabled for 60 seconds. That countdown shares the fields
 * time and task with the request task, which stops it early on failure. onCreateView must run
 * before onActivityCreated, which looks up the views.
 */
package com.sky.smarthome;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sky.smarthome.utils.AndroidPerference;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseResponse;
import com.pelrivel.ucloud.request.MessageCodeRequest;
import com.pelrivel.ucloud.request.RegisterRequest;

import java.util.Timer;
import java.util.TimerTask;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class RegisterFragment extends Fragment implements
	View.OnClickListener {
	private View mView = null;
	EditText mUsername;
	EditText mPwd;
	EditText mPwdCb;
	private EditText mVerification_code_edittext;
	private Button btn_getYzm;
	int mStatus = 0;
	ProgressDialog mDialog;

	String yzm = null;
	/**
	 * Filled in onCreateView by InjectUtil.inject when Const.auto_inject is set.
	 */
	@Inject
	IDialog dialoger;
	@Inject
	AndroidPerference mPerference;
	private int mImgRes;
     
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			System.out.println("-1-onTextChanged-->" + mPwd.getText().toString()
					+ "<--");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			System.out.println("-2-beforeTextChanged-->"
					+ mPwd.getText().toString() + "<--");
		}

		@Override
		public void afterTextChanged(Editable s) {
			System.out.println("-3-afterTextChanged-->" + mPwd.getText().toString()
					+ "<--");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.register, null);

		// The @Inject fields are filled only when Const.auto_inject is set; the event registration
		// is always made and is undone in onDestroyView.
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		EventInjectUtil.inject(this);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here because mView exists only after onCreateView has run.
		mPwd = (EditText) mView.findViewById(R.id.pwd);
		mUsername = (EditText) mView.findViewById(R.id.username);
		mVerification_code_edittext = (EditText) mView
				.findViewById(R.id.verification_code_edittext);
		btn_getYzm = (Button) mView.findViewById(R.id.btn_reister_getphone_yzm);
		btn_getYzm.setOnClickListener(this);
		mView.findViewById(R.id.registerButton).setOnClickListener(this);
		mView.findViewById(R.id.backTextView).setOnClickListener(this);
		mView.findViewById(R.id.backLoginTextView).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.backTextView:
			if (this.getActivity() != null) {
				MainActivity mainActivity = (MainActivity) this.getActivity();
				mainActivity.show_menu();
			}
			break;

		case R.id.btn_reister_getphone_yzm:

			// && stops at the first failing check, so at most one toast appears; the request and
			// countdown start only after both pass.
			if (checkPhone() && checkPassword()) {

				Send_YzmMessage task = new Send_YzmMessage();
				task.executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
			}
			break;

		case R.id.registerButton:
			// Only the code is checked here; the account and password go to the server as typed.
			if (checkVerificationCcode()) {
				mDialog = ProgressDialog.show(this.getActivity(), null,
						getString(R.string.please_wait));
				registerTask task = new registerTask();
				task.executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
			}
			break;

		case R.id.backLoginTextView:
			if (this.getActivity() != null) {
				MainActivity mainActivity = (MainActivity) this.getActivity();
				Fragment mfragment = new LoginFragment();
				mainActivity.switchContent(mfragment);
			}
			break;
		}

	}

	private Boolean checkVerificationCcode() {
		String mVrCode = mVerification_code_edittext.getText().toString();
		// A blank or spaces-only code counts as missing.
		if (mVrCode == null || "".equals(mVrCode)
				|| "".equals(mVrCode.trim())) {
			Toast.makeText(this.getActivity(), R.string.please_enter_verication,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;

	}

	private Boolean checkPhone() {
		String mreUsername = mUsername.getText().toString();
		if (mreUsername == null || "".equals(mreUsername)
				|| "".equals(mreUsername.trim())) {
			Toast.makeText(this.getActivity(), R.string.please_enter_account,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private boolean checkPassword() {
		boolean flag = true;
		String relPwd = mPwd.getText().toString();
		// The checks run in order and the first failure shows its toast: empty, any space, length,
		// same as the account, then the characters.
		if (relPwd == null || "".equals(relPwd) || "".equals(relPwd.trim())) {
			Toast.makeText(this.getActivity(), R.string.please_enter_password,
					Toast.LENGTH_SHORT).show();
			flag = false;
		} else if (relPwd.contains(" ")) {
			Toast.makeText(this.getActivity(), R.string.password_contain_spaces, Toast.LENGTH_SHORT)
					.show();
			flag = false;
		} else if (relPwd.length() < 6 || relPwd.length() > 32) {
			Toast.makeText(this.getActivity(), R.string.password_length_err, Toast.LENGTH_SHORT)
					.show();
			flag = false;
		} else if (mUsername.getText().toString().equals(relPwd.trim())) {
			Toast.makeText(this.getActivity(), R.string.password_account_same, Toast.LENGTH_SHORT)
					.show();
			flag = false;
		} else {
			// Every byte must be printable ASCII other than space (33 to 126). Java bytes are
			// signed, so a non-ASCII character, whose UTF-8 bytes are negative, fails: "abc123"
			// passes, "abcé12" does not.
			byte[] pw = relPwd.getBytes();
			for (int i = 0; i < pw.length; i++) {
				if (!(pw[i] >= 33 && pw[i] <= 126)) {
					Toast.makeText(this.getActivity(), R.string.password_content_err, Toast.LENGTH_SHORT)
							.show();
					flag = false;
					break;
				}
			}
		}
		return flag;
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
		// Cancelling stops the timer's thread and drops any countdown still scheduled.
		timer.cancel();
	}

	//验证码倒计时 60秒
	private int time=60;
	/**
	 * One Timer serves the whole fragment. Each code request adds a new TimerTask to it. Cancelled
	 * in onDestroy: its thread lives as long as the timer.
	 */
	private Timer timer = new Timer();
	
	class Send_YzmMessage extends AsyncTask<String, String, String> {
		String error_msg = null;
		int status = -1;

		protected String doInBackground(String... params) 
		{
			// The new task replaces the field task, so onPostExecute and the task's own checks
			// cancel the newest countdown.
			task = new TimerTask()
			{			
	            public void run() 
	            {	            	
	            	// With no activity the task cancels itself, leaving the shared Timer for later
	            	// requests.
	            	if (RegisterFragment.this.getActivity() == null) 
	            	{
	                    // RegisterFragment未与Activity取得关联，或已经被取消  
	                    // do nothing, just cancel timer event
	            		task.cancel();
	                } 
	            	else
	                {
	                    //  to update UI in the main thread of Activity, the run() as below: 
	            		RegisterFragment.this.getActivity().runOnUiThread(new Runnable() 
	                    {  
	                		public void run()  
	                        {
                    			// Trace: ticks one second apart show 60, 59, ... 1; the tick about
                    			// 60 seconds in finds time 0, restores the button and cancels.
                    			// time drops after both branches.
                    			if (time <=0)
                    			{
                					btn_getYzm.setEnabled(true);
                					btn_getYzm.setBackgroundResource(R.drawable.btn_yangzhengma_selector);
                					btn_getYzm.setTextColor(Color.parseColor("#454545"));
                					btn_getYzm.setText(R.string.get_verifacation);
                					task.cancel();
                    			}
                    			else
                    			{
                    				btn_getYzm.setText(""+time+ApplicationEx.getInstance().getString(R.string.s_retry));
                    				btn_getYzm.setTextColor(Color.rgb(125, 125, 125));
                    			}  
                    			time--;
	                        }  
	                    });	            		
	                }
	            }
	        };
			// Reset before scheduling so each request restarts at 60; a delay of 0 shows the first
			// tick at once, before the server answers.
			time=60;
			timer.schedule(task, 0L, 1000L);						
			SkyUCloudAPI api = new SkyUCloudAPI(getActivity());
			String mreUsername = mUsername.getText().toString();
			// The typed account is saved as the username, under account type "user", before the
			// request is sent, whatever its outcome.
			mPerference.account = "user";
			mPerference.username = mreUsername;
			mPerference.commit();
			MessageCodeRequest qequest = api.getMessageCode(mreUsername,
					SkyUCloudAPI.ReqSMSType.register);
			// excute() runs on this background thread; its response fills status and error_msg for
			// onPostExecute.
			UCloudBaseResponse codeResp = qequest.excute();
			// A non-zero status means failure; msg holds the server's error_msg.
			status = codeResp.status;
			error_msg = codeResp.msg;
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the button is disabled before a
			// second tap can start another request.
			btn_getYzm.setEnabled(false);
			btn_getYzm.setBackgroundResource(R.drawable.daojishi);
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure the button is restored and the countdown stopped, so a new code can be
			// requested at once. The user may have left the screen (no activity): toasts and
			// texts come from the application.
			if (status != 0) {
				dialoger.showToastShort(ApplicationEx.getInstance(), error_msg);
				btn_getYzm.setEnabled(true);
				btn_getYzm.setBackgroundResource(R.drawable.btn_yangzhengma_selector);
				btn_getYzm.setTextColor(Color.parseColor("#454545"));
				btn_getYzm.setText(R.string.get_verifacation);
				if (task != null)
					task.cancel();
			} else {
				// Success only means the code was sent; the user is asked to check for it.
				Toast.makeText(ApplicationEx.getInstance(), R.string.check_verification,
						Toast.LENGTH_SHORT).show();
			}

		}
	}
	
	private class registerTask extends AsyncTask<String, String, String> {
		String error_msg = null;
		int status = -1;

		/**
		 * Reads the form on the background thread; only the code has been checked, by
		 * checkVerificationCcode.
		 */
		protected String doInBackground(String... params) {
			String username = mUsername.getText().toString();
			String password = mPwd.getText().toString();
			String verificationCode = mVerification_code_edittext.getText().toString();
			SkyUCloudAPI ucloudapi = new SkyUCloudAPI(getActivity());
			RegisterRequest mregister = ucloudapi.register(username,
					password, verificationCode);
			UCloudBaseResponse registerResp = mregister.excute();
			status = registerResp.status;
			error_msg = registerResp.msg;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the progress dialog that onClick opened before starting this task.
			mDialog.dismiss();
			// The user may have left the screen (no activity): toasts and texts come from the
			// application.
			if (status == 0) {
				dialoger.showToastShort(ApplicationEx.getInstance(), ApplicationEx.getInstance().getString(R.string.register_success));
				if (RegisterFragment.this.getActivity() != null) {
					MainActivity mainActivity = (MainActivity) RegisterFragment.this
							.getActivity();
					Fragment mfragment = new LoginFragment();
					mainActivity.switchContent(mfragment);
				}
			} else {
				// A failure without a message from the server shows nothing.
				if (error_msg != null)
					dialoger.showToastShort(ApplicationEx.getInstance(), error_msg);
			}
		}
	}
	/**
	 * Countdown task of the latest code request, shared by Send_YzmMessage, its timer task and
	 * onPostExecute; null until the first request.
	 */
	TimerTask task;
}
