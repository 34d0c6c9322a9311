/*
 * Holds one code-table row read from a database cursor: a code, a unit code, a value, a rank, and
 * three names and three limits keyed 0 to 2. It also carries selection and enablement flags and a
 * map of child measurement records. The row fields are set only by loadFromCursor, and instances
 * are copied with clone. The static helpers need no instance: they classify integer codes by fixed
 * membership lists, by leading decimal digit, or by a range combined with a unit code.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

public class CodeTable extends RecordBase implements Cloneable {

    public static final int[] TYPE_CODES_A = {0x02, 0x03, 0x06, 0x51};
    public static final int[] TYPE_CODES_B = {0x01, 0x05, 0x51};
    public static final int[] TYPE_CODES_C = {100116, 106004};
    private static final int[] TYPE_CODES_D = {512111, 512112, 512113, 512114, 593120};
    private static final int[] TYPE_CODES_E = {113001, 113002, 113003, 113004, 113013};
    private static final int[] TYPE_CODES_F = {101041, 101043};
    private static final int[] TYPE_CODES_G = {193300};
    private static final int[] TYPE_CODES_H = {193312, 193313, 193314, 193301, 193315, 193302, 193303, 193323, 193319, 193320, 193321, 193322, 193324};
    private static final int[] TYPE_CODES_I = {612600, 616600, 628600};
    private static final int[] TYPE_CODES_J = {612610, 612611, 612612, 612613, 616610, 616611, 628610, 692310, 692311, 692312, 692313, 692314, 692315, 692316, 610021, 612620};
    public static final int[] TYPE_CODES_K = {809031};

    private int code;
    private int unitCode;
    private int value;
    private SparseArray<String> names;
    private int rank;
    private SparseIntArray limits;
    /**
     * Both flags start false and loadFromCursor never touches them; only the setters change them.
     */
    private boolean selected = false;
    private boolean enabled = false;

    /**
     * Starts as an empty map, so getChildren returns non-null unless setChildren has been given
     * null.
     */
    private SparseArray<MeasurementRecord> children = new SparseArray<>();

    //
    // コードの先頭桁を判別するユーティリティメソッド群
    //
    public static char firstDigit(int code) {
        // Takes the first character of the decimal text, so 4521 gives '4', while a negative code
        // gives '-'.
        return String.valueOf(code).charAt(0);
    }

    private static boolean startsWithDigit(int code, char check) {
        return String.valueOf(code).charAt(0) == check;
    }

    public static boolean isSpecialRange(int code, int unitCode) {
        // True only for codes below 0x2710 (10000) whose unit code is 3, 7, 8 or 9; e.g. code 500
        // with unit 7 is true, and code 10000 with unit 7 is false.
        return (code < 0x2710 && (unitCode == 0x03 || unitCode == 0x07 || unitCode == 0x08 || unitCode == 0x09));
    }

    public static boolean isSpecialCase(int code, int unitCode, int baseCode) {
        // True when isSpecialRange holds, or, whatever code and unitCode are, when the decimal
        // text of baseCode begins with 2, 8 or 9; e.g. code 20000, unit 1, baseCode 812 is true
        // through the second test alone.
        return isSpecialRange(code, unitCode)
                    || (String.valueOf(baseCode).charAt(0) == '2'
                          || String.valueOf(baseCode).charAt(0) == '8'
                          || String.valueOf(baseCode).charAt(0) == '9');
    }

    /**
     * @param code KNJコード
     * @param codeList 対象のKNJコードのリスト
     * @return リスト内のKNJコードなら true
     */
    private static boolean containsCode(int code, int[] codeList) {
        // Linear scan of the list; an empty list always yields false.
        for(int model : codeList) {
            if(model == code) return true;
        }

        return false;
    }

    /**
     * @param code KNJコード
     * @return Fフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupF(int code) {
        return containsCode(code, TYPE_CODES_F);
    }

    /**
     * @param code KNJコード
     * @return Bフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupB(int code) {
        return containsCode(code, TYPE_CODES_B);
    }

    /**
     * @param code KNJコード
     * @return Aフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupA(int code) {
        return containsCode(code, TYPE_CODES_A);
    }

    /**
     * @param code KNJコード
     * @return 81 なら true
     */
    public static boolean isCode81(int code) {
        // 0x51 is 81, which also appears in TYPE_CODES_A and TYPE_CODES_B, so any code passing
        // this test also passes isCodeGroupA and isCodeGroupB.
        return 0x51 == code;
    }

    /**
     * @param code KNJコード
     * @return true Dフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupD(int code) {
        return containsCode(code, TYPE_CODES_D);
    }

    /**
     * @param code KNJコード
     * @return true Eフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupE(int code) {
        return containsCode(code, TYPE_CODES_E);
    }

    /**
     * @param code KNJコード
     * @return true Gフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isModeMenu(int code) {
        return containsCode(code, TYPE_CODES_G);
    }

    /**
     * @param code KNJコード
     * @return true Hフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupH(int code) {
        return containsCode(code, TYPE_CODES_H);
    }

    /**
     *
     * @param code KNJコード
     * @return Kフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupK(int code) {
        return containsCode(code, TYPE_CODES_K);
    }

    /**
     * @param code KNJコード
     * @return Iフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupI(int code) {
        return containsCode(code, TYPE_CODES_I);
    }

    /**
     * @param code KNJコード
     * @return Jフラグ対象リスト内のKNJコードなら true
     */
    public static boolean isCodeGroupJ(int code) {
        return containsCode(code, TYPE_CODES_J);
    }

    /**
     *
     * @param code KNJコード
     * @return 先頭桁が 9 なら true
     */
    public static boolean startsWithNine(int code) {
        return startsWithDigit(code, '9');
    }

    public static boolean is300003(int code) {
        // 0x493e3 equals 300003 in decimal.
        return 0x493e3 == code;
    }

    public CodeTable() {
        super();
    }

    public SparseArray<MeasurementRecord> getChildren() {
        // Returns the field itself, so changes the caller makes to the map change this entry's
        // children.
        return children;
    }


    public void loadFromCursor(Cursor c) {
        // Columns are read by position in declaration order, so the query must return them in
        // exactly this order: names come from columns 2 to 4, limits from 5 to 7, unit code from
        // 9, value from 10 and rank from 11. The cursor must already be positioned on a row.
        int idx = 0;
        final int ID = idx++;
        final int CODE = idx++;
        final int NAME_A = idx++;
        final int NAME_B = idx++;
        final int NAME_C = idx++;
        final int LIMIT_A = idx++;
        final int LIMIT_B = idx++;
        final int LIMIT_C = idx++;
        final int RECORD = idx++;
        final int UNIT_ID = idx++;
        final int VALUE = idx++;
        final int RANK = idx++;

        // load fields
        c.getInt(ID);
        this.code = c.getInt(CODE);

        // load names and limits
        names = new SparseArray<>(3);
        names.append(0, c.getString(NAME_A));
        names.append(1, c.getString(NAME_B));
        names.append(2, c.getString(NAME_C));

        limits = new SparseIntArray(3);
        limits.append(0, c.getInt(LIMIT_A));
        limits.append(1, c.getInt(LIMIT_B));
        limits.append(2, c.getInt(LIMIT_C));

        unitCode = c.getInt(UNIT_ID);
        value = c.getInt(VALUE);
        rank = c.getInt(RANK);
    }


    public void setChildren(SparseArray<MeasurementRecord> children) {
        // Replaces the reference outright; passing null makes getChildren return null.
        this.children = children;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getValue() {
        return value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Get the value of limits
     *
     */
    public SparseIntArray getLimits() {
        return this.limits;
    }

    @Override
    public CodeTable clone() {
        // If the superclass refuses cloning, the exception is swallowed and null is returned, so
        // callers must check the result.
        try {
            return (CodeTable) super.clone();
        } catch (CloneNotSupportedException e) { return null; }
    }

    /**
     * Get the value of names
     *
     */
    public SparseArray<String> getNames() {
        return this.names;
    }
    /**
     * Get the value of unit_id
     *
     */
    public int getSumX() {
        // Returns unitCode, which is read from the UNIT_ID column.
        return this.unitCode;
    }
    /**
     * Get the value of code
     *
     */
    public int getCode() {
        return this.code;
    }
    /**
     * Get the value of rank
     *
     */
    public int getRank() {
        return this.rank;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
