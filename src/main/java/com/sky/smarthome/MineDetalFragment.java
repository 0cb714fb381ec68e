/*
 * Manages the logged-in user's profile page. Each edit (nickname dialog, gender choice, date
 * picker, picked image) ends in an AsyncTask that calls SkyUCloudAPI off the UI thread while the
 * ProgressDialog in mDialog is shown. On success the task updates ApplicationEx.userinfo or the
 * cached portrait, redraws the page and signals MainActivity's handler so the menu redraws too.
 * Logout tells the server first, then clears the stored password, portrait, tokens and login
 * flags, reconnects the message client and shows LoginFragment. Profile fields are read from
 * ApplicationEx.userinfo each time instead of being copied.
 */
package com.sky.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.smarthome.utils.AndroidPerference;
import com.sky.smarthome.utils.FileUtils;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseResponse;
import com.pelrivel.ucloud.response.PortraitUploadResponse;
import com.pelrivel.ucloud.response.UpdateUserInfoResponse;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;

/**
 * Account screen, put over the content by MenuFragment when logged in. Shows the profile
 * (ApplicationEx.userinfo) and the cached portrait, changes nickname, gender, birthday and
 * portrait on the account server, and logs out. Server calls run on
 * ApplicationEx.FULL_TASK_EXECUTOR like the other account screens.
 */
public class MineDetalFragment extends Fragment implements View.OnClickListener {
	private static final int REQUEST_PICK_PORTRAIT = 1;
	// longest side of an uploaded portrait, in pixels
	private static final int PORTRAIT_MAX = 320;
	// gender values sent to the server; anything else is shown as it is
	private static final String GENDER_MALE = "male";
	private static final String GENDER_FEMALE = "female";

	/**
	 * Set by InjectUtil.inject in onCreateView, and only when Const.auto_inject is on; showInfo
	 * reads mPerference right afterwards.
	 */
	@Inject
	AndroidPerference mPerference;
	@Inject
	IDialog dialoger;

	private View mView = null;
	private ImageView mPortraitImageView;
	private TextView mAccountTextView;
	private TextView mNicknameTextView;
	private TextView mGenderTextView;
	private TextView mBirthdayTextView;
	/**
	 * Only one progress dialog is tracked; each task dismisses whatever mDialog holds when it
	 * ends.
	 */
	private ProgressDialog mDialog;
	// application context, for the work off the UI thread
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.mine_detail, container, false);
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		// The application context outlives the activity, so the background tasks can still use it
		// after the screen closes.
		mContext = getActivity().getApplicationContext();
		mPortraitImageView = (ImageView) mView.findViewById(R.id.portraitImageView);
		mAccountTextView = (TextView) mView.findViewById(R.id.accountTextView);
		mNicknameTextView = (TextView) mView.findViewById(R.id.nicknameTextView);
		mGenderTextView = (TextView) mView.findViewById(R.id.genderTextView);
		mBirthdayTextView = (TextView) mView.findViewById(R.id.birthdayTextView);
		mView.findViewById(R.id.backTextView).setOnClickListener(this);
		mView.findViewById(R.id.portraitLayout).setOnClickListener(this);
		mView.findViewById(R.id.nicknameLayout).setOnClickListener(this);
		mView.findViewById(R.id.genderLayout).setOnClickListener(this);
		mView.findViewById(R.id.birthdayLayout).setOnClickListener(this);
		mView.findViewById(R.id.logoutButton).setOnClickListener(this);
		// showInfo needs the views and the injected mPerference, so it runs last.
		showInfo();
		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTextView:
			// shown with addNewContent, so going back pops it
			getFragmentManager().popBackStack();
			break;
		case R.id.portraitLayout:
			pickPortrait();
			break;
		case R.id.nicknameLayout:
			editNickname();
			break;
		case R.id.genderLayout:
			chooseGender();
			break;
		case R.id.birthdayLayout:
			chooseBirthday();
			break;
		case R.id.logoutButton:
			logout();
			break;
		default:
			break;
		}
	}

	private void showInfo() {
		// userinfo or any of its fields may be null; each null field is shown as empty text.
		UserInfo info = ApplicationEx.userinfo;
		mAccountTextView.setText(mPerference.username);
		mNicknameTextView.setText(info == null || info.nickname == null ? "" : info.nickname);
		mGenderTextView.setText(genderText(info == null ? null : info.gender));
		mBirthdayTextView.setText(info == null || info.birthday == null ? "" : info.birthday);
		// A missing cache file and a file that fails to decode both fall back to the logged-out
		// portrait drawable.
		File portrait = FileUtils.getPortraitFile(getActivity());
		Bitmap bitmap = portrait == null ? null : BitmapFactory.decodeFile(portrait.getAbsolutePath());
		if (bitmap != null) {
			mPortraitImageView.setImageBitmap(bitmap);
		} else {
			mPortraitImageView.setImageResource(R.drawable.portrait_logout);
		}
	}

	private String genderText(String gender) {
		if (GENDER_MALE.equals(gender)) {
			return getString(R.string.mine_male);
		} else if (GENDER_FEMALE.equals(gender)) {
			return getString(R.string.mine_female);
		}
		// Any other value is shown unchanged, e.g. "unknown" stays "unknown"; null becomes an
		// empty string.
		return gender == null ? "" : gender;
	}

	// field of the current profile, null when unknown
	private static String nickname() {
		return ApplicationEx.userinfo == null ? null : ApplicationEx.userinfo.nickname;
	}

	private static String gender() {
		return ApplicationEx.userinfo == null ? null : ApplicationEx.userinfo.gender;
	}

	private static String birthday() {
		return ApplicationEx.userinfo == null ? null : ApplicationEx.userinfo.birthday;
	}

	private void editNickname() {
		final EditText editText = new EditText(getActivity());
		editText.setSingleLine(true);
		editText.setText(nickname());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mine_nickname)
				.setView(editText)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed first, so a name made only of spaces counts as empty and is
						// refused.
						String nickname = editText.getText().toString().trim();
						if (nickname.length() == 0) {
							dialoger.showToastShort(getActivity(), getString(R.string.mine_nickname_empty));
						} else if (!nickname.equals(nickname())) {
							// The request carries all three fields, so the other two are resent as
							// they are; an unchanged name sends nothing.
							updateUserInfo(gender(), birthday(), nickname);
						}
					}
				}).show();
	}

	private void chooseGender() {
		final String[] values = { GENDER_MALE, GENDER_FEMALE };
		String[] names = { getString(R.string.mine_male), getString(R.string.mine_female) };
		// -1 leaves every item unchecked when the stored gender is neither value.
		int checked = GENDER_MALE.equals(gender()) ? 0 : GENDER_FEMALE.equals(gender()) ? 1 : -1;
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mine_gender)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed on the first tap, so one click both chooses and closes.
						dialog.dismiss();
						// Picking the value already set sends no request.
						if (!values[which].equals(gender())) {
							updateUserInfo(values[which], birthday(), nickname());
						}
					}
				}).show();
	}

	/**
	 * The birthday is kept as "yyyy-MM-dd"; the picker starts on it, or on 1990-01-01.
	 */
	private void chooseBirthday() {
		int year = 1990, month = 0, day = 1;
		try {
			// birthday() may be null; the resulting NullPointerException, a short split and a
			// non-number all land in the catch.
			String[] parts = birthday().split("-");
			int y = Integer.parseInt(parts[0]);
			// DatePicker months run 0 to 11, so "1988-03-15" gives year 1988, month 2, day 15.
			int m = Integer.parseInt(parts[1]) - 1;
			int d = Integer.parseInt(parts[2]);
			// all three parsed: use them
			year = y;
			month = m;
			day = d;
		} catch (Exception e) {
			// no birthday yet, or another format: keep the default
		}
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				// Converts back to one-based, zero-padded months: year 1988, month 2, day 5 gives
				// "1988-03-05".
				String birthday = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
				if (!birthday.equals(birthday())) {
					updateUserInfo(gender(), birthday, nickname());
				}
			}
		}, year, month, day).show();
	}

	/**
	 * Sends the whole profile with one field changed (null fields are left out of the request).
	 */
	private void updateUserInfo(String gender, String birthday, String nickname) {
		// Indeterminate spinner; UpdateTask.onPostExecute dismisses it.
		mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true);
		new UpdateTask(gender, birthday, nickname).executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
	}

	private void pickPortrait() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			// There may be no app that can pick an image for ACTION_GET_CONTENT; that throws, and
			// a toast is shown instead.
			startActivityForResult(intent, REQUEST_PICK_PORTRAIT);
		} catch (ActivityNotFoundException e) {
			dialoger.showToastShort(getActivity(), getString(R.string.mine_image_failed));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one without a uri, does nothing.
		if (requestCode == REQUEST_PICK_PORTRAIT && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null) {
			mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.mine_uploading), true);
			new UploadTask(data.getData()).executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
		}
	}

	/**
	 * Decodes the picked picture, halving it until its longest side is at most PORTRAIT_MAX.
	 * Returns null when it cannot be read.
	 */
	private Bitmap loadBitmap(Uri uri) {
		String path = null;
		try {
			// getRealFilePath may return null or throw; in both cases decode falls back to the
			// content stream.
			path = FileUtils.getRealFilePath(mContext, uri);
		} catch (Exception e) {
			// no file path for this uri: the stream is read instead
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		decode(path, uri, opts);
		// With inJustDecodeBounds, decoding returns no bitmap, so success shows only in outWidth
		// and outHeight; 0 or less means unreadable.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int size = Math.max(opts.outWidth, opts.outHeight);
		opts.inSampleSize = 1;
		// Doubles the factor until the longest side fits: 1280 needs 4 (1280/4 = 320), while 1300
		// needs 8 because 1300/4 = 325.
		while (size / opts.inSampleSize > PORTRAIT_MAX) {
			opts.inSampleSize *= 2;
		}
		// The second pass decodes the pixels with the chosen inSampleSize.
		opts.inJustDecodeBounds = false;
		return decode(path, uri, opts);
	}

	// from the file when the uri has one, else from the content stream
	private Bitmap decode(String path, Uri uri, BitmapFactory.Options opts) {
		// A path that exists but cannot be read also goes through the content stream.
		if (path != null && new File(path).canRead()) {
			return BitmapFactory.decodeFile(path, opts);
		}
		Bitmap bitmap = null;
		try {
			// openInputStream may throw, or the decoding may fail; both give null.
			InputStream is = mContext.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void refreshMenu() {
		// Only MainActivity has the handler; in any other activity the menu refresh is skipped.
		if (getActivity() instanceof MainActivity) {
			// what 0: MenuFragment.changeText()
			((MainActivity) getActivity()).mHandler.sendEmptyMessage(0);
		}
	}

	// the server's error_msg, else the given text
	private String errorMsg(UCloudBaseResponse response, int defaultRes) {
		// A negative httpStatus is treated as no reply at all and shown as a network error.
		if (response == null || response.httpStatus < 0) {
			return getString(R.string.mine_network_error);
		}
		// An empty server message falls back to defaultRes.
		return response.msg == null || response.msg.length() == 0 ? getString(defaultRes) : response.msg;
	}

	/**
	 * Keeps the username for the login screen; with the password gone no auto-login runs, and
	 * with the saved portrait gone the next user does not see this one.
	 */
	private void clearLogin() {
		mPerference.password = "";
		mPerference.portrait_id = null;
		mPerference.commit();
		File portrait = FileUtils.getPortraitFile(mContext);
		if (portrait != null) {
			portrait.delete();
		}
		ApplicationEx.needLogin = false;
		ApplicationEx.hasLogin = false;
		ApplicationEx.userinfo = null;
		// Both token holders are emptied, so later message-server and cloud requests carry an
		// empty token.
		MsgClientManager.getInstanse().setToken("");
		SkyUCloudAPI.mAccessToken = "";
		// registers again with the message server, now as a temporary user
		ApplicationEx.mConnectionManager.reConnect();
	}

	private void logout() {
		dialoger.showDialog(getActivity(), getString(R.string.mine_logout),
				getString(R.string.mine_logout_confirm), new DialogCallBack() {
					@Override
					public void onClick(int what) {
						// -1: confirmed
						if (what == DialogInterface.BUTTON_POSITIVE) {
							mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true);
							new LogoutTask().executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
						}
					}
				});
	}

	private class UpdateTask extends AsyncTask<String, String, UpdateUserInfoResponse> {
		private final String mGender;
		private final String mBirthday;
		private final String mNickname;

		UpdateTask(String gender, String birthday, String nickname) {
			mGender = gender;
			mBirthday = birthday;
			mNickname = nickname;
		}

		@Override
		protected UpdateUserInfoResponse doInBackground(String... params) {
			SkyUCloudAPI api = new SkyUCloudAPI(mContext);
			return api.updateUserInfo(mGender, mBirthday, mNickname).excute();
		}

		@Override
		protected void onPostExecute(UpdateUserInfoResponse response) {
			mDialog.dismiss();
			// status 0 means success; a null response counts as failure.
			boolean ok = response != null && response.status == 0;
			if (ok) {
				// The profile is updated even if the screen is gone, so the next visit shows the
				// new values.
				if (ApplicationEx.userinfo == null) {
					ApplicationEx.userinfo = new UserInfo();
				}
				// All three fields are written, matching the three values sent.
				ApplicationEx.userinfo.gender = mGender;
				ApplicationEx.userinfo.birthday = mBirthday;
				ApplicationEx.userinfo.nickname = mNickname;
			}
			// the screen may have been left meanwhile
			if (getActivity() == null) {
				return;
			}
			if (ok) {
				showInfo();
				refreshMenu();
				dialoger.showToastShort(getActivity(), getString(R.string.mine_update_ok));
			} else {
				dialoger.showToastShort(getActivity(), errorMsg(response, R.string.mine_update_failed));
			}
		}
	}

	private class UploadTask extends AsyncTask<String, String, PortraitUploadResponse> {
		private final Uri mUri;
		private Bitmap mBitmap;
		private boolean mOk = false;

		UploadTask(Uri uri) {
			mUri = uri;
		}

		@Override
		protected PortraitUploadResponse doInBackground(String... params) {
			// Decoding runs here, off the UI thread; a null bitmap skips the upload, and
			// onPostExecute reports an unreadable image.
			mBitmap = loadBitmap(mUri);
			if (mBitmap == null) {
				return null;
			}
			SkyUCloudAPI api = new SkyUCloudAPI(mContext);
			PortraitUploadResponse response = api.uploadPortrait(mBitmap).excute();
			// the upload reply has no body that is read, so only the HTTP status tells
			mOk = response != null && response.httpStatus == HttpURLConnection.HTTP_OK;
			if (mOk) {
				// Cached only after the server accepted it, so showInfo reads the uploaded version
				// next time.
				FileUtils.saveBitmap2Cache(mBitmap, mContext);
			}
			return response;
		}

		@Override
		protected void onPostExecute(PortraitUploadResponse response) {
			// Dismissed first, whatever the outcome.
			mDialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			// An unreadable image is reported before the upload outcome, since no upload ran in
			// that case.
			if (mBitmap == null) {
				dialoger.showToastShort(getActivity(), getString(R.string.mine_image_failed));
			} else if (mOk) {
				mPortraitImageView.setImageBitmap(mBitmap);
				refreshMenu();
				dialoger.showToastShort(getActivity(), getString(R.string.mine_update_ok));
			} else {
				dialoger.showToastShort(getActivity(), errorMsg(response, R.string.mine_update_failed));
			}
		}
	}

	private class LogoutTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// built before clearLogin, so it still carries the token; the reply does not matter
			new SkyUCloudAPI(mContext).logout().excute();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mDialog.dismiss();
			// Runs whatever the server replied, and even when the screen has gone, so the local
			// logout always happens here.
			clearLogin();
			if (getActivity() == null) {
				return;
			}
			MainActivity activity = (MainActivity) getActivity();
			refreshMenu();
			// The pop is queued before the replace, so this page leaves the back stack before
			// LoginFragment takes the content frame.
			getFragmentManager().popBackStack();
			activity.switchContent(new LoginFragment());
		}
	}
}
