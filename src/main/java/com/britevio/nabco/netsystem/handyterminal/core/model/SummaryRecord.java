/*
 * Snapshot that decodes a payload into an operation code, a display mode and unit, and code and
 * unit arrays, which it hands to each CursorRecord step. It then keeps the per-display labels of
 * the first step reporting another active state, marking the summary truncated when a second such
 * step exists. describe returns the label for a display index with "..." appended when truncated,
 * or "-" when no step was active.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Arrays;

public class SummaryRecord extends SnapshotBase {

    private int operationCode = 0;
    private int displayMode = 0;
    private int displayUnit = 0;
    private ArrayList<CursorRecord> steps = null;
    private SparseArray<String> summaryTexts = null;
    private boolean truncated = false;

    /**
     * steps must not be null here, because loadFromData iterates over it directly.
     */
    public SummaryRecord(
            int id,
            long date,
            int operator,
            long time,
            int[] options,
            ArrayList<CursorRecord> steps) {

        super(id, date, operator, time, options, false);

        loadFromData(options, steps);
    }

    public SummaryRecord(PacketFrame packet, ArrayList<CursorRecord> steps) {
        super(packet, false);

        if (steps == null) {
            throw new IllegalArgumentException();
        }

        loadFromData(packet.getPayload(), steps);
    }

    /**
     * Payload layout: 0-3 are read and not kept, 4 is the operation code, and 5 packs mode
     * (bits 3-4) and unit (bits 0-2), e.g. 0x1D gives mode 3, unit 5. Entries 6-25 are codes and
     * 26-45 are units; a shorter payload is zero-padded.
     */
    private void loadFromData(int[] payload, ArrayList<CursorRecord> steps) {
        // The payload needs at least six entries, as indexes 0 to 5 are read directly; a shorter
        // one throws ArrayIndexOutOfBoundsException.
        Toaster.toLong(true, payload[0], payload[1], payload[2], payload[3]);

        operationCode = payload[4];
        displayMode = (payload[5] >> 3) & 0x03;
        displayUnit = payload[5] & 0x07;
        this.steps = steps;

        int[] codes = Arrays.copyOfRange(payload, 6, 26);
        int[] units = Arrays.copyOfRange(payload, 26, 46);
        // Every step gets the same two arrays before buildSummary runs, so the summary reads steps
        // that have all been updated.
        for (CursorRecord step : this.steps) {
            step.updateFlags(codes, units);
        }

        buildSummary();
    }

    private void buildSummary() {
        // Once one active step is recorded, a second one sets truncated and stops the scan; with
        // none, summaryTexts stays null.
        boolean overflow = false;   // 表示対象が既に見つかったか

        for (CursorRecord step : steps) {
            if (step.isOtherActive()) {
                if (overflow) {
                    truncated = true;
                    break;
                } else {
                    summaryTexts = new SparseArray<String>(3);
                    summaryTexts.append(0, formatLabel(step.getLabel(0), step.getCode(0)));
                    summaryTexts.append(1, formatLabel(step.getLabel(1), step.getCode(1)));
                    summaryTexts.append(2, formatLabel(step.getLabel(2), step.getCode(2)));
                    overflow = true;
                }
            }
        }
    }

    @Override
    public String describe(Context context, int display) {
        String text;

        // With label "A" for display 1 and a truncated summary, display 1 gives "A...".
        if (summaryTexts != null) {
            text = summaryTexts.get(display);
            if (truncated) {
                text += "...";
            }
        } else {
            text = "-";
        }

        return text;
    }

    /**
     * Passes both mode and unit to DisplayText, while getUnitName below passes only the mode.
     */
    public String getDisplayName(Context context) {
        return DisplayText.stateLevelText(context, displayMode, displayUnit);
    }

    public String getUnitName(Context context) {
        return DisplayText.safeModeText(context, displayMode);
    }

    public int getOperationCode() {
        return operationCode;
    }

    public ArrayList<CursorRecord> getSteps() {
        return steps;
    }

    private String formatLabel(String label, int code) {
        // コードが「2」の場合は「-」に差し替え
        return (code == 2) ? "-" : label;
    }
}
