/*
 * Decodes a 109-value snapshot payload into a 12-bit code, two save-trigger fields, thirteen
 * four-byte flag groups, a status byte, nine extra flag bytes and twelve three-value LevelMap
 * entries. Both constructors hand the payload to parseFields after the base has stored it. Through
 * the frame constructor the base has already required a matching table entry, and that table pairs
 * 109 values with subtype 5. parseFields reads strictly in offset order, so every field it skips
 * still has to advance the index. The two format methods turn the two-bit save fields into
 * resource texts.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Locale;

public class Spot24Snapshot extends SnapshotBase {

    // 0-1
    private int code = 0;
    // 1
    private int saveTimeMode = 0;
    /**
     * Bits 4-5 of byte 1, set by parseFields; formatSaveTrigger maps its four possible values to
     * texts.
     */
    private int saveTrigReason = 0;
    // 3-6
    private boolean[] flagGroup1 = null;
    // 9-12
    private boolean[] flagGroup2 = null;
    // 13-16
    private boolean[] flagGroup3 = null;
    // 17-20
    private boolean[] flagGroup4 = null;
    // 21-24
    private boolean[] flagGroup5 = null;
    // 25-28
    private boolean[] flagGroup6 = null;
    // 29-32
    private boolean[] flagGroup7 = null;
    // 33-36
    private boolean[] flagGroup8 = null;
    // 37-40
    private boolean[] flagGroup9 = null;
    // 41-44
    private boolean[] flagGroup10 = null;
    // 45-48
    private boolean[] flagGroup11 = null;
    // 49-52
    private boolean[] flagGroup12 = null;
    // 53-56
    private boolean[] flagGroup13 = null;
    // 57-108
    private boolean hasNoise = false;
    // 57
    private int statusByte = 0;
    // 61-69
    private boolean[] extraFlags = null;
    // 73-108
    private ArrayList<LevelMap> spotList = null;

    /**
     * Parses the given array with no length check, so it must hold at least 109 values or
     * parseFields throws.
     */
    public Spot24Snapshot(final int snapshotId, final long timestamp,
                          final int type, final long duration, final int[] data) {
        super(snapshotId, timestamp, type, duration, data, false);
        parseFields(data);
    }

    public Spot24Snapshot(PacketFrame frame) {
        super(frame, false);
        parseFields(frame.getPayload());
    }

    private void parseFields(final int[] data) {
        int index = 0;

        // The code takes byte 0 as its low eight bits and the low nibble of byte 1 as bits 8-11:
        // bytes 0x34 and 0x52 give 0x234.
        final int top = data[index++];
        final int mid = data[index] << 8;
        code = top & 0xff | mid & 0xf00;
        // Byte 1 also carries the save time mode in bits 6-7 and the trigger reason in bits 4-5,
        // so 0x52 gives mode 1 and reason 1.
        saveTimeMode = data[index] >> 6 & 0x03;
        saveTrigReason = data[index++] >> 4 & 0x03;

        // Byte 2 is converted and discarded only to advance index; bytes 7-8 are skipped the same
        // way after the first group.
        Toaster.toBits(new int[]{data[index++]});

        flagGroup1 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        Toaster.toBits(new int[]{data[index++], data[index++]});
        flagGroup2 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup3 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup4 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup5 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup6 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup7 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup8 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup9 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup10 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup11 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup12 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        flagGroup13 = Toaster.toBits(data[index++],data[index++],data[index++],data[index++]);
        // 57 から 108 までに 0 以外の値があるか
        hasNoise = hasNonZero(data, index, index + 52);
        // Byte 57 is kept whole; bytes 58-59 are then read as one two-value field and discarded.
        statusByte = data[index++];
        Toaster.toInt(true, data[index++], data[index++]);
        // Bits 3-7 of byte 60 are extracted into locals that are never stored.
        final boolean bit7 = (data[index] >> 7 & 0x01) == 0x01;
        final boolean bit6 = (data[index] >> 6 & 0x01) == 0x01;
        final boolean bit5 = (data[index] >> 5 & 0x01) == 0x01;
        final boolean bit4 = (data[index] >> 4 & 0x01) == 0x01;
        final boolean bit3 = (data[index] >> 3 & 0x01) == 0x01;
        final int byte60 = data[index++];
        // Bytes 61-69 become extraFlags, and bytes 70-72 follow as unused locals.
        extraFlags = Toaster.toBits(data[index++],data[index++],data[index++],data[index++],data[index++],data[index++],data[index++],data[index++],data[index++]);
        final int byte70 = data[index++];
        final int byte71 = data[index++];
        final int byte72 = data[index++];
        // 項目ごとに3バイト
        spotList = new ArrayList<>();
        // Offsets 73-108 hold twelve entries in this fixed order, each pairing a string resource
        // ID with three consecutive values; the last read ends at offset 108.
        spotList.add(new LevelMap(R.string.snapshot_spot24_goastSpot,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_noise1,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_noise2,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_noise3,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_inverter,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_sunRay,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_snow,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_bugs,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_targetCnt1,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_targetCnt2,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_targetTime,data[index++],data[index++],data[index++]));
        spotList.add(new LevelMap(R.string.snapshot_spot24_learning,data[index++],data[index++],data[index++]));
    }

    public int getStatusByte() {
        return statusByte;
    }

    public boolean[] getExtraFlags() {
        return extraFlags;
    }

    @Override
    public String describe(final Context ctx, final int index) {
        // Locale.US keeps the number formatting of the code independent of the device locale.
        return String.format(Locale.US, ctx.getString(R.string.snapshot_fullopenErr_title),
                getCode());
    }

    public String formatSaveTrigger(final Context ctx) {
        // saveTrigReason is masked to two bits, so parseFields only ever produces the cases 0-3.
        switch (saveTrigReason) {
            case 0:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgReasonVal0);
            case 1:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgReasonVal1);
            case 2:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgReasonVal2);
            case 3:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgReasonVal3);
            default:
                return "-";
        }
    }

    public String formatSaveTime(final Context ctx) {
        // Same mapping for saveTimeMode, which comes from bits 6-7 of byte 1.
        switch (saveTimeMode) {
            case 0:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgTimeVal0);
            case 1:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgTimeVal1);
            case 2:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgTimeVal2);
            case 3:
                return ctx.getString(R.string.snapshot_fullopenErr_SaveTrgTimeVal3);
            default:
                return "-";
        }
    }

    public boolean hasNoise() {
        return hasNoise;
    }

    public ArrayList<LevelMap> getSpotList() {
        // Returns the stored list itself, unlike SnapshotBase.getData, so changes made by the
        // caller affect this snapshot.
        return spotList;
    }

    public boolean[] getFlagGroup1() {
        // The flag arrays are also returned as stored rather than copied.
        return flagGroup1;
    }

    public int getCode() {
        return code;
    }

    public boolean[] getFlagGroup4() {
        return flagGroup4;
    }

    public boolean[] getFlagGroup10() {
        return flagGroup10;
    }

    public boolean[] getFlagGroup13() {
        return flagGroup13;
    }

    public boolean[] getFlagGroup7() {
        return flagGroup7;
    }

    public boolean[] getFlagGroup2() {
        return flagGroup2;
    }

    public boolean[] getFlagGroup8() {
        return flagGroup8;
    }

    public boolean[] getFlagGroup11() {
        return flagGroup11;
    }

    public boolean[] getFlagGroup5() {
        return flagGroup5;
    }

    public boolean[] getFlagGroup3() {
        return flagGroup3;
    }

    public boolean[] getFlagGroup9() {
        return flagGroup9;
    }

    public boolean[] getFlagGroup12() {
        return flagGroup12;
    }

    public boolean[] getFlagGroup6() {
        return flagGroup6;
    }
}
