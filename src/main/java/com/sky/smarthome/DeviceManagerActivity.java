/*
 * Shows one smart-home device's details and lets the user rename the device and its repeater,
 * switch the relay on or off, and check for or run a firmware upgrade. onCreate looks the device
 * up by the "DevIndex" extra, fills the views, opens a loading dialog with a 5-second fallback,
 * and starts both a background LAN upgrade check (LoadTask) and four queries through the device
 * client. Replies to client requests arrive as strings on the "event_device_manager_status" event
 * and are handled on the UI thread by onEvent1. Every operation reuses mProgressDialog, and each
 * one schedules mDialogDissRunnable or mSettingDialogDissRunnable on mHandler as a timeout that
 * the matching reply cancels. Upgrade progress is reported to UpgradeProgressHandler, which drives
 * a separate horizontal progress dialog.
 */
package com.sky.smarthome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetra.factory_smds.upg.Upgrade;
import com.zennetra.factory_smds.upg.UpgradeUtil;

import net.duohuo.dhroid.activity.BaseActivity;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.eventbus.ann.OnEvent;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class DeviceManagerActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "DeviceManagerActivity";

    /**
     * Codes for mUiUpdateHandler. checkUpdate sends either of the first two, and only
     * MSG_CHK_UPG_NEED_UPG leads to an action, the upgrade prompt.
     */
    private static final int MSG_CHK_UPG_NEED_UPG = 0x0;
    private static final int MSG_CHK_UPG_NO_NEED_UPG = 0x1;
    private static final int MSG_CHK_DO_UPG_SUS = 0x2;
    private static final int MSG_CHK_DO_UPG_FAIL = 0x3;
    private static final int MSG_CHK_DO_UPG_FINISH = 0x4;
    
    //device
    private Device mDev;
    /**
     * Index read from the "DevIndex" extra, or -1 when that extra is absent. It is also sent with
     * MsgTools.UPDATE_IDX after a rename.
     */
    private int mDevIndex;
    private Context mContext;
    /**
     * Pending new name from a rename dialog. It is written into mDev only when RESP_SetRptSSID or
     * RESP_ModifyDev arrives, or right away for a device rename when not logged in.
     */
    private String mName;
	/**
	 * Relay state the user confirmed. It is copied to mDev.relay and the checkbox once
	 * RESP_SetRptStatus arrives.
	 */
	private boolean mReplayEnable;
	/**
	 * The one dialog shared by the initial load, every setting change and user-started checks.
	 * Opening a new one replaces this reference, and some paths set it to null after dismissing
	 * it.
	 */
	private Dialog mProgressDialog;
	/**
	 * True from the moment the user taps the update row until a UPG event or
	 * LoadTask.onPostExecute has answered that request.
	 */
	private boolean mPickCheckUpdate=false;
	/**
	 * Set false before LoadTask starts and true in its onPostExecute. Together with mRelayUpdate
	 * it decides when the initial loading dialog can close.
	 */
	private boolean mCheckUpdate;
	/**
	 * Set once an "RPT" status event has arrived, meaning the relay part of the initial load is
	 * answered.
	 */
	private boolean mRelayUpdate;
	private boolean mUpgUpdate;
	private TextView mrpt_name_tv;
	private TextView mMacTextView;
	private TextView mVersionTextView;
	private View mUpdateImageView;
	private Button mUpgButton;
	private Button mCheckUpgButton;
	private TextView mTitleText;
	private CheckBox mRelayCheckBox;
	/**
	 * Stays SSTIP_RELATE_NONE unless the device type is between 1 and 6; see onCreate.
	 */
	MsgTools.sstip_relate_type_em mRelateType = MsgTools.sstip_relate_type_em.SSTIP_RELATE_NONE;
    
	/**
	 * Non-null while the firmware-upgrade prompt is open. It blocks a second prompt and blocks
	 * pickUpdate, and the prompt's callback resets it.
	 */
	private Dialog mUpdateDIalog;
    //view
    private TextView mDevice_name_tv;
    private Handler mUiUpdateHandler;
    /**
     * Written by checkUpdate on LoadTask's background thread and passed to Upgrade.doUpgrade when
     * the user accepts the prompt.
     */
    private UpgradeUtil.UpgradeCheckResult mUpgradeCheckResult;
    private Handler mUpgradeProgressHandler;
    /**
     * Created on UPGRADE_STATUS_START and set back to null on UPGRADE_STATUS_FINISH, so each
     * upgrade run starts with a fresh dialog.
     */
    private ProgressDialog mUpgradeProgress = null;
    private DeviceManager mDeviceManager = DeviceManager.getInstanse();

    @Inject
    EventBus bus;    
    @Inject
    IDialog dialoger;
    
    private View mUpdateRelativeLayout;

    
    /**
     * Runs on the UI thread (ui = true) for each string posted on this event, and does nothing
     * without a device. The three RESP_ names confirm a pending setting and cancel its 3-second
     * timeout. Any other string is split on ':' and its first field selects an RPT or UPG refresh,
     * after which the version, MAC and repeater-name labels are reloaded from mDev. It returns
     * true in every case.
     */
    @OnEvent(name="event_device_manager_status", ui = true)
    public boolean onEvent1(String event) {
        if (null != mDev)
        {
        	if ("RESP_SetRptSSID".equals(event))
        	{
            	mDev.rtp_name = mName;
            	mrpt_name_tv.setText(mDev.rtp_name);
            	// Removing the timeout keeps the timeout toast from appearing after the reply has
            	// already succeeded.
            	mHandler.removeCallbacks(mSettingDialogDissRunnable);
            	mProgressDialog.dismiss();
        		IDialog dialoger = IocContainer.getShare().get(IDialog.class);
				dialoger.showToastShort(DeviceManagerActivity.this, getResources().getString(R.string.reboot));  
        	}
        	else if ("RESP_SetRptStatus".equals(event))
        	{
        		// The checkbox was put back to its old state when the user pressed OK; only this
        		// reply moves it to the confirmed value.
        		mDev.relay=mReplayEnable;
        		if (mReplayEnable)
        		{
        			mRelayCheckBox.setChecked(true);
        		}
        		else
        		{
        			mRelayCheckBox.setChecked(false);
        		}
            	mHandler.removeCallbacks(mSettingDialogDissRunnable);
            	mProgressDialog.dismiss();
        		IDialog dialoger = IocContainer.getShare().get(IDialog.class);
				dialoger.showToastShort(DeviceManagerActivity.this, getResources().getString(R.string.reboot));  
        	}
        	else if ("RESP_ModifyDev".equals(event))
        	{
        		mDevice_name_tv.setText(mName);
        		mDev.name=mName;
        		// The new name is stored in the DhDB record, and then UPDATE_IDX is posted for
        		// this index through MsgTools, the same steps pickDeviceName takes when not logged
        		// in.
        		DhDB db = IocContainer.getShare().get(DhDB.class);
        		db.update(mDev);
		        // send msg
		    	MsgTools.sendMsg(mDevIndex, MsgTools.UPDATE_IDX, null);          	      		
            	mHandler.removeCallbacks(mSettingDialogDissRunnable);
            	// Not logged in, the name was applied without a progress dialog.
            	if (null != mProgressDialog)
            		mProgressDialog.dismiss();
        	}		
        	else
        	{
            	// For example, "UPG:1" gives status[0] = "UPG". A string without ':' yields itself
            	// as status[0] and matches neither branch, but the labels below are still
            	// refreshed.
            	String[] status = event.split(":");
                if(status[0].equals("RPT")) {
                    mRelayUpdate = true;
                    if (mDev.relay)
                    {
                    	mRelayCheckBox.setChecked(true);
                    }
                    else
                    {
                    	mRelayCheckBox.setChecked(false);
                    }
                } else if (status[0].equals("UPG")){
                    mUpgUpdate = true;
                    if (mDev.needUpdate)
                    {
                    	mUpdateImageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                    	mUpdateImageView.setVisibility(View.INVISIBLE);
                    }
                    // A check the user started is answered here, as LoadTask answers its own: the
                    // upgrade prompt, or the latest-version toast.
                    if (mPickCheckUpdate && mDev.needUpdate)
                    {
                    	showUpdateDialog();
                    }
                    else if (mPickCheckUpdate)
                    {
                    	IocContainer.getShare().get(IDialog.class).showToastShort(this, getString(R.string.firmware_latest_version));
                    }
                    mPickCheckUpdate = false;
                }
                if (null != mProgressDialog )
                {
                	// Here the relay reply alone closes the initial dialog, and the field is
                	// nulled so later events do not dismiss it again. LoadTask also requires its
                	// own check to have finished.
                	if (mRelayUpdate)
                	{
            			mHandler.removeCallbacks(mDialogDissRunnable);
                		mProgressDialog.dismiss();
                		mProgressDialog=null;
                	}
                }            
        		mVersionTextView.setText(""+mDev.soft_version);
        		mMacTextView.setText(mDev.mac);
        		mrpt_name_tv.setText(mDev.rtp_name);
        	}                 		
        }           
        return true;
    }    
    
    
    private Handler mHandler;
    private LoadTask mTask;
    /**
     * Wires every clickable row and the relay checkbox to onClick, then loads the device. If the
     * index is negative or the lookup returns null, the views keep their layout defaults and no
     * handler, timeout or query is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //init 
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(R.layout.device_fragment);
        // Registers the @OnEvent method above. onDestroy undoes this with unInject.
        EventInjectUtil.inject(this);
        mUpdateDIalog=null;
        findViewById(R.id.backImageView).setOnClickListener(this);
        findViewById(R.id.deviceNameRelativeLayout).setOnClickListener(this);
        mUpdateRelativeLayout=findViewById(R.id.updateRelativeLayout);
        mUpdateRelativeLayout.setOnClickListener(this);
        mDevice_name_tv=(TextView)findViewById(R.id.deviceNameTextView);
        findViewById(R.id.rptNameRelativeLayout).setOnClickListener(this);
        mrpt_name_tv=(TextView)findViewById(R.id.rptNameTextView);
        TextView ipTextView=(TextView)findViewById(R.id.netAddressTextView);
        TextView snTextView=(TextView)findViewById(R.id.snTextView);
        mUpdateImageView=findViewById(R.id.updateImageView);
        mVersionTextView=(TextView)findViewById(R.id.versionTextView);
        mMacTextView=(TextView)findViewById(R.id.macTextView);
        mRelayCheckBox=(CheckBox)findViewById(R.id.relayCheckBox);
        mRelayCheckBox.setOnClickListener(this);
        // Created on the UI thread, so progress messages from the upgrade are handled there.
        mUpgradeProgressHandler = new UpgradeProgressHandler();
        //get data
        mDevIndex=getIntent().getIntExtra("DevIndex", -1);
        if (mDevIndex >= 0)
        {
            mDev=DeviceManager.getInstanse().get(mDevIndex);        	
        }
        if (null != mDev)
        {
        	if (mDev.needUpdate)
        	{
        		mUpdateImageView.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		mUpdateImageView.setVisibility(View.INVISIBLE);
        	}
        	if (mDev.relay)
        	{
        		mRelayCheckBox.setChecked(true);
        	}
        	else
        	{
        		mRelayCheckBox.setChecked(false);
        	}
        	mVersionTextView.setText(""+mDev.soft_version);
        	mMacTextView.setText(mDev.mac);
        	ipTextView.setText(mDev.ip);
        	snTextView.setText(mDev.sn);
            mDevice_name_tv.setText(mDev.name);
            mrpt_name_tv.setText(mDev.rtp_name);
            // The device type indexes the enum directly: type 3 selects values()[3]. Types 0 and 7
            // or above leave SSTIP_RELATE_NONE.
            if (mDev.type>0 && mDev.type<7)
            {
            	mRelateType=MsgTools.sstip_relate_type_em.values()[mDev.type];
            }
	    	// Bound to the main thread. It carries both timeout runnables.
	    	mHandler=new Handler();
	        // The final true makes the dialog indeterminate. It stays open until a reply closes it
	        // or the 5-second fallback runs.
	        mProgressDialog = ProgressDialog.show(DeviceManagerActivity.this, null, getResources().getString(R.string.being_updated), true);
	        // Fallback for the loading dialog and for user-started checks: it closes whatever
	        // mProgressDialog is and re-attaches the update row's click listener.
	        mDialogDissRunnable = new Runnable() {
	        	 
	            @Override
	            public void run()
	            {
	                if (null!=mProgressDialog)
	                {
	                	mProgressDialog.dismiss();
	                	mHandler.removeCallbacks(mDialogDissRunnable);
	                }
	                mUpdateRelativeLayout.setOnClickListener(DeviceManagerActivity.this);
	            }
	        };            
	        // Timeout for setting changes, scheduled 3 seconds after each request. It closes the
	        // dialog and shows the timeout toast.
	        mSettingDialogDissRunnable = new Runnable() {
	       	 
	            @Override
	            public void run()
	            {
	                if (null!=mProgressDialog)
	                {
	                	mProgressDialog.dismiss();
	                	mHandler.removeCallbacks(mDialogDissRunnable);
	                }
	        		IDialog dialoger = IocContainer.getShare().get(IDialog.class);
					dialoger.showToastShort(DeviceManagerActivity.this, getResources().getString(R.string.timeout));  
	            }
	        };             
	        mHandler.postDelayed(mDialogDissRunnable, 5000);  
	    
	        // Created on the UI thread so that the message checkUpdate sends from the background
	        // thread opens the prompt on the UI thread.
	        mUiUpdateHandler = new Handler(){
	            @Override
	            public void handleMessage(Message msg) 
	            {
	                switch(msg.what){
	                    case MSG_CHK_UPG_NEED_UPG: 
	                    showUpdateDialog();
	                    break;
	                    default:
	                    break;
	                }
	                super.handleMessage(msg);
	            }
	        };
	        // Only now: LoadTask, started here, posts its result to mUiUpdateHandler.
	        checkRelayAndUpdate();
        }   	    	
    }
    
    /**
     * Does nothing unless the device has a client. It resets mCheckUpdate, starts the LAN upgrade
     * check in the background, and sends four queries whose replies come back as events to
     * onEvent1.
     */
    private void checkRelayAndUpdate() 
    {
    	if (null != mDev && null != mDev.client )
    	{
    		mCheckUpdate = false;
    		mTask = new LoadTask();
    		mTask.execute();
    	   	mDev.client.getRptSSID(mDev.sspid);
         	mDev.client.getDevAttr(mDev.sspid);
         	mDev.client.getPwrProperty(mDev.sspid);
         	mDev.client.getRptStatus(mDev.sspid);
    	}
    }
    
    /**
     * Runs on LoadTask's worker thread. It asks the device at mDev.ip for its upgrade server, ID
     * and software and hardware versions, registers it, and checks for an upgrade. An upgrade
     * counts as needed only when the result is non-null, successful and carries a URL; any
     * exception leaves the answer at "no upgrade". needUpdate is set before the message is sent,
     * so onPostExecute later reads the new value.
     */
    private void checkUpdate(){
        Message msg = new Message();
        msg.what = MSG_CHK_UPG_NO_NEED_UPG;
        try {                       
            String ip = mDev.ip;
            String server = Upgrade.getUpgradeServer(ip);
            String deviceId = Upgrade.getDeviceID(ip);
            int swVer = Upgrade.getSwVer(ip);
            int hwVer = Upgrade.getHwVer(ip);
            Upgrade.registerDevice(server, deviceId, swVer, hwVer);
            mUpgradeCheckResult=Upgrade.checkUpgrade(server, deviceId, swVer, hwVer);
            if( mUpgradeCheckResult != null  && mUpgradeCheckResult.mCheckSuccess 
                && (mUpgradeCheckResult.mUrl != null) ){
               msg.what = MSG_CHK_UPG_NEED_UPG;  
            }              
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (msg.what == MSG_CHK_UPG_NEED_UPG)
        {
        	mDev.needUpdate=true;
        }
        else
        {
        	mDev.needUpdate=false;
        }
        mUiUpdateHandler.sendMessage(msg);
    }
    
    @Override
    public void onClick(View v)
    {
        if (null!= v)
        {
            // Dispatches on the id of the clicked view.
            switch (v.getId())
            {
            case R.id.backImageView:
                finish();            	
                break;
            case R.id.deviceNameRelativeLayout:
                pickDeviceName();
                break;
            case R.id.rptNameRelativeLayout:
                pickRptName();
                break;   
            case R.id.relayCheckBox:
                pickRelay();
                break;                                
            case R.id.updateRelativeLayout:
                pickUpdate();
                break;
            default:
                break;        
            }
        }
    }

    /**
     * The checkbox has already toggled when the click arrives, so check holds the state the user
     * asks for. Both buttons put the box back to its previous state; for example, tapping an
     * unchecked box gives check = true, and the box shows unchecked again until RESP_SetRptStatus
     * checks it.
     */
    private void pickRelay() 
    {    	
        //pick relay
    	final boolean check=mRelayCheckBox.isChecked();
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);

        // Not cancelable, so one of the two buttons always runs and the checkbox is always
        // restored.
        builder.setCancelable(false);
        builder.setTitle(R.string.rpt)
                .setMessage(R.string.rtp_confirm)
                .setNegativeButton(R.string.cancel,
	                new android.content.DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	mRelayCheckBox.setChecked(!check);
	
	                    }
	                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (null!=mDev && null != mDev.client)
                {
                	mRelayCheckBox.setChecked(!check);
                	mDev.client.setRptStatus(mDev.sspid, check);
                	mReplayEnable = check;
                	IDialog dialoger = IocContainer.getShare().get(IDialog.class);
                	mProgressDialog = dialoger.showProgressDialog(DeviceManagerActivity.this, getResources().getString(R.string.setting_processing));
                	mProgressDialog.setCancelable(false);  
                	// Cancelled in onEvent1 when RESP_SetRptStatus arrives; otherwise the timeout
                	// toast is shown after 3 seconds.
                	mHandler.postDelayed(mSettingDialogDissRunnable, 3000);                	
                }
            }
            
        });
        builder.show();
    	
    }

    /**
     * Opens at most one upgrade prompt at a time. On the positive button it sends ConfirmUpg to
     * the device and starts the LAN upgrade with the last check result, reporting to
     * mUpgradeProgressHandler. Either button clears mUpdateDIalog so the prompt can be opened
     * again.
     */
    void showUpdateDialog(){
    	final IDialog dialoger = IocContainer.getShare().get(IDialog.class);
        if (mUpdateDIalog==null) {
   		try {
				// The update badge is shown whenever the prompt is, whichever path opened it.
				mUpdateImageView.setVisibility(View.VISIBLE);
					mUpdateDIalog=dialoger.showDialog(this, getString(R.string.firmware_upgrade_title), getString(R.string.firmware_upgrade_desc),
							new DialogCallBack() {
								
								@Override
								public void onClick(int what) {
									if (what == DialogInterface.BUTTON_POSITIVE 
                                       && null != mDev && null != mDev.client ) {
                                         mDev.client.ConfirmUpg(mDev.sspid);
                                         // The LAN path: an update found by LoadTask is streamed to the device.
                                         Upgrade.doUpgrade(mDev.ip, mUpgradeCheckResult, mUpgradeProgressHandler);
									     // A short toast confirming that the upgrade request has
									     // been sent.
									     dialoger.showToastShort(DeviceManagerActivity.this,"已发送升级请求");  
                                    }
                                    mUpdateDIalog = null;
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
        }
    }
 

    /**
     * If an update is already known to be needed, the prompt opens straight away. Otherwise a
     * check is sent to the device with a 5-second fallback, and the answer comes from a UPG event,
     * or from LoadTask if it is still running, since both read mPickCheckUpdate.
     */
    private void pickUpdate() 
    {
    	// Ignored while the upgrade prompt is open, and without a device.
    	if (mUpdateDIalog == null && null != mDev)
    	{
        	mPickCheckUpdate = true;
        	IDialog dialoger = IocContainer.getShare().get(IDialog.class);
        	if (mDev.needUpdate)
        	{
        			showUpdateDialog();
        	}
        	else
        	{
           	 mProgressDialog = dialoger.showProgressDialog(DeviceManagerActivity.this, getResources().getString(R.string.check_dev_upgrade));
        	 mProgressDialog.setCancelable(false);
        	 // Cleared so that the coming UPG reply alone decides whether the prompt or the
        	 // latest-version toast is shown.
        	 mDev.needUpdate=false;
        	 mUpgUpdate=false;
           	 if (null != mDev && null != mDev.client )
           	 {
           			 mDev.client.CheckUpg(mDev.sspid);
           	 }
           	 mHandler.postDelayed(mDialogDissRunnable, 5000);
        	}        	
    	}  
     }
    
    /**
     * The repeater name can only be set while the relay is on; otherwise a toast explains why
     * nothing happens.
     */
    private void pickRptName() 
    {    	
        //enter rpt
    	if (null != mDev && mDev.relay)
    	{
	        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);
	        builder.setCancelable(false);
	        builder.setTitle(R.string.rpt)
	                .setMessage(R.string.rtp_name_confirm)
	                .setNegativeButton(R.string.cancel,
		                new android.content.DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
	
		                    }
		                });
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	showEditRptName();
	            }
	            
	        });
	        builder.show();
    	}
    	else
    	{
            Toast.makeText(mContext, R.string.rpt_name_cannot_set_when_rpt_off, Toast.LENGTH_SHORT).show();    		  
    	}
    }
    
    /**
     * Pre-fills the current repeater name. An empty entry is refused with a toast. Otherwise the
     * name is kept in mName and sent, and the label changes only when RESP_SetRptSSID arrives, or
     * the 3-second timeout reports failure.
     */
    private void showEditRptName() {
        //pick name
        final View v = LayoutInflater.from(DeviceManagerActivity.this).inflate(
                R.layout.input_name_dialog, null);
        final EditText nameEditText = (EditText) v.findViewById(R.id.tipTextView);
        if (null != mDev)
        {
        	nameEditText.setText(mDev.rtp_name);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);
        builder.setTitle(R.string.enter_rpt_name)
                .setIcon(android.R.drawable.ic_dialog_info).setView(v)
                .setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = nameEditText.getText().toString();
                if (name.length() <= 0) {
                    IDialog dialoger = IocContainer.getShare().get(IDialog.class);
    				dialoger.showToastShort(DeviceManagerActivity.this, getResources().getString(R.string.rtp_name_null));  
                } else if (null != mDev) {
                	mName=name;
                    if (null != mDev && null != mDev.client ) 
                    {
                 	  mDev.client.setRptName(mDev.sspid, mName);
                    }
                	IDialog dialoger = IocContainer.getShare().get(IDialog.class);
                	mProgressDialog = dialoger.showProgressDialog(DeviceManagerActivity.this, getResources().getString(R.string.setting_processing));
                	mProgressDialog.setCancelable(false);    
                	mHandler.postDelayed(mSettingDialogDissRunnable, 3000);
                }
            }

        });
        builder.show();
    	
    }
        
    /**
     * Edits the device name in a three-line field. When logged in, the change waits for
     * RESP_ModifyDev under a progress dialog with a 3-second timeout; otherwise it is applied to
     * the label, the model and the database immediately, without a dialog.
     */
    private void pickDeviceName() 
    {
        //pick name
        final EditText nameEditText = new EditText(DeviceManagerActivity.this);
        nameEditText.setLines(3);
        if (null != mDev)
        {
        	nameEditText.setText(mDev.name);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);
        builder.setTitle(R.string.enter_device_name)
                .setIcon(android.R.drawable.ic_dialog_info).setView(nameEditText)
                .setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = nameEditText.getText().toString();
                if (name.length() <= 0) {
                    IDialog dialoger = IocContainer.getShare().get(IDialog.class);
    				dialoger.showToastShort(DeviceManagerActivity.this, getResources().getString(R.string.device_name_null));  
                } else if (null != mDev) {
                	mName=name;
                    if (null != mDev && null != mDev.client ) 
                    {
                 	   // The group id and type are narrowed to the byte and short types that
                 	   // modifyDev takes.
                 	   mDev.client.modifyDev(mDev.sspid, (byte)mDev.group_id, name, (short)mDev.type);
                    }
                    if (ApplicationEx.hasLogin)
                    {
                    	IDialog dialoger = IocContainer.getShare().get(IDialog.class);
                    	mProgressDialog = dialoger.showProgressDialog(DeviceManagerActivity.this, getResources().getString(R.string.setting_processing));
                    	mProgressDialog.setCancelable(false);    
                    	mHandler.postDelayed(mSettingDialogDissRunnable, 3000);	      
                    }
                    else
                    {
	                	mDevice_name_tv.setText(mName);
	                	mDev.name=mName;
	                	DhDB db = IocContainer.getShare().get(DhDB.class);
	                	db.update(mDev);
			            // send msg
			        	MsgTools.sendMsg(mDevIndex, MsgTools.UPDATE_IDX, null);          	      		
                    }
                }
            }

        });
        builder.show();
    }
    /**
     * Clearing the event and uninjecting stops status events from reaching this activity after it
     * is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        IocContainer.getShare().get(EventBus.class).clearEvents("event_device_manager_status");
        EventInjectUtil.unInject(this);
    }    
    
    
    /**
     * Both runnables are assigned in onCreate, and only when a device was found.
     */
    private Runnable mDialogDissRunnable;
    private Runnable mSettingDialogDissRunnable;
    
    /**
     * Runs checkUpdate off the UI thread and updates the screen afterwards. For a user-started
     * check it shows only the latest-version toast; the upgrade prompt comes separately through
     * mUiUpdateHandler.
     */
    private class LoadTask extends AsyncTask<String, Integer, String>{
        
        @Override  
        protected void onPreExecute(){
        }
        
        @Override
        protected String doInBackground(String... paras) {
            Log.e(TAG, "doInBackground");
            if (null != mDev && null != mDev.client )
            {
            	checkUpdate();    
            }    	    	
            return null;
        }
        
        @Override
        protected void onPostExecute( final String result ) {
            Log.e(TAG, "onPostExecute");
            mCheckUpdate = true;
            if (mDev.needUpdate)
            {
            	mUpdateImageView.setVisibility(View.VISIBLE);
            }
            else
            {
            	mUpdateImageView.setVisibility(View.INVISIBLE);
            }
            if (mPickCheckUpdate)
            {
            	if (false == mDev.needUpdate)
            	{
            		IDialog dialoger = IocContainer.getShare().get(IDialog.class);
    				dialoger.showToastShort(DeviceManagerActivity.this, getResources().getString(R.string.firmware_latest_version));  
            	}      
            }
            
            if (null != mProgressDialog )
            {
            	// The initial dialog closes here only when the RPT reply has already arrived,
            	// because this check has just finished.
            	if (mRelayUpdate && mCheckUpdate)
            	{
            		mHandler.removeCallbacks(mDialogDissRunnable);
                	mProgressDialog.dismiss();
                	mProgressDialog=null;
            	}
            }         
             if (null != mProgressDialog )
             {
            	 // A pending user-started check is answered by this result, so its progress dialog
            	 // closes as well.
            	 if (mPickCheckUpdate)
            	 {
            		 mHandler.removeCallbacks(mDialogDissRunnable);
            		 mProgressDialog.dismiss();
            		 mProgressDialog=null;
            	 }
             }
             mPickCheckUpdate = false;
        }
                 
    }    

    /**
     * Turns the status messages from Upgrade.doUpgrade into a horizontal progress dialog running
     * from 0 to 100. Stage messages carry their stage code in arg1. Each failure, and success,
     * makes the dialog cancelable and adds an OK button, which leads to FINISH and closes the
     * dialog.
     */
    private class UpgradeProgressHandler extends Handler{  
        
        @Override
        public void handleMessage(Message msg){
            try{
                switch(msg.what){
                case UpgradeUtil.UPGRADE_STATUS_START: // upgrade start
                    Log.i(TAG, "UPGRADE_STATUS_START");
                    if(mUpgradeProgress == null){
                        mUpgradeProgress = new ProgressDialog(mContext);
                    }
                    mUpgradeProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mUpgradeProgress.setCancelable(false);
                    mUpgradeProgress.setMax(100);
                    mUpgradeProgress.setProgress(0);
                    mUpgradeProgress.setTitle(R.string.firmware_upgrade);
                    mUpgradeProgress.setMessage(getString(R.string.firmware_ready_upgrade));
                    mUpgradeProgress.show();
                    break;

                case UpgradeUtil.UPGRADE_STATUS_FINISH: // upgrade finished
                    Log.i(TAG, "UPGRADE_STATUS_FINISH");
                    if(mUpgradeProgress != null){
                        mUpgradeProgress.dismiss();
                        mUpgradeProgress = null;
                    }
                    break;
                    
                case UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS: // progress update
                    if(mUpgradeProgress != null){
                        // A progress value equal to the current one, such as a repeated 42, is
                        // neither logged nor applied.
                        if(msg.arg1 != mUpgradeProgress.getProgress()){
                            Log.i(TAG, "UPGRADE_STATUS_SET_PROGRESS: " + msg.arg1);
                            mUpgradeProgress.setProgress(msg.arg1);
                        }
                    }
                    break;
                        
                case UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE: // status message, stage in arg1
                    Log.i(TAG, "UPGRADE_STATUS_SET_MESSAGE: " + msg.arg1);
                    if(mUpgradeProgress != null){
                        switch(msg.arg1){
                        case UpgradeUtil.UPGRADE_MSG_DOWNLOADING: // downloading
                            mUpgradeProgress.setMessage(getString(R.string.firmware_download));
                            break;

                        case UpgradeUtil.UPGRADE_MSG_TRANSPORTING: // transferring
                            mUpgradeProgress.setMessage(getString(R.string.firmware_transport));
                            break;
                            
                        case UpgradeUtil.UPGRADE_MSG_CHECKING: // checking
                            mUpgradeProgress.setMessage(getString(R.string.firmware_check));
                            break;
                            
                        case UpgradeUtil.UPGRADE_MSG_BURNING: // burning
                            mUpgradeProgress.setMessage(getString(R.string.firmware_burging));
                            break;

                        case UpgradeUtil.UPGRADE_MSG_DOWNLOAD_FAILED: // download failed
                            mUpgradeProgress.setMessage(getString(R.string.firmware_download_failed));
                            mUpgradeProgress.setCancelable(true);
                            mUpgradeProgress.setButton(DialogInterface.BUTTON1, getString(R.string.ok),
                                                        mUpgradeProgressDoneListener);
                            break;
                         
                        case UpgradeUtil.UPGRADE_MSG_CHECK_FAILED: // check failed
                            mUpgradeProgress.setMessage(getString(R.string.firmware_check_failed));
                            mUpgradeProgress.setCancelable(true);
                            mUpgradeProgress.setButton(DialogInterface.BUTTON1, getString(R.string.ok), 
                                                        mUpgradeProgressDoneListener);
                            break;

                        case UpgradeUtil.UPGRADE_MSG_BURN_FAILED: // burn failed
                            mUpgradeProgress.setMessage(getString(R.string.firmware_burn_failed));
                            mUpgradeProgress.setCancelable(true);
                            mUpgradeProgress.setButton(DialogInterface.BUTTON1, getString(R.string.ok), 
                                                        mUpgradeProgressDoneListener);
                            break;
                            
                        // On success the device is marked up to date, so the badge is hidden and
                        // pickUpdate will run a new check next time.
                        case UpgradeUtil.UPGRADE_MSG_DONE: // upgrade succeeded
                        	if (null != mDev)
                        	{
                        		mDev.needUpdate=false;
                        	}
                        	mUpdateImageView.setVisibility(View.INVISIBLE);
                            mUpgradeProgress.setMessage(getString(R.string.firmware_upg_ok));
                            mUpgradeProgress.setCancelable(true);
                            mUpgradeProgress.setButton(DialogInterface.BUTTON1, getString(R.string.ok), 
                                                        mUpgradeProgressDoneListener);    
                            Toast.makeText(mContext, R.string.firmware_upg_reboot, Toast.LENGTH_SHORT).show();
                            break;
                            
                        case UpgradeUtil.UPGRADE_MSG_FAIL: // upgrade failed
                            mUpgradeProgress.setMessage(getString(R.string.firmware_upg_fail));
                            mUpgradeProgress.setCancelable(true);
                            mUpgradeProgress.setButton(DialogInterface.BUTTON1, getString(R.string.ok), 
                                                        mUpgradeProgressDoneListener);
                        break;      
                        
                        default:
                        break;
                        }
                    }
                    break;

                default:
                    break;
                }
            }catch(Exception e){
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
        
        /**
         * OK posts FINISH back to this handler, so closing the dialog goes through the same path
         * as a finish reported by the upgrade.
         */
        private DialogInterface.OnClickListener mUpgradeProgressDoneListener = new DialogInterface.OnClickListener(){  
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = new Message();
                msg.what = UpgradeUtil.UPGRADE_STATUS_FINISH;
                sendMessage(msg);
            }
        };
    }

    
}
