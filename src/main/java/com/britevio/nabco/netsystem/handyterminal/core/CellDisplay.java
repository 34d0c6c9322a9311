/*
 * Holds one cell's drawing state and geometry, and turns its code, phase and flags into ARGB
 * colors. Setters only store values. layout() and computeRadius() derive size, centers, starts and
 * radius from width, height and offsets, so they must run after those setters; the getters just
 * return the last computed fields. Code 15 is special: it stops setCode from changing phase to
 * anything but 3, makes getPhase report 3, and hides the flag in isVisibleFlagged when showing is
 * requested.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import android.graphics.Color;

public class CellDisplay {

    /**
     * Fill color from the code: 15 gives gray, 1 to 4 give fixed RGB colors, and any other value
     * keeps the initial opaque white. The long is cast to int first, so 4294967300 (2^32 + 4)
     * picks the same color as 4.
     */
    private static int colorForCode(long code) {
        // 0 とその他のコードは白
        int color = 0xFFFFFFFF;
        int r = 0xFF;
        int g = 0xFF;
        int b = 0xFF;
        switch ((int) code) {
            case 15:
                color = 0xFF888888;
                break;
            case 4:
                r = 0x32;
                g = 0xCD;
                b = 0x32;
                color = Color.argb(255, r, g, b);
                break;
            case 2:
                r = 0xEE;
                g = 0x82;
                b = 0x7C;

                color = Color.argb(255, r, g, b);
                break;
            case 3:
                r = 0xFE;
                g = 0xF0;
                b = 0x00;
                color = Color.argb(255, r, g, b);
                break;
            case 1:
                r = 0x64;
                g = 0x95;
                b = 0xED;
                color = Color.argb(255, r, g, b);
                break;
        }
        return color;
    }

    /**
     * Secondary color from a phase: 1 gives magenta, 0 gives red, and any other value stays
     * 0x00000000, which is fully transparent because its alpha is 0.
     */
    private static int colorForCodeAlt(long code) {
        int color = 0x00000000;

        switch ((int) code) {
            case 1:
                color = 0xFFFF00FF;
                break;
            case 0:
                color = 0xFFFF0000;
                break;
        }

        return color;
    }

    /**
     * Each later check overwrites the earlier color, so flagged (red) wins over selected (blue),
     * which wins over focused (yellow); with none set the color is white. For example, selected
     * and focused together give blue.
     */
    private static int chooseColor(boolean selected, boolean focused,
                                   boolean flagged) {
        int color = 0xFFFFFFFF;
        if (focused) {
            color = 0xFFFFFF00;
        }

        if (selected) {
            int r = 0x64;
            int g = 0x95;
            int b = 0xDE;
            color = Color.argb(255, r, g, b);
        }

        if (flagged) {
            int r = 0xFF;
            int g = 0x00;
            int b = 0x00;
            color = Color.argb(255, r, g, b);
        }

        return color;
    }

    /**
     * Public mapping from a model index: 0 gives white, 1 red, 2 cyan, 3 magenta, and any other
     * index the default gray.
     */
    public static int colorForIndex(int modelIndex) {
        int color = 0xFF888888;
        switch (modelIndex) {
            case 1:
                color = 0xFFFF0000;
                break;
            case 2:
                color = 0xFF00FFFF;
                break;
            case 3:
                color = 0xFFFF00FF;
                break;
            case 0:
                color = 0xFFFFFFFF;
                break;
        }

        return color;
    }

    private int mode = 0;

    /**
     * Drives getColor; the value 15 also locks phase and changes getPhase and isVisibleFlagged.
     */
    private long code = 0L;

    private int count = 0;

    /**
     * Read raw by getSecondaryColor and isPhaseSupported, but masked by getPhase when code is 15.
     */
    private long phase = 0L;

    private boolean enabled = false;

    private int index = 0;

    private boolean flagged = false;

    private int rank = 0;

    private String label = "";

    private float width = 0;

    private float height = 0;

    private int offsetX = 0;

    private int offsetY = 0;

    private int centerX = 0;

    private int startY = 0;

    private int startX = 0;

    private int centerY = 0;

    private int radius = 0;

    private int size = 0;

    private boolean selected = false;

    private boolean focused = false;

    private boolean highlighted = false;

    public CellDisplay() {
    }

    public void layout() {
        // size is a tenth of the smaller side, truncated. For example, width 300 and height 200
        // give size 20, and with offsetX 5, centerX = 5 + 10 = 15 and startX = 5 + 200 - 10 = 195.
        // startX adds height and startY adds width.
        size = width >= height ? (int) (height / 10) : (int) (width / 10);
        centerX = offsetX + size / 2;
        centerY = offsetY + size / 2;
        startX = (int) (offsetX + height - size / 2);
        startY = (int) (offsetY + width - size / 2);
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setSequence(int mode) {
        this.mode = mode;
    }

    public void setStatus(long code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * With isShowFlaged true, a cell whose code is 15 always reports false; in every other case
     * the stored flagged value is returned.
     */
    public boolean isVisibleFlagged(boolean isShowFlaged) {
        if (isShowFlaged) {
            if (code != 15) return flagged;
            else return false;
        }
        return flagged;
    }

    public void computeRadius() {
        // Half the smaller side, truncated: width 301 and height 400 give 150.
        radius = width >= height ? (int) (height / 2f) : (int) (width / 2f);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setIndex(int modelIndex) {
        this.index = modelIndex;
    }

    public void setCode(long code) {
        // The check uses the stored code, not the argument. While the stored code is 15, only an
        // argument of 3 changes phase and every other value is dropped; otherwise the argument
        // becomes the phase. setPhase bypasses this rule.
        if (this.code != 15) {
            this.phase = code;
        } else if (code == 3) {
            this.phase = 3;
        } else {
            return;
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getColor() {
        return colorForCode(code);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPhase(long phase) {
        this.phase = phase;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getSequence() {
        return mode;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public int getIndex() {
        return index;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getCode() {
        return code;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getStartX() {
        return startX;
    }

    public int getSecondaryColor() {
        // Uses the raw phase field, not getPhase(), so the forced 3 for code 15 does not reach
        // this color.
        return colorForCodeAlt(phase);
    }

    public int getCount() {
        return count;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getStartY() {
        return startY;
    }

    public int getCenterX() {
        return centerX;
    }

    public long getPhase() {
        // Code 15 always reports phase 3, whatever was stored with setPhase.
        if (code != 15) return phase;
        else return 3;
    }

    public float getHeight() {
        return height;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getSize() {
        return size;
    }

    public int getRadius() {
        return radius;
    }

    public int getDisplayColor() {
        // chooseColor's red case is driven by highlighted here; the flagged field only feeds
        // isVisibleFlagged.
        return chooseColor(selected, focused, highlighted);
    }

    public String getLabel() {
        return label;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getRank() {
        return rank;
    }

    public float getWidth() {
        return width;
    }

    public boolean isPhaseSupported() {
        // True only for phases 0 and 1, the two values that colorForCodeAlt maps to an opaque
        // color.
        return phase == 0 || phase == 1;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
