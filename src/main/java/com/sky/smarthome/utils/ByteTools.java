/*
 * Static little-endian conversions between ints or shorts and bytes, where byte i supplies the
 * bits from 8*i upward.
 */
package com.sky.smarthome.utils;

public class ByteTools {
	
	/**
	 * Sums each byte shifted by 8*i, and an empty array gives 0; past four bytes Java wraps the
	 * shift modulo 32, so byte 4 adds onto the lowest bits.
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
	 * Reads exactly four bytes from offset; {0x01,0x00,0x00,0x00} gives 1.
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
	 * {0xFF,0xFF} gives 0xFFFF, which as a short is -1.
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
	 * Fills at most four bytes: a longer array keeps zeros beyond byte 3, a shorter one drops high
	 * bytes, so 0x1234 with length 2 gives {0x34,0x12}.
	 */
	public static byte[] toByteArray(int iSource, int iArrayLen) {
		byte[] bLocalArr = new byte[iArrayLen];

		for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
			bLocalArr[i] = (byte) ((iSource >> 8 * i) & 0xFF);
		}

		return bLocalArr;
	}
	
	/**
	 * Same packing as above, written in place at offset; the passed array is returned.
	 */
	public static byte[] toByteArray(byte[] mByteArray,int offset, int iSource, int iArrayLen) {

		for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
			mByteArray[i+offset] = (byte) ((iSource >> 8 * i) & 0xFF);
		}

		return mByteArray;
	}
}
