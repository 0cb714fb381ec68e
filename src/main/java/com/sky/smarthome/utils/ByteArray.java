/*
 * Cursor over a byte array: get methods read little-endian values at offset and advance it, while
 * append methods write at length and advance that. Reading and writing keep separate positions, so
 * one instance can build a buffer from position 0 while another parses from any offset.
 */
package com.sky.smarthome.utils;

import java.io.UnsupportedEncodingException;

public class ByteArray {	
	public byte[] mByteArray;
	/**
	 * Write position for append; it starts at 0 and is not bounds-checked, so appending past the
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	public int length;
	/**
	 * Read position for the get methods; no get method checks it against length.
	 */
	public int offset;
	
	/**
	 * Fixed capacity; append never grows the array.
	 */
	public ByteArray(int len) {		
		mByteArray = new byte[len];
	}
	
	public ByteArray(byte[] buffer) {
		mByteArray = buffer;
	}
	
	public ByteArray(byte[] buffer, int iOffset) {
		mByteArray = buffer;
		offset = iOffset;
	}
	
	public int getInt() {
		int value;
		value = ByteTools.toInt(mByteArray,offset);
		offset += 4;
		return value;
	}
	
	public short getShort() {
		short value;
		value = ByteTools.toShort(mByteArray,offset);
		offset += 2;
		return value;
	}
	
	public byte getByte() {
		return mByteArray[offset++];
	}
	
	/**
	 * Decodes len bytes as UTF-8 and advances offset by len bytes, not by the number of
	 * characters, even if the catch leaves value null.
	 */
	public String getString(int len) {
		String value = null;
		try {
			value = new String(mByteArray, offset, len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		offset += len;
		return value;
	}
	
	/**
	 * Returns each byte as 0..255; for example a stored 0xFF, read as -1, becomes 255.
	 */
	public int[] geByteArray(int len) {
		int value[] = new int[len];
		for(int i=0;i<len;i++) {			
			int b = mByteArray[offset++];
			value[i] = b & 0xFF;
		}
		return value;
	}
	
	public void setOffset(int i) {
		offset = i;
	}
	
	public byte[] append(byte[] buffer) {
		for(int i=0;i<buffer.length;i++) {
			mByteArray[length++] = buffer[i];
		}
		return mByteArray;
	}
	
	public byte[] append(byte buffer) {
		mByteArray[length++] = buffer;
		return mByteArray;
	}
	
	/**
	 * Writes the low two bytes, low byte first; 0x1234 becomes 0x34 then 0x12.
	 */
	public byte[] append(short buffer) {
		ByteTools.toByteArray(mByteArray, length, buffer,2);
		length += 2;
		return mByteArray;
	}
	
	public byte[] append(int buffer) {
		ByteTools.toByteArray(mByteArray, length, buffer,4);
		length += 4;
		return mByteArray;
	}
	
	/**
	 * The prefix is the byte count of the encoded string cast to a byte, e.g. a length of 200 is
	 * stored as -56.
	 */
	public void append(String string) {
		append((byte)string.getBytes().length);
		append(string.getBytes());
	}
}
