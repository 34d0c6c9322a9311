/*
 * Holds the state of a screen: per-slot boolean arrays of four entries, rows of six minimum and
 * maximum values per slot, unit lists keyed by index, a list of pending LicenseHeader entries, and
 * page counters. Setters on the boolean arrays ignore an index of four or more, and the matching
 * getters report such an index as true. The list getters create an empty list on first use and
 * return the stored list itself, so changes made by callers persist. getFlags is the only getter
 * that returns a copy.
 */
package com.britevio.nabco.netsystem.handyterminal.screen.gate;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseHeader;

import java.util.ArrayList;
import java.util.Arrays;

public class DataStore {

    /**
     * The number of slots; it sizes every per-slot array and the first dimension of both value
     * tables.
     */
    private static final int MAX_NBT = 4;
    /**
     * The length of each minimum and maximum row.
     */
    private static final int MAX_ITEM = 6;

    private int totalPages;
    private int currentPage;
    private boolean[] flags;
    private boolean[] locked;
    private boolean[] hidden;
    private boolean[] visible;
    private boolean finished;
    private int[][] minValues;
    private int[][] maxValues;
    private boolean ready;
    private boolean enabled;
    private boolean[] failed;
    private boolean[] skipped;
    /**
     * Filled through addItem, clearItems and getItems; getAllItems joins these lists in ascending
     * key order.
     */
    private SparseArray<ArrayList<UnitInfo>> typedItems;
    /**
     * Only ever filled lazily by getIndexedItems, which hands out the stored list.
     */
    private SparseArray<ArrayList<UnitInfo>> indexedItems;
    private ArrayList<LicenseHeader> files;

    public DataStore() {
        typedItems = new SparseArray<>();
        indexedItems = new SparseArray<>();
        files = new ArrayList<>();
        totalPages = 0;
        currentPage = 0;
        flags = new boolean[MAX_NBT];
        finished = false;
        minValues = new int[MAX_NBT][MAX_ITEM];
        maxValues = new int[MAX_NBT][MAX_ITEM];
        ready = false;
        enabled = false;
        failed = new boolean[MAX_NBT];
        skipped = new boolean[MAX_NBT];
        hidden = new boolean[MAX_NBT];
        locked = new boolean[] { false, false, false, false };
        visible = new boolean[] { false, false, false, false };
    }

    public void clearFiles() {
        files.clear();
    }

    public void clearItems(int idx) {
        // An empty list is created when the key is missing, so that later getItems calls return
        // this same list.
        if (typedItems.get(idx) == null) {
            ArrayList<UnitInfo> list = new ArrayList<>();
            typedItems.append(idx, list);
        }
        typedItems.get(idx).clear();
    }

    /**
     * JIS items go to the front and others to the end; for example adding A, then JIS item J, then
     * B gives [J, A, B].
     */
    public void addItem(int idx, UnitInfo unitInfo, boolean isJisItem) {
        ArrayList<UnitInfo> list = typedItems.get(idx);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (isJisItem) {
            list.add(0, unitInfo);
        } else {
            list.add(unitInfo);
        }
        // This stores a newly created list; for an existing key it stores the same list again.
        typedItems.append(idx, list);
    }

    public void setVisible(int idx, boolean flag) {
        // Only the upper bound is checked; a negative index throws.
        if (idx < visible.length) {
            visible[idx] = flag;
        }
    }

    public void setMaxValues(int idx, int[] values) {
        if (values != null) {
            // Copies exactly six values, so values must hold at least six entries. A null array
            // leaves the row unchanged.
            System.arraycopy(values, 0, maxValues[idx], 0, maxValues[idx].length);
        }
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public void setFlags(boolean[] values) {
        // An array shorter than four is ignored entirely, and entries past the fourth are not
        // used.
        if (values != null && values.length >= flags.length) {
            System.arraycopy(values, 0, flags, 0, flags.length);
        }
    }

    public void addFile(LicenseHeader file) {
        files.add(file);
    }

    public void setLocked(int idx, boolean flag) {
        if (idx < locked.length) {
            locked[idx] = flag;
        }
    }

    public void setMinValues(int idx, int[] values) {
        if (values != null) {
            System.arraycopy(values, 0, minValues[idx], 0, minValues[idx].length);
        }
    }

    public boolean hasFailure() {
        for (boolean flag : failed) {
            if (flag) {
                return true;
            }
        }
        return false;
    }

    public void setFinished(boolean flag) {
        finished = flag;
    }

    public boolean isSkipped(int idx) {
        // An index past the end counts as skipped; isFailed, isLocked and
        // hasSafeSensorContradiction follow the same rule.
        return (idx >= skipped.length || skipped[idx]);
    }

    public ArrayList<UnitInfo> getAllItems() {
        // A new list is returned, but it holds the same UnitInfo objects as the stored lists.
        ArrayList<UnitInfo> list = new ArrayList<>();
        for (int i = 0; i < typedItems.size(); i++) {
            list.addAll(typedItems.get(typedItems.keyAt(i)));
        }
        return list;
    }

    public void setReady(boolean flag) {
        ready = flag;
    }

    public ArrayList<UnitInfo> getIndexedItems(int idx) {
        if (indexedItems.get(idx) == null) {
            ArrayList<UnitInfo> list = new ArrayList<>();
            indexedItems.append(idx, list);
        }
        return indexedItems.get(idx);
    }

    public void setHidden(int idx, boolean flag) {
        if (idx < hidden.length) {
            hidden[idx] = flag;
        }
    }

    public int getTotalPages() {
        return totalPages;
    }

    public boolean isFailed(int idx) {
        return (idx >= failed.length || failed[idx]);
    }

    public void setFailed(int idx, boolean flag) {
        if (idx < failed.length) {
            failed[idx] = flag;
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public ArrayList<UnitInfo> getItems(int idx) {
        if (typedItems.get(idx) == null) {
            ArrayList<UnitInfo> list = new ArrayList<>();
            typedItems.append(idx, list);
        }
        return typedItems.get(idx);
    }

    public void setSkipped(int idx, boolean flag) {
        if (idx < skipped.length) {
            skipped[idx] = flag;
        }
    }

    public ArrayList<LicenseHeader> getPendingChanges() {
        // Returns the internal list, so any change made by the caller changes the pending entries.
        return files;
    }

    public int[] getOffsets(int idx) {
        // Returns the row set by setMaxValues itself, not a copy.
        return maxValues[idx];
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int[] getMinValues(int idx) {
        return minValues[idx];
    }

    public boolean[] getFlags() {
        return Arrays.copyOf(flags, flags.length);
    }

    public boolean hasSafeSensorContradiction(int idx) {
        // Reports the flag written by setVisible.
        return (idx >= visible.length || visible[idx]);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLocked(int idx) {
        return (idx >= locked.length || locked[idx]);
    }

    public boolean isFinished() {
        return finished;
    }

    public void onPageChanged(int idx) {
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
