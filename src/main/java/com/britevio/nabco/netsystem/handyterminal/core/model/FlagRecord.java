/*
 * Reads a flag row from a cursor and turns its packed bit field into a short list of index
 * numbers, one per set bit or bit group, in a fixed order.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;

import java.util.Arrays;

public class FlagRecord extends RecordBase {

    private int recordNumber = 0;
    private int siteCode = 0;
    private int level = 0;
    private int[] flagIndexes = null;

    public FlagRecord() {
        super();
        // nothing to do here
    }
    
    // 立っているビットごとに対応する番号を格納
    private void decodeFlags(int flags) {
        // The buffer has 13 slots, one per test below, and is trimmed to the count found; any of
        // the four bits in 0xf00 gives the single entry 2, and bits above 15 are ignored. For
        // example 0x2005 gives {11, 21, 23}, in test order rather than bit order.
        int buf[] = new int[13];
        int i = 0;

        if ((flags & 0xf00) != 0) {
        	buf[i++] = 2;
        }
        if ((flags & 0x8000) != 0) {
        	buf[i++] = 3;
        }
        if ((flags & 0x2000) != 0) {
        	buf[i++] = 11;
        }
        if ((flags & 0x1000) != 0) {
        	buf[i++] = 12;
        }
        if ((flags & 0x4000) != 0) {
        	buf[i++] = 13;
        }
        if ((flags & 0x1) != 0) {
        	buf[i++] = 21;
        }
        if ((flags & 0x2) != 0) {
        	buf[i++] = 22;
        }
        if ((flags & 0x4) != 0) {
        	buf[i++] = 23;
        }
        if ((flags & 0x8) != 0) {
        	buf[i++] = 24;
        }
        if ((flags & 0x10) != 0) {
        	buf[i++] = 25;
        }
        if ((flags & 0x20) != 0) {
        	buf[i++] = 26;
        }
        if ((flags & 0x40) != 0) {
        	buf[i++] = 27;
        }
        if ((flags & 0x80) != 0) {
        	buf[i++] = 28;
        }

        flagIndexes = Arrays.copyOf(buf, i);
    }

    public void loadFromCursor(Cursor cursor) {
        recordNumber = cursor.getInt(0);
        siteCode = cursor.getInt(2);
        level = cursor.getInt(3);
        decodeFlags(cursor.getInt(4));
    }
    
    public int getRecordNumber() {
    	return recordNumber;
    }
    
    /**
     * Call only after loadFromCursor, since the array is null before it; returns a copy.
     */
    public int[] getFlagIndexes() {
    	return Arrays.copyOf(flagIndexes, flagIndexes.length);
    }
    
    public int getLevel() {
    	return level;
    }
    
    public int getSiteCode() {
    	return siteCode;
    }
}
