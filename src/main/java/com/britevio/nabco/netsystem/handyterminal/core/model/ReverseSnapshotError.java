/*
 * Decodes a reverse-error payload into two channel blocks, CASE A and CASE B, which share one
 * layout. Both constructors pass the payload to parseData right after the superclass call, so
 * every field is set once, at construction. parseData walks a running index through the payload:
 * three header bytes, then two 4-byte flag tables at 3..10, then CASE A at 11..56 and CASE B at
 * 57..102. Callers look a block up by its id byte through itemsFor and detailsFor. describe and
 * getActiveIds go by the two active flags.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * REVERSE ERROR snapshot.
 * Holds two channel blocks, each with its own id, value, flags and items.
 */
public class ReverseSnapshotError extends SnapshotBase {

    // ----- Parsed fields -----
    private boolean[] flagsA = null;
    private boolean[] flagsB = null;

    // CASE A
    private boolean caseAActive = false;
    /**
     * Byte 11 is the key that itemsFor and detailsFor compare against.
     */
    private int caseAId = 0;
    private int caseAValue = 0;
    private boolean[] caseAMask = null;
    private boolean[] caseADetails = null;
    private ArrayList<LevelMap> caseAItems = null;

    // CASE B
    private boolean caseBActive = false;
    private int caseBId = 0;
    private int caseBValue = 0;
    private boolean[] caseBMask = null;
    private boolean[] caseBDetails = null;
    private ArrayList<LevelMap> caseBItems = null;

    public ReverseSnapshotError(int request, long time, int unit, long id, int[] payload) {
        super(request, time, unit, id, payload, false);
        parseData(payload);
    }

    public ReverseSnapshotError(PacketFrame frame) {
        super(frame, false);
        parseData(frame.getPayload());
    }

    /**
     * Each block takes 46 bytes: id, value, a 4-byte mask, one skipped byte, 9 detail bytes, 6
     * skipped bytes and 24 item bytes. For CASE A that puts the mask at 13..16, the details at
     * 18..26 and the items at 33..56. Direct reads reach index 78, so a payload with fewer than 79
     * entries throws an ArrayIndexOutOfBoundsException.
     */
    private void parseData(int[] payload) {
        // Header (indices 0..2): omitted
        int idx = 0;
        Toaster.toBits(new int[]{payload[idx]}); idx++; // 0: omitted
        Toaster.toBits(new int[]{payload[idx]}); idx++; // 1: omitted
        Toaster.toBits(new int[]{payload[idx]}); idx++; // 2: omitted

        // Channel table (indices 3..10): two 4-byte blocks
        flagsA = Toaster.toBits(payload[idx], payload[idx+1], payload[idx+2], payload[idx+3]); idx += 4;
        flagsB = Toaster.toBits(payload[idx], payload[idx+1], payload[idx+2], payload[idx+3]); idx += 4;

        // CASE A (indices 11..32)
        caseAActive = hasNonZero(payload, idx, 11 + 46); // 11..56 inclusive check bound
        caseAId = payload[idx++];
        caseAValue = payload[idx++];
        caseAMask = Toaster.toBits(payload[idx], payload[idx+1], payload[idx+2], payload[idx+3]); idx += 4;

        // Bit fields @17 (unused)
        int rsv17 = payload[idx++];

        caseADetails = Toaster.toBits(
                payload[idx], payload[idx+1], payload[idx+2], payload[idx+3],
                payload[idx+4], payload[idx+5], payload[idx+6],
                payload[idx+7], payload[idx+8]); idx += 9;

        // @27..32 (unused)
        int rsv27 = payload[idx++];
        int rsv28 = payload[idx++];
        int cntA29 = payload[idx++];
        int cntA30 = payload[idx++];
        int cntA31 = payload[idx++];
        int cntA32 = payload[idx++];

        // Intermediate 24 bytes (indices 33..56)
        caseAItems = new ArrayList<>();
        // Both entries copy the same 24 bytes, 33..56 (idx is 33 here and the end 57 is
        // exclusive). They differ only in their label and in the boolean passed to LevelMap.
        caseAItems.add(new LevelMap(R.string.snapshot_reverseErr_CaseA, Arrays.copyOfRange(payload, idx, 33 + 24), true));
        caseAItems.add(new LevelMap(R.string.snapshot_reverseErr_CaseB, Arrays.copyOfRange(payload, idx, 33 + 24), false));

        // The copies above do not advance idx, so this line moves it past the 24 item bytes, from
        // 33 to 57.
        idx = 33 + 24; // = 57 (CASE B starts)

        // CASE B (indices 57..78)
        caseBActive = hasNonZero(payload, idx, 11 + 92);
        caseBId = payload[idx++];
        caseBValue = payload[idx++];
        caseBMask = Toaster.toBits(payload[idx], payload[idx+1], payload[idx+2], payload[idx+3]); idx += 4;

        // Bit fields @63 (unused)
        int rsv63 = payload[idx++];

        caseBDetails = Toaster.toBits(
                payload[idx], payload[idx+1], payload[idx+2], payload[idx+3],
                payload[idx+4], payload[idx+5], payload[idx+6],
                payload[idx+7], payload[idx+8]); idx += 9;

        // @73..78 (unused)
        int rsv73 = payload[idx++];
        int rsv74 = payload[idx++];
        int cntB75 = payload[idx++];
        int cntB76 = payload[idx++];
        int cntB77 = payload[idx++];
        int cntB78 = payload[idx++];

        // Intermediate 24 bytes (indices 79..102)
        caseBItems = new ArrayList<>();
        // Same pairing as CASE A: with idx at 79 and the end at 103, each entry gets bytes
        // 79..102.
        caseBItems.add(new LevelMap(R.string.snapshot_reverseErr_CaseA, Arrays.copyOfRange(payload, idx, 79 + 24), true));
        caseBItems.add(new LevelMap(R.string.snapshot_reverseErr_CaseB, Arrays.copyOfRange(payload, idx, 79 + 24), false));
    }

    @Override
    public String describe(Context context, int level) {
        // CASE A is checked first, so when both blocks are active only the CASE A value goes into
        // the title. When neither is active, the second title is returned without formatting.
        if (caseAActive) {
            return String.format(Locale.US, context.getString(R.string.snapshot_reverseErr_title), getCaseAValue());
        }
        if (caseBActive) {
            return String.format(Locale.US, context.getString(R.string.snapshot_reverseErr_title), getCaseBValue());
        }
        return context.getString(R.string.snapshot_reverseErr_title2);
    }

    /**
     * Returns the items of the block whose id byte equals id, trying CASE A first. If both blocks
     * carry the same id, CASE B is never reached, and an id that matches neither gives null.
     * Activity is not checked, so an inactive block's items can still be returned.
     */
    public ArrayList<LevelMap> itemsFor(int id) {
        if (id == caseAId) {
            return caseAItems;
        }
        if (id == caseBId) {
            return caseBItems;
        }
        return null;
    }

    /**
     * Uses the same id matching and null case as itemsFor, but returns the 9-byte detail flags.
     */
    public boolean[] detailsFor(int id) {
        if (id == caseAId) {
            return caseADetails;
        }
        if (id == caseBId) {
            return caseBDetails;
        }
        return null;
    }

    /** True if either CASE A or CASE B channel is active (non-zero). */
    public boolean hasAnyError() {
        return caseAActive || caseBActive;
    }

    public boolean isCaseAActive() {
        return caseAActive;
    }

    public boolean isCaseBActive() {
        return caseBActive;
    }

    // --- Accessors ---
    public boolean[] getFlagsA() {
        return flagsA;
    }

    public boolean[] getFlagsB() {
        return flagsB;
    }

    public boolean[] getCaseAMask() {
        return caseAMask;
    }

    public int getCaseAValue() {
        return caseAValue;
    }


    public int getCaseAId() {
        return caseAId;
    }


    public boolean[] getCaseBMask() {
        return caseBMask;
    }

    public int getCaseBValue() {
        return caseBValue;
    }

    public int getCaseBId() {
        return caseBId;
    }

    /**
     * Lists the ids of active blocks, CASE A first. The list is empty when neither block is
     * active, and it holds the same id twice when both are active with equal id bytes.
     */
    public ArrayList<Integer> getActiveIds() {
        ArrayList<Integer> list = new ArrayList<>();
        if (caseAActive) {
            list.add(caseAId);
        }
        if (caseBActive) {
            list.add(caseBId);
        }
        return list;
    }
}
