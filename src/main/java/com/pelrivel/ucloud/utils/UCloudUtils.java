/*
 * Encrypts request text and decrypts reply text with AES in CBC mode with PKCS5 padding, carrying
 * ciphertext as Base64. Keys are Base64 strings that getKey turns into raw bytes. They come from
 * the caller, from SkyUCloudAPI.mSecretKey, or from getKeyStr's value derived from SECRETKEY. Both
 * public methods catch every failure and return "", so a wrong key or damaged text shows up only
 * as an empty result.
 */
package com.pelrivel.ucloud.utils;

import android.util.Base64;

import com.pelrivel.ucloud.SkyUCloudAPI;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UCloudUtils {
	final static String SECRETKEY = "YOUR_SECRET_KEY";
	public final static String ALGORITHM = "AES";
	final static String ALGORITHM_INSTANCE =  "AES/CBC/PKCS5Padding";
	public static String encodeReqStr(String str, String key, boolean useSessionKey) {
		String retStr = "";
		try {
			// With useSessionKey set, key is ignored and mSecretKey goes through getKeyStr, so a
			// null session key falls back to the derived key.
			retStr = encrypt(getKeyStr( useSessionKey ? SkyUCloudAPI.mSecretKey : key) , str);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retStr;
	}
	
	public static String decodeRetStr(String str,String key, boolean isRegiste) {
		String retStr = "";
		try {
			if ( isRegiste ) {
				retStr = decrypt(getKeyStr(key) , str);
			} else {
				// Unlike encodeReqStr, mSecretKey skips getKeyStr here, so a null session key
				// fails and yields "" instead of using the derived key.
				retStr = decrypt(SkyUCloudAPI.mSecretKey , str);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retStr;
	}
	
	// falls back to a key derived from the built-in secret when none is given
	static String getKeyStr(String key){
		if ( key == null ) {
			// Base64-encodes the bytes of the MD5Utils result so that getKey, decoding it again,
			// gets back exactly those bytes as the AES key.
			key = new String( Base64.encode(MD5Utils.Md5WithSixtyByte(SECRETKEY).getBytes(), Base64.DEFAULT) );
		}
		return key;
	}
	
	static String encrypt(String strKey, String strIn) throws Exception {  

		SecretKeySpec skeySpec = getKey(strKey);
        Cipher cipher = Cipher.getInstance(ALGORITHM_INSTANCE);  
    	// The IV is fixed and shared by every message, so encrypt and decrypt must use the same
    	// string.
    	String strIV= "0102030405060708"; 
    	IvParameterSpec iv = new IvParameterSpec(strIV.getBytes());    
    	cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv); 
        byte[] encrypted = cipher.doFinal(strIn.getBytes("UTF-8"));  
        
        return new String( Base64.encode(encrypted, Base64.DEFAULT));
    }
	
	static String decrypt(String strKey, String strIn) throws Exception {  
		SecretKeySpec skeySpec = getKey(strKey);
		Cipher cipher = Cipher.getInstance(ALGORITHM_INSTANCE);  
		String strIV= "0102030405060708"; 
		IvParameterSpec iv = new IvParameterSpec(strIV.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);  
		byte[] data = Base64.decode(strIn.getBytes("UTF-8"), Base64.DEFAULT);
		byte[] decrypted = cipher.doFinal(data);
	    // Android's default charset is UTF-8, matching the bytes encrypt took from the plain text.
	    return new String(decrypted);
    }
	
	// the key string is Base64 of the raw AES key bytes
	static SecretKeySpec getKey(String strKey) throws Exception {  
	    byte[] keyBase64 = strKey.getBytes("UTF-8");  
	    byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
	    // Cipher.init rejects the key unless these bytes number 16, 24 or 32.
	    return new SecretKeySpec(keyBytes, ALGORITHM);
	}
}
