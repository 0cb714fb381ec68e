/*
 * Broadcasts Wi-Fi name and password to a multicast group by encoding them in datagram lengths,
 * repeating until stopSend is called. run() builds a byte buffer once, then sends it a pair of
 * bytes at a time in an endless cycle. mConfigStarted is the only shared state between the
 * caller's thread and this one.
 */
package com.sky.smarthome;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class SmartConfig extends Thread{

	static String TAG = "SmartConfig";

	String ssid;
	String password;

	/**
	 * volatile so a stopSend call from another thread is seen by the send loop.
	 */
	volatile boolean mConfigStarted = true;


	SmartConfig(String ssidMessage, String pwdMessage){
		// 设置 SmartConfig 配置信息
		ssid = ssidMessage;
		password = pwdMessage;
	}	




	void stopSend()
	{
		mConfigStarted = false;
	}


	@Override
	public void run() { 
		try {

			byte[] data_buffer = new byte[512];
			final String ip = Constant.SMARTCONFIG_IP;
			final int ssid_port = Constant.SMARTCONFIG_PORT;
			InetAddress group  = InetAddress.getByName(ip);
			MulticastSocket sockfd = new MulticastSocket();
			// The packet keeps its group and port; later setData calls change only the buffer, so
			// each send differs only in length.
			DatagramPacket dp = new DatagramPacket(data_buffer,data_buffer.length, group,  ssid_port);
			sockfd.setTimeToLive(128);
			sockfd.joinGroup(group);




			// For example, "ab" and "xyz" give "0ab1xyz", 7 bytes, padded to 8 so they form 4
			// pairs. Byte 0 then holds 7, the length before padding (low 8 bits only), and the "1"
			// becomes 0. Lengths count encoded bytes, so a non-ASCII letter counts as several.
			String whole_info_string = "0" + ssid + "1" + password;
			int whole_info_len = whole_info_string.getBytes().length;
			if (whole_info_len % 2 != 0) {
				whole_info_string += "2";
			}
			int whole_send_info_len = whole_info_string.getBytes().length / 2;
			byte[] whole_info_buffer = whole_info_string.getBytes();
			whole_info_buffer[0] = (byte) (whole_info_len & 0xff);
			whole_info_buffer[ssid.getBytes().length+1] = (byte) 0;

			// The flag is checked after every pair and after every round, so a stop takes effect
			// within one pair's five sends and an 80 ms pause.
			while(mConfigStarted){ 
				for(int index = 0; index < whole_send_info_len; index ++) {

					byte[] variable_buffer =  new byte[32];
					dp.setData(variable_buffer);
					sockfd.send(dp);

					variable_buffer =  new byte[40];
					dp.setData(variable_buffer);
					sockfd.send(dp);

					// This length grows with the pair index, starting at 48 for the first pair.
					variable_buffer =  new byte[(index+48)];
					dp.setData(variable_buffer);
					sockfd.send(dp);


					// Bytes are signed in Java, so a data byte above 127 gives a length below 512.
					variable_buffer =  new byte[512 + whole_info_buffer[index * 2]];
					dp.setData(variable_buffer);
					sockfd.send(dp);



					variable_buffer =  new byte[512 + whole_info_buffer[index * 2 + 1]];
					dp.setData(variable_buffer);
					sockfd.send(dp);
					if(mConfigStarted == false)
					{
						break;
					}
					Thread.sleep(80);


				}
				if(mConfigStarted == false)
				{
					break;
				}

				Thread.sleep(500);
			}
			sockfd.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
