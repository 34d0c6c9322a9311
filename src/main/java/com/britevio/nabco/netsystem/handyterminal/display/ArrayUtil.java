package com.britevio.nabco.netsystem.handyterminal.display;

import java.util.Arrays;

/**
 * Array look-ups.
 */
public class ArrayUtil {

    /**
     * Index of the first entry equal to value, or -1 when there is none.
     */
    public static int indexOf(Integer[] array, Integer value) {
        return Arrays.asList(array).indexOf(value);
    }
}
