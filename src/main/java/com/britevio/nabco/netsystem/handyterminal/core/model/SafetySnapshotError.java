/*
 * Decodes a safety-error payload into header values, two lists of active ids and twelve 6-byte
 * slots. Both constructors call parseData right after the superclass call, so all fields are fixed
 * at construction. The slots form three groups of four: group A is slots 0..3, group C is slots
 * 4..7 and group B is slots 8..11. A caller picks a slot by passing an id: indexOfId finds that
 * id's position in activeIdsLow, and positions 0..3 map to the four slots of the requested group.
 * describe chooses its text from the mode nibble.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Arrays;

public class SafetySnapshotError extends SnapshotBase {

    private int safetyState = 0;

    private int mode = 0;

    private int alarmLevel = 0;

    private boolean active = false;

    // Bit indices from bytes 8 | 9
    private ArrayList<Integer> activeIds;

    // Bit indices from byte 9; positions 0..3 select the slots
    private ArrayList<Integer> activeIdsLow;
    private int statusCode = 0;

    // Bytes 15..18
    private int valueA = 0, valueB = 0, valueC = 0, valueD = 0;


    /**
     * Slot n covers bytes 19 + 6n through 24 + 6n, so slot0 is 19..24, slot8 is 67..72 and slot11
     * is 85..90.
     */
    private int[] slot0 = null, slot1 = null, slot2 = null, slot3 = null, slot4 = null, slot5 = null;
    private int[] slot6 = null, slot7 = null, slot8 = null, slot9 = null, slot10 = null, slot11 = null;

    public SafetySnapshotError(int request, long time, int unit, long id, int[] payload) {
        super(request, time, unit, id, payload, false);
        parseData(payload);
    }

    public SafetySnapshotError(PacketFrame frame) {
        super(frame, false);
        parseData(frame.getPayload());
    }



    /**
     * Direct reads stop at index 18. Arrays.copyOfRange zero-fills any slot bytes that lie past
     * the end of a shorter payload, but it throws once a slot's start index is beyond the length.
     */
    private void parseData(int[] payload) {
        // Header (0..4)
        safetyState = Toaster.toInt(true, payload[0], payload[1]);
        int reserved2 = payload[2];
        boolean activeBit15 = (payload[3] & 0x80) != 0;
        boolean activeBit6 = (payload[3] & 0x40) != 0;
        int reservedLow = payload[3];
        // Example: byte 3 = 0xC5 gives mode 5 (0xC5 & 0x0F). Bits 0x80 and 0x40 are read
        // separately above and do not affect mode.
        mode = payload[3] & 0x0F;
        // Example: byte 4 = 0x35 shifts to 0x03 and masks to 3, so the low nibble is ignored.
        alarmLevel = (payload[4] >> 4) & 0x0F;
        int reserved2ms = payload[4];

        // --- Bit flags in bytes 5..7 (unused except bit4 of byte 7) ---
        boolean f55_b0 = (payload[5] & 0x01) != 0;
        boolean f55_b1 = (payload[5] & 0x02) != 0;
        boolean f55_b2 = (payload[5] & 0x04) != 0;
        boolean f55_b3 = (payload[5] & 0x08) != 0;
        boolean f55_b4 = (payload[5] & 0x10) != 0;
        boolean f55_b5 = (payload[5] & 0x20) != 0;
        boolean f55_b6 = (payload[5] & 0x40) != 0;
        boolean f55_b7 = (payload[5] & 0x80) != 0;
        boolean f56_b0 = (payload[6] & 0x01) != 0;
        boolean f56_b1 = (payload[6] & 0x02) != 0;
        boolean f56_b2 = (payload[6] & 0x04) != 0;
        boolean f56_b3 = (payload[6] & 0x08) != 0;
        boolean f56_b4 = (payload[6] & 0x10) != 0;
        boolean f56_b5 = (payload[6] & 0x20) != 0;
        boolean f56_b6 = (payload[6] & 0x40) != 0;
        boolean f56_b7 = (payload[6] & 0x80) != 0;
        boolean f57_b0 = (payload[7] & 0x01) != 0;
        boolean f57_b1 = (payload[7] & 0x02) != 0;
        int raw7 = payload[7];
        // Only bit 4 of byte 7 counts: 0x10 or 0x3F gives true, while 0x0F gives false.
        active = (payload[7] & 0x10) == 0x10;
        boolean f57_b5 = (payload[7] & 0x20) != 0;

        // Active ids from bytes 8 and 9
        activeIds = DisplayText.bitIndices(payload[8] | payload[9]);
        // Only byte 9 feeds the list that indexOfId searches, so an id set only in byte 8 appears
        // in activeIds but selects no slot.
        activeIdsLow = DisplayText.bitIndices(payload[9]);

        // Bytes 10..13 are handed to DisplayText and are not kept in this object.
        DisplayText.setBitIndices(Arrays.copyOfRange(payload, 10, 14));

        // Byte 14: status code
        statusCode = payload[14];

        // Bytes 15..18
        valueA = payload[15];
        valueB = payload[16];
        valueC = payload[17];
        valueD = payload[18];

        // ===== 12 slots of 6 bytes from index 19 =====
        // Slot0 = [19..24], Slot1 = [25..30]
        slot0 = Arrays.copyOfRange(payload, 19, 19 + 6);
        slot1 = Arrays.copyOfRange(payload, 19 + 6, 19 + 12);
        slot2 = Arrays.copyOfRange(payload, 19 + 12, 19 + 18);
        slot3 = Arrays.copyOfRange(payload, 19 + 18, 19 + 24);
        slot4 = Arrays.copyOfRange(payload, 19 + 24, 19 + 30);
        slot5 = Arrays.copyOfRange(payload, 19 + 30, 19 + 36);
        slot6 = Arrays.copyOfRange(payload, 19 + 36, 19 + 42);
        slot7 = Arrays.copyOfRange(payload, 19 + 42, 19 + 48);
        slot8 = Arrays.copyOfRange(payload, 19 + 48, 19 + 54);
        slot9 = Arrays.copyOfRange(payload, 19 + 54, 19 + 60);
        slot10 = Arrays.copyOfRange(payload, 19 + 60, 19 + 66);
        slot11 = Arrays.copyOfRange(payload, 19 + 66, 19 + 72);
    }

    // Find index of an ID within activeIdsLow
    private int indexOfId(int idx) {
        for (int i = 0; i < activeIdsLow.size(); i++) {
            if (idx == activeIdsLow.get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String describe(Context context, int snapshotCategory) {
        // Modes 1 and 2 add one prefix and modes 4 and 5 add another; every other mode gives the
        // safety text alone.
        if (mode == 0x01 || mode == 0x02) {
            return context.getString(R.string.snapshot_saftyErr_cl) + context.getString(R.string.snapshot_saftyErr_safety);
        } else if (mode == 0x04 || mode == 0x05) {
            return context.getString(R.string.snapshot_saftyErr_op) + context.getString(R.string.snapshot_saftyErr_safety);
        } else {
            return context.getString(R.string.snapshot_saftyErr_safety);
        }
    }


    /**
     * Group B is slots 8..11 (bytes 67..90). With activeIdsLow [1, 4], selectSlotGroupB(4) returns
     * slot9; absent ids and positions above 3 return null.
     */
    public int[] selectSlotGroupB(int activeId) {
        int pos = indexOfId(activeId);
        switch (pos) {
            case 0:
                return slot8;
            case 1:
                return slot9;
            case 2:
                return slot10;
            case 3:
                return slot11;
            default:
                return null;
        }
    }

    /**
     * Group A is slots 0..3 (bytes 19..42), with the same position mapping and null cases.
     */
    public int[] selectSlotGroupA(int activeId) {
        int pos = indexOfId(activeId);
        switch (pos) {
            case 0:
                return slot0;
            case 1:
                return slot1;
            case 2:
                return slot2;
            case 3:
                return slot3;
            default:
                return null;
        }
    }

    /**
     * Group C is slots 4..7 (bytes 43..66).
     */
    public int[] selectSlotGroupC(int activeId) {
        int pos = indexOfId(activeId);
        switch (pos) {
            case 0:
                return slot4;
            case 1:
                return slot5;
            case 2:
                return slot6;
            case 3:
                return slot7;
            default:
                return null;
        }
    }

    /**
     * Returns true for any position, including 4 and above, although the selectors return null for
     * those positions.
     */
    public boolean containsId(int activeId) {
        return indexOfId(activeId) >= 0;
    }

    /**
     * Limits the position to 0..3, matching the four slots each selector can return.
     */
    public boolean isIdInRange(int activeId) {
        return indexOfId(activeId) >= 0 && indexOfId(activeId) < 4;
    }

    public ArrayList<Integer> getActiveIdsLow() {
        return activeIdsLow;
    }

    public ArrayList<Integer> getActiveIds() {
        return activeIds;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isActive() {
        return active;
    }

    public int getAlarmLevel() {
        return alarmLevel;
    }

    public int getMode() {
        return mode;
    }

    public int getSafetyState() {
        return safetyState;
    }

    public int getValueA() {
        return valueA;
    }

    public int getValueB() {
        return valueB;
    }

    public int getValueC() {
        return valueC;
    }

    public int getValueD() {
        return valueD;
    }
}
