/*
 * Holds three alternative strings, keyed 0 to 2, and a type. For type 1, parseValue takes the
 * string chosen by lang and splits it into a page number, an index, a middle section that is
 * turned into parts, and a trailing label. The getters return whatever the last parse stored.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

public class ParsedEntry {

    /** 選択肢の状態 **/
    private int type;
    /** ページ番号 */
    private int page;
    /** 選択肢インデックス番号 **/
    private int index;
    /** 選択肢ラベル **/
    private String label;
    private SparseArray<String> values = new SparseArray<>(3);
    private ArrayList<String[]> parts;

    public ParsedEntry(String valueA, String valueB, String valueC, int type) {
        values.append(0, valueA);
        values.append(1, valueB);
        values.append(2, valueC);
        this.type = type;
    }

    /**
     * Get the value of type
     *
     */
    public int getType() {
        return this.type;
    }

    public boolean parseValue(int lang) {
        // Only type 1 is parsed; any other type returns false and leaves the parsed fields
        // untouched.
        if (this.type == 1) {
            // get page and other parts
            try {
                // Greedy matching puts everything after the last underscore into group 4; e.g.
                // "3_12_x_Label" gives page 3, index 12, middle "_x" and label "Label".
                page = Integer.parseInt(Toaster.extractGroup(values.get(lang), "^([0-9]+)_([0-9]+)(.*)_(.*)", 1));
                // If this parse throws, page keeps its new value while index, label and parts keep
                // their older ones, and the method returns false.
                index = Integer.parseInt(Toaster.extractGroup(values.get(lang), "^([0-9]+)_([0-9]+)(.*)_(.*)", 2));
                label = Toaster.extractGroup(values.get(lang), "^([0-9]+)_([0-9]+)(.*)_(.*)", 4);
                parts = Toaster.splitParts(Toaster.extractGroup(values.get(lang), "^([0-9]+)_([0-9]+)(.*)_(.*)", 3), "_[0-9]+_", "_");

                return true;
            } catch(NumberFormatException e) {;}
        }
        return false;
    }

    public int getIndex() {
        return index;
    }

    public int getPage() {
        return page;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<String[]> getParts() {
        return parts;
    }
}
