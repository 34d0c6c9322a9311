/*
 * Builds comma-separated output rows from units, QR groups and raw string lists. The constructor
 * works on each unit in turn. It first copies attribute values from the unit's slot with code 81
 * into the unit. It then resolves catalog items for the unit's level from the master database into
 * extraEntries. buildLines() then writes a header row, one "01" row for the first JIS group, a
 * "02" row per unit, a "03" row per non-JIS group, and "04" rows for resolved entries and raw
 * lists, in that order. Notes and labels are picked by using AppState's mode as a list index.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.model.CodeEntry;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConfigListBuilder {

    /**
     * Because this is false, the constructor throws when either units or groups is null; if it
     * were true, only both being null would throw.
     */
    private final static Boolean strictMode = false;

    private ArrayList<UnitInfo> units = new ArrayList<UnitInfo>();
    private ArrayList<QrData> groups = new ArrayList<QrData>();
    private ArrayList<List<String>> rawLists = new ArrayList<List<String>>();
    private ArrayList<ResolvedEntry> extraEntries = new ArrayList<ResolvedEntry>();

    public ConfigListBuilder(
            ArrayList<UnitInfo> units,
            ArrayList<QrData> groups,
            ArrayList<List<String>> rawLists) {

        if (null == units || null == groups) {
            if (strictMode) {
                if (null == units && null == groups)
                    throw new IllegalArgumentException();
            } else {
                throw new IllegalArgumentException();
            }
        }

        this.units = units;
        this.groups = groups;
        // The lists are held by reference, so changes the caller makes to units, groups or
        // rawLists after construction appear in buildLines; extraEntries, however, is fixed at
        // construction.
        this.rawLists = rawLists;

        if (this.units != null && !this.units.isEmpty()) {
            for (UnitInfo unit : this.units) {
                applyAttributes(unit);
                addEntries(extraEntries, unit);
            }
        }
    }

    /**
     * Scans slots in ascending key order for those whose code equals minor, and within them the
     * first child record whose type code equals status. The note is that record's note at the mode
     * index. The label is the detail keyed by the record's end time at the mode index, "?" when no
     * detail has that key, or the end time as text when the record has no detail map. Returns null
     * when nothing matches.
     */
    private ResolvedEntry findEntry(UnitInfo unit, String major, int minor, int status) {
        // Used as the index into both the notes list and the labels list, so it must be in range
        // for both.
        int l = AppState.getInstance().getMode();

        SparseArray<CodeTable> map4A = unit.getSlotMapA();
        for (int i = 0; i < map4A.size(); i++) {
            CodeTable slot = map4A.get(map4A.keyAt(i));
            if (slot.getCode() != minor) continue;

            SparseArray<MeasurementRecord> map4B = slot.getChildren();
            for (int j = 0; j < map4B.size(); j++) {
                MeasurementRecord focusB = map4B.get(map4B.keyAt(j));
                if (focusB.getTypeCode() != status) continue;

                String note = focusB.getNotes().get(l);
                String label;

                SparseArray<DetailRecord> map4C = focusB.getDetails();
                if (map4C != null) {
                    DetailRecord focusC = map4C.get((int) focusB.getEndTime());
                    label = focusC != null
                            ? focusC.getLabels().get(l)
                            : "?";
                } else {
                    label = "" + focusB.getEndTime();
                }

                return new ResolvedEntry(major, label, note);
            }
        }

        return null;
    }

    private void applyAttributes(UnitInfo unit) {
        // Only the first slot with code 81 is read, because the labeled break leaves after its
        // children. Child types 81, 71, 61 and 91 set the suffix, minor, major and serial numbers
        // from the end time truncated to int. Other types are ignored, and a later child with the
        // same type overwrites an earlier one.
        SparseArray<CodeTable> map4A = unit.getSlotMapA();

        PARENT:
        for (int i = 0; i < map4A.size(); i++) {
            CodeTable slot = map4A.get(map4A.keyAt(i));
            if (slot.getCode() != 81) continue;

            SparseArray<MeasurementRecord> map4B = slot.getChildren();
            for (int j = 0; j < map4B.size(); j++) {
                MeasurementRecord focusB = map4B.get(map4B.keyAt(j));

                int val = (int) focusB.getEndTime();
                switch (focusB.getTypeCode()) {
                    case 81: unit.setSuffixNo(val); break;
                    case 71: unit.setMinorNo(val); break;
                    case 61: unit.setMajorNo(val); break;
                    case 91: unit.setSerialNo(val); break;
                }
            }

            break PARENT;
        }
    }

    /**
     * ユニットのレベルに対応するテーブルをマスタDBから取得し、
     * 解決できた項目をリストに追加する。
     * @param table
     * @param unit
     */
    private void addEntries(ArrayList<ResolvedEntry> table, UnitInfo unit) {
        // A level of 0 has no catalog, so such a unit adds no entries.
        if (unit.getLevel() == 0) return;

        SparseArray<CodeEntry> format = MasterDatabase
                .getInstance().loadMsis(unit.getLevel());

        for (int i = 0; i < format.size(); i++) {
            CodeEntry entry = format.get(format.keyAt(i));

            // Catalog items that resolve to null are dropped, so extraEntries may hold fewer items
            // than the catalog.
            ResolvedEntry decoded = findEntry(unit, entry.formatMajor(), entry.getMinor(), entry.getStatus());
            if (null != decoded) {
                table.add(decoded);
            }
        }
    }

    /**
     * リスト項目の作成。
     */
    public String[] buildLines() {
        // リスト項目数：ＣＳＶ出力項目数
        int rows = 1 + this.groups.size() + this.extraEntries.size()
                + ((this.units == null && this.units.isEmpty())
                ? this.rawLists.size() : this.units.size() + this.rawLists.size());

        // rows is an upper bound: header, every group, every resolved entry, every unit and every
        // raw list. Only the first JIS group is written, so the array is trimmed to idx at the
        // end.
        String[] outputs = new String[rows];

        String columns;

        // Header row "00,,,,,1,,": eight fields, with the value 1 in the sixth.
        columns = "00" + "," + "," + "," + "," + "," + 1
                + "," + "," + "";
        outputs[0] = columns;

        int idx = 1;

        // The break stops after the first JIS group, so at most one "01" row is written; its label
        // goes in the sixth of eight fields.
        for (QrData group : this.groups) {
            if (group.isJis()) {
                columns = "01" + "," + "," + "," + "," + "," + group.getLabel()
                        + "," + "" + "," + "";
                outputs[idx] = columns;
                ++idx;
                break;
            }
        }

        if (this.units != null && !this.units.isEmpty()) {
            for (UnitInfo unit : this.units) {
                // Feature flags become 0 or 1 and are written f02 first, then f01, as the last two
                // fields.
                int f01 = (unit.isFeature01()) ? 1 : 0;
                int f02 = (unit.isFeature02()) ? 1 : 0;

                String info = unit.getPrefix();
                // Units with level two replace the prefix with the extra code in the fifth field.
                if (unit.isHasLevelTwo()) {
                    info = unit.formatExtraCode();
                }

                // Eight fields; the type code is zero-padded to two digits, so 7 becomes "07".
                columns = "02"
                        + ","
                        + ","
                        + unit.getShortName()
                        + ","
                        + String.format(Locale.US, "%1$02d", unit.getTypeCode())
                        + "," // 出力桁数：2
                        + info
                        + ","
                        + unit.getDisplayCode()
                        + ","
                        + f02 + "," + f01;
                outputs[idx] = columns;
                ++idx;
            }
        }

        for (QrData group : this.groups) {
            if (!group.isJis()) {
                // Non-JIS groups give eight fields: id second, name fifth, full label sixth, and
                // the last two empty.
                columns = "03"
                        + ","
                        + group.getId()
                        + ","
                        + ","
                        + ","
                        + group.getName()
                        + ","
                        + group.getFullLabel()
                        + ","
                        + ""
                        + "," + "";
                outputs[idx] = columns;
                ++idx;
            }
        }

        for (ResolvedEntry entry : extraEntries) {
            // Codes 0001 to 0003 and 0005 to 0007 put the entry's note in the sixth field; any
            // other code puts the label there. Both forms have six fields.
            switch (entry.getCode()) {
            case "0001":
            case "0002":
            case "0003":
            case "0005":
            case "0006":
            case "0007":
                columns = "04"
                        + ","
                        + entry.getCode()
                        + ","
                        + ""
                        + ","
                        + ""
                        + ","
                        + ""
                        + ","
                        + entry.getDetail();
                break;
            default:
                columns = "04" + "," + entry.getCode() + ","
                        + "," + "," + "," + entry.getLabel();
                break;
            }
            outputs[idx] = columns;
            ++idx;
        }

        for (List<String> terms : this.rawLists) {
            // Element 0 must parse as an integer and is zero-padded to four digits, so "12"
            // becomes "0012"; a non-numeric element 0 throws NumberFormatException. Elements 1 and
            // 2 go in the sixth and seventh of eight fields, so each list needs at least three
            // elements.
            columns = "04"
                    + ","
                    + String.format("%04d", Integer.parseInt(terms.get(0))) // 出力桁数：4
                    + "," + "," + "," + "," + terms.get(1) + "," + terms.get(2) + "," + "";
            outputs[idx] = columns;
            ++idx;
        }

        // Drops the unused tail slots left by JIS groups that were not written.
        return Arrays.copyOf(outputs, idx);
    }

    /**
     * One resolved MSIS item: its code, the label of the chosen value and the record's note.
     */
    public static class ResolvedEntry {
        /**
         * code is the catalog entry's formatted major value and chooses between the two "04" row
         * forms in buildLines.
         */
        private final String code;
        private final String label;
        private final String detail;

        public ResolvedEntry(String code, String label, String detail) {
            this.code = code;
            this.label = label;
            this.detail = detail;
        }

        public String getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        public String getDetail() {
            return detail;
        }
    }
}
