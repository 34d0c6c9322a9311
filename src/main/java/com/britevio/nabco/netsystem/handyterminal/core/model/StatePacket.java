/*
 * Decodes a 45-value state payload into a two-value number, bit fields packed in bytes 3, 4 and 7,
 * a code list built from bytes 8-11, an error code from byte 12, and a 32-value block from bytes
 * 13-44. The frame constructor relies on the base to accept the frame, whose table pairs 45 values
 * with subtype 4, before parseFields walks the payload in offset order. describe turns the error
 * code into text through DisplayText.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Arrays;

public class StatePacket extends SnapshotBase {
    // 0-1
    private int value = 0;
    // 3
    private boolean highFlag = false;
    private boolean lowFlag = false;
    private int mode = 0;
    private int level = 0;
    // 4
    private int phase = 0;
    private int stage = 0;
    // 7
    private boolean flagA = false;
    private boolean flagB = false;
    // 8-11
    private ArrayList<Integer> codeList;
    // 12
    private int errorCode = 0;
    // 13-44
    private int[] dataBlock = null;

    /**
     * There is no length check here: a payload shorter than 13 values throws, and
     * Arrays.copyOfRange pads the block with zeros when fewer than 45 values are present.
     */
    public StatePacket(final int snapshotId, final long timestamp, final int type, final long duration, final int[] data) {
        super(snapshotId, timestamp, type, duration, data, false);
        parseFields(data);
    }

    public StatePacket(PacketFrame frame) {
        super(frame, false);
        parseFields(frame.getPayload());
    }

    private void parseFields(final int[] data) {
        int idx = 0;
        value = Toaster.toInt(true, data[idx++], data[idx++]);
        // Byte 2 is read only to advance idx.
        final int reserved = data[idx++];
        // Byte 3 holds highFlag in bit 7, lowFlag in bit 6, mode in bits 4-5 and level in the low
        // nibble, so 0xB7 gives true, false, 3 and 7.
        highFlag = ((data[idx] & 0x80) == 0x80);
        lowFlag = (data[idx] & 0x40) == 0x40;
        mode = (data[idx] >> 4 & 0x03);
        level = data[idx++] & 0x0f;
        // Byte 4 splits into phase in the high nibble and stage in the low nibble.
        phase = (data[idx] >> 4 & 0x0f);
        stage = data[idx++] & 0x0f;
        // Every bit of bytes 5 and 6, and bits 0-1 of byte 7, go into locals that are never
        // stored.
        boolean byte5Bit0 = (data[idx] & 0x01) == 0x01;
        boolean byte5Bit1 = (data[idx] & 0x02) == 0x02;
        boolean byte5Bit2 = (data[idx] & 0x04) == 0x04;
        boolean byte5Bit3 = (data[idx] & 0x08) == 0x08;
        boolean byte5Bit4 = (data[idx] & 0x10) == 0x10;
        boolean byte5Bit5 = (data[idx] & 0x20) == 0x20;
        boolean byte5Bit6 = (data[idx] & 0x40) == 0x40;
        boolean byte5Bit7 = (data[idx++] & 0x80) == 0x80;
        boolean byte6Bit0 = (data[idx] & 0x01) == 0x01;
        boolean byte6Bit1 = (data[idx] & 0x02) == 0x02;
        boolean byte6Bit2 = (data[idx] & 0x04) == 0x04;
        boolean byte6Bit3 = (data[idx] & 0x08) == 0x08;
        boolean byte6Bit4 = (data[idx] & 0x10) == 0x10;
        boolean byte6Bit5 = (data[idx] & 0x20) == 0x20;
        boolean byte6Bit6 = (data[idx] & 0x40) == 0x40;
        boolean byte6Bit7 = (data[idx++] & 0x80) == 0x80;
        boolean byte7Bit0 = (data[idx] & 0x01) == 0x01;
        boolean byte7Bit1 = (data[idx] & 0x02) == 0x02;
        final int byte7 = data[idx];
        flagA = (data[idx] & 0x10) == 0x10;
        flagB = (data[idx++] & 0x20) == 0x20;

        // The four bytes 8-11 are passed to DisplayText.setBitIndices together, and idx is moved
        // past them by hand because copyOfRange does not advance it.
        codeList = DisplayText.setBitIndices(Arrays.copyOfRange(data, idx, idx + 4));
        idx+=4;

        // Only the low nibble of byte 12 is kept, giving 0-15.
        errorCode = data[idx++] & 0x0f;

        dataBlock = Arrays.copyOfRange(data, idx, idx + 32);
    }

    @Override
    public String describe(Context ctx, int index) {
        // Appends the text that DisplayText.doorStateText gives for errorCode to a fixed resource
        // prefix; the index argument is not used.
        return ctx.getString(R.string.snapshot_abnormalErr_nextState) + DisplayText.doorStateText(ctx, errorCode);
    }

    public int getMode() {
        return mode;
    }

    public ArrayList<Integer> getCodeList() {
        return codeList;
    }

    public int[] getDataBlock() {
        // Returns the stored array directly, not a copy.
        return dataBlock;
    }

    public boolean isFlagA() {
        return flagA;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public int getPhase() {
        return phase;
    }

    public boolean isLowFlag() {
        return lowFlag;
    }

    public int getLevel() {
        return level;
    }

    public int getStage() {
        return stage;
    }

    public int getValue() {
        return value;
    }

    public boolean isHighFlag() {
        return highFlag;
    }
}
