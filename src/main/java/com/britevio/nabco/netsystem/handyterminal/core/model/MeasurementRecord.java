/*
 * Models one measurement row from a cursor, plus times, details and flags that other code sets
 * later. A row whose status and three grade columns are all 0 is marked complete, and only then is
 * its first value text split on "_" into shown text, an operation type and linked keys.
 * setLinkedValues picks a formatter by operation type for caller-supplied targets and stores the
 * text formatResult returns. matchesRule maps a grade code to a rule row through codeTable and
 * tests this record's type code against that row for a mode.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.Locale;

/**
 * One cursor row with text per display index (0..2). Value 0 may carry an encoded calculation,
 * which setLinkedValues evaluates.
 */
public class MeasurementRecord extends RecordBase implements Cloneable {

    public static final int[] typeCodesA = {62, 72, 82, 92};
    public static final int[] typeCodesB = {63, 73, 83, 93};
    public static final int[] modeCodes = {0, 10, 20, 30, 130, 140};
    public static final int[] unitCodes = {0, 1, 5};
    public static final int[] sensorCodes = {2, 3, 4, 5, 12, 13};

    // 規格コード → ルールテーブルのインデックス
    private static final int[][] codeTable = {
            {120647010, 0}, {120647020, 0}, {120647030, 0}, {120647040, 0},
            {120647050, 1},
            {120647060, 2},
            {120647070, 3}, {121119010, 3},
            {121109010, 4},
            {121129010, 5}, {121129011, 6},
            {120647071, 7},
            {121012010, 9},
            {121012020, 10},
            {121012030, 11}, {121012040, 12}, {121120010, 12},
            {121110010, 13}, {121130010, 14}, {121130011, 15},
            {121012041, 16},
            {120785010, 18}, {120785020, 19},
            {120786010, 20}, {120786020, 21},
            {120949010, 22},
            {120648010, 27}, {120648020, 27}, {120648030, 28},
            {121202010, 34},
    };
    /**
     * ルールテーブル. 各行は {モード, 対象タイプコード...}.
     */
    public static final int[][][] ruleTable = {
            {{100012, 0, 7, 8, 9, 21, 22, 901}, {300002, 7}},
            {{100012, 7, 9, 21, 22, 901}, {300002, 7}},
            {{100012, 9, 21, 22, 901}, {300002, 7}},
            {{100012, 9, 901}},
            {{100012, 7, 9, 21, 22}, {300002, 7}},
            {{100012, 901}},
            {{100012, 6, 7, 13, 14, 21, 901}, {300002, 2, 3, 4, 5, 7, 30}},
            {{100012, 6, 7, 9, 13, 14, 21, 901}, {300002, 2, 3, 4, 5, 7, 30}},
            {{0, 0}},
            {{100013, 0, 7, 8, 9, 21, 22, 901}, {300002, 7}},
            {{100013, 7, 9, 21, 22, 901}, {300002, 7}},
            {{100013, 9, 21, 22, 901}, {300002, 7}},
            {{100013, 9, 901}},
            {{100013, 7, 9, 21, 22}, {300002, 7}},
            {{100013, 901}},
            {{100013, 6, 7, 13, 14, 21, 901}, {300002, 2, 3, 4, 5, 7, 30}},
            {{100013, 6, 7, 9, 13, 14, 21, 901}, {300002, 2, 3, 4, 5, 7, 30}},
            {{0, 0}},
            {{900101, 2, 60}},
            {{900101, 2, 60}},
            {{900101, 2}},
            {{900101, 2}},
            {{900101, 50, 60}},
            {{0, 0}},
            {{0, 0}},
            {{0, 0}},
            {{0, 0}},
            {{108001, 101}},
            {{108001, 1}},
            {{0, 0}},
            {{0, 0}},
            {{0, 0}},
            {{0, 0}},
            {{0, 0}},
            {{106001, 31, 32, 33, 34}, {106002, 31, 33}, {806001, 144, 145}},
    };

    private int recordNumber = 0;           // レコード番号
    private int typeCode = 0;
    private SparseArray<String> values = null;
    private SparseIntArray counts = null;
    private int statusFlag = 0;             // ステータスフラグ
    private int gradeCode = 0;              // 規格コード
    private int subGrade = 0;               // サブグレード
    private int extraGrade = 0;             // エクストラグレード
    private SparseArray<String> notes = null;
    /**
     * A non-zero rank makes CsvExporter take the value from AppState's detail map for that rank
     * instead of the computed time.
     */
    private int rank = 0;
    private SparseArray<String> remarks = null;
    private ParsedEntry siteInfo = null;
    private int sequence = 0;
    private boolean complete = false;
    /**
     * Stays 0 unless the value text had at least three parts; any type outside 1 to 7 leaves the
     * result at "-".
     */
    private int operationType = 0;          // 演算種別
    /**
     * The default {0} is what getLinkedKeys returns when no parameters were parsed.
     */
    private int[] extraParams = {0};        // 演算用の追加パラメータ
    private String resultText = "-";        // 計算実施後の結果

    private long startTime = 0L;
    private long endTime = 0L;
    private long duration = 0L;


    /**
     * Starts as an empty map so getDetails has a map before setDetails is called.
     */
    private SparseArray<DetailRecord> details = new SparseArray<DetailRecord>();
    private boolean excluded = false;


    /**
     * Only setConfirmed changes it, and only for records with status flag 1.
     */
    private boolean confirmed = false;

    public MeasurementRecord() {
        super();
        // nothing to do
    }


    /**
     * Object.clone makes a shallow copy, so the clone shares the SparseArrays, details and extra
     * parameter array with the original; the class implements Cloneable, so the null branch is not
     * reached.
     */
    @Override
    public MeasurementRecord clone() {
        MeasurementRecord clone;
        try {
            clone = (MeasurementRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            clone = null;
        }
        return clone;
    }

    /**
     * Column layout: 0 record number, 1 type code, 2 to 4 value texts, 5 to 7 counts, 8 status
     * flag, 9 to 11 grade codes, 12 to 14 notes, 15 rank, 17 to 19 remarks, 20 to 23 site info and
     * 24 sequence.
     */
    public void loadFromCursor(Cursor cursor) {
        recordNumber = cursor.getInt(0);
        typeCode = cursor.getInt(1);

        counts = new SparseIntArray(3);
        counts.append(0, cursor.getInt(5));
        counts.append(1, cursor.getInt(6));
        counts.append(2, cursor.getInt(7));

        statusFlag = cursor.getInt(8);
        gradeCode = cursor.getInt(9);
        subGrade = cursor.getInt(10);
        extraGrade = cursor.getInt(11);
        // complete must be set before the values are read, since it decides whether column 2 is
        // parsed.
        complete = (gradeCode == 0 && subGrade == 0 && extraGrade == 0 && statusFlag == 0);

        values = new SparseArray<String>(3);

        // For complete rows column 2 must be non-null and every part after the first must be an
        // integer, or split or parseInt throws.
        if (complete) {
            String str = cursor.getString(2);
            values.append(0, parseParamString(str));
        } else {
            values.append(0, cursor.getString(2));
        }
        values.append(1, cursor.getString(3));
        values.append(2, cursor.getString(4));

        notes = new SparseArray<String>(3);
        notes.append(0, cursor.getString(12));
        notes.append(1, cursor.getString(13));
        notes.append(2, cursor.getString(14));

        rank = cursor.getInt(15);
        cursor.getString(16);

        remarks = new SparseArray<String>(3);
        remarks.append(0, cursor.getString(17));
        remarks.append(1, cursor.getString(18));
        remarks.append(2, cursor.getString(19));

        siteInfo = new ParsedEntry(cursor.getString(21), cursor.getString(22), cursor.getString(23), cursor.getInt(20));

        sequence = cursor.getInt(24);

    }


    /**
     * For "12.5_5_3_4" the operation type becomes 5, the extra parameters {3, 4}, and "12.5" is
     * returned; with fewer than three parts, as in "12.5_5", only the text is taken and both
     * fields keep their values.
     */
    private String parseParamString(String param) {
        String[] params = param.split("_");
        int[] extras;

        if (params.length > 2) {
            operationType = Integer.parseInt(params[1]);
            extras = new int[params.length - 2];
            for (int i = 0; i < extras.length; i++) {
                extras[i] = Integer.parseInt(params[i + 2]);
            }
            extraParams = extras;
        }

        return params[0];
    }

    public void setLinkedValues(long[] targets) {

        // Reset first, so a mismatched target count or unknown operation type leaves "-" rather
        // than an older result.
        resultText = "-";

        // Operations 1, 5, 6 and 7 need two targets, 2 needs four, 3 and 4 need one; any other
        // length returns with "-".
        switch (operationType) {
            case 1:
                if (targets.length != 2)
                    return;
                resultText = formatSavings(targets[0], targets[1]);
                break;

            case 2:
                if (targets.length != 4)
                    return;
                resultText = formatSavingsDelta(targets[0], targets[1], targets[2], targets[3]);
                break;

            case 3:
                if (targets.length != 1)
                    return;
                // The value is multiplied by 10 before the conversion, so 30 becomes 300 and gives
                // about 0.984.
                resultText = convertToFeet(targets[0] * 10); // cm -> ft
                break;

            case 4:
                if (targets.length != 1)
                    return;
                resultText = convertToInches(targets[0]);
                break;

            case 5:   // 比率
                if (targets.length != 2)
                    return;
                resultText = formatRatio(targets[0], targets[1]);
                break;
            case 6:   // 比率
                if (targets.length != 2)
                    return;
                resultText = formatPercentage(targets[0], targets[1]);
                break;
            case 7:   // 比率
                if (targets.length != 2)
                    return;
                resultText = formatPercentOrZero(targets[0], targets[1]);
                break;
        }
    }

    /**
     * Gives (1 - a/b) x 100 with one decimal when b is positive and a is at most b, else "-": 25
     * and 100 give "75.0", and a negative a such as -50 gives "150.0"; the US locale keeps a dot
     * as decimal separator.
     */
    private static String formatSavings(long a, long b) {

        String text = "-";

        if (a != 0 || b != 0) {
            if (b > 0 && a <= b) {
                text = String.format(Locale.US, "%.1f", (1.0f - (float) a / b) * 100.0f);
            }
        }

        return text;
    }

    /**
     * Applies formatSavings to two differences: 150, 50, 300 and 100 give formatSavings(100, 200),
     * which is "50.0".
     */
    private static String formatSavingsDelta(long a, long b, long c, long d) {
        return formatSavings(a - b, c - d);
    }

    private static String convertToFeet(long val) {
        return Float.toString((float) (val * 0.003280839895));
    }

    /**
     * 254 gives about 10.
     */
    private static String convertToInches(long val) {
        return Float.toString((float) (val * 0.03937));
    }

    /**
     * A denominator smaller than the numerator gives "0.0" instead of a ratio, which also covers
     * denominator 0, so no division by zero occurs: 25 and 200 give "12.5", 300 and 200 give
     * "0.0", numerator 0 gives "-".
     */
    private static String formatRatio(long numerator, long denominator) {
        String text = "-";

        if (numerator > 0 && denominator >= 0) {

            float value = 0;

            if (denominator - numerator >= 0) {
                value = (float) numerator / denominator * 100.0f;
            }

            text = String.format(Locale.US, "%.1f", value);

        }

        return text;
    }

    /**
     * Unlike formatRatio the result is not capped: 300 and 200 give "150.0"; any non-positive
     * input gives "-".
     */
    private static String formatPercentage(long a, long b) {

        String text = "-";

        if (a > 0 && b > 0) {
            text = String.format(Locale.US, "%.1f", (float) a / b * 100.0f);
        }

        return text;
    }

    /**
     * Same as formatPercentage, except that an a of exactly 0 gives "0.0" whatever b is.
     */
    private static String formatPercentOrZero(long a, long b) {

        String text = "-";

        if (a > 0 && b > 0) {
            text = String.format(Locale.US, "%.1f", (float) a / b * 100.0f);
        } else if (a == 0) {
            text = "0.0";
        }

        return text;
    }

    /**
     * "75.0" with "%" gives "75.0 %".
     */
    public String formatResult(String expr) {
        if (resultText.equals("-")) {
            return resultText;
        }
        return resultText + " " + expr;
    }

    /**
     * 規格コードとモードに対するルールにこのレコードのタイプコードが含まれるかを判定.
     *
     */
    public boolean matchesRule(int gradeCode, int mode) {
        // The gradeCode parameter, not the field of the same name, is looked up, and the first
        // codeTable row with that code gives the ruleTable index. For 120647050 the index is 1, so
        // mode 100012 matches type codes 7, 9, 21, 22 and 901, while mode 300002 matches only 7.
        // Rows of {0, 0} match only mode 0 with type code 0; unknown codes and modes give false.
        int i;

        // 規格コードが規格コードテーブルに存在するかを調べる
        int codeGrade = -1;
        boolean found = false;
        for (i = 0; i < codeTable.length; i++) {
            // 規格が見つかるまで[0..]を調べる
            if (codeTable[i][0] == gradeCode) {
                codeGrade = codeTable[i][1];
                found = true;
                break;
            }
        }

        if (found) {
            int[][] shortlist = ruleTable[codeGrade];
            for (int[] list : shortlist) {
                // ルールテーブルの中にモードの番号があればタイプコードを照合

                if (list[0] == mode) {
                    for (int j = 1; j < list.length; j++) {
                        if (list[j] == typeCode) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;   //デフォルトはマッチしなかったときのほう
    }

    public static boolean isInModeCodes(int code) {

        return containsValue(code, modeCodes);
    }

    /**
     * Linear scan that stops at the first hit; an empty array gives false.
     */
    private static boolean containsValue(int target, int[] arr) {
        boolean result = false;

        for (int val : arr) {
            if (val == target) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean isCodeThirteen(int code) {

        return code == 13;
    }

    public static boolean isCodeThirty(int code) {

        return code == 30;
    }

    /**
     * isStatusOne, isUnitOne and isModeOne all test equality with 1; CsvExporter uses the first
     * two to spot marker records.
     */
    public static boolean isStatusOne(int code) {

        return code == 1;
    }

    public static boolean isCodeFive(int code) {

        return code == 5;
    }

    public static boolean isUnitOne(int code) {

        return code == 1;
    }

    public static boolean isModeOne(int code) {

        return code == 1;
    }

    public boolean hasStatusFlag() {

        return statusFlag == 1;
    }

    public void setStartTime(long time) {

        startTime = time;
    }

    public void setEndTime(long time) {

        endTime = time;
    }

    public void setDuration(long time) {

        duration = time;
    }

    public void setDetails(SparseArray<DetailRecord> series) {

        details = series;
    }

    /**
     * Ignored unless the status flag is 1, so confirmed stays false for every other record.
     */
    public void setConfirmed(boolean state) {

        if (hasStatusFlag()) {
            confirmed = state;
        }
    }

    public void markExcluded() {

        excluded = true;
    }

    public SparseIntArray getCounts() {

        return counts;
    }

    public SparseArray<String> getValues() {

        return values;
    }

    public SparseArray<String> getRemarks() {
        return remarks;
    }

    public SparseArray<String> getNotes() {
        return notes;
    }

    public ParsedEntry getSiteInfo() {
        return siteInfo;
    }

    public boolean isComplete() {

        return complete;
    }

    public int getRecordNumber() {

        return recordNumber;
    }

    public int getTypeCode() {

        return typeCode;
    }

    public int getStatusFlag() {

        return statusFlag;
    }

    public int getGradeCode() {

        return gradeCode;
    }

    public int getSubGrade() {

        return subGrade;
    }

    public int getExtraGrade() {

        return extraGrade;
    }

    public int getRank() {

        return rank;
    }

    public int getSequence() {

        return sequence;
    }

    public long getDuration() {

        return duration;
    }

    public long getStartTime() {

        return startTime;
    }

    public long getEndTime() {

        return endTime;
    }

    public SparseArray<DetailRecord> getDetails() {

        return details;
    }

    /**
     * Returns a copy, so callers cannot change the stored parameters.
     */
    public int[] getLinkedKeys() {

        return Arrays.copyOf(extraParams, extraParams.length);
    }

    public boolean isExcluded() {

        return excluded;
    }

    public boolean isConfirmed() {

        return confirmed;
    }
}
