/*
 * Checks that StatePacket.formatSummary picks its text by the packet's type. Type 1 gives the bare
 * date and time, type 2 wraps that time in the snapshot_aroundTime string, and types 3 and 0 give
 * the whole hours of the duration in snapshot_operationTime.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotBaseTest {

    @Test
    public void summaryShowsTheTimeOrTheOperatingHoursByType() {
        Context ctx = RuntimeEnvironment.getApplication();
        long seconds = 1700000000L;
        // The expected text is formatted in the JVM's default time zone from 1700000000 s turned
        // into milliseconds, so it only matches if formatSummary formats in that same zone and
        // pattern.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));

        assertEquals(time, new StatePacket(4, seconds, 1, 7199, new int[45]).formatSummary(ctx));
        assertEquals(String.format(ctx.getString(com.britevio.nabco.netsystem.handyterminal.R.string.snapshot_aroundTime), time),
                new StatePacket(4, seconds, 2, 7199, new int[45]).formatSummary(ctx));
        // Type 3 without an extra time and type 0 show the whole hours of the duration.
        String hours = String.format(ctx.getString(com.britevio.nabco.netsystem.handyterminal.R.string.snapshot_operationTime), "1");
        assertEquals(hours, new StatePacket(4, seconds, 3, 7199, new int[45]).formatSummary(ctx));
        assertEquals(hours, new StatePacket(4, seconds, 0, 7199, new int[45]).formatSummary(ctx));
    }
}
