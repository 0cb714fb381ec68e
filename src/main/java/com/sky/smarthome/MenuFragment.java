/*
 * Side menu fragment that sends taps on its entries to content fragments hosted by MainActivity,
 * shows the signed-in user's name and portrait, and runs the app's own update flow. An update
 * check (CheckUpdateTask) fetches an XML version record and compares it with the installed
 * versionCode. When the record is newer, it is stored in MsgClientManager so that a later tap
 * skips the check. Confirming an update first creates and shows pBar and then starts UpdateTask,
 * which downloads the package while driving pBar and hands the file to the installer. The exit
 * entry tears down the message client, connection manager and service, then ends the process.
 */
package com.sky.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.smarthome.service.SmartHomeService;
import com.sky.smarthome.utils.AndroidPerference;
import com.sky.smarthome.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.IocContainer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MenuFragment extends Fragment implements View.OnClickListener  {
	private ImageView mPortrait_iv;
	private TextView mContent_tv1;
	private TextView mContent_tv2;
	/**
	 * Shared by both confirm handlers and UpdateTask; it must be created and shown before an
	 * UpdateTask runs, because that task's callbacks use it with no null check.
	 */
	private ProgressDialog pBar;
	/**
	 * Progress dialog shown while CheckUpdateTask runs; assigned in onClick before the task starts
	 * and dismissed in that task's onPostExecute.
	 */
	Dialog mDialog;
	private TextView mPhoneUpdateTextView ;
	private TextView mAboutTextView;
	private TextView mGohomeTextView;
	private TextView mMySceneTextView;
	/**
	 * Root view inflated in onCreateView; onActivityCreated finds every child through it, so it
	 * depends on onCreateView having run first.
	 */
	private  View mView = null; 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	mView = inflater.inflate(R.layout.menu_content_frame, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		
		// Every menu row is routed to the single onClick below, which branches on the view id.
		mView.findViewById(R.id.gohome_layout).setOnClickListener(this); 
		mView.findViewById(R.id.my_scene_layout).setOnClickListener(this);
		mView.findViewById(R.id.phone_update_layout).setOnClickListener(this);
		mView.findViewById(R.id.about_layout).setOnClickListener(this);
		mView.findViewById(R.id.exit_layout).setOnClickListener(this);
		mView.findViewById(R.id.user_layout).setOnClickListener(this);
		mContent_tv1  = (TextView)mView.findViewById(R.id.content_tv1);
		mContent_tv2 = (TextView)mView.findViewById(R.id.content_tv2);
		mPortrait_iv = (ImageView)mView.findViewById(R.id.portrait_iv);
		mPhoneUpdateTextView = (TextView) mView.findViewById(R.id.phone_update_textview);
		mAboutTextView = (TextView) mView.findViewById(R.id.aboutTextView);
		mGohomeTextView = (TextView) mView.findViewById(R.id.gohome_TextView);
		mMySceneTextView = (TextView) mView.findViewById(R.id.mySceneTextView);
		// The home entry starts highlighted; onClick moves the blue highlight by first resetting
		// all three entries through setAllTextViewBlack.
		mGohomeTextView.setTextColor(getResources().getColor(R.color.blue));
	}
	
	/**
	 * Does nothing when the fragment has no activity or is hosted by an activity other than
	 * MainActivity; otherwise MainActivity shows the fragment.
	 */
	private void switchFragment(Fragment fragment){
		if (getActivity() == null){
			return;
		}
		
		if (getActivity()instanceof MainActivity){
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.switchContent(fragment);
		}
	}

	/**
	 * Resets the three entries that can be highlighted (home, scenes, about); the user entry also
	 * calls this but sets no highlight of its own.
	 */
	void setAllTextViewBlack(){
		mGohomeTextView.setTextColor( getResources().getColor(R.color.black));
		mAboutTextView.setTextColor( getResources().getColor(R.color.black));
		mMySceneTextView.setTextColor( getResources().getColor(R.color.black));
	}
	@Override
	public void onClick(View v) {
		// newContent stays null on the update and exit branches and when a logged-in user is
		// detected, so the switch at the end is skipped for them.
		Fragment newContent = null;
		switch(v.getId()){
		case R.id.gohome_layout:
			newContent = new DeviceListFragment();
			setAllTextViewBlack();
			mGohomeTextView.setTextColor(getResources().getColor(R.color.blue));
			break;
		case R.id.my_scene_layout:
			newContent = new SceneFragment();
			setAllTextViewBlack();
			mMySceneTextView.setTextColor(getResources().getColor(R.color.blue));
			break;
		case R.id.phone_update_layout:
				// 已获取到新版本信息时直接提示升级，否则先检查更新
			ClientVersionInfo clientVersion  =  MsgClientManager.getInstanse().clientVersion;
			if((clientVersion!=null)&&(clientVersion.url.length() > 0))
			{
			   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			   builder.setTitle(getResources().getString(R.string.upgrade_describe)).setMessage(clientVersion.desc).setNegativeButton(R.string.cancel, null);
			   builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// pBar has to exist and be showing before the task starts, because
					// UpdateTask's onPreExecute and onProgressUpdate write to it.
					pBar = new ProgressDialog(getActivity());    
				    pBar.setTitle(R.string.update_tip);    
				    pBar.setMessage(getResources().getString(R.string.on_downloading));    
				    pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);   
				    pBar.setCancelable(false);
				    pBar.show();
				    // The url is read again from MsgClientManager, not from the local
				    // clientVersion captured above.
				    UpdateTask task = new UpdateTask(MsgClientManager.getInstanse().clientVersion.url);
				    task.executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
				 }
			   }); 
			   builder.show();
			}
			else
			{
				IDialog diagloer = IocContainer.getShare().get(IDialog.class);
				// mDialog is set before the task starts so that CheckUpdateTask.onPostExecute can
				// dismiss it.
				mDialog = diagloer.showProgressDialog(getActivity(), getResources().getString(R.string.check_apk_upgrade));
				CheckUpdateTask task = new CheckUpdateTask();
				task.executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
			}
			break;
		case R.id.about_layout:
			setAllTextViewBlack();
			mAboutTextView.setTextColor(getResources().getColor(R.color.blue));
			newContent = new AboutFragment();
			break;

		case R.id.exit_layout:
			
			 // The activity is captured before finish() so it can still be used to stop the
			 // service below.
			 Activity  activity = getActivity(); 
			 getActivity().finish();
             
             // Teardown order: release the message client's channel, exit the connection manager,
             // uninitialise MsgClientManager, stop SmartHomeService, then end the process; the
             // break after System.exit is never reached.
             MsgClient msgClient = MsgClientManager.getInstanse().getMsgClient();
             if(msgClient!=null)
            	 msgClient.release();
             ApplicationEx.mConnectionManager.exit();
			
             MsgClientManager.unInit();
			 Intent intent = new Intent();
			 intent.setClass(activity, SmartHomeService.class);
			 activity.stopService(intent);
             
			 System.exit(0);//退出app
			break;
		case R.id.user_layout:
			setAllTextViewBlack();
			// With a non-empty token, the detail page is pushed through addNewContent and the
			// method returns without calling switchFragment; an empty token swaps in the login
			// page instead.
			if(MsgClientManager.getInstanse().getToken().length() > 0){
				MineDetalFragment fragment = new MineDetalFragment();
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.addNewContent(fragment);
				return;
			}else{
				newContent = new LoginFragment();
			}
			
			break;
		
		}
		if (newContent != null) {
			switchFragment(newContent);
		}
	}
    /**
     * Asks the user to confirm a device firmware update and names the device count when
     * ApplicationEx.needUpdateCount is above one (3 gives a three-device message). On confirm, it
     * walks every device from DeviceManager and sends ConfirmUpg with that device's sspid through
     * the device's own client. Null entries, devices not flagged needUpdate and devices without a
     * client are skipped.
     */
    private void updateDev(){
		
		String info = "更新期间，设备将自动重启";
		if (ApplicationEx.needUpdateCount > 1)
			info = "此次将更新" + ApplicationEx.needUpdateCount + "个设备;\n更新期间，设备将自动重启.";
		IDialog diagloer = IocContainer.getShare().get(IDialog.class);
		diagloer.showDialog(getActivity(), 
				"版本更新提示", info, new DialogCallBack() {
			@Override
			public void onClick(int what) {
				// -1 表示点击了确认按钮
				if (what == DialogInterface.BUTTON_POSITIVE) {					
					DeviceManager deviceList = DeviceManager.getInstanse();
					List<Device> array = deviceList.getAll();
					int size = array.size();
					for (int i = 0; i < size; i++) {
						Device stDeviceInfo = array.get(i);
						if (stDeviceInfo != null && stDeviceInfo.needUpdate && stDeviceInfo.client != null)
							stDeviceInfo.client.ConfirmUpg(stDeviceInfo.sspid);
					}
				}
			}
		});
	}
	/**
	 * Refreshes the header to match the login state. Logged in with a nickname: shows the nickname
	 * and a portrait decoded from the file behind FileUtils.getPortraitUri, leaving the image
	 * unchanged when that Uri is null. Logged in without a nickname: shows the stored username.
	 * Logged out: shows the two login prompts and the logged-out portrait. The phone-update row is
	 * made visible once a version with a download url has been stored.
	 */
	public void changeText(){
		
		
		if (MsgClientManager.getInstanse().haslogin()) {
			if(ApplicationEx.userinfo.nickname != null){
				
				
				mContent_tv1.setText(ApplicationEx.userinfo.nickname);
				mContent_tv2.setText("");
				
				Uri uri = FileUtils.getPortraitUri(getActivity());
				if(uri != null){
					String path = FileUtils.getRealFilePath(getActivity(),uri);
					Bitmap bit = BitmapFactory.decodeFile(path);
					mPortrait_iv.setImageBitmap(bit);
				}
				
				
			}else{
				AndroidPerference mPerference = IocContainer.getShare().get(AndroidPerference.class);
				mContent_tv1.setText(mPerference.username);
				mContent_tv2.setText("");
			}

		} else {
			mContent_tv1.setText(getResources().getString(R.string.user_login));
			mContent_tv2.setText(getResources().getString(R.string.user_login2));
			mPortrait_iv.setImageResource(R.drawable.portrait_logout);
		}
		ClientVersionInfo clientVersion  =  MsgClientManager.getInstanse().clientVersion;
		if((clientVersion!=null)&&(clientVersion.url.length() > 0))
			mPhoneUpdateTextView.setVisibility(View.VISIBLE);
	}
	 // 从服务器获取apk版本信息（版本号、下载地址、描述）
		private class CheckUpdateTask extends AsyncTask<String,String,String>{
			/**
			 * Set on any failure; onPostExecute reads it only when no clientVersion was parsed.
			 */
			String error_msg = null;
			/**
			 * Created at the result start tag and filled by the version, url and desc tags that
			 * follow; it stays null when the reply has no result element.
			 */
			ClientVersionInfo clientVersion = null;

			@Override
			protected String doInBackground(String... params) {
				try {
					URL url = new URL(Constant.ApkUpgradeURL);

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					// 5*1000 gives a connect timeout of 5000 ms.
					urlConnection.setConnectTimeout(5*1000);
					urlConnection.setDoInput(true);
					 
					urlConnection.connect();
								
		
					InputStream is = urlConnection.getInputStream();
			
					// 创建XmlPullParser解析器，且是以系统默认的形式来创建解析器
					XmlPullParser parser;
					try {
						// Parse errors are caught here, so the stream is still closed below;
						// failures while connecting fall through to the outer catch.
						parser = XmlPullParserFactory.newInstance().newPullParser();
						parser.setInput(is, "utf-8");

						int type = parser.getEventType();
						while (type != XmlPullParser.END_DOCUMENT) {
							switch (type) {
							case XmlPullParser.START_TAG:
								if ("result".equals(parser.getName())) { // 判断开始标签是否是result
									clientVersion = new ClientVersionInfo();
								} else if ("version".equals(parser.getName())) {
									// The version text is parsed as a double so it can be compared
									// with the installed versionCode; "13" becomes 13.0.
									clientVersion.version = Double.parseDouble(parser.nextText()); // 获得版本号
								} else if ("url".equals(parser.getName())) {
									clientVersion.url = parser.nextText(); // 获得下载地址
								} else if ("desc".equals(parser.getName())) {
									clientVersion.desc = parser.nextText(); // 获得描述
								}
								break;

							case XmlPullParser.END_TAG:
								break;
							}
							type = parser.next(); // 添加parser.next()语句，否者数据解析失败
						}

					} catch (XmlPullParserException e) {
						e.printStackTrace();
						error_msg = e.toString();
					} catch (IOException e) {
						e.printStackTrace();
						error_msg = e.toString();
					}

				    Log.i("TAG", "*********inputstream**"+ is );
					is.close();
					urlConnection.disconnect();
	
                } catch (Exception e) {
                	e.printStackTrace();
                	error_msg = e.toString();
                }
				// onPostExecute works from the clientVersion and error_msg fields, not from this
				// value.
				return "";
			}
			
			@Override
		    protected void onPostExecute(String result) {
				// Runs on the UI thread and dismisses the check dialog before any result dialog is
				// shown.
				mDialog.dismiss();
				IDialog diagloer = IocContainer.getShare().get(IDialog.class);
		       if(clientVersion!=null)
		       {
		    	   // Example: installed 12 against server 13.0 offers the update, while installed
		    	   // 12 or 13 against server 12.0 reports the latest version.
		    	   if (getVersionCode(getActivity()) >=  clientVersion.version) {        		
	        		diagloer.showDialog(getActivity(),getResources().getString(R.string.firmware_upgrade_title), 
	        				getResources().getString(R.string.firmware_latest_version),null);
	        	   } else {
	        		       // Storing the version lets a later tap on the update row skip the
	        		       // check, and changeText then reveals that row.
	        		       MsgClientManager.getInstanse().clientVersion = clientVersion;
	        		       String info = clientVersion.desc;
	        		       changeText();
	        		       diagloer.showDialog(getActivity(), getResources().getString(R.string.firmware_upgrade_title), info,new DialogCallBack(){
	              				@Override
	              				public void onClick(int what) {
	              					// -1 表示点击了确认按钮
	              					if (what == DialogInterface.BUTTON_POSITIVE) {
	              					// Same order as the menu path: pBar is created and shown
	              					// before UpdateTask starts.
	              					pBar = new ProgressDialog(getActivity());    
	              				    pBar.setTitle(R.string.router_phone_update);    
	              				    pBar.setMessage(getString(R.string.firmware_download));    
	              				    pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);   
	              				    pBar.setCancelable(false);
	              				    pBar.show();
	              					UpdateTask task = new UpdateTask(clientVersion.url);
	              					task.executeOnExecutor(ApplicationEx.FULL_TASK_EXECUTOR);
	              					}
	              				}
	              			});
	              		
	        	   }
		       }else if(error_msg!=null){
		    	   // no answer (network, server error, unreadable reply) is no "latest version"
		    	   diagloer.showDialog(getActivity(),getResources().getString(R.string.firmware_upgrade_title), 
	        				getResources().getString(R.string.mine_network_error),null);
		       }else{
		    	   // No error and no result element is treated as already being up to date.
		    	   diagloer.showDialog(getActivity(),getResources().getString(R.string.firmware_upgrade_title), 
	        				getResources().getString(R.string.firmware_latest_version),null);
		       }
			    
			};
		};
	/**
	 * Downloads the package at url through FileUtils into SmartHome.apk under "apk", reports
	 * percent progress to pBar, then starts installation.
	 */
	class UpdateTask extends AsyncTask<String,Integer,File>{
		 
		   String url = null;
	       public UpdateTask(String url) {
			this.url = url;
		   }
		@Override
			protected File doInBackground(String... params) {
				// Puts the bar at 0 before any bytes arrive.
				publishProgress(0);
				FileUtils fileUitl = new FileUtils();
				URL downloadUrl = null;
				try {
					downloadUrl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) downloadUrl.openConnection();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The listener turns FileUtils' byte counts into a percentage; 500,000 of
				// 2,000,000 bytes gives 500,000*100/2,000,000 = 25.
				File file = fileUitl.write2SDFromInput("apk", "SmartHome.apk",conn, new FileUtils.DownloadListener() {
					@Override
					public void updateProgress(int totalSize, int currentSize) {
						// in long: a package over 21 MB overflows an int; no size known (-1, 0): 0
						int progress = totalSize > 0 ? (int) (currentSize * 100L / totalSize) : 0;
						publishProgress(progress);
					}
				});
		    	return file;
			}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the single percentage that was passed to publishProgress.
			pBar.setProgress(values[0]);
		}

		 
		@Override
		protected void onPostExecute(File file) {
			 // The bar is dismissed first, whatever the outcome.
			 pBar.dismiss();
			 // null: the download failed, there is nothing to install
			 if (file != null)
				 installApk(file);
		}

		@Override
		protected void onPreExecute() {
			 pBar.setProgress(0);
		}
			
		}
	/**
	 * Hands the file to whichever activity handles the package archive MIME type, using an
	 * ACTION_VIEW intent with a file Uri.
	 */
	private void installApk( File file){
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //增加这个标识是表示，把这个activity放在一个新的task上面
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);  
	}
	/**
	 * Returns this app's integer versionCode widened to a double for comparison with the server
	 * version. It stays 0 when the package is not found, so any positive server version then
	 * counts as newer.
	 */
	public double getVersionCode(Context ctx) {  
        double versionCode = 0;  
        PackageManager pm = ctx.getPackageManager();  
        PackageInfo pi;  
        try {  
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);  
            versionCode = pi.versionCode;  
        } catch (PackageManager.NameNotFoundException e) {  
        }  
        return versionCode;  
    }  
}
