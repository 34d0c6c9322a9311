/*
 * Decodes an integer array of at least 18 elements into named snapshot fields: four values built
 * from element pairs, nine single codes, and a mode plus three flags packed into one element. Each
 * constructor first passes the data to SnapshotBase, then calls unpackFields on the same array,
 * which is either the given miniRecord or the frame's payload. The getters only read the decoded
 * fields, and describe returns a fixed resource string.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

/**
 * データパケットの復元情報クラス
 *
 */
public class PacketFields extends SnapshotBase {

    private int valueA = 0;
    private int valueB = 0;
    private int valueC = 0;
    private int valueD = 0;
    private int code8 = 0;
    private int code9 = 0;
    private int code10 = 0;
    private int code11 = 0;
    private int code12 = 0;
    private int code13 = 0;
    private int code14 = 0;
    private int code15 = 0;
    private int code16 = 0;
    private int mode = 0;
    private boolean flagBit4 = false;
    private boolean flagBit8 = false;
    private boolean flagBit16 = false;

    public PacketFields(final int blockAddress, final long serial, final int moment, final long dateTime, final int[] miniRecord) {
        // unpackFields runs after super returns, by which point the zero initializers of the
        // fields have already been applied, so they cannot overwrite the decoded values.
        super(blockAddress, serial, moment, dateTime, miniRecord, true);
        unpackFields(miniRecord);
    }

    public PacketFields(PacketFrame lastFrameInfo) {
        super(lastFrameInfo, true);

        unpackFields(lastFrameInfo.getPayload());
    }

    /**
     * unpack values from data block
     *
     */
    private void unpackFields(int[] data) {
        // unpack values
        this.valueA = Toaster.toInt(true, data[0], data[1]);
        // Each value combines two consecutive elements through Toaster.toInt, so elements 0 to 7
        // yield the four values A to D.
        this.valueB = Toaster.toInt(true, data[2], data[3]);
        this.valueC = Toaster.toInt(true, data[4], data[5]);
        this.valueD = Toaster.toInt(true, data[6], data[7]);
        // Elements 8 to 16 are copied unchanged, one field each.
        this.code8 = data[8];
        this.code9 = data[9];
        this.code10 = data[10];
        this.code11 = data[11];
        this.code12 = data[12];
        this.code13 = data[13];
        this.code14 = data[14];
        this.code15 = data[15];
        this.code16 = data[16];
        // Element 17 is a bit field. Bits 0 and 1 give mode (0 to 3), and bits 2, 3 and 4 give the
        // three flags. For example, 13 (binary 01101) gives mode 1, with flagBit4 and flagBit8
        // true and flagBit16 false.
        this.mode = data[17] & 3;
        this.flagBit4 = (data[17] & 4) == 4;
        this.flagBit8 = (data[17] & 8) == 8;
        this.flagBit16 = (data[17] & 16) == 16;
    }

    public boolean isFlagBit4() {
        return flagBit4;
    }

    @Override
    public String describe(Context context, int velocitySensorStop) {
        // The result depends neither on the packet fields nor on velocitySensorStop: it is always
        // the snapshot_detectInfo_errStr resource string.
        String result = context.getString(R.string.snapshot_detectInfo_errStr);
        return result;
    }

    public int getValueA() {
        return this.valueA;
    }

    public int getCode13() {
        return this.code13;
    }

    public int getCode12() {
        return this.code12;
    }

    public int getCode16() {
        return this.code16;
    }

    public int getCode14() {
        return this.code14;
    }

    public int getCode15() {
        return this.code15;
    }

    public int getCode11() {
        return this.code11;
    }

    public int getCode10() {
        return this.code10;
    }

    public int getCode8() {
        return this.code8;
    }

    public int getCode9() {
        return this.code9;
    }

    public int getValueC() {
        return this.valueC;
    }

    public int getValueD() {
        return this.valueD;
    }

    public int getValueB() {
        return this.valueB;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isFlagBit16() {
        return this.flagBit16;
    }

    public boolean isFlagBit8() {
        return this.flagBit8;
    }

}
