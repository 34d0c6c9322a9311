/*
 * Holds one label and a fixed list of values for display. The values are given at construction and
 * the label is set later; missing positions read back as an empty string.
 */
package com.britevio.nabco.netsystem.handyterminal.display;

/**
 * 表示ラベルと値の組を表す
 *
 */
public class LabelSet {
    public LabelSet(String... values) {
        // The varargs array is kept as passed. It is null only when a null array is passed
        // explicitly.
        this.values = values;
    }

    private String label;
    private String[] values;

    /**
     * Returns null until setLabel has been called.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param index 0, 1, 2, ...
     * @return 指定位置の値。範囲外の場合は空文字
     */
    public String getValueAt(int index) {
    	if (values==null)
    		return "";
        if (index < values.length) {
            return values[index];
        }
        return "";
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
