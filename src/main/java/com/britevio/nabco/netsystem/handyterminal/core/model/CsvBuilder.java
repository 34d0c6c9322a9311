/*
 * Turns rows of integer arrays into CSV text lines. The first line is a header built from each
 * DataItem's text; every row added with addRow then becomes one line, with one column per item.
 * toLines renders all rows at once, in insertion order.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import java.util.ArrayList;

public class CsvBuilder {

    String placeholder;
    ArrayList<int[]> rows = new ArrayList<int[]>();
    ArrayList<DataItem> items;

    public CsvBuilder(ArrayList<DataItem> items, String placeholder) {
        // Rejecting an empty item list ensures every line ends with a comma that deleteCharAt can
        // strip.
        if(items == null || items.size() == 0) throw new IllegalArgumentException();
        this.items = items;
        this.placeholder = placeholder;
    }

    public ArrayList<String> toLines() {
        // build output
        ArrayList<String> lines = new ArrayList<String>();

        // write header
        StringBuilder sb = new StringBuilder();
        for(DataItem item : items) {
            sb.append(item.getText());
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        lines.add(sb.toString());

        // write rows
        for(int index = 0; index < rows.size(); index++) {
            sb = new StringBuilder();

            for(DataItem item : items) {
                if(item.isTypeA()) {
                    sb.append(placeholder);
                } else if(item.isTypeB()) {
                    // Type B columns mark the first row with 0 and every later row with 1; with
                    // three rows the column reads 0, 1, 1.
                    if(index != 0) {
                        sb.append(1);
                    } else sb.append(0);
                } else if(item.isTypeC()) {
                    sb.append(0);
                } else {
                    sb.append(item.extractValue(rows.get(index)));
                }
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            lines.add(sb.toString());
        }

        return lines;
    }

    public void addRow(int[] row) {
        rows.add(row);
    }

}
