/*
 * Maps a count of 0 to 23 to two sizes that shrink as the count grows. Both sizes are worked out
 * once in the constructor from fixed bands and are then only read through the getters.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

public class SpacingTable {
    private int primary;
    private int secondary;

    /**
     * Both start at 0 and the lookups assign only for counts 0 to 23, so any other count,
     * including a negative one, leaves both at 0.
     */
    public SpacingTable(int addCount) {
        primary = 0;
        secondary = 0;
        lookupPrimary(addCount);
        lookupSecondary(addCount);
    }

    /**
     * Falls by 2 per band, from 28 at counts 1 and 2 down to 14 at counts 19 to 23; e.g. a count
     * of 12 gives 18.
     */
    private void lookupPrimary(int addCount) {
        switch (addCount) {
            case 0:
                primary = 0;
                break;
            case 1:
            case 2:
                primary = 28;
                break;
            case 3:
                primary = 26;
                break;
            case 4:
            case 5:
                primary = 24;
                break;
            case 6:
            case 7:
                primary = 22;
                break;
            case 8:
            case 9:
            case 10:
                primary = 20;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                primary = 18;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                primary = 16;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                primary = 14;
                break;
        }
    }

    /**
     * Falls by 1 per band, from 16 down to 8. Its bands do not line up with primary's, e.g. a
     * count of 10 gives primary 20 but secondary 11.
     */
    private void lookupSecondary(int addCount) {
        switch (addCount) {
            case 0:
                secondary = 0;
                break;
            case 1:
            case 2:
                secondary = 16;
                break;
            case 3:
                secondary = 15;
                break;
            case 4:
            case 5:
                secondary = 14;
                break;
            case 6:
            case 7:
                secondary = 13;
                break;
            case 8:
            case 9:
                secondary = 12;
                break;
            case 10:
            case 11:
            case 12:
                secondary = 11;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                secondary = 10;
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                secondary = 9;
                break;
            case 22:
            case 23:
                secondary = 8;
                break;
        }
    }

    public int getPrimary() {
        return primary;
    }

    public int getSecondary() {
        return secondary;
    }

}
