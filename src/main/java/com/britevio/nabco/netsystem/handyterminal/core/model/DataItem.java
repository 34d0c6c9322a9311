package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

public class DataItem extends RecordBase {

    /**
     * The three type flags are set only by loadFromCursor. Items built with the other constructors
     * keep them false.
     */
    private String text;
    private int startIndex;
    private int bitShift;
    private int bitLength;
    private int offset;
    private boolean hasFixedValue;
    private int type;
    private boolean typeIsA;
    private boolean typeIsB;
    private boolean typeIsC;

    public DataItem() {
        super();
        hasFixedValue = false;
        offset = 0;
        type = 0;
        text = "";
        startIndex = 0;
        bitShift = 0;
        bitLength = 0;
        typeIsA = false;
        typeIsB = false;
        typeIsC = false;
    }

    /**
     * Construct an item that outputs the data as hex from the given offset
     *
     * @param name name
     * @param bytes index to start at
     */
    public DataItem(String name, int bytes) {
        // Items built here hex-dump from the offset to the end of the data. startIndex, bitShift
        // and bitLength are not set.
        super();
        text = name;
        offset = bytes;
        hasFixedValue = true;
    }

    /**
     * Construct an item that outputs a numeric value taken from the data
     *
     * @param name name
     * @param startIndex index to start at
     */
    public DataItem(String name, int startIndex, int bitShift, int bitLength) {
        // bitLength below 8 reads bits inside one byte. Otherwise bitLength / 8 whole bytes are
        // read starting at startIndex.
        super();
        text = name;
        this.startIndex = startIndex;
        this.bitShift = bitShift;
        this.bitLength = bitLength;
    }

    public boolean isTypeA() {
        return typeIsA;
    }

    public boolean isTypeC() {
        return typeIsC;
    }

    public String getText() {
        return text;
    }

    public boolean isTypeB() {
        return typeIsB;
    }

    /**
     * extract a value from an integer array
     *
     * @param data integer array of byte values
     * @return the extracted value
     */
    public String extractValue(int[] data) {
        String result = "";
        // Null data yields an empty string.
        if(data != null) {
            if (hasFixedValue) {
                // fixed
                StringBuilder sb = new StringBuilder();
                // Each value becomes two lowercase hex digits, so {0x0a, 0xff} gives "0aff". An
                // offset at or past the end gives an empty string.
                for (int i = offset; i < data.length; i++) {
                    sb.append(String.format("%02x", data[i]));
                }
                result = sb.toString();
            } else {
                long value = 0;

                if (bitLength < 8) {
                    // bits within a single byte
                    value = (data[startIndex] >> bitShift) & Toaster.lowBitsMask(bitLength);
                } else {
                    // all bytes of the integer
                    for (int i = 0; i < bitLength / 8; i++) {
                        // Little-endian: with bitLength 16 and bytes 0x34, 0x12 the result is
                        // 0x1234 = 4660. bitShift is ignored here, and bits past a multiple of 8
                        // are dropped, so 12 reads one byte.
                        value |= ((long) (data[startIndex + i] & 0x000000ff)) << (i * 8);
                    }
                }
                result = "" + value;
            }
        }
        return result;
    }

    /**
     * Load the fields from a cursor
     *
     */
    public void loadFromCursor(Cursor c) {
        // Column order is id, type, text, start, shift, length. offset and hasFixedValue are not
        // loaded, so items read from the cursor always extract numerically.
        int idx = 0;
        final int ID = idx++;
        final int TYPE = idx++;
        final int TEXT = idx++;
        final int START = idx++;
        final int SHIFT = idx++;
        final int LENGTH = idx++;

        // load fields
        c.getInt(ID);
        this.type = c.getInt(TYPE);
        this.text = c.getString(TEXT);
        this.startIndex = c.getInt(START);
        this.bitShift = c.getInt(SHIFT);
        this.bitLength = c.getInt(LENGTH);

        // CsvBuilder writes the placeholder, a row marker or 0 for these types instead of
        // extracting a value.
        typeIsA = (this.type == 10001);
        typeIsB = (this.type == 10002);
        typeIsC = (this.type == 10003);
    }


}
