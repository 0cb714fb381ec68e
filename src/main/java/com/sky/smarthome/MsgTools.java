package com.sky.smarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sky.smarthome.msg.ResponseFindDev;
import com.sky.smarthome.msg.ResponseFindTransit;
import com.sky.smarthome.msg.ResponsePM;
import com.sky.smarthome.utils.ByteArray;
import com.sky.smarthome.utils.Utils;

import io.netty.channel.ChannelHandlerContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.IocContainer;
import com.sky.smarthome.utils.ByteTools;
import net.duohuo.dhroid.util.FileUtil;

public class MsgTools  {
	
	/**
	 * Most replies use the request command id plus one, for example CMD_GetDevList 0x0302 and
	 * RESP_GetDevList 0x0303.
	 */
	static final short PUSH_DevConnectStatus=0x0206;
	static final short PUSH_PwrStatus=0x100E;
	public static final short RESP_FindDev = 0x0601;
	public static final short RESP_FindTransit = 0x0604;
	static final short RESP_WatchLink = 0x0501;
	static final short RESP_MgrRegister =0x0105;
	static final short RESP_ModifyDev=0x030D;
	
	static final short Push_SetScene=(short)0x102C;
	static final short RESP_RegisterTmp= 0x060d;
	static final short RESP_MgrLogin=0x0201;
	static final short CMD_GetDevList=0x0302;
	static final short RESP_GetDevList=0x0303;
	static final short RESP_DevLogin= 0x0203;
	static final short RESP_GetDevAttr = 0x0305;
	static final short UPDATE_IDX = -100;//0xff9c;
	public static final short UPDATE_ALL = -101;//0xff9b;
	public static final short FIND_NEW = -102;
	static short SSTIP_MGRREG_NOT_SUPPORT=(short)255; 
	static short SSTIP_MGRREG_AUTHFAILED=2;
	static short SSTIP_MGRREG_USREXIST=1;
	static short SSTIP_MGRREG_OK=0;
	static final short CMD_DevLogin= 0x0202;
	static final short RESP_GetOnlineDevList=(short)0x0608;
	static final short RESP_GetPwrStatus=0x1005;
	static final short CMD_DelDev= 0x0310;
	static final short RESP_DelDev= 0x0311;
	static final short CMD_GetPwrStatus=0x1004;
	static final short CMD_SetPwrStatus=0x1006;
	static final short RESP_SetPwrStatus=0x1007;
	static final short CMD_GetRelateType=(short)0x1024;
	static final short RESP_GetRelateType=(short)0x1025;
	static final short Resp_BellOnConfirm=(short)0x1101;
	static final short CMD_PostBellOn=(short)0x1100;
	static final short CMD_SetRelate=(short)0x1022;
	static final short CMD_SetRptStatus=(short)0x1034;
	static final short RESP_SetRptStatus=(short)0x1035;
	static final short CMD_GetRptStatus=(short)0x1032;
	static final short RESP_GetRptStatus=(short)0x1033;
	static final short CMD_GetRptSSID=(short)0x1038;
	static final short RESP_GetRptSSID=(short)0x1039;
	static final short CMD_SetRptSSID=(short)0x1036;
	static final short RESP_SetRptSSID=(short)0x1037;
	static final short CMD_SetDevPin=0x1000;
	static final short CMD_GetPwrProperty=0x1030;
	static final short RESP_GetPwrProperty=0x1031;
	static final short ADD_AddSched=0x100A;
	static final short RESP_AddSched=0x100B;
	static final short CMD_DelSched=0x100C;
	static final short RESP_DelSched=0x100D;
	static final short CMD_SchedEnable=0x1014;
	static final short CMD_MgrDeregister=0x0106;
	static final short RESP_MgrDeregister=0x0107;
	static final short CMD_DevRegister=0x010c;
	static final short CMD_MgrRegister=0x0104;
	static final short CMD_MgrLogin=0x0200;
	static final short CMD_ChkMgrVer=0x0100;
	public static final short CMD_PostMultiSensor=0x1200;
	static final short CMD_GetRelate=0x1020;
	static final short CMD_GetRelateEnable=0x1028;
	static final short CMD_SetRelateEnable=0x102A;
	static final short CMD_SetRelateType=0x1026;
	static final short CMD_GetSchedList=0x1008;
	static final short RESP_GetSchedList=0x1009;
	static final short CMD_GetVideoPath=0x1110;
	static final short RESP_GetVideoPath=0x1111;
	static final short Push_CheckUpgResult=0x0314;
	private static String server="192.168.13.5";
	private static int servPort=20000;
	private static Socket socket;
	private static OutputStream mWrite;
	private static InputStream mRead;
	private static short mSeq=0;
	private static byte[] mBuffer=new byte[1024];
	private static Handler mHandler;
	private static Handler mServiceHandler;
	public static final short HEAD_LENGTH=20;
	private static int miRecverID;
	private static short mType;
	static MsgTools instance;
	private static String TAG = "MsgClient";
	private static Handler mSearchHandler;
	static final short CMD_ModifyDev = 0x030C;
	static final short CMD_GetDevGroupList=0x0300;
	static final short RESP_GetDevGroupList=0x0301;
	static final short CMD_ModifyDevGroup=0x030A;
	static final short RESP_ModifyDevGroup=0x030B;
	static final short CMD_AddDevGroup=0x0306;
	static final short RESP_AddDevGroup=0x0307;
	static final short CMD_DelDevGroup=0x030E;
	static final short RESP_DelDevGroup=0x030F;
	static final short CMD_GetDevAttr=0x0304;
	static final short CMD_RegisterTmp=0x060c;
	static final short CMD_GetOnlineDevList=0x0607;
	static final short CMD_FindDev=0x0600;
	static final short CMD_PostDevUpdate=0x0602;
	static final short CMD_WatchLink=0x0500;
	static final short CMD_AddDev=0x0308;
	static final short RESP_AddDev=0x0309;
	static final short CMD_CheckUpg=0x0313;
	static final short CMD_ConfirmUpg=0x0315;
	static final short CMD_FindTransit=0x0603;
	static final short RESP_DevRegister=0x010d;
	static final short CMD_PushDevStatus=0x0312;
	/**
	 * The command id is the first payload field, sitting right after the 20-byte header at offset
	 * 0x14.
	 */
	public static short getID(byte[] data)
	{
		return ByteTools.toShort(data, HEAD_LENGTH);
	}
	static public class FindTransitThread extends Thread
	{		
		private boolean iStop=false;
		void stopDiscovery()
		{
			iStop=true;
		}
		/**
		 * Broadcasts the transit-find frame to port 8284 every 500 ms until stopDiscovery is
		 * called.
		 */
		@Override
		public void run() 
		{
			InetAddress group;
			try {
				group = InetAddress.getByName(Constant.MULTICAST_IP);
				MulticastSocket mss = new MulticastSocket();
		    	byte[] array=MsgTools.GetFindTransitCmdByteArray();
		    	while(!iStop)
		    	{
		    		DatagramPacket pack=new DatagramPacket(array,array.length,group,Constant.MULTICAST_SEND_PORT);
			    	mss.send(pack);	
			    	Thread.sleep(500);
		    	}
		    	mss.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	static public class SendFindDevThread extends Thread
	{		
		private boolean iStop=false;
		void stopDiscovery()
		{
			iStop=true;
		}
		@Override
		public void run() 
		{
			InetAddress group;
			try {
				group = InetAddress.getByName(Constant.MULTICAST_IP);
				MulticastSocket mss = new MulticastSocket();
		    	byte[] cmd=MsgTools.GetFindDevCmdByteArray();
		    	while(!iStop)
		    	{
		    		DatagramPacket pack=new DatagramPacket(cmd,cmd.length,group,Constant.MULTICAST_SEND_PORT);
			    	mss.send(pack);	
			    	Thread.sleep(500);
		    	}
		    	mss.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	static public class SendFindDevThread2 extends Thread
	{		
		private boolean iStop=false;
		void stopDiscovery()
		{
			iStop=true;
		}
		/**
		 * Unlike SendFindDevThread, this binds port 8285 and broadcasts to 8285 instead of 8284.
		 */
		@Override
		public void run() 
		{
			InetAddress group;
			try {
				group = InetAddress.getByName(Constant.MULTICAST_IP);
				MulticastSocket mss = new MulticastSocket(Constant.MULTICAST_PORT);
				// Only a multicast group can be joined; a broadcast address needs no joining.
				if(group.isMulticastAddress())
					mss.joinGroup(group);
				byte[] cmd=MsgTools.GetFindDevCmdByteArray();
		    	while(!iStop)
		    	{
		    		DatagramPacket pack=new DatagramPacket(cmd,cmd.length,group,Constant.MULTICAST_PORT);
			    	mss.send(pack);	
			    	Thread.sleep(500);
		    	}
		    	mss.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	static public class FindDevThread extends Thread
	{
		Handler loalHandler=null;
		int timeout=0;
		boolean isStop=false;
		public FindDevThread(Handler handler,int timeout) 
		{
			super();
			loalHandler=handler;
			this.timeout=timeout;
		}
		void stopFind()
		{
			isStop=true;
		}
		/**
		 * Broadcasts find requests from a helper thread while listening on port 8285 for replies.
		 * The loop ends when timeout ms have passed, stopFind is called, or a receive times out or
		 * fails. With timeout 0 or less the loop never runs.
		 */
		@Override
		public void run() {
			MulticastSocket msr = null;
			ArrayList<DevInfo> list=new ArrayList<DevInfo>();
			byte[] buffer = new byte[8192];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			InetAddress group=null;
			long startTime=System.currentTimeMillis();
			long CurrentTime=startTime;
			boolean isFind=false;
			SendFindDevThread fThread=new SendFindDevThread();
			fThread.setName("FindDevThread");
			fThread.start();
			try
            {
            	
            	group = InetAddress.getByName(Constant.MULTICAST_IP);
                msr = new MulticastSocket(Constant.MULTICAST_PORT); 
                if(timeout>0)
                	msr.setSoTimeout(timeout);
                // Only a multicast group can be joined; a broadcast address needs no joining.
                if(group.isMulticastAddress())
                	msr.joinGroup(group);
                while(CurrentTime-startTime<timeout&&!isStop)
                {
                	isFind=false;
                	CurrentTime=System.currentTimeMillis();
                	try
                	{
	                	msr.receive(dp);	                	
                	}
                	catch(IOException e)
                	{
                		break;
                	}
                	if(isValid(dp.getData(),dp.getLength()))
                	{
                		ResponseFindDev res=parseFindDevResponse(dp.getData(),dp.getLength());
                		// A plug answers every broadcast: it is added once.
                		if(DeviceManager.getInstanse().findDevBySN(res.SN)==null)
                			addDev(res);
                		isFind=true;
                	}
                }
            }

            catch (IOException ioe)
            {
            	ioe.printStackTrace();
            }
            finally
            {
            	// The broadcaster is always stopped, even if the socket could not be opened.
            	fThread.stopDiscovery();
            	 if(msr != null)
                 {
                     try {
         				if(group.isMulticastAddress())
         					msr.leaveGroup(group);
         				msr.close();
         			} catch (IOException e) {
         				e.printStackTrace();
         			}
                 }
     		
            }
			// Posts -1 to the handler when the search ends on a wait that no reply answered, unless
			// stopFind was called.
			if(!isFind&&!isStop)
				loalHandler.sendEmptyMessage(-1);	
		}
		private void addDev(ResponseFindDev res)
		{
			Device dev=new Device();
			dev.sspid=res.SSTPID;
			dev.client=MsgClientManager.getInstanse().getMsgClient();
			dev.sn=res.SN;
			dev.isConnected=true;
			dev.hasUpdate=1;
			// host has the form "ip:port". The address is taken only when a colon exists after the
			// first character; otherwise ip is left unchanged.
			int start=res.host.indexOf(':');
			if(start>0)
				dev.ip=res.host.substring(0, start);
			DeviceManager.getInstanse().add(dev);
			DhDB db=IocContainer.getShare().get(DhDB.class);
			db.save(dev);
		}
	}
	void sendTime()
	{
		
		// 6 = command (2) + current time in whole seconds, cast to a 4-byte int.
		int dataLength=6;
		byte[] head=getPrefixHead(miRecverID,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		long time=System.currentTimeMillis()/1000;
		packet.append(head);
		packet.append(CMD_PostDevUpdate);
		packet.append((int)time);
		send(packet.mByteArray);
	}
	public static MsgTools getInstanse()
	{
		if(instance==null)
		{
			instance=new MsgTools();
		}
		return instance;
	}
	/**
	 * Any failure is only printed.
	 */
	public static void verify(){
		byte[] data = ByteTools.toByteArray(CMD_ChkMgrVer, 2);
		byte[] head=getPrefixHead(0,7777,data.length);
		byte[] buffer=new byte[head.length+data.length];
		int byteLen = 0;
		for(int i=0;i<head.length;i++)
			buffer[byteLen++]=head[i];
		for(int i=0;i<data.length;i++)
			buffer[byteLen++]=data[i];
		try {
			send(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	public static void sendRegister(OutputStream mWrite,int sender,byte type,String usertoken,String name)
	{
		byte[] nameByte=name.getBytes();
		byte[] usertokenByte=usertoken.getBytes();			
		// Fixed part is 5 bytes: command id (2), type (1), name length (1), token length (1).
		// Example: name "abc" and a 2-character token give 5+3+2 = 10.
		int dataLength=nameByte.length+4+1+usertoken.length();
		byte[] head=getPrefixHead(sender,7777,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_MgrRegister);
		packet.append(type);
		// String lengths go out as a single byte, so a name over 255 bytes wraps.
		packet.append((byte)nameByte.length);
		packet.append(nameByte);
		packet.append((byte)usertokenByte.length);
		packet.append(usertokenByte);		
		try {
			mWrite.write(packet.mByteArray);
			mWrite.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
	}
	/**
	 * Sends on the current client's channel, as the client's own requests go. Silently does
	 * nothing when there is no client.
	 */
	public static void send(byte[] buffer)
	{
		MsgClient client=MsgClientManager.getInstanse()==null ? null : MsgClientManager.getInstanse().getMsgClient();
		if(client instanceof MsgClientClass)
			((MsgClientClass)client).sendMsg(buffer);
	}

	/**
	 * Reads to end of stream and closes the stream, even though the caller passed it in.
	 */
	public static byte[] readFromInput(InputStream inStream) throws Exception
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while( (len=inStream.read(buffer))!=-1)
        {
            outStream.write(buffer,0,len);
        } 
        inStream.close();
        return outStream.toByteArray();
    }
    /**
     * 把url中的非字母及其他组合为 + ，以便作为别名 把文件存入手机缓存
     */
    public static String replaceUrlWithPlus(String url)
    {
        if(url!=null)
            return url.replaceAll("http://(.)*?/", "").replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
        return null;
    } 
    
    /**
     * 通过url 得到输入流 缓存到手机
     * @param path 图片的url
     */
    public static boolean getImage(String path) throws Exception
    {
        URL url=new URL(path);
        HttpURLConnection conn=(HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5*1000);
        InputStream inStream=conn.getInputStream();
        if(inStream==null)
            return false;
        
        return setUrlCache(inStream, path);
    }
    
    /**
     * 将一张图片写入cache文件夹
     * @param inStream 图片的输入流
     * @param url 图片的url
     */
    public static boolean setUrlCache(InputStream inStream,String url)
    {
        boolean flag=false;
        if(ApplicationEx.getInstance().getCacheDir()==null)
            return false;
        
        File file=new File(ApplicationEx.getInstance().getCacheDir()+File.separator+replaceUrlWithPlus(url));
        
        try {
            FileUtil.write(inStream, file);
            flag=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    /**
     * Returns null on any failure, and also when the data cannot be decoded as an image.
     */
    public static Bitmap getHttpBitmap(String data) {
		Bitmap b = null;
		try {
			URL url = new URL(data);
			Log.i("TAG","*********url**" + data);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			InputStream iputStream = conn.getInputStream();
			Log.i("TAG","*********inputstream**" + iputStream);
			b = BitmapFactory.decodeStream(iputStream);
			Log.i("TAG","*********bitmap****"+ b);
			iputStream.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}         
		return b; 
	}
        	
	
	static ResponseDevConnectStatus parseDevConnectStatus(ByteArray data)
	{
		ResponseDevConnectStatus r=new ResponseDevConnectStatus();
		r.status=data.getShort();
		r.ssid=data.getInt();		
		return r;
	}
	/**
	 * Field order differs from parseDevConnectStatus: here a 4-byte id comes first and a 1-byte
	 * status follows.
	 */
	static ResponseDevConnectStatus parsePushDevStatus(ByteArray data)
	{
		ResponseDevConnectStatus r=new ResponseDevConnectStatus();
		r.ssid=data.getInt();
		r.status=data.getByte();		
		return r;
	}
	static ResponseGetGetVideoPath parseGetVideoPath(ByteArray data)
	{
		ResponseGetGetVideoPath r=new ResponseGetGetVideoPath();
		r.code=data.getShort();
		int len=data.getByte();
		r.path=data.getString(len);
		return r;
	}
	static ResponseGetRelateType parseGetRelateType(ByteArray data)
	{
		ResponseGetRelateType r=new ResponseGetRelateType();
		r.code=data.getShort();
		r.Type=data.getShort();
		return r;
	}
	/**
	 * Does nothing when no handler is set. what carries the message type; arg1 carries the device
	 * or receiver id.
	 */
	public static void sendMsg(int id,int what,Object payload)
	{
		if(mHandler!=null)
		{
			Message msg=mHandler.obtainMessage(id);
			msg.what=what;
			msg.arg1=id;
			msg.obj=payload;
			mHandler.sendMessage(msg);
		}
	}
	// The peer's id, which the handlers call iRecverID, is the header's sender field at offset 4.
	static int getiRecverID(byte[] buffer)	
	{
		return ByteTools.toInt(buffer, 0x04);
	}
	
	/**
	 * Fills a fresh 1024-byte buffer until it is full, the stream reports no more data, or a read
	 * fails. A read failure is handled like end of stream. A frame longer than 1024 bytes can
	 * never be returned whole.
	 */
	public static byte[] recv(InputStream mRead)
	{
		if(mRead!=null)
		{
			int size=0;
			byte[] mBuffer=new byte[1024];
			int byteCount=0;
			while(byteCount<mBuffer.length)
			{
				try
				{
					size=mRead.read(mBuffer,byteCount,mBuffer.length-byteCount);
					if(size>0)
					{
						byteCount+=size;
						continue;
					}
				}
				catch(IOException e)
				{
				}
				break;
			}
			// These checks use the total collected in byteCount: the frame may come in several
			// reads, and the last read may be the end of stream.
			if(byteCount<HEAD_LENGTH)
				return null;
			int length=getDataLength(mBuffer);
			if(byteCount!=length+HEAD_LENGTH)
				mBuffer=null;
			return mBuffer;
		}
		return null;
	}
	/**
	 * Unlike isValid, this needs an exact length match. The result is the first payload byte after
	 * the 2-byte command id, or -1 when the frame is short or its length is wrong.
	 */
	static int parseWatchLinkResponse(byte[] buffer)
	{
		int bufferLen=buffer.length;
		int ret=-1;
		if(bufferLen>=HEAD_LENGTH)
		{
			short length=getDataLength(buffer);
			if(bufferLen==length+HEAD_LENGTH)
			{
				ret=buffer[HEAD_LENGTH+2];
			}
		}
		return ret;		
	}
		
	/**
	 * Reads the payload length from header offset 18, as written by getPrefixHead.
	 */
	static short getDataLength(byte[] buffer)
	{
		return ByteTools.toShort(buffer,0x12);
	}
	/**
	 * Post-increment on a short: the first header gets 0, and after 32767 the counter wraps to
	 * -32768.
	 */
	private static short getSeq()
	{
		return mSeq++;
	}
	/**
	 * Builds the fixed 20-byte frame header that every packet starts with. Layout: "STP" (3
	 * bytes), the byte 0x8, sender id (4 bytes, offset 4), receiver id (4 bytes, offset 8), four
	 * zero bytes (offset 12), sequence number (2 bytes, offset 16), payload length (2 bytes,
	 * offset 18). The readers getSSPID (offset 4), getDataLength (offset 0x12) and getID (offset
	 * 0x14) depend on these positions, so they must move together with this layout.
	 */
	private static byte[] getPrefixHead(int sendid,int recverid,int length)
	{
		byte[] heads=new byte[HEAD_LENGTH];
		int byteLen = 0;
		byte[] head="STP".getBytes();
		for(int i=0;i<head.length;i++)
			heads[byteLen++]=head[i];
		heads[byteLen++]=0x8;
		ByteTools.toByteArray(heads,byteLen,sendid,4);
		byteLen+=4;
		ByteTools.toByteArray(heads,byteLen,recverid,4);
		byteLen+=4;
		ByteTools.toByteArray(heads,byteLen,0,4);
		byteLen+=4;
		// Each header takes a new sequence number from one shared counter. Two headers that are
		// built but never sent still use up numbers.
		ByteTools.toByteArray(heads,byteLen,getSeq(),2);
		byteLen+=2;
		// The length covers everything after the header, including the 2-byte command id. A bare
		// request such as getDevList passes 2, so its whole frame is 22 bytes.
		ByteTools.toByteArray(heads,byteLen,length,2);
		byteLen+=2;
		return heads;
	}
	/**
	 * Builds "MSG", a 2-byte length, then the text bytes, in a 1024-byte buffer. The length is the
	 * byte count of the text; len is the number of buffer bytes used.
	 */
	private static MSG getBytesMsg(String text)
	{
		byte[] len=ByteTools.toByteArray(text.getBytes().length, 2);
		byte[] buffer=new byte[1024];
		int byteLen = 0;
		byte[] msg="MSG".getBytes();
		for(int i=0;i<msg.length;i++)
			buffer[byteLen++]=msg[i];
		for(int i=0;i<len.length;i++)
			buffer[byteLen++]=len[i];
		msg=text.getBytes();
		for(int i=0;i<msg.length;i++)
			buffer[byteLen++]=msg[i];
		MSG lmsg=new MSG();
		lmsg.msg=buffer;
		lmsg.len=byteLen;
		return lmsg;
		
	}

	/**
	 * Reads the sender id from header offset 4. Device replies carry the device's own id here.
	 */
	private static int getSSPID(byte[] data)
	{
		return ByteTools.toInt(data, 0x04);
	}
	public static ResponseFindTransit parseFindTransitResponse(byte[] buffer,int bufferLen)
	{
		ResponseFindTransit r=new ResponseFindTransit();
		ByteArray data=new ByteArray(buffer,HEAD_LENGTH);
		r.id=data.getShort();
		r.code=data.getShort();
		r.DevType=data.getByte();
		byte len=data.getByte();
		r.host=data.getString(len);
		return r;
	}
	public static ResponseFindDev parseFindDevResponse(byte[] buffer,int bufferLen)
			{
		ResponseFindDev r=new ResponseFindDev();
		r.SSTPID=getSSPID(buffer);
		ByteArray data=new ByteArray(buffer,HEAD_LENGTH);
		r.id=data.getShort();
		r.code=data.getShort();
		r.DevType=data.getByte();
		r.SwVer=data.getShort();
		r.HwVer=data.getShort();
		byte [] mac= new byte[6];
		// Skips the 6-byte hardware address; it is not kept in the response.
		data.setOffset(data.offset+mac.length);
		byte len=data.getByte();
		r.SN=data.getString(len);
		len=data.getByte();
		r.host=data.getString(len);
		return r;
	}
	/**
	 * Sends a single broadcast datagram to port 8285 from a background thread. There is no retry
	 * and no reply handling.
	 */
	static void setScene(short scene)
	{
		new Thread()
		{
			@Override
			public void run() {
				try {
					InetAddress group = InetAddress.getByName(Constant.MULTICAST_IP);
					MulticastSocket mss = new MulticastSocket(Constant.MULTICAST_PORT);
					byte[] array=MsgTools.getSetScene(scene);
					DatagramPacket pack=new DatagramPacket(array,array.length,group,Constant.MULTICAST_PORT);
					mss.send(pack);		
					mss.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			
		}.start();
	}
	public static byte[] getSetScene(short scene)
	{
		// 4 = command (2) + scene (2). Sender and receiver are both 0 because the frame is
		// broadcast, not addressed.
		int dataLength=4;
		byte[] head=getPrefixHead(0,0,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(Push_SetScene);
		packet.append(scene);
		return packet.mByteArray;
	}
	/**
	 * Accepts a buffer that holds at least the header plus the declared payload. Trailing bytes
	 * are allowed: with a declared length of 6, any bufferLen of 26 or more passes. Anything
	 * shorter than 20 bytes is rejected before the length field is read.
	 */
	public static boolean isValid(byte[] data,int bufferLen)
	{
		if(bufferLen>=HEAD_LENGTH)
		{			
			int length=getDataLength(data);
			return bufferLen>=length+HEAD_LENGTH;			
		}
		else
			return false;
	}
	/**
	 * Maps PM2.5 to AQI with a linear formula for each band. The comparisons are strict, so a
	 * value on a band edge (0, 35, 36, 75, ...) or above 500 matches no row and returns 0.
	 */
	private int getAQi(int pm25)
	{
		if(pm25<0)
			return 0;
		int [][] range={
				{0,35,0,50},
				{36,75,51,100},
				{76,115,101,150},
				{116,150,151,200},
				{151,250,201,300},
				{251,350,301,400},
				{351,500,401,500}
		};
		for(int r=0;r<7;r++)
		{
			if(pm25>range[r][0]&&pm25<range[r][1])
			{
				// The slope is integer division and is truncated. Row 0 gives 50/35 = 1, so pm25
				// 20 maps to 20. Row 1 gives 49/39 = 1, so pm25 50 maps to (50-36)*1+51 = 65.
				int slope=(range[r][3]-range[r][2])/(range[r][1]-range[r][0]); 
				return (pm25-range[r][0])*slope+range[r][2];
			}
		}
		return 0;
	}
	private String getAqiDescribe(int pm25)
	{
		int aqi=getAQi(pm25);
		String[] describe={"良好","中等","对敏感人群不健康","不健康","非常不健康","有毒害"};
		int[][] range={{0,50},{51,100},{101,150},{151,200},{201,300},{301,500}};
		if(aqi<0)
			return describe[0];
		// Strict comparisons again: an AQI of exactly 0, 50, 51 and so on matches no row and falls
		// through to the last description. That includes the 0 that getAQi returns for out-of-band
		// input.
		for(int r=0;r<range.length;r++)
		{
			if(aqi>range[r][0]&&aqi<range[r][1])
			{
				return describe[r];
			}
		}
		return describe[5];
	}
	public static void setServiceHandler(Handler handler)
	{
		mServiceHandler=handler;
		
	}
	public static Handler getServiceHandler()
	{
		return mServiceHandler;
		
	}
	public static void setSearchHandler(Handler handler)
	{
		mSearchHandler=handler;
		
	}
	public static Handler getSearchHandler()
	{
		return mSearchHandler;
		
	}
	public static void setHandler(Handler handler)
	{
		mHandler=handler;
		
	}
	public static Handler getHandler()
	{
		return mHandler;
		
	}

	public static ResponsePM parsePM(byte[] buffer,int bufferLen)
	{
		ResponsePM r=new ResponsePM();
		ByteArray data=new ByteArray(buffer,HEAD_LENGTH);
		r.id=data.getShort();
		r.pm25=data.getShort();
		r.pm253=data.getShort();//pm253
		r.aqi=data.getShort();//aqi
		r.aqi3=data.getShort();//aqi3
		r.tv2=data.getByte();//tv2
		r.tv=data.getByte();//tv
		r.rh2=data.getByte();//rh2
		r.rh=data.getByte();//rh
		r.hcho=data.getShort();//hcho
		return r;
	}

	/**
	 * Types outside the table, including negative ones, fall back to "Device".
	 */
	public static String getDevName(short type)
	{
		if(type>=0&&type<ApplicationEx.mDevTypeDecripe.length)
		{
			return ApplicationEx.mDevTypeDecripe[type];
		}
		return "Device";
	}
	/**
	 * Name priority: the name in info, then the device's existing name, then the name for its
	 * type. A device counts as connected for any nonzero status.
	 */
	public static void setDevice(DevInfo info,Device dev)
	{
		dev.client=MsgClientManager.getInstanse().getMsgClient();
		dev.sn=info.sn;
		dev.type=info.type;
		dev.pwr_status=info.pwr_status;
		if(info.name!=null&&info.name.length()>0)
			dev.name=info.name;
		else if(dev.name==null)
			dev.name=getDevName(info.type);
		dev.group_id=info.group_id;
		dev.sspid=info.sstip_id;
		dev.isConnected=info.status!=0;
	}
	/**
	 * Posts the bitmap to the service handler with what 0. The bitmap is null when the download
	 * failed.
	 */
	public static void shwImage(final String url)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Bitmap b=MsgTools.getHttpBitmap(url);
					Handler handle=MsgTools.getServiceHandler();
					Message msg=handle.obtainMessage(Constant.SHOW_IMAGE);
					msg.obj=b;
					handle.sendMessage(msg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		.start();
	}


	public static byte[] register(int sender,byte type,String usertoken,String name)
	{
		byte[] nameByte=name.getBytes();
		byte[] usertokenByte=usertoken.getBytes();
		// Same layout and length rule as sendRegister. This version only builds the frame; the
		// caller sends it.
		int dataLength=nameByte.length+4+1+usertoken.length();
		byte[] head=getPrefixHead(sender,7777,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_MgrRegister);
		packet.append(type);
		packet.append((byte)nameByte.length);
		packet.append(nameByte);
		packet.append((byte)usertokenByte.length);
		packet.append(usertokenByte);
        return packet.mByteArray;
	}
	public static byte[] register2(int tmp)
	{
		// The fixed part is 15 bytes; the 3 and 4 are the lengths of the two string literals
		// appended at the end.
		int dataLength=15+"STB".length()+"name".length();
		byte[] head=getPrefixHead(tmp,7777,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_DevRegister);
		// The wire value is the enum ordinal, so the type byte depends on the constant order in
		// sstip_dev_type_em.
		packet.append((byte) sstip_dev_type_em.SSTIP_DEV_TYPE_STB.ordinal());
		packet.append((short) 0);
		packet.append((short) 0);
		// Six zero bytes fill the same 6-byte slot that parseFindDevResponse skips.
		byte[] buff = new byte[6];
		packet.append(buff);
		packet.append("STB");
		packet.append("name");
		return packet.mByteArray;
	}
	public static void Deregister(int sendid)
	{
		// 6 = command (2) + manager id (4).
		int dataLength=6;
		byte[] head=getPrefixHead(sendid,7777,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_MgrDeregister);
		packet.append(sendid);
		send(packet.mByteArray);
	}
	/**
	 * Each parser here reads from data starting at the first field after the command id. The
	 * header ids arrive separately as iRecverID and seq.
	 */
	public static void handleRecvMsg(short id,int iRecverID,short seq,ByteArray data,ChannelHandlerContext ctx)
	{
		switch(id)
		{
			case RESP_MgrRegister:
			{
				Log.d(TAG,"RESP_MgrRegister ");
				ResponseRegister res=parseRegisterResponse(data);
				res.iRecverID=iRecverID;
				res.seq=seq;
				res.id=id;
				// On success the server-assigned id is stored before login, and the login request
				// uses it.
				if(res.code==0)
				{
					MsgClientManager.getInstanse().setSSID(res.sstip_id);
					MsgClientManager.getInstanse().getMsgClient().login();
					ApplicationEx.hasRegister=true;
				}
				else
				{
					if(MsgClientManager.getInstanse().getMsgClient().getMsgClientType()==Constant.PRIVATE_SERVER)
						MsgClientManager.getInstanse().getMsgClient().getOnlineDevList();
					ApplicationEx.hasLogin=false;
				}
				break;
			}
			case RESP_MgrLogin:
			{
				Log.d(TAG,"RESP_MgrLogin ");
				int code=data.getShort();
				if(code==0)
				{						
					if(MsgClientManager.getInstanse().getMsgClient().getMsgClientType()==Constant.PRIVATE_SERVER)
					{
						MsgClientManager.getInstanse().getMsgClient().getOnlineDevList();
					}
					MsgClientManager.getInstanse().getMsgClient().getDevList();					
				}
				else
				{
					if(MsgClientManager.getInstanse().getMsgClient().getMsgClientType()==Constant.PRIVATE_SERVER)
					{
						MsgClientManager.getInstanse().getMsgClient().getOnlineDevList();
					}
					ApplicationEx.hasLogin=false;
				}
				break;
			}
			case RESP_GetDevList:
			{
				Log.d(TAG,"RESP_GetDevList ");
				// Devices are matched by serial number. Known ones are updated in place. New ones
				// are added to the manager and saved only if no stored row has that serial. An
				// attribute request goes out for every listed device.
				DhDB db=IocContainer.getShare().get(DhDB.class);
				ResponseGetDevList res=parseGetDevListResponse(data);
				if(res.code==0)
				{
					res.iRecverID=iRecverID;
					res.seq=seq;
					res.id=id;
					for(int i=0;i<res.dev_total;i++)
					{
						DevInfo info= res.list.get(i);
						Device dev=DeviceManager.getInstanse().findDevBySN(info.sn);
						if(dev!=null)
						{
							MsgTools.setDevice(info, dev);
							db.update(dev);
							if(dev.hasUpdate==1)
							{
								dev.hasUpdate=0;
								db.update(dev);
							}
						}
						else
						{
							Device newDev= new Device();
							MsgTools.setDevice(info, newDev);
							DeviceManager.getInstanse().add(newDev);
							List<Device> list=db.queryList(Device.class,":sn = ?",newDev.sn);
							if(list.size()==0)
							{
								db.save(newDev);	
							}
						}
						MsgClientManager.getInstanse().getMsgClient().getDevAttr(res.list.get(i).sstip_id);
					}

					MsgTools.sendMsg(iRecverID, id, res);
				}
				break;
			}
			case RESP_GetDevAttr:
			{
				Log.d(TAG,"RESP_GetDevAttr ");
				ResponseGetDevAttr res=parseGetDevAttrResponse(data);
				Device dev=DeviceManager.getInstanse().findDevBySN(res.sn);
				if(dev!=null)
				{
					dev.soft_version = res.soft_version;
					dev.mac = res.mac;
					if(dev.isConnected)
					{
						MsgClientManager.getInstanse().getMsgClient().getPwrProperty(dev.sspid);
						MsgClientManager.getInstanse().getMsgClient().getRptStatus(dev.sspid);
						MsgClientManager.getInstanse().getMsgClient().getRptSSID(dev.sspid);
					}
				}
				break;
			}
			case RESP_AddDev:
			{
				Log.d(TAG,"RESP_AddDev");
				MsgClientManager.getInstanse().getMsgClient().getDevList();
				break;
			}
			case RESP_ModifyDev:
			{
				byte code=data.getByte();
				Log.d(TAG,"RESP_ModifyDev " + code);
				if(code==0)
				{
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_device_manager_status", "RESP_ModifyDev");
				}
				break;
			}
			case CMD_PushDevStatus:
			{
				Log.d(TAG,"CMD_PushDevStatus ");
				ResponseDevConnectStatus res=parsePushDevStatus(data);
				res.iRecverID=iRecverID;
				res.seq=seq;
				res.id=id;
				MsgTools.sendMsg(res.ssid, id, res);
				break;
			}
			case Push_CheckUpgResult:
			{
				byte CheckUpgResult=data.getByte();
				data.getByte();
				// The device is looked up by the sender id from the header. The second byte is
				// read and ignored.
				Device dev=DeviceManager.getInstanse().findDevBySSIP(iRecverID);
				if(dev!=null)
				{
					if(CheckUpgResult==1)
						dev.needUpdate=true;
					else
						dev.needUpdate=false;
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_device_manager_status", "UPG:"+CheckUpgResult);
				}
				break;
			}
			case RESP_GetOnlineDevList:
			{
				ResponseGetDevList res=parseGetOnlineDevListResponse(data);
				// When logged in, unknown online devices are added to the account. Otherwise each
				// device's properties, relay status and relay name are requested, and only the
				// device count is passed on.
				if(ApplicationEx.hasLogin)
				{
					DhDB db=IocContainer.getShare().get(DhDB.class);
					for(int i=0;i<res.dev_total;i++)
					{
						DevInfo info= res.list.get(i);
						Device dev=DeviceManager.getInstanse().findDevBySN(info.sn);
						if(dev!=null)
						{
							MsgTools.setDevice(info, dev);
							db.update(dev);
							if(dev.hasUpdate==1)
							{
								dev.hasUpdate=0;
								db.update(dev);
							}
							MsgClientManager.getInstanse().getMsgClient().getPwrProperty(res.list.get(i).sstip_id);
						}
						else
						{
							MsgClientManager.getInstanse().getMsgClient().addDev(res.list.get(i).sstip_id,(byte)0);
						}
					}
				}
				else
				{
					for(int i=0;i<res.list.size();i++)
					{
						MsgClientManager.getInstanse().getMsgClient().getPwrProperty(res.list.get(i).sstip_id);
						MsgClientManager.getInstanse().getMsgClient().getRptStatus(res.list.get(i).sstip_id);
						MsgClientManager.getInstanse().getMsgClient().getRptSSID(res.list.get(i).sstip_id);
					}	
					sendMsg(iRecverID, id, res.list.size());
				}
				Log.d(TAG,"RESP_GetOnlineDevList"+res.list.size());
				break;
			}
			case RESP_RegisterTmp:
			{
				int code=data.getShort();
				if(code==0)
				{								
					int SSIPTMP=data.getInt();
					MsgClientManager.getInstanse().setSSID(SSIPTMP);
					// The temporary id is stored first because both follow-up requests send with
					// it.
					if(ApplicationEx.hasLogin)
						MsgClientManager.getInstanse().getMsgClient().register(SSIPTMP);
					else
						MsgClientManager.getInstanse().getMsgClient().getOnlineDevList();
					Log.d(TAG,"RESP_RegisterTmp ");
					ApplicationEx.hasRegister=false;	
				}
				break;
			}
			case RESP_GetSchedList:
			{
				ResponseGetSchedList res=parseGetSchedListResponse(data);
				Device dev=DeviceManager.getInstanse().findDevBySSIP(iRecverID);
				if(dev!=null)
				{
					dev.jobList.clear();
					dev.jobList.addAll(res.list);
					dev.usbJobList.clear();
					dev.usbJobList.addAll(res.usbList);
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_job", "getSchedList");
				}
				break;
			}
			case RESP_AddSched:
			{
				byte code=data.getByte();
				Log.d(TAG,"RESP_SetRptStatus " + code);
				if(code==0)
				{
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_add_sched", "RESP_AddSched");
				}
				break;
			}
			case PUSH_PwrStatus:
			{
				ResponsePushPwrStatus res=parsePushPwrStatus(data);
				res.iRecverID=iRecverID;
				res.seq=seq;
				res.id=id;
				Log.d(TAG,"PUSH_PwrStatus "+(int)res.type + ":" + res.state);
				MsgTools.sendMsg(iRecverID, id, res);
				break;
			}
			case RESP_GetPwrProperty:
			{
				DhDB db=IocContainer.getShare().get(DhDB.class);
				ResponseGetPwrProperty res=parseGetPwrProperty(data);
				res.iRecverID=iRecverID;
				res.seq=seq;
				res.id=id;
				// The device id comes from the header sender. A serial not seen before creates a
				// device flagged needAdd; it is saved once per serial and added to the account
				// only when logged in.
				Device dev=DeviceManager.getInstanse().findDevBySN(res.sn);
				if(dev!=null)
				{
					dev.isConnected=true;
					dev.sspid=res.iRecverID;
					dev.client=MsgClientManager.getInstanse().getMsgClient();
					dev.pwr_status=res.pwr_status;
					dev.usb_pwr_status=res.usb_pwr_status;
					dev.type=res.type;
					dev.ip=res.host;
					if(dev.name==null)
						dev.name=MsgTools.getDevName(res.type);
				}			
				else
				{
					dev= new Device();
					dev.client=MsgClientManager.getInstanse().getMsgClient();
					dev.ip=res.host;
					dev.sn=res.sn;
					dev.tmpName="Device";
					dev.sspid=res.iRecverID;
					dev.isConnected=true;
					dev.pwr_status=res.pwr_status;
					dev.usb_pwr_status=res.usb_pwr_status;
					dev.type=res.type;
					if(dev.name==null)
						dev.name=MsgTools.getDevName(res.type);
					dev.needAdd=true;
					DeviceManager.getInstanse().add(dev);
					List<Device> list=db.queryList(Device.class,":sn = ?",dev.sn);
					if(list==null||list.size()==0)
					{
						db.save(dev);
					}	
					if(ApplicationEx.hasLogin)
						dev.client.addDev(dev.sspid,(byte)0);
				}	
				Log.d(TAG,"RESP_GetPwrProperty "+dev.name);
				sendMsg(iRecverID, id, res);
				break;
			}
			case RESP_GetRptStatus:
			{
				Log.d(TAG,"RESP_GetRptStatus ");
				// Skips the 2-byte result code.
				data.getShort();
				byte rtp=data.getByte();
				Device dev=DeviceManager.getInstanse().findDevBySSIP(iRecverID);
				if(dev!=null)
				{
					if(rtp==1)
						dev.relay=true;
					else
						dev.relay=false;
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_device_manager_status", "RPT:"+rtp);
				}
				break;
			}
			case RESP_SetRptStatus:
			{
				byte code=data.getByte();
				Log.d(TAG,"RESP_SetRptStatus " + code);
				if(code==0)
				{
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_device_manager_status", "RESP_SetRptStatus");
				}
				break;
			}
			case RESP_SetRptSSID:
			{
				byte code=data.getByte();
				Log.d(TAG,"RESP_SetRptSSID " + code);
				if(code==0)
				{
					EventBus eventBus=IocContainer.getShare().get(EventBus.class);
					eventBus.fireEvent("event_device_manager_status", "RESP_SetRptSSID");
				}
				break;
			}
			case RESP_GetRptSSID:
			{
				Log.d(TAG,"RESP_GetRptSSID ");
				data.getShort();
				byte len=data.getByte();
				String rtp_name=data.getString(len);
				Device dev=DeviceManager.getInstanse().findDevBySSIP(iRecverID);
				if(dev!=null)
				{
					dev.rtp_name=rtp_name;
				}
				break;
			}
			case CMD_PostBellOn:
			{
				ResponseBellOn res=parseBellOn(data);
				res.iRecverID=iRecverID;
				res.seq=seq;
				res.id=id;
				// The confirmation goes back on the same channel, addressed to the sender of the
				// push. It is sent before the image download starts on a background thread.
				ctx.writeAndFlush(MsgTools.packegBellOnConfirm(MsgClientManager.getInstanse().getSSID(), res.iRecverID , (short)0));
				MsgTools.shwImage(res.imgPath);
				break;
			}
			default:
				break;
		}

	}
	static  ResponseBellOn parseBellOn(ByteArray data)
	{
		ResponseBellOn r=new ResponseBellOn();
		int len=data.getByte();
		r.imgPath=data.getString(len);
		len=data.getByte();
		r.videoPath=data.getString(len);
		return r;
	}
	public static byte[] packegBellOnConfirm(int sendid,int iRecverID,short code)
	{
		int dataLength=4;
		byte[] head=getPrefixHead(sendid,iRecverID,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(Resp_BellOnConfirm);
		packet.append(code);
		return packet.mByteArray;
	}
	public static byte[] registerTmp(byte type)
	{
		int dataLength=3;
		byte[] head=getPrefixHead(0,6666,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_RegisterTmp);
		packet.append(type);
		return packet.mByteArray;
	}
	public static byte[] login(int sender,byte type,String usertoken)
	{
		byte[] token=usertoken.getBytes();
		// Command (2) + type (1) + token length (1) + token bytes.
		int dataLength=4+token.length;
		byte[] head=getPrefixHead(sender,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_MgrLogin);
		packet.append(type);
		packet.append((byte)token.length);
		packet.append(token);
		return packet.mByteArray;		
	}
	/**
	 * sstip_id is present only on success. On failure it is not read and stays at its default.
	 */
	public static  ResponseRegister parseRegisterResponse(ByteArray data)
	{
		ResponseRegister r=new ResponseRegister();
		r.code=data.getShort();
		if(r.code==0)
		{
			r.sstip_id=data.getInt();
		}
		return r;
	}
	public static  byte[] devLogin(int sender)
	{
		int dataLength=2;
		byte[] head=getPrefixHead(sender,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_DevLogin);
		return packet.mByteArray;
	}
	public static  byte[] getOnlineDevList(int sendid)
	{
		int dataLength=2;
		byte[] head=getPrefixHead(sendid,6666,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetOnlineDevList);
		return packet.mByteArray;
	}
	/**
	 * Online-list entries carry only a 4-byte id each. The other DevInfo fields stay at their
	 * defaults.
	 */
	static  ResponseGetDevList parseGetOnlineDevListResponse(ByteArray data)
	{
			ResponseGetDevList r=new ResponseGetDevList();
			r.code=data.getShort();
			r.dev_total=data.getByte();
			r.list=new ArrayList<DevInfo>();
			for(int i=0;i<r.dev_total;i++)
			{
				DevInfo info=new DevInfo();
				info.sstip_id=data.getInt();
				r.list.add(info);
			}
			return r;
	}
	public static  byte[] getDevList(int sendid)
	{
		int dataLength=2;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetDevList);
		return packet.mByteArray;
	}

	void unInit()
	{
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getDevGroupList(int sendid)
	{
		byte[] cmd=ByteTools.toByteArray(CMD_GetDevGroupList, 2);
		byte[] head=getPrefixHead(sendid,8888,cmd.length);
		byte[] buffer=new byte[cmd.length+head.length];
		int byteLen = 0;
		for(int i=0;i<head.length;i++)
			buffer[byteLen++]=head[i];
		for(int i=0;i<cmd.length;i++)
			buffer[byteLen++]=cmd[i];
		send(buffer);
	}
	static  ResponseGetDevGroupList parseGetDevGroupListResponse(ByteArray data)
	{
		ResponseGetDevGroupList r=new ResponseGetDevGroupList();
		r.code=data.getShort();
		r.group_total=data.getByte();
		r.list=new ArrayList<DeviceGroup>();
		for(int i=0;i<r.group_total;i++)
		{
			DeviceGroup dg=new DeviceGroup();
			dg.id=data.getByte();
			int len=data.getByte();
			dg.name=data.getString(len);
			r.list.add(dg);
		}
		return r;
	}
	static  ResponseGetDevList parseGetDevListResponse(ByteArray data)
	{
		ResponseGetDevList r=new ResponseGetDevList();
		r.code=data.getShort();
		r.dev_total=data.getByte();
		r.list=new ArrayList<DevInfo>();
		for(int i=0;i<r.dev_total;i++)
		{
			DevInfo info=new DevInfo();
			info.sstip_id=data.getInt();
			info.type=data.getShort();
			// pwr_status is true only when the byte equals the PWRON ordinal (1). Any other value
			// means off.
			info.pwr_status=data.getByte()==sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal();
			info.group_id=data.getByte();
			info.status=data.getByte();
			int len=data.getByte();
			info.name=data.getString(len);
			len=data.getByte();
			info.sn=data.getString(len);
			r.list.add(info);
		}
		return r;
	}
	public static  ResponseGetSchedList parseGetSchedListResponse(ByteArray data)
	{
		ResponseGetSchedList r=new ResponseGetSchedList();
		r.code=data.getShort();
		int total=data.getByte();
		r.list=new ArrayList<Job>();
		r.usbList=new ArrayList<Job>();
		ArrayList<SchedInfo> schedList=new ArrayList<SchedInfo>();
		for(int i=0;i<total;i++)
		{
			SchedInfo sched=new SchedInfo();
			sched.seq=data.getByte();
			sched.enable=data.getByte();
			sched.PwrType=data.getByte();
			sched.repeatMode=data.getByte();
			sched.operation=data.getByte();
			sched.date=data.getInt();
			sched.openTime=data.getInt();
			sched.closeTime=data.getInt();
			sched.week=data.getByte();
			sched.monthMask=data.getInt();
			schedList.add(sched);
		}
		for(SchedInfo sched:schedList)
		{
			Job job=new Job();
			job.enable=sched.enable!=0;
			job.seq=sched.seq;
			job.PwrType=sched.PwrType;
			job.repeatMode=sched.repeatMode;
			job.week=sched.week;
			// date arrives as epoch seconds plus 28800 (as AddTaskActivity writes it): the offset
			// is taken off in seconds, then it is turned into milliseconds.
			job.date= new SimpleDateFormat("yyyy-MM-dd").format(new Date((sched.date-28800)*1000L));
			// A negative time (AddTaskActivity sends -1) means no automatic switching in that
			// direction; 0 is 00:00.
			if(sched.openTime>=0)
			{
				job.autoOpen=true;
				job.openTime=Utils.long2hour(sched.openTime);
			}
			if(sched.closeTime>=0)
			{
				job.autoClose=true;
				job.closeTime=Utils.long2hour(sched.closeTime);
			}
			// AC schedules go into list; every other outlet type goes into usbList.
			if(sched.PwrType==sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal())
			{
				r.list.add(job);
			}
			else
			{
				r.usbList.add(job);
			}
		}
		return r;
	}
	public static  byte[] addSched(int sendid,int mRecverId,SchedInfo iSched)
	{
		// 24 = command (2) + seq, enable, PwrType, repeatMode, operation (5 single bytes) + date,
		// openTime, closeTime (3 ints, 12 bytes) + week (1) + monthMask (4). The field order must
		// match parseGetSchedListResponse.
		int dataLength=24;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(ADD_AddSched);
		packet.append(iSched.seq);
		packet.append(iSched.enable);
		packet.append(iSched.PwrType);
		packet.append(iSched.repeatMode);
		packet.append(iSched.operation);
		packet.append(iSched.date);
		packet.append(iSched.openTime);
		packet.append(iSched.closeTime);
		packet.append(iSched.week);
		packet.append(iSched.monthMask);
		return packet.mByteArray;
	}
	public static  byte[] delSched(int sendid,int mRecverId,byte seq)
	{
		int dataLength=3;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_DelSched);
		packet.append(seq);
		return packet.mByteArray;
	}
	public static  byte[] enableSched(int sendid,int mRecverId,byte seq, boolean enable)
	{
		int dataLength=4;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SchedEnable);
		packet.append(seq);
		byte on=(byte) (enable?1:0);
		packet.append(on);
		return packet.mByteArray;
	}
	public static  byte[] getSchedList(int sendid,int mRecverId)
	{
		int dataLength=2;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetSchedList);
		return packet.mByteArray;
	}
	public static  byte[] delDev(int sendid,int iDeliRecverID)
	{
		int dataLength=6;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_DelDev);
		packet.append(iDeliRecverID);
		return packet.mByteArray;
	}
	public static  byte[] delDevGroup(int sendid,byte iGroupId)
	{
		int dataLength=3;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_DelDevGroup);
		packet.append(iGroupId);
		return packet.mByteArray;
	}
	public static byte[] setRtpName(int sendid,int recverid,String iName)
	{
		byte[] name = iName.getBytes();
		byte nameLength=(byte)name.length;
		// Command (2) + name length byte (1) + name bytes.
		int dataLength=3+name.length;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetRptSSID);
		packet.append(nameLength);
		packet.append(name);
		return packet.mByteArray;
	}
	public static byte[] modifyDev(int sendid,int recverid,byte iGroupID,String iName,short type)
	{
		byte[] name = iName.getBytes();
		byte nameLength=(byte) name.length;
		// 10 = command (2) + device id (4) + group (1) + type (2) + name length (1), followed by
		// the name bytes.
		int dataLength=10+name.length;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_ModifyDev);
		packet.append(recverid);
		packet.append(iGroupID);
		packet.append(type);
		packet.append(nameLength);
		packet.append(name);
		return packet.mByteArray;
	}
	public static byte[] modifyDevGroup(int sendid,byte iGroupId,String iName)
	{
		byte[] name = iName.getBytes();
		byte nameLength=(byte) name.length;
		// Command (2) + group id (1) + name length (1) + name bytes.
		int dataLength=4+name.length;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_ModifyDevGroup);
		packet.append(iGroupId);
		packet.append(nameLength);
		packet.append(name);
		return packet.mByteArray;
	}
	public static  byte[] addDev(int sendid,int id,byte iGroupID)
	{
		// 7 = command (2) + device id (4) + group id (1).
		int dataLength=7;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_AddDev);
		packet.append(id);
		packet.append(iGroupID);
		return packet.mByteArray;
	}
	public static  void addDevGroup(int sendid,byte iGroupID,String iName)
	{
		byte[] name = iName.getBytes();
		byte nameLength=(byte) name.length;
		int dataLength=4+name.length;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_AddDevGroup);
		packet.append(iGroupID);
		packet.append(nameLength);
		packet.append(name);
		send(packet.mByteArray);
	}
	static  ResponseGetDevAttr parseGetDevAttrResponse(ByteArray data)
	{

		ResponseGetDevAttr r=new ResponseGetDevAttr();
		r.code=data.getShort();
		r.sstip_id=data.getInt();
		r.type=data.getByte();
		r.status=data.getByte();
		r.soft_version=data.getShort();
		r.hardware_version=data.getShort();
		// Formats each of the 6 values as two uppercase hex digits joined by colons. For example,
		// 0x0A and 0x1B become "0A:1B".
		int[] mac=data.geByteArray(6);
		StringBuilder sb=new StringBuilder();
		for(int  i=0;i<mac.length;i++)
		{
			String s= Integer.toHexString(mac[i]).toUpperCase(Locale.getDefault());
			if(s.length()==1)
			{
				sb.append("0");
			}
			sb.append(s);
			if(i!=mac.length-1)
			{
				sb.append(":");
			}
		}
		r.mac=sb.toString();
		// The serial number has a one-byte length prefix and comes last in the reply.
		r.sn=data.getString(data.getByte());
		return r;
	}
	static  ResponseGetPwrStatus parseGetPwrStatusResponse(ByteArray data)
	{
		ResponseGetPwrStatus r=new ResponseGetPwrStatus();
		r.code=data.getShort();
		r.pwr_status=data.getByte();
		return r;
	}
	static  ResponseAddDevs parseAddDevResponse(ByteArray data)
	{
		ResponseAddDevs r=new ResponseAddDevs();
		r.code=data.getShort();
		r.iRecverID=data.getInt();
		return r;
	}
	/**
	 * Needs the phone-state permission. getDeviceId can return null on devices without telephony.
	 */
	public static String getPhoneIMEI(Context cxt)
	{
		TelephonyManager tm = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}	
	public static byte[] setPwrStatus(byte iPwrType,byte iPwrStatus)
	{   
		return setPwrStatus(0,0,iPwrType,iPwrStatus==sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal());   
	}
	public static byte[] setPwrStatus(int sendid,int recverid,byte iPwrType,boolean iPwrStatus)
	{
		int dataLength=4;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetPwrStatus);
		packet.append(iPwrType);
		if(iPwrStatus)
			packet.append((byte)sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal());
		else
			packet.append((byte)sstip_sched_operation_em.SSTIP_SCHEDOP_PWROFF.ordinal());
		return packet.mByteArray;
	}
	// Switches both the AC and the USB0 outlet in one packet
	public static byte[] setAllPwrStatus(int sendid,int recverid,boolean state)
	{
		int dataLength=4;
		dataLength*=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		byte status;
		if(state)
			status=(byte)sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal();
		else
			status=(byte)sstip_sched_operation_em.SSTIP_SCHEDOP_PWROFF.ordinal();
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetPwrStatus);
		packet.append((byte)sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal());
		packet.append(status);
		packet.append(CMD_SetPwrStatus);
		packet.append((byte)sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal());
		packet.append(status);
		return packet.mByteArray;
	}
	public static byte[] sendWatchLink(int sendid,int recverid)
	{
		int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_WatchLink);
		return packet.mByteArray;
	}
	public static byte[] getPwrProperty()
	{
		return getPwrProperty(0,0);
	}
    public static byte[] getPwrProperty(int sendid,int recverid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetPwrProperty);
		return packet.mByteArray;
    }
    public static byte[] GetVideoPath()
    {
    	return GetVideoPath(0,0);
    }
	public static byte[] GetVideoPath(int sendid,int recverid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetVideoPath);
		return packet.mByteArray;
    }
	public static byte[] GetRelateType(int sendid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,0,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetRelateType);
		return packet.mByteArray;
    }
	public byte[] GetRelateType(int sendid,int mRecverId)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetRelateType);
		return packet.mByteArray;
    }
	public static byte[] SetRelateType(int sendid,int recverid,short type)
    {
    	int dataLength=4;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetRelateType);
		packet.append(type);
		return packet.mByteArray;
    }
	public static byte[] SetRelateEnable(int sendid,int mRecverId,byte enable)
	{
		int dataLength=3;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetRelateEnable);
		packet.append(enable);
		return packet.mByteArray;
	}
	public static byte[] SetRelate(int sendid,int recverid,MonitorInfo info)
    {
    	int dataLength=8;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetRelate);
		packet.append(info.mode);
		packet.append(info.type);
		packet.append(info.value);
		return packet.mByteArray;
    }
	public void getPwrStatus(int sendid,int mRecverId,byte iPwrType)
    {
    	int dataLength=3;
		byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetPwrStatus);
		packet.append(iPwrType);
		send(packet.mByteArray);
    }
    public static byte[] ConfirmUpg(int sendid,int recverid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_ConfirmUpg);
		return packet.mByteArray;
    }
    public static byte[] CheckUpg(int sendid,int recverid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_CheckUpg);
		return packet.mByteArray;
    }
    public static byte[] GetRptStatus(int sendid,int recverid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetRptStatus);
		return packet.mByteArray;
    }
    public static byte[] SetRptStatus(int sendid,int recverid,boolean iPwrType)
    {
    	int dataLength=3;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_SetRptStatus);
		if(iPwrType)
			packet.append((byte)sstip_rptst_em.SSTIP_RPTST_ON.ordinal());
		else
			packet.append((byte)sstip_rptst_em.SSTIP_RPTST_OFF.ordinal());
		return packet.mByteArray;
    }
    public static byte[] getRptSSID(int sendid,int recverid)
    {
    	int dataLength=2;
		byte[] head=getPrefixHead(sendid,recverid,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetRptSSID);
		return packet.mByteArray;
    }
	/**
	 * 获取设备的属性
	 */
	public static byte[] getDevAttr(int sendid,int recverid)
	{
		// 6 = command (2) + target device id (4). The header receiver is 8888, so the device being
		// queried is named only in the payload.
		int dataLength=6;
		byte[] head=getPrefixHead(sendid,8888,dataLength);
		ByteArray packet=new ByteArray(head.length+dataLength);
		packet.append(head);
		packet.append(CMD_GetDevAttr);
		packet.append(recverid);
		return packet.mByteArray;
	}
    /**
     * Clears the id, connection flag and power flag on every device in the list.
     */
    public static void setAll(List<Device>   all,boolean bool)
	{
		for(Device dev:all)
		{
			dev.sspid=0;
			dev.isConnected=false;
			dev.pwr_status=false;
		}
	}
	public static byte[] GetFindDevCmdByteArray()
	{
		int length=2;
		byte[] buffer=getPrefixHead(0,0,length);
		ByteArray array=new ByteArray(buffer.length+length);
		array.append(buffer);
		array.append(CMD_FindDev);
		return array.mByteArray;
	}
	public static byte[] GetFindTransitCmdByteArray()
	{
		int length=2;
		byte[] buffer=getPrefixHead(0,6666,length);
		ByteArray array=new ByteArray(buffer.length+length);
		array.append(buffer);
		array.append(CMD_FindTransit);
		return array.mByteArray;
	}
	/**
	 * Reads one entry per outlet. Outlet type 0 (AC) carries a status byte and a 2-byte device
	 * type. Every other outlet carries a status byte and one byte that is skipped. Each entry is
	 * therefore 4 bytes, and when a type repeats, the later entry wins.
	 */
	static ResponseGetPwrProperty parseGetPwrProperty(ByteArray data)
	{
		ResponseGetPwrProperty r=new ResponseGetPwrProperty();
		r.code=data.getShort();
		int len=data.getByte();
		r.sn=data.getString(len);
		int ip=data.getInt();
		r.host=Utils.intToIp(ip);
		byte count=data.getByte();
		for(int i=0;i<count;i++)
		{
			byte pwrType=data.getByte();
			if(pwrType==0)
			{
				r.pwr_status=data.getByte()==sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal();
				r.type=data.getShort();
			}
			else
			{
				r.usb_pwr_status=data.getByte()==sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal();
				data.getByte();
			}
		}
		return r;
	}
	static  ResponsePushPwrStatus parsePushPwrStatus(ByteArray data)
	{
		ResponsePushPwrStatus r=new ResponsePushPwrStatus();
		r.type=data.getByte();
		r.state=data.getByte()==sstip_sched_operation_em.SSTIP_SCHEDOPT_PWRON.ordinal();
		return r;
	}

public static void setDevPin(int sendid,int mRecverId,String iOldPin,String iNewPin)
{
	byte[] oldPin = iOldPin.getBytes();
	byte oldLength=(byte)oldPin.length;
	byte[] newPin = iNewPin.getBytes();
	byte newLength=(byte)newPin.length;	
	// Command (2) + old length (1) + old pin + new length (1) + new pin. Both lengths are byte
	// counts of the encoded strings.
	int dataLength=3+oldLength+1+newLength;
	byte[] head=getPrefixHead(sendid,mRecverId,dataLength);
	ByteArray packet=new ByteArray(head.length+dataLength);
	packet.append(head);
	packet.append(CMD_SetDevPin);
	packet.append(oldLength);
	packet.append(oldPin);
	packet.append(newLength);
	packet.append(newPin);
	send(packet.mByteArray);
}

	enum sstip_connect_status_em
	{
		SSTIP_CONNECT_STATUS_CONNECTED,
		SSTIP_CONNECT_STATUS_DISCONNECTED
	}
	public enum sstip_dev_status_em
	{
		SSTIP_DEV_STS_OFFLINE,
		SSTIP_DEV_STS_ONLINE
	}
	/**
	 * Ordinals are wire values. register2 sends the STB ordinal.
	 */
	enum sstip_dev_type_em
	{
		SSTIP_DEV_TYPE_PWRSW,
		SSTIP_DEV_TYPE_IPC,
		SSTIP_DEV_TYPE_IRSENDER,
		SSTIP_DEV_TYPE_LIGHT,
		SSTIP_DEV_TYPE_PRIVATE_CLOUD,
		SSTIP_DEV_TYPE_STB
	}
	public enum sstip_get_pwrsts_em
	{
		SSTIP_GETPWRSTS_OFF,
		SSTIP_GETPWRSTS_ON
	}
	/**
	 * Ordinals are wire values. AC must stay 0, because parseGetPwrProperty checks for 0 directly.
	 */
	public enum sstip_pwrtype_em
	{
		SSTIP_PWRTYPE_AC,
		SSTIP_PWRTYPE_USB0,
		SSTIP_PWRTYPE_USB1
	}
	public enum sstip_relate_type_em
	{
		SSTIP_RELATE_NONE,
		SSTIP_RELATE_LIGHT,
		SSTIP_RELATE_AIR_PURIFIER,
		SSTIP_RELATE_HUMIDIFIER,
		SSTIP_RELATE_DEHUMIDIFIER,
		SSTIP_RELATE_BELL,
		SSTIP_RELATE_CAMERA,
		SSTIP_RELATE_STB
	}
	/**
	 * Ordinals are written by SetRptStatus: OFF is 0 and ON is 1.
	 */
	enum sstip_rptst_em
	{
		SSTIP_RPTST_OFF,
		SSTIP_RPTST_ON
	}
	public enum sstip_scene_em
	{
		SSTIP_SCENE_SLEEP,
		SSTIP_SCENE_HOME,
		SSTIP_SCENE_AWAY_FROM_HOME
	}
	public enum sstip_sche_repeat_mode_e
	{
		SSTIP_SCHE_REPEAT_NONE,
		SSTIP_SCHE_REPEAT_EVERYDAY,
		SSTIP_SCHE_REPEAT_WEEKLY,
		SSTIP_SCHE_REPEAT_MONTHLY,
		SSTIP_SCHE_REPEAT_CUSTOM
	}
	/**
	 * Ordinals are the wire values: PWROFF is 0 and PWRON is 1. Reordering the constants changes
	 * what is sent and how replies are read.
	 */
	public enum sstip_sched_operation_em
	{
		SSTIP_SCHEDOP_PWROFF,
		SSTIP_SCHEDOPT_PWRON
	}
	enum sstip_trig_env_type_em
	{
		SSTIP_CUR_PM2P5,
		SSTIP_AVG_PM2P5_3MIN,
		SSTIP_CUR_AQI,
		SSTIP_AVG_AQI_3MIN,
		SSTIP_CUR_TEMPERATURE,
		SSTIP_AVG_TEMPERATURE_3MIN,
		SSTIP_CUR_RELATIVE_HUMIDITY,
		SSTIP_AVG_RELATIVE_HUMIDITY_3MIN,
		SSTIP_CUR_HCHO,
		SSTIP_AVG_HCHO_3MIN
	}
	enum sstip_trig_mode_em
	{
		SSTIP_TRIG_ENV_UP_ON,
		SSTIP_TRIG_ENV_UP_OFF
	}
	enum sstip_user_type_em
	{
		SSTIP_USRTYPE_SKYWORTH,
		SSTIP_USRTYPE_TEMP,
		SSTIP_USRTYPE_OTHER
	}
}
