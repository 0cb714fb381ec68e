/*
 * Collects the constants shared by the upgrade code: request paths appended to the server address,
 * two sets of integer codes, and the record that a server check is parsed into. It also finds a
 * local address for this machine by scanning its network interfaces.
 */
package com.zennetra.factory_smds.upg;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class UpgradeUtil {
	
	public static final String UPGRADE_SERVER_ADDR = "www.upgrade-server.example";	
	
	public static final String REGISTER_PATH = "/ottdevice/device/DeviceInfo.action";
	public static final String CHK_UPG_PATH = "/ottdevice/device/DeviceUpdate.action";
	
	/**
	 * Status codes and message codes both use the values 0 through 3, so a receiver can tell them
	 * apart only by which field or message carries them.
	 */
	public static final int UPGRADE_STATUS_START = 0;
	public static final int UPGRADE_STATUS_FINISH = 1;
	public static final int UPGRADE_STATUS_SET_PROGRESS = 2;
	public static final int UPGRADE_STATUS_SET_MESSAGE = 3;
	
	public static final int UPGRADE_MSG_DOWNLOADING = 0;
	public static final int UPGRADE_MSG_TRANSPORTING = 1;
	public static final int UPGRADE_MSG_CHECKING = 2;
	public static final int UPGRADE_MSG_BURNING = 3;
	public static final int UPGRADE_MSG_DOWNLOAD_FAILED = 4;
	public static final int UPGRADE_MSG_TRANSPORT_FAILED = 5;
	public static final int UPGRADE_MSG_CHECK_FAILED = 6;
	public static final int UPGRADE_MSG_BURN_FAILED = 7;
	public static final int UPGRADE_MSG_DONE = 8;
	public static final int UPGRADE_MSG_FAIL = 9;
	
	/**
	 * Defaults of false, -1 and null mark fields the server reply did not supply; Upgrade fills
	 * them only after the reply passes its status and item checks.
	 */
	public static class UpgradeCheckResult {
		public boolean mCheckSuccess = false;	
		
		public int mVersion = -1;
		public String mUrl = null;
		public String mMD5 = null;
		public int mSize = -1;
		public String mDiscription = null;
	}

	/**
	 * Returns the first address that is neither loopback nor link-local, in the order the
	 * interfaces and their addresses are enumerated, so it may be IPv4 or IPv6. It returns an
	 * empty string when no address qualifies or when the enumeration throws.
	 */
	public static String getLocalIPAddress() 
    {
        try 
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
                  enumIPAddr.hasMoreElements();) 
                {
                    InetAddress inetAddress = enumIPAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) 
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        return "";
    }
}
