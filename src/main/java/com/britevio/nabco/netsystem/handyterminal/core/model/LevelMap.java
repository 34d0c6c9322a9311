package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

public class LevelMap {
    /**
     * Indexed by a 4-bit key from 0 to 15. With 16 entries, every nibble has a value, so the 0xff
     * fallback in lookupStep is never reached from the nibble constructor.
     */
    private static final int[] STEP_TABLE = {
            0, 60, 70, 80, 90, 100, 110, 120, 130,
            140, 150, 160, 170, 180, 190, 200 };

    private int labelResId = 0;

    private boolean nonZero = false;

    private int[] values = new int[24];
    /**
     * construct level map
     *
     */
    public LevelMap(int labelResId, int valueA, int valueB, int valueC) {
        // Each of the first 24 flags maps to 128 when set and 0 otherwise. nonZero is true if any
        // flag is set.
        int value = 0;

        this.labelResId = labelResId;
        // unpack flags from byte values into a bit array
        boolean[] flags = Toaster.toBits(valueA, valueB, valueC);

        // set 128 for each set flag
        for(int sensor = 0; sensor < 24; sensor++) {
            // use flag
            value = 0;
            if(flags[sensor]) {
                value = 128;
                nonZero = true;
            }

            values[sensor] = value;
        }
    }

    /**
     * construct level map
     *
     * @param pressureStep 24 byte values
     */
    public LevelMap(int labelResId, int [] pressureStep, boolean isLowest) {
        // pressureStep needs at least 24 entries. isLowest selects the low nibble, otherwise the
        // high one. Example: 0x3A gives key 10 and 150 when lowest, or key 3 and 80 when not.
        this.labelResId = labelResId;
        int stepValueList[] = new int[24];
        // look up the step value of each entry
        for(int idx = 0; idx < 24; idx++) {
            int key;

            // use lo or hi bits based on init flag
            if(isLowest) {
                key = (pressureStep[idx] & 0xf);
            } else {
                // bitshift
                key = ((pressureStep[idx] >> 4) & 0xf);
            }

            // set nonZero flag
            if(key != 0) {
                nonZero = true;
            }

            // store in int array
            stepValueList[idx] = lookupStep(key);
        }

        values = stepValueList;
    }

    private static int lookupStep(int i) {
        if (0 <= i && i < STEP_TABLE.length) {
            return STEP_TABLE[i];
        } else {
            return 0xff;
        }
    }

    public String getLabel(Context context) {
        // Throws Resources.NotFoundException if labelResId is not a string resource.
        return context.getString(labelResId);
    }

    public boolean hasNonZero() {
        return nonZero;
    }

    public int[] getValues() {
        return values;
    }
}
