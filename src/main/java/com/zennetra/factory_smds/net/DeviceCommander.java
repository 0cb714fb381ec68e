/*
 * Sends one-shot commands to a device over TCP on LANCFG_PORT and reads its reply. Each public
 * command builds a pipe-separated parameter string and passes it to cmdExecute. cmdExecute zeroes
 * the shared static reply buffer, connects, writes the command byte followed by the parameters,
 * and reads once into that buffer. The public commands are synchronized on the class, so their
 * exchanges don't interleave on the buffer. getRespond returns that same array rather than a copy.
 */
package com.zennetra.factory_smds.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class DeviceCommander {

    public static final int LANCFG_PORT = 58714;

    public static final byte LANCFG_MSG_GET_PARAM = 102;
    public static final byte LANCFG_MSG_SET_PARAM = 103;
    public static final byte LANCFG_MSG_AUTO_SWITCH = 117;
    public static final byte LANCFG_MSG_UPGRADE = 104;
    public static final byte LANCFG_MSG_UPGRADE_PROGRESS = 105;
    public static final byte LANCFG_MSG_SYSTEM_OP = 110;

    public static final byte LANCFG_OK = (byte) 200;

    /** How long a command waits for the device's reply, in ms. */
    public static final int READ_TIME_OUT = 3000;

    public static final byte LANCFG_UPGRADE_IMG_FAIL = -101;
    public static final byte LANCFG_UPGRADE_DONE = -102;
    public static final byte LANCFG_UPGRADE_CHECKING = -103;
    public static final byte LANCFG_UPGRADE_PROGRESS = -104;
    public static final byte LANCFG_UPGRADE_IMG_INVALID = -105;
    public static final byte LANCFG_UPGRADE_IMG_ERR = -106;

    public static final byte LANCFG_SYSTEM_REBOOT = 0;
    public static final byte LANCFG_SYSTEM_UPGRADE = 1;
    public static final byte LANCFG_SYSTEM_UPGRADE_CHECK = 3;

    public static final byte OTT_UPGRADE_LV_CRITICAL = 0;
    public static final byte OTT_UPGRADE_LV_IMPORTANT = 1;
    public static final byte OTT_UPGRADE_LV_MOERATE = 2;
    public static final byte OTT_UPGRADE_LV_LOW = 3;

    /**
     * Reply buffer shared by every command and overwritten on each exchange. A single read fills
     * at most 256 bytes.
     */
    private static byte[] mRespond = new byte[256];

    public static byte[] getRespond() {
        return mRespond;
    }

    private DeviceCommander() {

    }

    /**
     * Sends "name|0". On an OK status the value starts at byte 2 and runs to the first zero byte.
     * For example, reply bytes [x, OK, 'a', 'b', 0] give "ab". Because the buffer is zeroed before
     * each read, the unfilled tail ends the string. Returns "" on a failed exchange or a non-OK
     * status.
     */
    public synchronized static String cmdGetParam(String devIpAddr, String paramName) {
        String parameter = "";
        parameter += paramName;
        parameter += "|0";
        if (!cmdExecute(LANCFG_MSG_GET_PARAM, devIpAddr, parameter)) return "";

        if (2 < mRespond.length && LANCFG_OK == mRespond[1]) {
            int i;
            for (i = 2; mRespond.length > i; i++) {
                if (mRespond[i] == 0) {
                    break;
                }
            }
            return new String(mRespond, 2, i - 2);
        } else {
            return "";
        }
    }

    /**
     * Sends "name|value". A true result only means the exchange completed, because the reply
     * status is not checked.
     */
    public synchronized static boolean cmdSetParam(String devIpAddr, String paramName, String paramValue) {
        String parameter = "";
        parameter += paramName;
        parameter += "|";
        parameter += paramValue;
        return cmdExecute(LANCFG_MSG_SET_PARAM, devIpAddr, parameter);
    }

    public static class UpgResult {
        public boolean mResult = false;
        public byte mUpgLevel = OTT_UPGRADE_LV_LOW;

        private UpgResult() {
        }
    }

    /**
     * Sends system op 3 as the text "3". On an OK reply, a nonzero byte 2 sets mResult. Byte 3
     * becomes mUpgLevel only if it lies in 0..3; otherwise the level stays LOW. A failed exchange
     * returns the defaults false and LOW.
     */
    public synchronized static UpgResult cmdChkUpg(String devIpAddr) {
        UpgResult upgResult = new UpgResult();
        String parameter = "";
        parameter += LANCFG_SYSTEM_UPGRADE_CHECK;
        if (!cmdExecute(LANCFG_MSG_SYSTEM_OP, devIpAddr, parameter)) {
            return upgResult;
        }

        if (2 < mRespond.length && LANCFG_OK == mRespond[1]) {
            if (4 <= mRespond.length) {
                if (0 != mRespond[2]) {
                    upgResult.mResult = true;
                }
                if (OTT_UPGRADE_LV_CRITICAL <= mRespond[3] && OTT_UPGRADE_LV_LOW >= mRespond[3]) {
                    upgResult.mUpgLevel = mRespond[3];
                }
            }
        }

        return upgResult;
    }

    /**
     * True only when the exchange completes and reply byte 1 equals LANCFG_OK.
     */
    public synchronized static boolean cmdDoUpg(String devIpAddr) {
        String parameter = "";
        parameter += LANCFG_SYSTEM_UPGRADE;
        return cmdExecute(LANCFG_MSG_SYSTEM_OP, devIpAddr, parameter)
                && (2 < mRespond.length && LANCFG_OK == mRespond[1]);
    }

    /**
     * Sends the enable flag and both durations. For example, enable=true, 30, 60 is sent as
     * "1|30|60". The reply status is not checked.
     */
    public synchronized static boolean cmdAutoSwtich(String devIpAddr, boolean enable, int duration_on, int duration_off) {
        String param = "";
        param += enable ? "1" : "0";
        param += "|" + String.valueOf(duration_on);
        param += "|" + String.valueOf(duration_off);
        return cmdExecute(LANCFG_MSG_AUTO_SWITCH, devIpAddr, param);
    }

    private static boolean cmdExecute(byte cmd, String devIpAddr, String parameter) {
        // Clearing the buffer first keeps bytes from an earlier, longer reply from being read as
        // part of this one.
        Arrays.fill(mRespond, (byte) 0);
        try (Socket socket = new Socket(devIpAddr, LANCFG_PORT)) {
            socket.setSoTimeout(READ_TIME_OUT);
            OutputStream outStream = socket.getOutputStream();
            InputStream inStream = socket.getInputStream();
            String sendStr = "";
            // The "1" reserves one leading byte that is later replaced by the command. For
            // example, cmd 103 with "a|b" becomes "1a|b", and then 103 is sent followed by "a|b".
            sendStr += 1;
            sendStr += parameter;
            byte[] sendbuffer = sendStr.getBytes();
            // the placeholder first byte carries the command code
            sendbuffer[0] = cmd;
            outStream.write(sendbuffer);
            // Only one read is made, so it may return part of a reply. A timeout after
            // READ_TIME_OUT throws, and the method then returns false.
            inStream.read(mRespond);
            socket.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends "server|port|1|size|md5", for example "host|8080|1|1024|hash". Only completion of the
     * exchange is reported.
     */
    public synchronized static boolean cmdUpgrade(String devIpAddr,
                                                  String serverIpAddr, int port, int fileSize, String md5) {

        String param = "";
        param += serverIpAddr;
        param += "|" + port;
        param += "|" + "1";
        param += "|" + fileSize;
        param += "|" + md5;
        return cmdExecute(LANCFG_MSG_UPGRADE, devIpAddr, param);
    }


}
