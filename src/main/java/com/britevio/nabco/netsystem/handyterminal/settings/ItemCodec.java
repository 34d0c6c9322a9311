/*
 * Converts a list of QrData items to and from a compact byte frame. Byte 0 holds version 1 and
 * byte 1 the item count. Each item then has a length byte, the ASCII text of its code plus
 * separator, and a checksum byte holding the low 8 bits of that text's byte sum. encodeItems
 * builds the frame, and decodeItems checks the header and each checksum before parsing each text
 * back into a QrData.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import com.britevio.nabco.netsystem.handyterminal.core.QrData;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ItemCodec{
	private byte readByte(byte[] bytes, int p) throws IOException {
		if(bytes.length <= p) {
			throw new IOException();
		}
		return bytes[p];
	}
	private boolean isHeaderValid(byte[] bytes) {
		boolean b;
		byte b2;

		b = false;
		// A frame shorter than 31 bytes, or one with a version other than 1, is rejected before
		// any item is read.
		if(bytes.length >= 31) {
			try {
				b2 = readByte(bytes, 0);
				if(b2 == 1 ) {
					b = true;
				}
			} catch (IOException e) {
				HtLogger.logError(e.toString());
			}
		}
		return b;
	}
	private int readUnsignedByte(byte[] bytes, int p) throws IOException {
		int ret;
		if(bytes.length <= p) {
			throw new IOException();
		}
		ret = ((int)bytes[p]) & 0xff;
		return ret;
	}
	//-----------------
	// Singleton:
	//-----------------
	private static final ItemCodec obj = new ItemCodec();
	public static ItemCodec getInstance() {
		return obj;
	}

	public String getTag() {
		return "nqr";
	}
	public boolean decodeItems(ArrayList<QrData> aList, byte[] bytes) {
		HtLogger.logMethod();
		ArrayList<QrData> itemList;
		boolean ret;
		itemList = new ArrayList<QrData>();
		ret = false;
		if(isHeaderValid(bytes)) {
			try {
				int p;
				byte b;
				b = readByte(bytes, 1);
				p = 2;
				// The count is read as a signed byte, so a count above 127 comes out negative and
				// no item is read.
				for(int item =0; item < b; item++) {
					int len;
					int ssum;
					byte orgBytes[];
					len = readUnsignedByte(bytes, p++);
					orgBytes = new byte[len];
					ssum = 0;
					for(int i = 0 ; i < orgBytes.length; i++) {
						orgBytes[i] = readByte(bytes, p);
						ssum += readUnsignedByte(bytes, p);
						p++;
					}
					int checkSum = readUnsignedByte(bytes, p);
					p++;
					ssum &= 0xff;
					// Example: the text "AB" sums to 0x41 + 0x42 = 0x83, so its checksum byte must
					// be 0x83. A mismatch or a failed parse drops only that item.
					if(ssum == checkSum) {
						QrData qrData = null;
						qrData = new QrData();
						String[] texStr;
						// The text before the first comma is the code, and the second field, if
						// there is one, becomes the separator.
						texStr = (new String(orgBytes, "ASCII")).split(",");
						
						if( qrData.parse(texStr[0]) ) {
							qrData.setSeparator( texStr.length > 1 ? texStr[1] : "");
							itemList.add(qrData);
						}
					}
				} // item loop

				// The caller's list is replaced only when every item passed. Otherwise it is left
				// as it was and false is returned, and running past the end of the bytes gives
				// false the same way.
				if(itemList.size() == b) {
					if(aList != null) {
						aList.clear();
						aList.addAll(itemList);
						ret = true;
					}
				}
			} catch(IOException e) {
				HtLogger.logError(e.toString());
			}
		}
		return ret;
	}
	public byte[] encodeItems(ArrayList<QrData> itemList) throws UnsupportedEncodingException {
		HtLogger.logMethod();
		ArrayList<Byte> buff;
		byte[] ret;
		int size;

		// make rawData:
		buff = new ArrayList<Byte>();
		size = itemList.size();
		buff.add(version1);
		buff.add((byte)size);
		for(int i = 0; i < size; i++) {
			byte items[] = itemList.get(i).getCodeWithSeparator().getBytes("ASCII");
			int sum;
			buff.add((byte) items.length);
			sum = 0;
			for(byte b : items) {
				buff.add(b);
				sum += (((int)b) & 0xff);
			}
			// The length and the checksum are each cut to one byte, and decodeItems reads them
			// back as unsigned values from 0 to 255.
			buff.add((byte)sum);
		}
		// copies to ret:
		ret = new byte[buff.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = buff.get(i);
		}
		return ret;
	}
	private static final byte version1 = 0x01;
}
