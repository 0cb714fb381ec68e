/*
 * Background thread that discovers a local server and devices over UDP and chooses which MsgClient
 * connection to use. Callers set mAction through startConnect, reConnect or startFindTransit, and
 * startFindDev registers a Handler. The run loop reads these flags, logs in first when needLogin
 * asks for it, sends find-transit and find-device packets, and waits up to 100 ms per pass for
 * replies. A find-transit reply switches to a private server at the host it names, while no reply
 * within about a second falls back to the public dispatcher. The thread starts in the constructor
 * and ends after exit sets mStop.
 */
package com.sky.smarthome;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.sky.smarthome.msg.ResponseFindDev;
import com.sky.smarthome.msg.ResponseFindTransit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import net.duohuo.dhroid.util.NetworkUtils;

public class ConnectionManager extends Thread {
	private static final String TAG = "ConnectionManager";
	private static final int IDLE = 0;
	private static final int CONNECT = 1;
	private static final int RECONNECT = 2;
	
	public boolean mMonitorMode;
	private volatile boolean mStop;
	/**
	 * Holds IDLE, CONNECT or RECONNECT; volatile because other threads write it while the run loop
	 * reads it.
	 */
	private volatile int mAction;	
	
	MulticastSocket mMulSocketr = null;
	InetAddress mGroup = null;

	private Handler mFindDevHandler;
	private boolean mFindTransit;
	private boolean mFindDev;

	public ConnectionManager(){ 
		newMulticastReceive();
		setName(TAG);
		start();
	}
	
	public void exit(){
		mStop = true;
	}

	public void stopConnect(){
		MsgClient c = MsgClientManager.getInstanse().getMsgClient();
		if(c != null){
			c.stopConnect();
		}
	}
	
	public void startConnect(){
		if(!NetworkUtils.isNetworkAvailable()){
		    return;
		}
		MsgClient c = MsgClientManager.getInstanse().getMsgClient();
		// Asks for a connection only when no client exists or the current one is neither connected
		// nor connecting.
		if(c == null || !c.isConnected() && !c.isConnecting()){
			mAction = CONNECT;
		}
	}

	public void reConnect(){
		mAction = RECONNECT;
	}
	
	private void closeSocket() {
		if (mMulSocketr != null) {
			mMulSocketr.close();
			mMulSocketr = null;
		}
	}
	
	public void run(){
		Log.d(TAG, "ConnectThread run");

		long lasttime = 0;

		final long timeout = 1000;

		byte[] ar = new byte[1024];
		DatagramPacket dp = new DatagramPacket(ar, ar.length);	
		while (!mStop) {
			// Without a network the socket is closed, and newMulticastReceive reopens it once the
			// network returns.
			if(!NetworkUtils.isNetworkAvailable()){
				closeSocket();
                SystemClock.sleep(100);
                continue;
            }
			newMulticastReceive();
			MsgClient c = MsgClientManager.getInstanse().getMsgClient();
			// In monitor mode a lost connection is requested again automatically, but only when no
			// other action is pending.
			if(mMonitorMode){
				if(c == null || !c.isConnected() && !c.isConnecting()){
					if(mAction == IDLE && NetworkUtils.isNetworkAvailable()){
						mAction = CONNECT;
					}
				}
			}
				
			// Login must succeed before connecting; a failed attempt is retried every 500 ms, and
			// nothing else in the loop runs meanwhile.
			if(!ApplicationEx.hasLogin && ApplicationEx.needLogin){
				UserManager um = new UserManager();
				um.login();
				if(!ApplicationEx.hasLogin){
					SystemClock.sleep(500);
					continue;
				}
			}
			
	        // Reconnect stops the current client, then switches to CONNECT and asks the network
	        // for a server.
	        if (mAction == RECONNECT) {
	            c = MsgClientManager.getInstanse().getMsgClient();
	            if (c != null) {
	                c.stopConnect();
	            }
	            
	            if (c == null || !c.isConnected()) {
	                mAction = CONNECT;
	            }
	            sendFindTransit();
	            
	        } else if(mAction == CONNECT){
		        // The first CONNECT pass records the time. Once more than 1000 ms pass without a
		        // find-transit reply clearing lasttime, a non-public client is stopped and, if the
		        // user is logged in, the public dispatcher is used instead.
		        if(lasttime == 0){
		            lasttime = System.currentTimeMillis();
		        }else if(System.currentTimeMillis() - lasttime > timeout){
					c = MsgClientManager.getInstanse().getMsgClient();
					if(c != null){
						if(c.getMsgClientType() != Constant.PUBLIC_SERVER){
							c.stopConnect();
						}
					}
					if((c == null || c != null && !c.isConnected() && !c.isConnecting()) && ApplicationEx.hasLogin){
						connectPublicServer();
					}
					lasttime = 0;
					
					if(mAction == CONNECT){
						mAction = IDLE;
					}
				}
				sendFindTransit();
			}
			
			if(mFindDev){
				sendFindDev();
			}

			// The socket timeout is 100 ms, so a pass with no packet ends here and the loop starts
			// over.
			if (mMulSocketr != null) {
				try {
					mMulSocketr.receive(dp);
				} catch (Exception e) {
					continue;
				}
			}

			if(!MsgTools.isValid(dp.getData(), dp.getLength())){
				continue;
			}

			int ID = MsgTools.getID(dp.getData());

			// find-transit response
			if (ID == MsgTools.RESP_FindTransit) {
				MsgClient current = MsgClientManager.getInstanse().getMsgClient();
			    ResponseFindTransit reponse = MsgTools.parseFindTransitResponse(dp.getData(), dp.getLength());
				// A reply only counts while CONNECT is pending and its host is longer than four
				// characters; any non-private client is stopped before connecting to that host.
				if(mAction == CONNECT && 
						reponse.host != null && reponse.host.length() > 4){
					if(current != null){
						if(current.getMsgClientType() != Constant.PRIVATE_SERVER){
							current.stopConnect();
						}
					}
					if(c == null || c != null && !c.isConnected() && !c.isConnecting()){
					    connectPrivateServer(reponse);
					}
					lasttime = 0;
					mAction = IDLE;
				}
			// find-device response
			}else if(ID == MsgTools.RESP_FindDev){
				ResponseFindDev reponse = MsgTools.parseFindDevResponse(dp.getData(), dp.getLength());
				MsgClient current = MsgClientManager.getInstanse().getMsgClient();
				// Replies with an empty SN, or for a device that is already known and connected,
				// are ignored; any other reply triggers a power property query and sends message 1
				// to the find-device handler.
				if(reponse.SN != null && reponse.SN.length() <= 0){
				    continue;
				}
				Device newDev = DeviceManager.getInstanse().findDevBySN(reponse.SN);
				if(newDev != null && newDev.isConnected){
					continue;
				}
				if(current != null){
					current.getPwrProperty(reponse.SSTPID);
				}
				// Read once: stopFindDev may clear it from the UI thread meanwhile.
				Handler findDevHandler = mFindDevHandler;
				if (findDevHandler != null) {
					findDevHandler.sendEmptyMessage(1);
				}
				continue;
			}
		}
		closeSocket();
	}
	
	void sendFindTransit(){
		if(!NetworkUtils.isNetworkAvailable()){
            return;
        }
        	
		if (mMulSocketr == null) {
			return;
		}
		
		byte[] cmdData = MsgTools.GetFindTransitCmdByteArray();
		DatagramPacket pack = new DatagramPacket(cmdData, cmdData.length, mGroup, Constant.MULTICAST_SEND_PORT);
		try {
			mMulSocketr.send(pack);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	private void sendFindDev(){
		if(!NetworkUtils.isNetworkAvailable()){
            return;
        }
        	
		if (mMulSocketr == null) {
			return;
		}
		
		byte[] cmdData = MsgTools.GetFindDevCmdByteArray();
		DatagramPacket pack = new DatagramPacket(cmdData, cmdData.length, mGroup, Constant.MULTICAST_SEND_PORT);
		try {
			mMulSocketr.send(pack);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Opens the receive socket and group address once; on failure the socket stays null, so
	 * sending and receiving are skipped until a later pass retries.
	 */
	private void newMulticastReceive(){
		if (mMulSocketr == null) {
			try {
				mMulSocketr = new MulticastSocket(Constant.MULTICAST_PORT);
				mGroup = InetAddress.getByName(Constant.MULTICAST_IP);
				mMulSocketr.setSoTimeout(100);
			} catch (IOException e) {
				closeSocket();
				e.printStackTrace();
			}
		}
	}
	
	private void connectPublicServer(){
		MsgClientPublic client = new MsgClientPublic();
		MsgClientManager.getInstanse().setMsgClient(client);
		MsgClientManager.getInstanse().getMsgClient().connect(Constant.DISPATCHER_HOST, Constant.DISPATCHER_PORT);
	}
	
	/**
	 * host is expected as host:port; with fewer than two parts, the new client is installed but
	 * never connected.
	 */
	private void connectPrivateServer(ResponseFindTransit reponse){
		MsgClientPrivate client = new MsgClientPrivate();
		MsgClientManager.getInstanse().setMsgClient(client);
        String[] sourceStrArray = reponse.host.split(":");
        if(sourceStrArray.length >= 2){
            MsgClientManager.getInstanse().getMsgClient().connect(sourceStrArray[0], Integer.parseInt(sourceStrArray[1]));
        }
	}
	
	public void startFindDev(Handler handler){
		mFindDev = true;
		mFindDevHandler = handler;
	}
	
	public void stopFindDev(){
		mFindDev = false;
		mFindDevHandler = null;
	}
	
	public void startFindTransit(){
		mAction = CONNECT;
		mFindTransit = true;
	}

	public void stopFindTransit(){
		mFindTransit = false;
	}
}
