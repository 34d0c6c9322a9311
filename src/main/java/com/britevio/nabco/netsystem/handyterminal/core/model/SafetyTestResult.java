/*
 * Snapshot whose description is one fixed label for any context and display index; applyOptions
 * does nothing, so the options or packet payload reach only SnapshotBase through the constructors.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

public class SafetyTestResult extends SnapshotBase {

    public SafetyTestResult(int id, long date, int operator, long time, int[] options) {
        super(id, date, operator, time, options, false);
        applyOptions(options);
    }

    public SafetyTestResult(PacketFrame packet) {
        super(packet, false);
        applyOptions(packet.getPayload());
    }

    private void applyOptions(int[] options) {
        // nothing to do here
    }

    @Override
    public String describe(Context context, int display) {

        return "セーフティ2";
    }

}
