/*
 * Drives a device firmware upgrade as a chain of background steps: download the package over HTTP
 * into memory, open a TCP connection to the device and send it where to fetch the package, serve
 * the package from a local listening socket, close that listener, then read the device's check and
 * burn progress replies. Each step runs on a new thread and reports its outcome by posting an
 * internal message back to this handler. handleMessage starts the next step only when mState names
 * the step just finished, so a stale or repeated result is dropped. Failures reset mState to
 * PREPARED and close the device connection, and status and progress go to mProgressHandler as
 * what/arg1 pairs. The steps share the downloaded bytes, the device socket with its streams, and
 * one reply buffer that carries unread bytes from the check into the burn.
 */
package com.zennetra.factory_smds.upg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennetra.factory_smds.net.DeviceCommander;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * As a Handler subclass, handleMessage and every change of mState run on this handler's looper,
 * while the network work runs on the threads it starts.
 */
public class DoUpgradeHandler extends Handler {

	/**
	 * These codes share the what space with the internal result codes below, so all values must
	 * stay distinct.
	 */
	public static final int UPGRADE_START = 0;
	public static final int UPGRADE_CANCEL = 1;

	// 内部消息类型：下载升级包成功，失败
	private static final int DOWNLOAD_PACKAGE_SUS = 2;
	private static final int DOWNLOAD_PACKAGE_FAIL = 3;
	// 内部消息类型：传输准备成功，失败
	private static final int TRANSPORT_PREPARE_SUS = 4;
	private static final int TRANSPORT_PREPARE_FAIL = 5;
	// 内部消息类型：传输数据成功，失败
	private static final int TRANSPORT_PACKAGE_SUS = 6;
	private static final int TRANSPORT_PACKAGE_FAIL = 7;
	// 内部消息类型：传输回收成功，失败
	private static final int TRANSPORT_RECLAIM_SUS = 8;
	private static final int TRANSPORT_RECLAIM_FAIL = 9;
	// 内部消息类型：校验通过，校验失败
	private static final int CHECK_SUS = 10;
	private static final int CHECK_FAIL = 11;
	// 内部消息类型：烧录通过，烧录失败
	private static final int BURN_SUS = 12;
	private static final int BURN_FAIL = 13;

	// 内部状态定义
	private enum UpgradeState {
		/**
		 * Each value names the step whose result the handler is waiting for; PREPARED means idle
		 * and ready to start again.
		 */
		PREPARED, DOWNLOADING, TRANSPORT_PREPARING, TRANSPORTING, TRANSPORT_RECLAIMING, CHECKING, BURNING
	}

	private static String LOG_TAG = "DoUpgradeHandler";
	private static final String HEADER_CONTENT_LENGTH = "Content-Length"; 
	private static final String HEADER_CONTENT_TYPE = "Content-Type"; 
	/**
	 * Milliseconds, applied to the HTTP connect and to each read of the download.
	 */
	private static final int CONNECT_TIME_OUT = 3000;
	private static final int READ_TIME_OUT = 3000;

	private static final int LANCFG_PORT = 58714; // 端口58714为设备监听端口

	private String mDeviceIP;
	/**
	 * Supplies the package URL, its size in bytes and its MD5, used by the download, the device
	 * command and the transfer.
	 */
	private UpgradeUtil.UpgradeCheckResult mUpgradeResult;
	private Handler mProgressHandler;
	private UpgradeState mState = UpgradeState.PREPARED;
	/**
	 * Holds the whole package after the download so the transfer step can send it; null until a
	 * download has run.
	 */
	private byte[] mPkgData = null;

	// 局域网传输变量
	private Socket mDevLancfgSocket = null;
	private OutputStream mDevLancfgOutStream = null;
	private InputStream mDevLancfgInStream = null;
	/**
	 * Listener the device connects to for the package; opened in the prepare step and closed by
	 * the reclaim step or on a transfer failure.
	 */
	private ServerSocket mFileTransportSocket = null;
	private String mFileTransportServerIP = null;
	/**
	 * Drawn at random in the prepare step; -1 until then.
	 */
	private int mFileTransportServerPort = -1;
	// The device's replies as read: bytes of a group not yet whole wait here for the next read,
	// and what the check read after its last group is the burn's.
	private byte[] mDevLancfgInBuffer = new byte[256];
	/**
	 * Count of unread bytes left in mDevLancfgInBuffer when the check ends; the burn starts
	 * parsing from them.
	 */
	private int mDevLancfgInLen = 0;

	public DoUpgradeHandler(String deviceIP, UpgradeUtil.UpgradeCheckResult upgradeResult,
			Handler progressHandler) {
		mDeviceIP = deviceIP;
		mUpgradeResult = upgradeResult;
		mProgressHandler = progressHandler;
	}

	/**
	 * mState is set right after start(), yet always before that thread's result is handled,
	 * because the result is a message queued to this same handler and waits until this call
	 * returns.
	 */
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case UPGRADE_START:
				switch (mState) {
				// UPGRADE_START only begins the chain from PREPARED, so a start sent during an
				// upgrade has no effect.
				case PREPARED:
					feedbackProgress(UpgradeUtil.UPGRADE_STATUS_START, 0);
					Thread downloadThread = new Thread(new Runnable() {
						public void run() {
							doDownloadPackage();
						}
					});
					downloadThread.start();
					mState = UpgradeState.DOWNLOADING;
					break;
				default:
					break;
				}
				break;
			case DOWNLOAD_PACKAGE_SUS:
				switch (mState) {
				case DOWNLOADING:
					Thread transportPrepareThread = new Thread(new Runnable() {
						public void run() {
							doTransportPrepare();
						}
					});
					transportPrepareThread.start();
					mState = UpgradeState.TRANSPORT_PREPARING;
					break;
				default:
					break;
				}
				break;
			// Failure results are handled in any state: they report a message and return to
			// PREPARED so a new UPGRADE_START can run.
			case DOWNLOAD_PACKAGE_FAIL:
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_DOWNLOAD_FAILED);
				mState = UpgradeState.PREPARED;
				break;
			case TRANSPORT_PREPARE_SUS:
				switch (mState) {
				case TRANSPORT_PREPARING:
					Thread transportThread = new Thread(new Runnable() {
						public void run() {
							doTransportPackage();
						}
					});
					transportThread.start();
					mState = UpgradeState.TRANSPORTING;
					break;
				default:
					break;
				}
				break;
			case TRANSPORT_PREPARE_FAIL:
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_TRANSPORT_FAILED);
				mState = UpgradeState.PREPARED;
				// Both the device connection and the listener may be open at this point, so both
				// are closed.
				reclaimDevLancfgConnect();
				if (mFileTransportSocket != null) mFileTransportSocket.close();
				break;
			case TRANSPORT_PACKAGE_SUS:
				switch (mState) {
				case TRANSPORTING:
					Thread transportReclaimThread = new Thread(new Runnable() {
						public void run() {
							doTransportReclaim();
						}
					});
					transportReclaimThread.start();
					mState = UpgradeState.TRANSPORT_RECLAIMING;
					break;
				default:
					break;
				}
				break;
			case TRANSPORT_PACKAGE_FAIL:
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_TRANSPORT_FAILED);
				mState = UpgradeState.PREPARED;
				reclaimDevLancfgConnect();
				if (mFileTransportSocket != null) mFileTransportSocket.close();
				break;
			case TRANSPORT_RECLAIM_SUS:
				switch (mState) {
				case TRANSPORT_RECLAIMING:
					Thread checkThread = new Thread(new Runnable() {
						public void run() {
							doCheck();
						}
					});
					checkThread.start();
					mState = UpgradeState.CHECKING;
					break;
				default:
					break;
				}
				break;
			case TRANSPORT_RECLAIM_FAIL:
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_TRANSPORT_FAILED);
				// The reclaim step deals with the listener itself, so only the device connection
				// is closed here.
				mState = UpgradeState.PREPARED;
				reclaimDevLancfgConnect();
				break;
			case CHECK_SUS:
				switch (mState) {
				case CHECKING:
					Thread burnThread = new Thread(new Runnable() {
						public void run() {
							doBurn();
						}
					});
					burnThread.start();
					mState = UpgradeState.BURNING;
					break;
				default:
					break;
				}
				break;
			case CHECK_FAIL:
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_CHECK_FAILED);
				mState = UpgradeState.PREPARED;
				reclaimDevLancfgConnect();
				break;
			case BURN_SUS:
				switch (mState) {
				case BURNING:
					// Success is reported as the DONE message followed by FINISH, then the device
					// connection is closed and the handler is idle again.
					feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_DONE);
					Thread.sleep(1L);
					feedbackProgress(UpgradeUtil.UPGRADE_STATUS_FINISH, 0);
					mState = UpgradeState.PREPARED;
					reclaimDevLancfgConnect();
					break;
				default:
					break;
				}
				break;
			case BURN_FAIL:
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_BURN_FAILED);
				mState = UpgradeState.PREPARED;
				reclaimDevLancfgConnect();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Posts a new Message with what = act and arg1 = arg; with no progress handler nothing is sent
	 * and the upgrade still runs.
	 */
	private void feedbackProgress(int act, int arg) {
		if (mProgressHandler != null) {
			Message msg = new Message();
			msg.what = act;
			msg.arg1 = arg;
			mProgressHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on its own thread and always ends by posting DOWNLOAD_PACKAGE_SUS or
	 * DOWNLOAD_PACKAGE_FAIL to this handler.
	 */
	private void doDownloadPackage() {
		Message msg = new Message();
		if (mUpgradeResult == null) {
			msg.what = DOWNLOAD_PACKAGE_FAIL;
			sendMessage(msg);
			return;
		}
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_DOWNLOADING);
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, 0);
		HttpURLConnection httpConnection = null;
		try {
			URL url = new URL(mUpgradeResult.mUrl);
			httpConnection = (HttpURLConnection) url.openConnection(); 
			httpConnection.setConnectTimeout(CONNECT_TIME_OUT); 
			httpConnection.setReadTimeout(READ_TIME_OUT); 
			httpConnection.setRequestMethod("GET"); 
			httpConnection.setDoInput(true); 
			if (HttpURLConnection.HTTP_OK == httpConnection.getResponseCode()) {
				Log.i(LOG_TAG, "upgrade check success!");
				InputStream inputStream = httpConnection.getInputStream();
				// Sized 32 KiB past the package so a read of up to 32 KiB starting below mSize
				// stays inside the array: with mSize 100000 the last read may start at 98304 and
				// end at 131072, within 132768.
				mPkgData = new byte[mUpgradeResult.mSize + 32 * 1024];
				int pkgDownloadSize = 0;
				// Reads until at least mSize bytes have arrived; end of stream before that is a
				// failure.
				while (pkgDownloadSize < mUpgradeResult.mSize) {
					int len = inputStream.read(mPkgData, pkgDownloadSize, 32 * 1024);
					if (-1 != len) {
						pkgDownloadSize += len;
						// The percent is computed in long so large sizes cannot overflow int:
						// 50000 * 100 / 200000 gives 25.
						feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, (int) (pkgDownloadSize * 100L / mUpgradeResult.mSize));
					} else {
						httpConnection.disconnect();
						msg.what = DOWNLOAD_PACKAGE_FAIL;
						sendMessage(msg);
						return;
					}
				}
				httpConnection.disconnect();
				msg.what = DOWNLOAD_PACKAGE_SUS;
				sendMessage(msg);
			} else {
				Log.e(LOG_TAG, "HTTP Error: " + httpConnection.getResponseCode());
				msg.what = DOWNLOAD_PACKAGE_FAIL;
				sendMessage(msg);
			}
		} catch (Exception e) {
			msg.what = DOWNLOAD_PACKAGE_FAIL;
			sendMessage(msg);
			e.printStackTrace();
			return;
		} finally {
			// The finally also disconnects on paths that have already disconnected.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
	}

	/**
	 * Opens the local listener, connects to the device and sends it the upgrade command; the
	 * device then connects back to the listener during the transport step.
	 */
	private void doTransportPrepare() {
		Message msg = new Message();
		if (mDeviceIP == null || mDeviceIP.length() == 0 || mUpgradeResult == null) {
			msg.what = TRANSPORT_PREPARE_FAIL;
			sendMessage(msg);
			return;
		}
		do {
			// Math.random() * 10000 truncates to 0..9999, so the port falls in 50000..59999 and is
			// drawn again if it equals the device port.
			mFileTransportServerPort = (int)(Math.random() * 10000) + 50000;
		} while (LANCFG_PORT == mFileTransportServerPort);
		try {
			// 建立局域网文件传输套接字
			mFileTransportSocket = new ServerSocket(mFileTransportServerPort);
		} catch (Exception e) {
			e.printStackTrace();
			if (mFileTransportSocket != null) {
				try {
					mFileTransportSocket.close();
					mFileTransportSocket = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			msg.what = TRANSPORT_PREPARE_FAIL;
			sendMessage(msg);
			return;
		}
		// The listener is already open here, so the port named in the command is listening by the
		// time the device receives it.
		if (prepareDevLancfgConnect()) {                               
			// 向设备发送命令，包含 本机IP、服务器端口、包类型、包长度、包MD5
			String cmdMsg = "";
			// Fields are the local IP, the listener port, 1, the package size and the MD5, joined
			// by "|".
			cmdMsg += UpgradeUtil.getLocalIPAddress();
			cmdMsg += "|";
			cmdMsg += mFileTransportServerPort;
			cmdMsg += "|";
			cmdMsg += "1";
			cmdMsg += "|";
			cmdMsg += mUpgradeResult.mSize;
			cmdMsg += "|";
			cmdMsg += mUpgradeResult.mMD5;
			try {
				// The leading "1" only reserves the first byte, which is then overwritten with the
				// command id; getBytes uses the platform default charset.
				String fullMsg = "1" + cmdMsg;
				byte[] outputBuffer = fullMsg.getBytes();
				// 首字节替换为命令标识
				outputBuffer[0] = DeviceCommander.LANCFG_MSG_UPGRADE;
				mDevLancfgOutStream.write(outputBuffer);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = TRANSPORT_PREPARE_FAIL; // its handling reports stage 5
				sendMessage(msg);
				return;
			}
			msg.what = TRANSPORT_PREPARE_SUS;
			sendMessage(msg);
		} else {
			msg.what = TRANSPORT_PREPARE_FAIL;
			sendMessage(msg);
		}
	}

	/**
	 * Blocks in accept() until the device connects, then writes exactly mSize bytes of mPkgData
	 * without reading anything back.
	 */
	private void doTransportPackage() {
		Message msg = new Message();
		Socket transportSocket = null;
		if (mFileTransportSocket == null || mUpgradeResult == null || mPkgData == null) {
			msg.what = TRANSPORT_PACKAGE_FAIL;
			sendMessage(msg);
			return;
		}
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_TRANSPORTING);
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, 0);
		try {
			transportSocket = mFileTransportSocket.accept();
			OutputStream transportOutputStream = transportSocket.getOutputStream();	
			int sentLen = 0;
			// Sends chunks of at most 32 KiB with a progress update after each: mSize 70000 goes
			// as 32768, 32768 and 4464.
			while (mUpgradeResult.mSize > sentLen) {
				int sendLen = mUpgradeResult.mSize - sentLen;
				if (sendLen >= 32 * 1024) {
					sendLen = 32 * 1024;
				}
				transportOutputStream.write(mPkgData, sentLen, sendLen);
				sentLen += sendLen;
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, (int) (sentLen * 100L / mUpgradeResult.mSize));
			}
			// Closing the accepted socket ends the stream for the device; the listener stays open
			// until the reclaim step.
			transportSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (transportSocket != null) {
				try {
					transportSocket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			msg.what = TRANSPORT_PACKAGE_FAIL;
			sendMessage(msg);
			return;
		}
		msg.what = TRANSPORT_PACKAGE_SUS;
		sendMessage(msg);
	}

	/**
	 * Closes only the listener; the device connection stays open because the check and burn read
	 * their replies from it.
	 */
	private void doTransportReclaim() {
		Message msg = new Message();
		try {
			if (mFileTransportSocket != null) {
				mFileTransportSocket.close();
				mFileTransportSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = TRANSPORT_RECLAIM_FAIL;
			sendMessage(msg);
			return;
		}
		msg.what = TRANSPORT_RECLAIM_SUS;
		sendMessage(msg);
	}

	/**
	 * Reads device replies on the connection opened in the prepare step until a checking progress
	 * of 99 or more; an error status, a closed stream or an exception ends it as CHECK_FAIL.
	 */
	private void doCheck() {
		Message msg = new Message();
		if (mDevLancfgInStream == null) {
			msg.what = CHECK_FAIL;
			sendMessage(msg);
			return;
		}
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_CHECKING);
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, 0);
		int lastProgress = -1;
		int len = 0;
		try {
			byte[] inputBuffer = mDevLancfgInBuffer;
			while (true) {
				// New bytes land after the len bytes already buffered, so a group split across two
				// reads is joined before it is parsed.
				int readLen = mDevLancfgInStream.read(inputBuffer, len, 256 - len);
				// A read of -1, meaning the stream closed, or of 0 ends the check as failed.
				if (0 >= readLen) {
					msg.what = CHECK_FAIL;
					sendMessage(msg);
					return;
				}
				len += readLen;
				// 设备回复以3字节为一组：标识、状态、进度
				while (3 <= len) {
					// Groups with another id or status are consumed and skipped.
					if (DeviceCommander.LANCFG_MSG_UPGRADE_PROGRESS == inputBuffer[0]) {
						switch (inputBuffer[1]) {
						case DeviceCommander.LANCFG_UPGRADE_CHECKING:
							lastProgress = (int)inputBuffer[2];
							feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, lastProgress);
							break;
						case DeviceCommander.LANCFG_UPGRADE_IMG_ERR:
						case DeviceCommander.LANCFG_UPGRADE_IMG_INVALID:
						case DeviceCommander.LANCFG_UPGRADE_IMG_FAIL:
							msg.what = CHECK_FAIL;
							sendMessage(msg);
							return;
						default:
							break;
						}
					}
					len -= 3;
					// Shifts the whole buffer left by one group; with len 7, two groups are
					// handled and 1 byte remains at index 0.
					System.arraycopy(inputBuffer, 3, inputBuffer, 0, 256 - 3);
					// Stopping right after the group that reaches 99 leaves any later bytes in the
					// buffer for the burn.
					if (lastProgress >= 99) break;
				}
				if (lastProgress >= 99) break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = CHECK_FAIL;
			sendMessage(msg);
			return;
		}
		// Passes the unread byte count to doBurn, so those bytes are parsed rather than lost.
		mDevLancfgInLen = len;
		msg.what = CHECK_SUS;
		sendMessage(msg);
	}

	/**
	 * Parses groups the same way as the check, continuing from the bytes it left, with burn
	 * statuses: DONE counts as 100, and progress of 99 or more ends it as BURN_SUS.
	 */
	private void doBurn() {
		Message msg = new Message();
		if (mDevLancfgInStream == null) {
			msg.what = BURN_FAIL;
			sendMessage(msg);
			return;
		}
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_BURNING);
		feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, 0);
		int len;
		int lastProgress = -1;
		try {
			byte[] inputBuffer = mDevLancfgInBuffer;
			// Starts from the check's leftover count so the first read appends after those bytes.
			int bufferLen = mDevLancfgInLen;
			while (true) {
				len = mDevLancfgInStream.read(inputBuffer, bufferLen, 256 - bufferLen);
				bufferLen += len;
				Log.i(LOG_TAG, "doBurn read length:" + bufferLen);
				if (0 >= bufferLen) {
					msg.what = BURN_FAIL;
					sendMessage(msg);
					return;
				}
				while (3 <= bufferLen) {
					Log.i(LOG_TAG, inputBuffer[0] + " " + inputBuffer[1] + " " + inputBuffer[2]);
					if (DeviceCommander.LANCFG_MSG_UPGRADE_PROGRESS == inputBuffer[0]) {
						switch (inputBuffer[1]) {
						case DeviceCommander.LANCFG_UPGRADE_PROGRESS:
							lastProgress = (int)inputBuffer[2];
							feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, lastProgress);
							break;
						case DeviceCommander.LANCFG_UPGRADE_DONE:
							lastProgress = 100;
							feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_PROGRESS, lastProgress);
							break;
						case DeviceCommander.LANCFG_UPGRADE_IMG_ERR:
						case DeviceCommander.LANCFG_UPGRADE_IMG_INVALID:
						case DeviceCommander.LANCFG_UPGRADE_IMG_FAIL:
							msg.what = BURN_FAIL;
							sendMessage(msg);
							return;
						default:
							break;
						}
					}
					bufferLen -= 3;
					System.arraycopy(inputBuffer, 3, inputBuffer, 0, 256 - 3);
					if (lastProgress >= 99) break;
				}
				if (lastProgress >= 99) break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = BURN_FAIL;
			sendMessage(msg);
			return;
		}
		msg.what = BURN_SUS;
		sendMessage(msg);
	}

	/**
	 * Opens a new TCP connection to the device port after closing any earlier one and keeps both
	 * streams for the command and the replies. Returns false when the IP or upgrade result is
	 * missing, after reporting a transport failure, or when connecting throws.
	 */
	private boolean prepareDevLancfgConnect() {
		boolean ret = true;
		if (mDevLancfgSocket != null) {
			reclaimDevLancfgConnect();
		}
		try {
			// 连接设备
			if (mDeviceIP == null || mDeviceIP.length() == 0 || mUpgradeResult == null) {
				feedbackProgress(UpgradeUtil.UPGRADE_STATUS_SET_MESSAGE, UpgradeUtil.UPGRADE_MSG_TRANSPORT_FAILED);
				ret = false;
			} else {
				mDevLancfgSocket = new Socket(mDeviceIP, LANCFG_PORT);
				mDevLancfgOutStream = mDevLancfgSocket.getOutputStream();
				mDevLancfgInStream = mDevLancfgSocket.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Closing the socket also closes its streams; the reference is cleared so a later prepare does
	 * not close it again, and close errors are only printed.
	 */
	private void reclaimDevLancfgConnect() {
		try {
			if (mDevLancfgSocket != null) {
				mDevLancfgSocket.close();
				mDevLancfgSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
