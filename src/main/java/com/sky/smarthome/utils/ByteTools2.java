/*
 * Same little-endian conversions as ByteTools, with identical code in each method.
 */
package com.sky.smarthome.utils;

public class ByteTools2 {
	/**
	 * Byte i is shifted by 8*i and added; {0x00,0x01} gives 256, and an empty array gives 0.
	 */
	public static int toInt(byte[] bRefArr) {
		int iOutcome = 0;
		byte bLoop;

		for (int i = 0; i < bRefArr.length; i++) {
			bLoop = bRefArr[i];
			iOutcome += (bLoop & 0xFF) << (8 * i);
		}
		return iOutcome;
	}
	
	/**
	 * Reads exactly four bytes from offset, so offset+3 must lie inside the array.
	 */
	public static int toInt(byte[] bRefArr, int offset) {
		int iOutcome = 0;
		byte bLoop;

		for (int i = 0; i < 4; i++) {
			bLoop = bRefArr[i+offset];
			iOutcome += (bLoop & 0xFF) << (8 * i);
		}

		return iOutcome;
	}
	
	/**
	 * {0x00,0x80} gives 0x8000, which as a short is -32768.
	 */
	public static short toShort(byte[] bRefArr, int offset) {
		short iOutcome = 0;
		byte bLoop;

		for (int i = 0; i < 2; i++) {
			bLoop = bRefArr[i+offset];
			iOutcome += (bLoop & 0xFF) << (8 * i);
		}

		return iOutcome;
	}
	
	/**
	 * Fills at most four bytes; 0x01020304 with length 4 gives {0x04,0x03,0x02,0x01}.
	 */
	public static byte[] toByteArray(int iSource, int iArrayLen) {
		byte[] bLocalArr = new byte[iArrayLen];

		for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
			bLocalArr[i] = (byte) ((iSource >> 8 * i) & 0xFF);
		}

		return bLocalArr;
	}
	
	/**
	 * Writes the same bytes in place starting at offset and returns the passed array.
	 */
	public static byte[] toByteArray(byte[] mByteArray,int offset, int iSource, int iArrayLen) {

		for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
			mByteArray[i+offset] = (byte) ((iSource >> 8 * i) & 0xFF);
		}

		return mByteArray;
	}
	
	
}
