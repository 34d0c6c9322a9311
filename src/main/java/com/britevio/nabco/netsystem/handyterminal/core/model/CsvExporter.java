/*
 * Turns a unit's code tables and their measurement records into export lines for one display
 * index, then hands the lines out as a copy, a list or newline-terminated bytes. The table-based
 * constructor writes a header block (model id, name, memo, blank line), then walks the tables and
 * their records in the order Toaster's sort methods give. Some table groups carry state from
 * record to record: a marker record stores its end time, and AppState lookups with that time
 * decide whether the following records of the same table are dropped.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Arrays;

public class CsvExporter {

    /**
     * Set once by either constructor, which fills it or throws, so the accessors below never see
     * null.
     */
    private String[] lines = null;

    /**
     * Throws IllegalArgumentException when the table or its slot map A is null; the
     * skip-zero-duration setting is read from AppState once here and passed down.
     */
    public CsvExporter(UnitInfo table, int display, String memo) {

        if (table == null || table.getSlotMapA() == null) {
            throw new IllegalArgumentException();
        }

        lines = buildLines(table, display, memo, AppState.getInstance().isSkipZeroDuration());
    }

    public CsvExporter(ArrayList<String> source) {

        if (source == null) {
            throw new IllegalArgumentException();
        }

        lines = source.toArray(new String[source.size()]);
    }

    /**
     * Record lines read "typeCode,value,endTime, result"; for example type 61 with value text X,
     * end time 100, a record number starting with '8', rank 0 and note "-" gives "61,X,100, 2100".
     */
    private String[] buildLines(UnitInfo table, int display, String memo, boolean skipZeroDuration) {

        ArrayList<String> lines = new ArrayList<String>();
        AppState state = AppState.getInstance();

        // 本体情報
        lines.add("ModelID," + table.getCode());
        lines.add("ModelName," + table.getNameTable().get(display));
        lines.add("Memo," + memo);
        lines.add("");

        ArrayList<CodeTable> listA = new ArrayList<CodeTable>();
        SparseArray<CodeTable> mapA = table.getSlotMapA();
        for (int i = 0, n = mapA.size(); i < n; i++) {
            listA.add(mapA.get(mapA.keyAt(i)));
        }
        Toaster.sortTables(listA);

        // getA and getB hold the end time, cut to int, of the latest marker record in the current
        // table; both are reset to 0 for each table.
        int typeG, getA, getB; // ルール用
        for (CodeTable tableA : listA) {
            typeG = tableA.getValue();

            // 表示値が「2」以上のものは出力しない
            if (tableA.getLimits().get(display) >= 2) {
                continue;
            }

            getA = 0; // ルールでフィルタするために記録しておく変数
            getB = 0;

            ArrayList<MeasurementRecord> listB = new ArrayList<MeasurementRecord>();
            SparseArray<MeasurementRecord> mapB = tableA.getChildren();
            for (int i = 0, n = mapB.size(); i < n; i++) {
                listB.add(mapB.get(mapB.keyAt(i)));
            }
            Toaster.sortRecords(listB);

            // The heading is written before the first record that is neither complete nor skipped
            // for zero duration; the group filters and the count check come after it, so a table
            // can get a heading with no record lines below it.
            boolean formatted = false;

            // レコード
            for (MeasurementRecord reco : listB) {

                // 出力対象外のレコードは出力しない
                if (reco.isComplete() || (skipZeroDuration && reco.getEndTime() == reco.getDuration())) {
                    // With skipping on, a record whose end time equals its duration is dropped,
                    // for example both 0; complete records are always dropped.
                    continue;
                }

                // 見出し出力
                if (!formatted) {
                    lines.add("\u25a0" + tableA.getCode() + "," + tableA.getNames().get(display));
                    formatted = true;
                }

                final int code = reco.getTypeCode();

                // For group D a record with status code 1 stores its end time and is itself
                // written; each later record of the table is dropped when containsPortCode matches
                // that time and its code, and before any marker the time is 0.
                if (CodeTable.isCodeGroupD(typeG)) {
                    // ステータス「1」ならば時刻を記録
                    if (MeasurementRecord.isStatusOne(code)) {
                        getA = (int) reco.getEndTime();
                    }
                    else if (state.containsPortCode(getA, code)) {
                        continue;   // スキップ
                    }
                } else if (CodeTable.is300003(typeG)) {
                    if (MeasurementRecord.isUnitOne(code)) {
                        getB = (int) reco.getEndTime();
                    } else if (state.containsPortValue(getB, code)) {
                        continue;
                    }
                } else if (CodeTable.isCodeGroupJ(typeG)) {
                    if (state.isUnitExcluded(table, code)) {
                        continue;
                    }
                }

                // 表示値が「2」以上のものは出力しない
                if (reco.getCounts().get(display) >= 2) {
                    continue;
                }

                String str = "" + reco.getTypeCode() + "," + reco.getValues().get(display) + ",";

                String time = "";
                time += reco.getEndTime() + ",";

                // The first matching case adjusts the end time: 100 becomes 2100 for types 61 to
                // 63 and 172800 becomes 2 for type 112 (both need a record number starting with
                // '8'), while 3 becomes 150 for group K; the result is only written when the rank
                // is 0.
                long calcTime = reco.getEndTime();
                if (isType61To63(reco)) {
                    calcTime = calcTime + 2000;
                } else if (isAlarmCode112(reco)) {

                    // 時間を日に変換 24*60*60
                    calcTime = secondsToDays(calcTime);
                }
                else if (isSpecialRecord(reco)) {
                    calcTime *= 50L;
                }

                str += time;

                String value;
                // With a non-zero rank the value comes from AppState's detail map for that rank,
                // keyed by the end time cut to int: a missing entry gives "?", a missing map gives
                // the raw end time without the note.
                if (reco.getRank() != 0) {
                    SparseArray<DetailRecord> details = state.getPortData(reco.getRank());

                    if (details != null) {
                        DetailRecord data = details.get((int) reco.getEndTime());

                        value = data == null ? "?" : data.getLabels().get(display);

                        if (!reco.getNotes().get(display).equals("-")) {
                            value += "" + reco.getNotes().get(display);
                        }
                    } else {
                        value = "" + reco.getEndTime();
                    }
                } else {
                    value = "" + calcTime;
                    if (!reco.getNotes().get(display).equals("-")) {
                        value += "" + reco.getNotes().get(display);
                    }
                }

                lines.add(str + " " + value);
            }
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = lines.get(i);
        }

        return result;
    }

    /**
     * Integer division truncates: 172800 gives 2 and 86399 gives 0.
     */
    private long secondsToDays(long calcTime) {
        HtLogger.logMethod();
        calcTime /= 24 * 60 * 60;
        return calcTime;
    }

    private boolean isAlarmCode112(MeasurementRecord reco) {
        HtLogger.logMethod();
        return CodeTable.firstDigit(reco.getRecordNumber()) == '8' && reco.getTypeCode() == 112;
    }

    private boolean isType61To63(MeasurementRecord reco) {
        HtLogger.logMethod();
        return (CodeTable.firstDigit(reco.getRecordNumber()) == '8')
                && (reco.getTypeCode() == 61 || reco.getTypeCode() == 62 || reco.getTypeCode() == 63);
    }

    private boolean isSpecialRecord(MeasurementRecord reco) {
        HtLogger.logMethod();
        return CodeTable.isCodeGroupK(reco.getRecordNumber());
    }

    public String[] getLines() {

        return Arrays.copyOf(lines, lines.length);
    }

    public ArrayList<String> toList() {

        return new ArrayList<String>(Arrays.asList(lines));
    }

    /**
     * Every line, blank ones and the last included, is followed by "\n"; String.getBytes() with no
     * argument uses the platform default charset.
     */
    public byte[] toBytes() {

        ArrayList<byte[]> list = new ArrayList<byte[]>();

        for (String line : lines) {
            list.add(line.getBytes());
            list.add("\n".getBytes());
        }

        return Toaster.concatBytes(list);
    }
}
