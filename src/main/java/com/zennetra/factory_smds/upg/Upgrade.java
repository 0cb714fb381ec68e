/*
 * Queries a device for its upgrade server, ID and software and hardware versions, registers the
 * device with that server, and asks the server over plain HTTP GET whether a newer image exists.
 * The XML reply to the check is parsed into an UpgradeUtil.UpgradeCheckResult. doUpgrade hands
 * that result to a DoUpgradeHandler together with the device address and the caller's Handler, and
 * stopUpgrade later reaches the same handler through the shared static field. Every step swallows
 * its exceptions and signals failure with null, -1 or a plain return, so callers must check those
 * values before passing them on.
 */
package com.zennetra.factory_smds.upg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennetra.factory_smds.net.DeviceCommander;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Upgrade {
	
	private static final String LOG_TAG = "Upgrade";
	
	private final static String HEADER_CONTENT_TYPE = "Content-Type";
	private final static String HEADER_CONTENT_LENGTH = "Content-Length";
	
	/**
	 * Both timeouts are in milliseconds, so an unreachable server or a stalled reply fails each
	 * request after about three seconds instead of blocking the calling thread indefinitely.
	 */
	private static final int CONNECT_TIME_OUT = 3000;
	private static final int READ_TIME_OUT = 3000;
	
	/**
	 * Holds the handler of the most recent doUpgrade so that stopUpgrade can send its cancel to
	 * it; it stays null until the first upgrade starts and is replaced, not cleared, by later
	 * ones.
	 */
	private static DoUpgradeHandler mDoUpgradeHandler = null;
	
	private Upgrade() {
	}

	/**
	 * Returns null when the device query throws, so callers must check the result before building
	 * request URLs from it.
	 */
	public static String getUpgradeServer(String strSrvIP) {
		String strServer = null;
		try {
			strServer = DeviceCommander.cmdGetParam(strSrvIP, "upg_server");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strServer;
	}
	
	public static String getDeviceID(String strSrvIP) {
		String strDeviceID = null;
		try {
			strDeviceID = DeviceCommander.cmdGetParam(strSrvIP, "dev_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDeviceID;
	}

	/**
	 * The reply text is converted with Integer.valueOf, and a null, empty or non-numeric reply
	 * throws inside the try, so -1 stands for both an unreachable device and an unparsable
	 * version.
	 */
	public static int getSwVer(String strSrvIP) {
		int nVer = -1;
		
		try {
			String strVer = DeviceCommander.cmdGetParam(strSrvIP, "sw_ver");
			nVer = Integer.valueOf(strVer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nVer;
	}

	/**
	 * Works like getSwVer but for the "hw_ver" parameter, returning -1 on any failure.
	 */
	public static int getHwVer(String strSrvIP) {
		int nVer = -1;
		
		try {
			String strVer = DeviceCommander.cmdGetParam(strSrvIP, "hw_ver");
			nVer = Integer.valueOf(strVer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nVer;
	}

	/**
	 * The outcome is only logged, so a non-200 code or an exception leaves the caller unaware that
	 * registration failed.
	 */
	public static void registerDevice(String strServer, String strDeviceID, int nSwVer, int nHwVer) {
		HttpURLConnection httpConn = null;		
		try {
			URL url = null;
			try {
				// With nSwVer 5 and nHwVer 2, the query ends "version=5&hardVersion=2&ethernet=1".
				String urlStr = strServer + UpgradeUtil.REGISTER_PATH
						+ "?deviceNO=" + strDeviceID
						+ "&version=" + nSwVer
						+ "&hardVersion=" + nHwVer
						+ "&ethernet=" + 1;
				url = new URL(urlStr);
			} catch (Exception e) {
				e.printStackTrace();
				// A malformed URL ends the call before any connection exists, so finally sees a
				// null httpConn and skips disconnect.
				return;
			}
			httpConn = (HttpURLConnection)url.openConnection();	
			
	    	httpConn.setConnectTimeout(CONNECT_TIME_OUT);	    	
	    	httpConn.setReadTimeout(READ_TIME_OUT);	        
	    	httpConn.setRequestMethod("GET");        
	    	httpConn.setDoInput(true);	    	
	    	// getResponseCode sends the request and waits for the status line, so both timeouts
	    	// apply at this step.
	    	int nRsp = httpConn.getResponseCode();
	        if (HttpURLConnection.HTTP_OK == nRsp) {
	            Log.i(LOG_TAG, "Register success!");
	        } else {
	            Log.e(LOG_TAG, "HTTP Error: " + httpConn.getResponseCode());
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				// disconnect runs on every path, including failures, so the connection is released
				// even when the response body is never read.
				httpConn.disconnect();
			}
		}
	}
	
	/**
	 * Returns null when the URL cannot be built, the request fails, the server answers with
	 * anything but 200, or the reply does not parse into an item; otherwise it returns the parsed
	 * result.
	 */
	public static UpgradeUtil.UpgradeCheckResult checkUpgrade(String strServer, String strDeviceID, int nSwVer, int nHwVer) {
		UpgradeUtil.UpgradeCheckResult result = null;
		URL url = null;
		HttpURLConnection httpConn = null;
		
		try {
			try {
				String urlStr = strServer + UpgradeUtil.CHK_UPG_PATH
						+ "?did=" + strDeviceID
						+ "&version=" + nSwVer
						+ "&hv=" + nHwVer
						+ "&vendor=ZenneTraRT";
				url = new URL(urlStr);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			
			httpConn = (HttpURLConnection)url.openConnection();	
			
	    	httpConn.setConnectTimeout(CONNECT_TIME_OUT);	    	
	    	httpConn.setReadTimeout(READ_TIME_OUT);	        
	    	httpConn.setRequestMethod("GET");        
	    	httpConn.setDoInput(true);	    	
	    	int nRsp = httpConn.getResponseCode();
	        if (HttpURLConnection.HTTP_OK == nRsp) {
	            Log.i(LOG_TAG, "upgrade check success!");
	            // The body must be parsed here, before finally disconnects the connection and
	            // closes its stream.
	            result = checkUpgradeByInputStream(httpConn.getInputStream());	        	
	        } else {
	            Log.e(LOG_TAG, "HTTP Error: " + httpConn.getResponseCode());
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Does nothing when there is no result or no download URL, so an empty check result never
	 * creates a handler.
	 */
	public static void doUpgrade(String deviceIp, UpgradeUtil.UpgradeCheckResult result, Handler callBackHandler) {
		Message message = new Message();
		if (result == null || result.mUrl == null || result.mUrl.length() == 0) {
			Log.i("", "UPGRADE_STATUS_START doUpgrade");
			return;
		}
		
		// A new handler for each upgrade: a kept one holds the first call's device, image and screen.
		mDoUpgradeHandler = new DoUpgradeHandler(deviceIp, result, callBackHandler);		
	
		// start upgrade
		message.what = DoUpgradeHandler.UPGRADE_START;
		mDoUpgradeHandler.sendMessage(message);
	}
	
	public static void stopUpgrade() {
		Message message = new Message();
		// stop upgrade
		message.what = DoUpgradeHandler.UPGRADE_CANCEL;
		// Before any doUpgrade the field is null and the cancel is dropped; after that, the cancel
		// always goes to the latest handler, even one whose upgrade has already ended.
		if (mDoUpgradeHandler != null) {
			mDoUpgradeHandler.sendMessage(message);
		}
	}
	
	/**
	 * Expects the root's descendants to include exactly one status element with text "0" and
	 * exactly one itemList holding at least one item; any other shape returns null. Only after
	 * those checks pass is a result created and marked successful.
	 */
	private static UpgradeUtil.UpgradeCheckResult checkUpgradeByInputStream(InputStream inputStream) {
		UpgradeUtil.UpgradeCheckResult result = null;
		try {
			if (inputStream == null) {
				return result;
			}
			
			//create a document builder
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try {
				// Turning off external entities keeps the parser from resolving resources named in
				// the reply; a parser that rejects these features still parses with its defaults.
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			
			//parse the input stream
			Document doc = domBuilder.parse(inputStream);	
			Element rootElement = doc.getDocumentElement();
			
			//get status
			NodeList nodeList = rootElement.getElementsByTagName("status");
			if (nodeList.getLength() != 1) {
				return result;
			}
			
			Node statusNode = nodeList.item(0);
			if (statusNode == null) {
				return result;
			}
			String statusNodeStr = statusNode.getTextContent();
			// The text is compared exactly, so a status of " 0" with whitespace, or an empty
			// status, also counts as failure.
			if (statusNodeStr == null || !statusNodeStr.equals("0")) {
				return result;
			} 
			
			nodeList = rootElement.getElementsByTagName("itemList");
			if (nodeList.getLength() != 1) {
				return result;
			}
			Node itemListNode = nodeList.item(0);
			if (itemListNode == null || itemListNode.getNodeType() != Node.ELEMENT_NODE) {
				return result;
			}
			nodeList = ((Element) itemListNode).getElementsByTagName("item");
			if (nodeList.getLength() < 1) {
				return result;
			}
			Node itemNode = nodeList.item(0);
			if (itemNode == null) {
				return result;
			}
			
			result = new UpgradeUtil.UpgradeCheckResult();
			if (result == null) {
				return null;
			}
			result.mCheckSuccess = true;
			
			// getElementsByTagName searches all descendants of the root, so these tags may sit
			// inside item; a tag that is missing or appears twice leaves its field at the default
			// of -1 or null.
			nodeList = rootElement.getElementsByTagName("version");
			if (nodeList.getLength() == 1) {
				Node versionNode = nodeList.item(0);
				if (versionNode != null) {
					// A non-numeric version throws into the outer catch, which then returns the
					// result already marked successful but with url, MD5 and size left unset.
					result.mVersion = Integer.parseInt(versionNode.getTextContent());
				}
			}
			nodeList = rootElement.getElementsByTagName("url");
			if (nodeList.getLength() == 1) {
				Node urlNode = nodeList.item(0);
				if (urlNode != null) {
					result.mUrl = urlNode.getTextContent();
				}
			}
			nodeList = rootElement.getElementsByTagName("MD5");
			if (nodeList.getLength() == 1) {
				Node md5Node = nodeList.item(0);
				if (md5Node != null) {
					result.mMD5 = md5Node.getTextContent();
				}
			}
			nodeList = rootElement.getElementsByTagName("size");
			if (nodeList.getLength() == 1) {
				Node sizeNode = nodeList.item(0);
				if (sizeNode != null) {
					// Likewise, a non-numeric size returns the result with version, url and MD5
					// already filled and mSize still at -1.
					result.mSize = Integer.parseInt(sizeNode.getTextContent());
				}
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return result;
	}
	
}
