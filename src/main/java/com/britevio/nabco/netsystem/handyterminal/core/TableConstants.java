/*
 * Shared constants: ID tables indexed by row, four three-value offset arrays, the enum of activity
 * identifiers, and parallel name and MAC key strings for "one", "two" and "three ago".
 */
package com.britevio.nabco.netsystem.handyterminal.core;

/**
 * 각종 필드 변수
 *
 */
public class TableConstants {

    /**
     * Row 0 is empty; rows 1 and 2 hold four IDs each, and rows 3 and 4 hold two.
     */
    public final static Integer[][] ID_TABLES = {
        {},
        {8, 9, 6, 7},
        {10, 11, 20, 21},
        {4, 5},
        {17, 18}
    };

    /**
     * Each offset array holds three rising values; A and D contain the same numbers.
     */
    public static final int[] rowOffsetsA = { 14, 18, 22 };
    public static final int[] rowOffsetsB = { 16, 22, 26 };
    public static final int[] rowOffsetsC = { 12, 16, 20 };
    public static final int[] rowOffsetsD = { 14, 18, 22 };

    /**
     * Ordinals follow declaration order, so inserting a constant in the middle shifts the ordinal
     * of every later one.
     */
    public enum ActivityId {
    	ACTV_SPLASH,
    	ACTV_DISCOVERBT,
    	ACTV_LAUNCH,
		ACTV_GATELIST,
    	ACTV_MODELLIST,
		ACTV_MENUCONTENTSLIST,
		ACTV_STROKESETTING,
		ACTV_SENSORAREASETTING,
		ACTV_MAINTENANCE,
		ACTV_SELFERRCHECK,
		ACTV_READDATA,
		ACTV_WRITEDATA,
		ACTV_MODELMONITOR,
		ACTV_MODELMONITORDETAIL,
		ACTV_EDITMODELLIST,
		ACTV_HTSETTING,
		ACTV_LISENCESETTING,
		ACTV_LISENCEKEYID,
		ACTV_LAN10SETTING,
		ACTV_NABZIP,
		ACTV_VECSENSORSETTING,
		ACTV_QRCODE_READER,
		ACTV_CREATE_ADLINK_ZIP,
		ACTV_UP_MODELSELECT,
		ACTV_UP_FILESELECT,
		ACTV_UP_SWUPDATE,
		ACTV_SP_SNAPSHOTLIST,
		ACTV_SP_ABNORMAL,
		ACTV_SP_MISSDETECT,
		ACTV_SP_SAFTY1,
		ACTV_SP_SELFERR,
		ACTV_SP_FULLOPEN,
		ACTV_SP_GOAST,
		ACTV_SP_REVERSE,
		ACTV_SP_SNAPSHOTVIEW,
		ACTV_HANDY_LIB,
		ACTV_LTE_SETTING,
		ACTV_JISNUM_INPUT,
		ACTV_SP_CUSTSUGGEST
    };

    /**
     * The two arrays are parallel: the same index pairs a name key with its MAC key.
     */
    public static final String[] agoNameKeys ={ "one_ago_name", "two_ago_name", "three_ago_name"};
    public static final String[] agoMacKeys ={ "one_ago_macadd", "two_ago_macadd", "three_ago_macadd"};

}
