/*
 * Holds the catalog data and read-back settings of one unit record. loadFromCursor fills it from a
 * database row, and the many setters then fill it as other code decodes device data.
 * loadFromCursor reads columns at fixed positions and then derives the class flags (range kind,
 * legacy revision, modern, extended, advanced, special group, extra values) from the code, the
 * revision and the extra values, so those flags reflect the row last loaded. Static helpers test a
 * unit code against fixed code lists or number ranges without needing an instance. Serial parts,
 * set directly or by applyLevelCodes, feed the display, short-code and packed-byte formatters.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Extends RecordBase and is Cloneable so that clone can call super.clone. Most fields are plain
 * storage with one getter and one setter. Several accessor names do not match the field they
 * touch, so read the body before pairing a setter with a getter.
 */
public class UnitInfo extends RecordBase implements Cloneable {
    /**
     * Pairs of {code, number}. findSectionIndex scans them in order and returns the second entry
     * of the first pair whose code matches.
     */
    private static final int[][] KIND_TABLE = {{120647050, 1}, {120647060, 1}, {120647070, 1}, {121012020, 1},
            {121012030, 1}, {121012040, 1}, {121119010, 1}, {121120010, 1}, {121109010, 1}, {121110010, 1},
            {121129010, 1}, {121130010, 1}, {121223010, 4}, {121223011, 4}, {121223020, 4}, {121223021, 4},
            {200059010, 4}, {200059021, 4}, {200059022, 4}, {200134020, 4}, {200059031, 4}, {200059032, 4},
            {200134030, 4}, {200059041, 4}, {200059042, 4}, {200134040, 4}, {200059051, 4}, {200059052, 4},
            {200134050, 4}, {200059061, 4}, {200059062, 4}, {200134060, 4}, {200591011, 4}, {200591012, 4},
            {200059071, 4}, {200059072, 4}, {200591021, 4}, {200591022, 4}, {200134070, 4}, {200494011, 4},
            {200494012, 4}, {200494021, 4}, {200494022, 4}, {200494031, 4}, {200494032, 4}};
    /**
     * Codes that isValidForType accepts when the version is below 10000 and the enabled argument
     * is true.
     */
    private static final int[] LOW_VERSION_CODES = {120647010, 120647020, 120647030, 120647040, 120647050,
            120647060, 120647070, 121012010, 121012020, 121012030, 121012040, 121119010, 121120010, 121068010,
            121105010, 121109010, 121110010, 121129010, 121130010, 121129011, 121130011, 120647071, 121012041,
            121021010, 121223010, 121223011, 121223020, 121223021, 200059010, 200059021, 200059022, 200134020,
            200059031, 200059032, 200134030, 200059041, 200059042, 200134040, 200059051, 200059052, 200134050,
            200059061, 200059062, 200591011, 200591012, 200134060, 200059071, 200059072, 200591021, 200591022,
            200134070, 200113021, 200113022, 200114020, 200113031, 200113032, 200114030, 200327011, 200327012,
            200327021, 200327022, 200327031, 200327032, 200348010, 200348020, 200348030, 200494011, 200494012,
            200494021, 200494022, 200494031, 200494032};
    /**
     * Codes that isValidForType rejects for versions of 10000 and above, whatever the enabled
     * argument is.
     */
    private static final int[] EXCLUDED_CODES = {121007010, 121007020, 120796010, 120796020, 120796030, 200029010,
            200029020, 200029030, 200029040, 120773010, 120773020, 120773030, 120773040, 200424010, 200608001,
            200608002, 200608003};
    /**
     * Read only by isReserved.
     */
    private static final int[] SUB_UNIT_CODES = {200113021, 200113022, 200114020, 200113031, 200113032,
            200114030};
    /**
     * Public pairs of a code and a small number that other classes can read directly.
     */
    public static final int[][] versionTable = {{120836010, 2}, {120836020, 2}, {120836030, 2},
            {121134012, 2}, {121134022, 2}, {121115010, 4}, {200113011, 2}, {200113012, 2}, {200113013, 2},
            {200114010, 4}, {200113021, 2}, {200113022, 2}, {200113023, 2}, {200114020, 4}, {200113031, 2},
            {200113032, 2}, {200113033, 2}, {200114030, 4}};
    /**
     * Most tests use only code / 1000 of each entry. isInGroupBelow also uses the full value as an
     * upper bound: 200123080 gives prefix 200123 and bound 200123080.
     */
    private static final int[] THRESHOLD_CODES = {200123080, 200590080, 200027080, 200589080, 200028060,
            200217040};
    /**
     * A match sets extendedType in updateExtendedType, which runs at load time.
     */
    private static final int[] EXTENDED_TYPE_CODES = {200059010, 200059021, 200059022, 200134020, 200059031,
            200059032, 200134030, 200059041, 200059042, 200134040, 200059051, 200059052, 200134050, 200059061,
            200059062, 200591011, 200591012, 200134060, 200059071, 200059072, 200591021, 200591022, 200134070,
            200327011, 200327012, 200327021, 200327022, 200327031, 200327032, 200348010, 200348020, 200348030,
            200494011, 200494012, 200494021, 200494022, 200494031, 200494032};
    /**
     * Scanned by isLongTest against the current code field.
     */
    private static final int[] FLAGGED_CODES = {121222010, 121222020, 121222030, 121222011, 121353010, 121353020,
            121353030, 200609001, 200609002, 200609003};
    /**
     * Read only by isInSetE.
     */
    private static final int[] SERIES_CODES = {200059010, 200059021, 200059022, 200134020, 200059031, 200059032,
            200134030, 200059041, 200059042, 200134040, 200059051, 200059052, 200134050, 200059061, 200059062,
            200591011, 200591012, 200134060, 200059071, 200059072, 200591021, 200591022, 200134070, 200113011,
            200113012, 200114010, 200113021, 200113022, 200114020, 200113031, 200113032, 200114030, 200327011,
            200327012, 200327021, 200327022, 200327031, 200327032, 200348010, 200348020, 200348030, 200494011,
            200494012, 200494021, 200494022, 200494031, 200494032};
    /**
     * Read only by isInSetH.
     */
    private static final int[] MODEL_120801_CODES = {120801010, 120801020};
    /**
     * Read only by isInSetG.
     */
    private static final int[] MODEL_121090_CODES = {121090010, 121090020};
    /**
     * Read by isInListD. productName gives its own suffix to three of these four codes.
     */
    private static final int[] UG_A10_CODES = {200030010, 200030020, 200030030, 200250010};
    /**
     * Read by isLocked; it holds a single code.
     */
    private static final int[] MODEL_200424_CODES = {200424010};
    /**
     * Codes of 200000000 or more that appear here do not count as modern in updateModernUnit.
     */
    private static final int[] EXCLUDED_MODERN_CODES = {200209010, 200209020, 200209030, 200210010, 200030010,
            200030020, 200030030, 200250010, 200463010, 200463011, 200463012, 200463020, 200463021, 200463022,
            200463030, 200463031, 200463032, 200608001, 200608002, 200608003};
    /**
     * Read by isDualLayer.
     */
    private static final int[] MODEL_200494_CODES = {200494011, 200494012, 200494021, 200494022, 200494031,
            200494032};
    /**
     * Read by isModel200463.
     */
    private static final int[] MODEL_200463_CODES = {200463010, 200463011, 200463012, 200463020, 200463021,
            200463022, 200463030, 200463031, 200463032, 200463040, 200463041, 200463042};
    /**
     * updateAdvancedUnit does not count codes listed here as advanced, even at 200000000 and
     * above. Codes below that bound are never advanced in any case.
     */
    private static final int[] BASIC_CODES = {200059010, 200029010, 200027010, 200027012, 200027013, 200103010};
    /**
     * A match sets specialGroup in updateSpecialGroup at load time.
     */
    private static final int[] SPECIAL_GROUP_CODES = {120825010, 120825012, 120825013, 120825020, 120825022,
            120825023, 200212013, 200212012, 200212010, 200219013, 200219012, 200219010, 200212023, 200212022,
            200212020, 200219023, 200219022, 200219020, 200212033, 200212032, 200212030, 200219033, 200219032,
            200219030, 200212043, 200212042, 200212040, 200219043, 200219042, 200219040};
    /**
     * isPairMismatch checks entries 51 and 52 of the data only for these codes.
     */
    private static final int[] PAIR_CHECK_CODES = {200217010, 200217012, 200217013, 200217020, 200217022,
            200217023};
    /**
     * For these codes resolveInitState reads its marker from data entries 120 and 121 and its gate
     * from bit 0x02 of entry 75.
     */
    private static final int[] EOS_CODES = {200028010, 200028012, 200028013, 200028020, 200028022, 200028023,
            200028030, 200028032, 200028033};
    /**
     * For these codes resolveInitState reads its marker from entries 123 and 124 and its gate from
     * bit 0x20 of entry 75. All three codes also appear in PAIR_CHECK_CODES.
     */
    private static final int[] PCE_CODES = {200217010, 200217012, 200217013};
    /**
     * Four values from cursor columns 19 to 22. The field stays null until loadFromCursor runs,
     * and getExtraValues returns this same array.
     */
    private int[] extraValues;
    private int code = 0;
    private int auxCode = 0;
    /**
     * Null until loadFromCursor, which puts the names from columns 2 to 4 under keys 0 to 2.
     */
    private SparseArray<String> names = null;
    /**
     * The length that copyDataArray and getDataCopy copy to. It is 0 until loadFromCursor runs, so
     * both produce empty arrays before then.
     */
    private int valueCount = 0;
    private int revision = 0;
    private String typeName = "";
    private int category = 0;
    private int groupNo = 0;
    /**
     * True when column 10 is positive. optionCount keeps the raw value of the same column.
     */
    private boolean hasOptions = false;
    private int optionCount = 0;
    private String modelName = "";
    private String prefix = "";
    private int displayOrder = 0;
    /**
     * Set together from column 11 in loadFromCursor. Level two changes the head of
     * formatShortCode, and level three enables the dotted form in getDisplayName.
     */
    private boolean level1Supported = false;
    private boolean level2Supported = false;
    private boolean level3Supported = false;
    private int enabledValue1 = 0;
    private int enabledValue2 = 0;
    private int enabledValue3 = 0;
    private int enabledValue4 = 0;
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Starts at 2, the same result rangeKind gives for any code above 67043328, until
     * updateCodeClass runs during loadFromCursor.
     */
    private int codeClass = 2;
    /**
     * These flags are derived in loadFromCursor from code, revision and extraValues. setCode and
     * the other setters do not recompute them.
     */
    private boolean legacyRevision = false;
    private boolean legacyNewCode = false;
    private boolean modernUnit = false;
    private boolean extendedType = false;
    private boolean advancedUnit = false;
    private boolean specialGroup = false;
    private boolean hasExtraValues = false;
    private int parameter01 = 0;
    private int parameter02 = 0;
    /**
     * Replaced by copyDataArray. getDataCopy pads with zeros whenever valueCount exceeds this
     * array's length.
     */
    private int[] values = {0};
    /**
     * The three snapshot lists only grow, through addToListH, addToListI and addToListJ. Their
     * getters return the lists themselves.
     */
    private ArrayList<SnapshotBase> primarySnapshots = new ArrayList<>();
    private ArrayList<SnapshotBase> secondarySnapshots = new ArrayList<>();
    private ArrayList<SnapshotBase> tertiarySnapshots = new ArrayList<>();
    private CsvBuilder firstBuilder = null;
    private CsvBuilder secondBuilder = null;
    private CsvBuilder thirdBuilder = null;
    private CsvBuilder fourthBuilder = null;
    private boolean option14 = false;
    private boolean option15 = false;
    private boolean option16 = false;
    /**
     * Toggled only by activate and deactivate.
     */
    private boolean active = false;
    private int parameter03 = 0;
    /**
     * Replaced as a whole by setSlotMapA. applyLevelCodes searches it for the table with code 81.
     */
    private SparseArray<CodeTable> codeTables = new SparseArray<>();
    private SparseArray<NamedRange> namedRanges = new SparseArray<>();
    private int parameter04 = 0;
    private int parameter05 = 0;
    private int parameter06 = 0;
    private int parameter07 = 0;
    private int parameter08 = 0;
    private int parameter09 = 0;
    private boolean option01 = false;
    private boolean option02 = false;
    private boolean option03 = false;
    private boolean option04 = false;
    private boolean option05 = false;
    private boolean option06 = false;
    private boolean option07 = false;
    private boolean option08 = false;
    private boolean option09 = false;
    private boolean option10 = false;
    private boolean option11 = false;
    private boolean option12 = false;
    private boolean option13 = false;
    private int parameter10 = 0;
    private int parameter11 = 0;
    private int parameter12 = 0;
    /**
     * Serial parts used by getDisplayCode, formatShortCode and getPackedBytes. They are filled by
     * setMajorNo, setMinorNo, setSuffixNo and setSerialNo, or by applyLevelCodes.
     */
    private int serialHead = 0;
    private int serialMark = 0;
    private int serialSuffix = 0;
    private int serialNumber = 0;
    /**
     * -1 means there is no sub number, and getDisplayName then falls back to the plain unit
     * number.
     */
    private int subNumber = -1;
    private int unitNumber = 0;
    /**
     * Read through formatExtraCode. hasPrefixCode becomes true in setExtraCode, and nothing in
     * this class sets it back to false.
     */
    private int prefixCode = 0;
    private int parameter13 = 0;
    /**
     * Written together by setMatrix. getUnitArea and byteCount multiply them, and hasValidLevel
     * checks their ranges.
     */
    private int matrixRows = 0;
    private int matrixColumns = 0;
    private int matrixBits = 0;
    private boolean hasPrefixCode = false;
    private boolean feature01 = false;
    private boolean feature02 = false;
    private boolean feature03 = false;
    private boolean feature04 = false;
    private boolean feature05 = false;
    private boolean feature06 = false;
    private boolean feature07 = false;
    private boolean feature08 = false;
    private boolean feature09 = false;
    private boolean feature10 = false;
    private boolean feature11 = false;
    private boolean feature12 = false;
    private boolean feature13 = false;
    private boolean feature14 = false;
    private boolean feature15 = false;
    private boolean feature16 = false;
    private boolean feature17 = false;
    private boolean feature18 = false;
    private boolean feature19 = false;
    private boolean feature20 = false;
    private boolean feature21 = false;
    private boolean feature22 = false;
    private boolean feature23 = false;
    private boolean feature24 = false;
    private byte byteParameter01 = 0;
    private byte byteParameter02 = 0;
    private byte byteParameter03 = 0;
    private boolean support01 = false;
    private boolean support02 = false;
    private byte byteParameter04 = 0;
    private byte byteParameter05 = 0;
    private boolean support03 = false;
    private boolean support04 = false;
    private boolean support05 = false;
    private boolean support06 = false;
    private boolean support07 = false;
    private boolean support08 = false;
    private boolean support09 = false;
    private boolean support10 = false;
    private boolean support11 = false;
    private boolean support12 = false;
    private boolean support13 = false;
    private boolean support14 = false;
    private boolean support15 = false;
    private boolean support16 = false;
    private boolean support17 = false;
    private boolean support18 = false;
    private boolean support19 = false;
    private boolean support20 = false;
    /**
     * The constructor allocates valueTable, rawBytes and defaultTable; setTableA and setRawBytes
     * replace the references.
     */
    private int[][] valueTable;
    private byte[] rawBytes;
    private int[][] defaultTable;
    private int parameter14;
    private int parameter15;
    private int parameter16;
    private boolean option17;
    private boolean option18;
    private boolean option19;
    private int parameter17;
    private boolean function01;
    private boolean function02;
    private boolean function03;
    private boolean function04;
    private boolean function05;
    private boolean function06;
    private boolean function07;
    private boolean function08;
    private boolean function09;
    private boolean function10;
    private boolean function11;
    private boolean function12;
    private boolean function13;
    private boolean function14;
    private boolean function15;
    private boolean function16;
    private boolean function17;
    private boolean function18;
    private boolean function19;
    private boolean function20;
    private boolean function21;
    private int parameter18;
    private int parameter19;
    private int parameter20;
    private int parameter21;
    private int parameter22;
    private int parameter23;
    private int parameter24;
    /**
     * Created empty in the constructor; addHistory appends boxed values in call order.
     */
    private ArrayList<Integer> history;
    private int parameter25;
    private int parameter26;
    private boolean status01;
    private boolean status02;
    private boolean status03;
    private boolean status04;
    private byte byteParameter06;
    private boolean status05;
    private short shortParameter01;
    private boolean status06;
    private byte byteParameter07;
    private short shortParameter02;
    private short shortParameter03;
    private short shortParameter04;
    private short shortParameter05;
    private boolean property01;
    private boolean property02;
    private boolean property03;
    private boolean property04;
    private boolean property05;
    private boolean property06;
    private boolean property07;
    private boolean property08;
    private boolean property09;
    private boolean property10;
    private boolean property11;
    private boolean property12;
    private boolean property13;
    private boolean property14;
    private boolean property15;
    private boolean property16;
    private boolean property17;
    private boolean property18;
    private boolean property19;
    private boolean property20;
    private boolean property21;
    private short shortParameter06;
    private short shortParameter07;
    private boolean extension01;
    private boolean extension02;
    private boolean extension03;
    private boolean extension04;
    private boolean extension05;
    private boolean extension06;
    private boolean extension07;
    private boolean extension08;
    private boolean extension09;
    private boolean extension10;
    private boolean extension11;
    private boolean extension12;
    private boolean extension13;
    private boolean extension14;
    private boolean extension15;
    private boolean extension16;
    private boolean extension17;
    private boolean extension18;
    private boolean extension19;
    private boolean feature25;
    private boolean feature26;
    private boolean feature27;
    private boolean feature28;
    private boolean feature29;
    private boolean feature30;
    private boolean feature31;
    private boolean feature32;
    private boolean feature33;
    private boolean feature34;
    private boolean feature35;
    private boolean feature36;
    private boolean feature37;
    private boolean feature38;
    private boolean feature39;
    private int typeCode;
    private int level;
    private boolean markedFlag;
    private boolean skippedFlag;
    private boolean enabledFlag;
    /**
     * No method in this class assigns this field, so it keeps its default of false here.
     */
    private boolean noStateData;

    /**
     * Allocates the two 6 by 12 tables, a 600-byte buffer and an empty history, so their getters
     * do not return null on a new instance. setTableA and setRawBytes later swap in the caller's
     * own objects.
     */
    public UnitInfo() {
        valueTable = new int[6][12];
        rawBytes = new byte[600];
        defaultTable = new int[6][12];
        history = new ArrayList<>();
    }

    // Classifies a code into one of four ranges (0 for the single boundary value).
    public static int rangeKind(int code) {
        // This single value is checked first because it is also below 33554432 and would otherwise
        // fall into kind 1.
        if (code == 33488896) {
            return 0;
        }
        // Negative codes also land here. Kind 3 covers 33554432 through 67043328 inclusive, and
        // everything larger is kind 2, so 200059010 and 120647050 both give 2.
        if (code < 33554432) {
            return 1;
        }
        if (code <= 67043328) {
            return 3;
        }
        return 2;
    }

    /**
     * Adds a suffix for three listed codes and returns the base name for every other code,
     * including 200030020 and any unlisted code.
     */
    public static String productName(int code) {
        String name = "UG-A10";
        switch (code) {
            case 200030010:
                return "UG-A10" + "smpl";
            case 200030030:
                return "UG-A10" + "(A-)";
            case 200250010:
                return "UG-A10" + "_EX";
            default:
                return name;
        }
    }

    /**
     * Compares only the digits left after integer division by 1000. For example, 200590123 matches
     * the threshold 200590080 through the shared prefix 200590, whatever its last three digits
     * are.
     */
    public static boolean matchesGroupPrefix(int code) {
        int prefix = code / 1000;
        for (int threshold : THRESHOLD_CODES) {
            if (threshold / 1000 == prefix) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInSetE(int code) {
        for (int entry : SERIES_CODES) {
            if (code == entry) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the code is absent. With KIND_TABLE, 121012020 gives 1 and 200059010 gives
     * 4.
     */
    public static int findSectionIndex(int code) {
        for (int[] entry : KIND_TABLE) {
            if (entry[0] == code) {
                return entry[1];
            }
        }
        return -1;
    }

    public static boolean isRangeKindTwo(int code) {
        return rangeKind(code) == 2;
    }

    public static boolean isLocked(int code) {
        return contains(code, MODEL_200424_CODES);
    }

    public static boolean isModel200463(int code) {
        return contains(code, MODEL_200463_CODES);
    }

    public static boolean isDualLayer(int code) {
        return contains(code, MODEL_200494_CODES);
    }

    // True when the code shares a threshold's prefix and, ignoring its last digit, lies below it.
    public static boolean isInGroupBelow(int code) {
        // Example: 200123071 has prefix 200123 and truncates to 200123070, which is below
        // 200123080, so the result is true. 200123085 truncates to 200123080, which is not below,
        // so it is false.
        int prefix = code / 1000;
        // Dropping the last digit makes, for example, 200123089 and 200123080 compare alike.
        int truncated = code / 10 * 10;
        for (int threshold : THRESHOLD_CODES) {
            if (threshold / 1000 == prefix && truncated < threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * A half-open range: 120100 is early and 120500 is not.
     */
    public static boolean isEarlyRevision(int revision) {
        return 120100 <= revision && revision < 120500;
    }

    public static boolean isReserved(int code) {
        for (int entry : SUB_UNIT_CODES) {
            if (code == entry) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInListD(int code) {
        for (int entry : UG_A10_CODES) {
            if (code == entry) {
                return true;
            }
        }
        return false;
    }

    // Reads the stored init marker from the device data and tells whether an initialization is needed.
    public static InitState resolveInitState(int code, int[] data) {
        // Any path that does not reach the marker check returns NO_NEED. That covers codes in
        // neither list, a null array and arrays of 125 entries or fewer.
        InitState state = InitState.NO_NEED;
        // The length test covers the highest index read below, which is 124.
        if ((contains(code, EOS_CODES) || contains(code, PCE_CODES)) && data != null && data.length > 124) {
            // Builds a 16-bit little-endian marker, entry 120 low and entry 121 high, then narrows
            // it to short so a set top bit makes it negative. For example, 120 = 0x00 and 121 =
            // 0x80 give -32768.
            short marker = (short) ((data[121] & 0xff) << 8 | data[120] & 0xff);
            boolean eos = false;
            // For EOS codes, bit 0x02 of entry 75 decides whether the marker matters at all. When
            // the bit is clear the result stays NO_NEED.
            boolean required = (data[75] & 2) == 2;
            // PCE codes take the marker from entries 123 and 124 and the gate from bit 0x20 of
            // entry 75 instead. The EOS and PCE lists share no code, so exactly one branch
            // applies.
            if (contains(code, PCE_CODES)) {
                marker = (short) ((data[124] & 0xff) << 8 | data[123] & 0xff);
                required = (data[75] & 0x20) == 32;
            } else {
                eos = true;
            }
            if (required) {
                // A marker of 32767 (low entry 0xFF, high entry 0x7F) means INITIALIZED, and any
                // other non-negative marker means NO_NEED. A negative marker asks for the
                // initialization that matches the list the code came from.
                state = marker == 32767 ? InitState.INITIALIZED
                        : marker >= 0 ? InitState.NO_NEED : eos ? InitState.NEED_INIT_EOS : InitState.NEED_INIT_PCE;
            }
        }
        return state;
    }

    /**
     * Reads the legacy flag passed in, which loadFromCursor takes from legacyRevision, so
     * updateLegacyRevision must run first. A code of exactly 200000000 does not count.
     */
    private void updateLegacyNewCode(int code, boolean legacy) {
        legacyNewCode = legacy && code > 200000000;
    }

    /**
     * The version picks one of two rules. Below 10000, the code must be listed and enabled must be
     * true. From 10000 up, enabled is ignored and any code outside the excluded list passes, so
     * 200059010 passes at version 10000 but 121007010 does not.
     */
    public static boolean isValidForType(int version, int code, boolean enabled) {
        if (version < 10000) {
            return enabled && contains(code, LOW_VERSION_CODES);
        }
        return !contains(code, EXCLUDED_CODES);
    }

    public static boolean isInSetH(int code) {
        for (int entry : MODEL_120801_CODES) {
            if (code == entry) {
                return true;
            }
        }
        return false;
    }

    /**
     * A linear scan behind most of the membership tests. An empty array always gives false.
     */
    private static boolean contains(int code, int[] codes) {
        for (int entry : codes) {
            if (entry == code) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInSetG(int code) {
        for (int entry : MODEL_121090_CODES) {
            if (code == entry) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the sum is tested: {0, 0, 0, 0} gives false, {0, 3, 0, 0} gives true, and entries that
     * add up to zero, such as {1, -1, 0, 0}, also give false.
     */
    private void updateHasExtraValues(int[] values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        hasExtraValues = sum != 0;
    }

    /**
     * For codes outside PAIR_CHECK_CODES the && stops before data is read. For listed codes, data
     * must be non-null and hold at least 53 entries. Example: entry 51 = 0xF0 and entry 52 = 0x70
     * both mask to 112 yet differ, so the result is true.
     */
    public static boolean isPairMismatch(int code, int[] data) {
        return contains(code, PAIR_CHECK_CODES) && ((data[51] & 0x7f) == 112 || (data[52] & 0x7f) == 112)
                && data[51] != data[52];
    }

    private void updateCodeClass(int code) {
        codeClass = rangeKind(code);
    }

    /**
     * Clears the flag when no entry matches, so loading a row with a different code does not leave
     * a stale true.
     */
    private void updateExtendedType(int code) {
        for (int entry : EXTENDED_TYPE_CODES) {
            if (code == entry) {
                extendedType = true;
                return;
            }
        }
        extendedType = false;
    }

    /**
     * True for codes of 200000000 and above unless listed in BASIC_CODES. For example, 200059010
     * is listed and gives false, while 200059021 gives true.
     */
    private void updateAdvancedUnit(int code) {
        advancedUnit = code >= 200000000 && !contains(code, BASIC_CODES);
    }

    /**
     * A half-open range: revisions 120000 through 129999 count as legacy.
     */
    private void updateLegacyRevision(int revision) {
        legacyRevision = 120000 <= revision && revision < 130000;
    }

    /**
     * The same pattern as updateAdvancedUnit with a different exclusion list: 200059010 is modern
     * here, while 200030010 is not.
     */
    private void updateModernUnit(int code) {
        modernUnit = code >= 200000000 && !contains(code, EXCLUDED_MODERN_CODES);
    }

    private void updateSpecialGroup(int code) {
        specialGroup = contains(code, SPECIAL_GROUP_CODES);
    }

    public String getShortName() {
        return typeName;
    }

    public void setSuffixNo(int serialSuffix) {
        this.serialSuffix = serialSuffix;
    }

    public void setFeature48(boolean support09) {
        this.support09 = support09;
    }

    public int getStepB() {
        return parameter19;
    }

    public void setOption01(boolean option01) {
        this.option01 = option01;
    }

    public void setFeature114(boolean extension04) {
        this.extension04 = extension04;
    }

    public boolean isFeature63() {
        return function01;
    }

    public boolean isFeature96() {
        return property07;
    }

    // Takes the serial parts from the items of the first table with code 81.
    public void applyLevelCodes() {
        // SparseArray.keyAt returns keys in ascending order, so tables are visited by ascending
        // key.
        SparseArray<CodeTable> tables = getSlotMapA();
        int itemIndex = 0;
        int tableIndex = 0;
        while (tableIndex < tables.size()) {
            CodeTable table = tables.get(tables.keyAt(tableIndex));
            // Tables with other codes are skipped. When no table has code 81, the loop ends
            // without changing any serial part.
            if (table.getCode() != 81) {
                tableIndex++;
                continue;
            }
            SparseArray<MeasurementRecord> items = table.getChildren();
            // Walks every child of the matching table in key order. When two children share a type
            // code, the later one wins.
            for (; itemIndex < items.size(); itemIndex++) {
                MeasurementRecord item = items.get(items.keyAt(itemIndex));
                // The end time is narrowed to int and used as the value of the serial part.
                int value = (int) item.getEndTime();
                // Type codes 61, 71, 81 and 91 select the head, mark, suffix and number. Any other
                // type code is ignored.
                switch (item.getTypeCode()) {
                    case 61:
                        setMajorNo(value);
                        break;
                    case 71:
                        setMinorNo(value);
                        break;
                    case 81:
                        setSuffixNo(value);
                        break;
                    case 91:
                        setSerialNo(value);
                        break;
                    default:
                        break;
                }
            }
            // Stops after the first table with code 81, so later tables with that code are never
            // read.
            break;
        }
    }

    public int getCountJ() {
        return parameter17;
    }

    public void setSerialNo(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFeature41(boolean support02) {
        this.support02 = support02;
    }

    public int getStepC() {
        return parameter20;
    }

    public void setOption05(boolean option05) {
        this.option05 = option05;
    }

    public void setFeature115(boolean extension05) {
        this.extension05 = extension05;
    }

    public boolean isFeature64() {
        return function02;
    }

    public boolean isFeature97() {
        return property08;
    }

    public boolean hasValidLevel() {
        // True only when rows and columns are both positive and the bit depth is 1 to 8. For
        // example, 4 by 6 at 3 bits passes, while 4 by 6 at 9 bits or 0 rows does not.
        if (matrixRows > 0 && matrixColumns > 0) {
            int bits = matrixBits;
            if (bits > 0 && bits <= 8) {
                return true;
            }
        }
        return false;
    }

    public int getPartCount() {
        return parameter02;
    }

    // The value is not stored.
    public void ignoreValue(int value) {}

    public void setFeature40(boolean support01) {
        this.support01 = support01;
    }

    public int getStepD() {
        return parameter21;
    }

    public void setOption03(boolean option03) {
        this.option03 = option03;
    }

    public void setFeature61(boolean value) {
        option18 = value;
    }

    public boolean isFeature65() {
        return function03;
    }

    public boolean isFeature93() {
        return property04;
    }

    /**
     * The model name from column 12.
     */
    public String getLabel() {
        return modelName;
    }

    public void setParameter12(int parameter12) {
        this.parameter12 = parameter12;
    }

    public void setOption14(boolean value) {
        option14 = value;
    }

    public int getStepE() {
        return parameter22;
    }

    public void setOption12(boolean option12) {
        this.option12 = option12;
    }

    public void setFeature60(boolean value) {
        option17 = value;
    }

    public boolean isFeature66() {
        return function04;
    }

    public boolean isFeature94() {
        return property05;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setSectionA(int parameter10) {
        this.parameter10 = parameter10;
    }

    public void setFeature07(boolean value) {
        feature07 = value;
    }

    public int getStepF() {
        return parameter23;
    }

    public void setOption10(boolean option10) {
        this.option10 = option10;
    }

    public boolean isFeature67() {
        return function05;
    }

    public boolean isFeature95() {
        return property06;
    }

    public int getOptionCount() {
        return optionCount;
    }

    /**
     * The unit number that getDisplayName prints in both its forms.
     */
    public void setSeqNo(int unitNumber) {
        this.unitNumber = unitNumber;
    }

    /**
     * Writes feature06, which isFeature06 reads.
     */
    public void setFeature5Flag(boolean value) {
        feature06 = value;
    }

    // Number of bytes needed to hold all matrix cells at matrixBits bits each.
    public int byteCount() {
        // Rounds up to whole bytes. For example, 3 rows by 5 columns at 3 bits is 45 bits, and 45
        // / 8 is 5 with remainder 5, so the result is 6. 4 by 4 at 2 bits is 32 bits, exactly 4
        // bytes. Very large dimensions can overflow int.
        int totalBits = getUnitArea() * matrixBits;
        int bytes = totalBits / 8;
        return totalBits % 8 != 0 ? bytes + 1 : bytes;
    }

    public void setOption08(boolean option08) {
        this.option08 = option08;
    }

    public boolean isFeature68() {
        return function06;
    }

    public boolean isFeature92() {
        return property03;
    }

    /**
     * Returns the live map that applyLevelCodes walks, not a copy.
     */
    public SparseArray<CodeTable> getSlotMapA() {
        return codeTables;
    }

    public void setStepA(int parameter18) {
        this.parameter18 = parameter18;
    }

    /**
     * Writes feature05, which isFeature05 reads.
     */
    public void setFeature4Flag(boolean value) {
        feature05 = value;
    }

    public void setFeature98(boolean value) {
        property09 = value;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public boolean isFeature69() {
        return function07;
    }

    public boolean isFeature100() {
        return property11;
    }

    /**
     * Returns the map stored by setSlotMapB.
     */
    public SparseArray<NamedRange> getMessageMap() {
        return namedRanges;
    }

    public void setStepB(int parameter19) {
        this.parameter19 = parameter19;
    }

    /**
     * Writes feature02, which isFeature02 reads. It does not touch function15, which setFeature77
     * writes.
     */
    public void setFeature77Flag(boolean value) {
        feature02 = value;
    }

    public int getHeightUnits() {
        return matrixRows;
    }

    public void setFeature90(boolean value) {
        property01 = value;
    }

    public boolean isFeature70() {
        return function08;
    }

    public boolean isFeature99() {
        return property10;
    }

    /**
     * Returns the live list, so changes made through it show up here.
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    public void setStepC(int parameter20) {
        this.parameter20 = parameter20;
    }

    /**
     * Writes feature01, which isFeature01 reads.
     */
    public void setEnabledFlagA(boolean value) {
        feature01 = value;
    }

    public int getWidthUnits() {
        return matrixColumns;
    }

    public void setFeature91(boolean value) {
        property02 = value;
    }

    public boolean isFeature71() {
        return function09;
    }

    public boolean isFeature101() {
        return property12;
    }

    public void setStepD(int parameter21) {
        this.parameter21 = parameter21;
    }

    /**
     * Writes feature04, which isFeature04 reads.
     */
    public void setFeature3Flag(boolean value) {
        feature04 = value;
    }

    /**
     * Null until loadFromCursor runs.
     */
    public int[] getExtraValues() {
        return extraValues;
    }

    public int getDepth() {
        return matrixBits;
    }

    public void setFeature96(boolean value) {
        property07 = value;
    }

    public boolean isFeature72() {
        return function10;
    }

    public boolean isFeature109() {
        return property20;
    }

    /**
     * -1 when no sub number has been set.
     */
    public int getVersionIndex() {
        return subNumber;
    }

    public void setStepE(int parameter22) {
        this.parameter22 = parameter22;
    }

    /**
     * Writes feature08, which isFeature08 reads.
     */
    public void setAFlag(boolean value) {
        feature08 = value;
    }

    /**
     * Zero until setMatrix or setUnitsFromArray sets positive dimensions.
     */
    public int getUnitArea() {
        return matrixRows * matrixColumns;
    }

    public void setFeature97(boolean value) {
        property08 = value;
    }

    public boolean isFeature73() {
        return function11;
    }

    public boolean isFeature108() {
        return property19;
    }

    public int getRevision() {
        return revision;
    }

    public void setStepF(int parameter23) {
        this.parameter23 = parameter23;
    }

    /**
     * Writes feature03, which isFeature03 reads.
     */
    public void setFlagC(boolean value) {
        feature03 = value;
    }

    public void setFeature93(boolean value) {
        property04 = value;
    }

    /**
     * Also switches formatShortCode to start with formatExtraCode instead of the prefix.
     */
    public boolean isHasLevelTwo() {
        return level2Supported;
    }

    public boolean isFeature74() {
        return function12;
    }

    public boolean isFeature110() {
        return property21;
    }

    public int getCode() {
        return code;
    }

    public void setMajorNo(int serialHead) {
        this.serialHead = serialHead;
    }

    public void setFeature63(boolean value) {
        function01 = value;
    }

    public void setFeature94(boolean value) {
        property05 = value;
    }

    public boolean hasPrefixCode() {
        return hasPrefixCode;
    }

    public boolean isFeature75() {
        return function13;
    }

    public boolean isFeature103() {
        return property14;
    }

    /**
     * Null until loadFromCursor runs.
     */
    public SparseArray<String> getNameTable() {
        return names;
    }

    public void setFeature64(boolean value) {
        function02 = value;
    }

    public void setFeature95(boolean value) {
        property06 = value;
    }

    public boolean isOption02() {
        return option02;
    }

    public boolean isFeature76() {
        return function14;
    }

    public boolean isFeature104() {
        return property15;
    }

    public int getSectionB() {
        return parameter03;
    }

    public void setFeature65(boolean value) {
        function03 = value;
    }

    public void setFeature92(boolean value) {
        property03 = value;
    }

    public boolean isOption06() {
        return option06;
    }

    public boolean isFeature77() {
        return function15;
    }

    public boolean isFeature106() {
        return property17;
    }

    public int getCodeE() {
        return parameter15;
    }

    public void setFeature66(boolean value) {
        function04 = value;
    }

    public void setFeature100(boolean value) {
        property11 = value;
    }

    public boolean isOption04() {
        return option04;
    }

    public boolean isFeature78() {
        return function16;
    }

    public boolean isFeature105() {
        return property16;
    }

    public int getLengthD() {
        return parameter14;
    }

    public void setFeature67(boolean value) {
        function05 = value;
    }

    public void setFeature99(boolean value) {
        property10 = value;
    }

    public boolean isOption13() {
        return option13;
    }

    public boolean isFeature79() {
        return function17;
    }

    public boolean isFeature107() {
        return property18;
    }

    public int getMessageGroupId() {
        return groupNo;
    }

    public void setFeature68(boolean value) {
        function06 = value;
    }

    public void setFeature101(boolean value) {
        property12 = value;
    }

    public boolean isOption11() {
        return option11;
    }

    public boolean isFeature80() {
        return function18;
    }

    public boolean isFeature102() {
        return property13;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setFeature69(boolean value) {
        function07 = value;
    }

    public void setFeature109(boolean value) {
        property20 = value;
    }

    public boolean isOption09() {
        return option09;
    }

    public boolean isFeature81() {
        return function19;
    }

    public boolean isFeature89() {
        return status06;
    }

    public ArrayList<Integer> getHistory() {
        return history;
    }

    public void setFeature70(boolean value) {
        function08 = value;
    }

    public void setFeature108(boolean value) {
        property19 = value;
    }

    public boolean isOption07() {
        return option07;
    }

    public boolean isFeature82() {
        return function20;
    }

    public boolean isFeature111() {
        return extension01;
    }

    public int getCounterO() {
        return parameter26;
    }

    public void setFeature71(boolean value) {
        function09 = value;
    }

    public void setFeature110(boolean value) {
        property21 = value;
    }

    /**
     * Reports advancedUnit as loadFromCursor last derived it. setCode does not refresh it.
     */
    public boolean isRestartRequired() {
        return advancedUnit;
    }

    public boolean isFeature83() {
        return function21;
    }

    public boolean isFeature88() {
        return status05;
    }

    public int getCounterN() {
        return parameter25;
    }

    public void setFeature72(boolean value) {
        function10 = value;
    }

    public void setFeature103(boolean value) {
        property14 = value;
    }

    public boolean isInGroup120() {
        // Uses the current code field, so unlike the flags derived at load time it follows setCode
        // at once. For example, 121236010 matches because 121236010 / 1000 is 121236.
        int prefix = code / 1000;
        return prefix == 121236 || prefix == 200273;
    }

    public boolean isFeature10() {
        return feature10;
    }

    public boolean isFeature84() {
        return status01;
    }

    public int getStepG() {
        return parameter24;
    }

    public void setFeature73(boolean value) {
        function11 = value;
    }

    public void setFeature104(boolean value) {
        property15 = value;
    }

    public boolean isFeature43() {
        return support04;
    }

    public boolean isFeature14() {
        return feature14;
    }

    public boolean isFeature87() {
        return status04;
    }

    public int getScaleZ() {
        return parameter09;
    }

    public void setFeature74(boolean value) {
        function12 = value;
    }

    public void setFeature106(boolean value) {
        property17 = value;
    }

    public boolean isFeature47() {
        return support08;
    }

    public boolean isFeature17() {
        return feature17;
    }

    public boolean isFeature86() {
        return status03;
    }

    public int getSumX() {
        return parameter04;
    }

    public void setFeature75(boolean value) {
        function13 = value;
    }

    public void setFeature105(boolean value) {
        property16 = value;
    }

    public boolean isFeature50() {
        return support11;
    }

    public boolean isFeature18() {
        return feature18;
    }

    public boolean isFeature85() {
        return status02;
    }

    public int getMaxUnit() {
        return parameter05;
    }

    public void setFeature76(boolean value) {
        function14 = value;
    }

    public void setFeature107(boolean value) {
        property18 = value;
    }

    public boolean isFeature51() {
        return support12;
    }

    public boolean isFeature19() {
        return feature19;
    }

    public boolean isFeature116() {
        return extension06;
    }

    public void setKindC(byte byteParameter03) {
        this.byteParameter03 = byteParameter03;
    }

    public void setExtraIndexA(int parameter13) {
        this.parameter13 = parameter13;
    }

    /**
     * Stores the three values without checks. hasValidLevel is where their ranges are tested.
     */
    public void setMatrix(int matrixRows, int columns, int bits) {
        this.matrixRows = matrixRows;
        matrixColumns = columns;
        matrixBits = bits;
    }

    public void loadFromCursor(Cursor cursor) {
        // Column 0 is read and its value discarded. The fixed positions of all later columns still
        // count from it.
        cursor.getInt(0);
        code = cursor.getInt(1);
        // Columns 2 to 4 give three names under keys 0, 1 and 2. A new map replaces any earlier
        // one.
        names = new SparseArray<>(3);
        names.append(0, cursor.getString(2));
        names.append(1, cursor.getString(3));
        names.append(2, cursor.getString(4));
        valueCount = cursor.getInt(5);
        revision = cursor.getInt(6);
        typeName = cursor.getString(7);
        category = cursor.getInt(8);
        groupNo = cursor.getInt(9);
        // Column 10 is read twice: as a flag that is true only for positive values, and as the raw
        // count. For example, -1 gives false and -1.
        hasOptions = cursor.getInt(10) > 0;
        optionCount = cursor.getInt(10);
        // Columns 19 to 22 must be in place before updateHasExtraValues runs at the end.
        extraValues = new int[4];
        extraValues[0] = cursor.getInt(19);
        extraValues[1] = cursor.getInt(20);
        extraValues[2] = cursor.getInt(21);
        extraValues[3] = cursor.getInt(22);
        // Level mode 1 enables only level one, 2 enables levels one and two, and 3 enables all
        // three. Any other value, 0 included, clears all three.
        int levelMode = cursor.getInt(11);
        if (levelMode != 1) {
            if (levelMode == 2) {
                level1Supported = true;
                level2Supported = true;
                level3Supported = false;
            } else if (levelMode == 3) {
                level1Supported = true;
                level2Supported = true;
                level3Supported = true;
            } else {
                level1Supported = false;
                level2Supported = false;
                level3Supported = false;
            }
        } else {
            level1Supported = true;
            level2Supported = false;
            level3Supported = false;
        }
        modelName = cursor.getString(12);
        prefix = cursor.getString(13);
        // A lone dash means no prefix and is stored as an empty string, which formatShortCode and
        // getDisplayName then use as is.
        if (prefix.equals("-")) {
            prefix = "";
        }
        displayOrder = cursor.getInt(14);
        enabledValue1 = cursor.getInt(15);
        enabledValue2 = cursor.getInt(16);
        enabledValue3 = cursor.getInt(17);
        enabledValue4 = cursor.getInt(18);
        // The derived flags run last, once code, revision and extraValues are in place.
        // updateLegacyRevision must stay before updateLegacyNewCode because the latter reads
        // legacyRevision.
        updateCodeClass(code);
        updateLegacyRevision(revision);
        updateLegacyNewCode(code, legacyRevision);
        updateModernUnit(code);
        updateExtendedType(code);
        updateAdvancedUnit(code);
        updateSpecialGroup(code);
        updateHasExtraValues(extraValues);
    }

    public void setSlotMapA(SparseArray<CodeTable> tables) {
        codeTables = tables;
    }

    public void setRuleD(CsvBuilder builder) {
        fourthBuilder = builder;
    }

    /**
     * Appends the elements, not the list itself. Null or empty input leaves secondarySnapshots as
     * it was.
     */
    public void addToListI(ArrayList<SnapshotBase> list) {
        if (list != null && list.size() != 0) {
            secondarySnapshots.addAll(list);
        }
    }

    public void setShortC(short shortParameter03) {
        this.shortParameter03 = shortParameter03;
    }

    // The value is not stored.
    public void ignoreFlag(boolean value) {}

    /**
     * Stores the caller's array reference in place of the 600-byte buffer, so later writes by
     * either side are shared.
     */
    public void setRawBytes(byte[] bytes) {
        rawBytes = bytes;
    }

    /**
     * Applies only an array of exactly four entries: the first three become rows, columns and
     * bits, and the fourth is not read. Any other length leaves the matrix unchanged, and a null
     * array throws.
     */
    public void setUnitsFromArray(int[] matrix) {
        if (matrix.length == 4) {
            setMatrix(matrix[0], matrix[1], matrix[2]);
        }
    }

    public void setTableA(int[][] table) {
        valueTable = table;
    }

    public boolean isActive() {
        return active;
    }

    public int getMinUnit() {
        return parameter06;
    }

    public void setFeature77(boolean value) {
        function15 = value;
    }

    public void setFeature102(boolean value) {
        property13 = value;
    }

    public boolean isFeature52() {
        return support13;
    }

    public boolean isFeature20() {
        return feature20;
    }

    public boolean isFeature117() {
        return extension07;
    }

    // The value is not stored.
    public void ignoreByte(byte value) {}

    public void setParameter11(int parameter11) {
        this.parameter11 = parameter11;
    }

    /**
     * Replaces the whole map that getMessageMap returns.
     */
    public void setSlotMapB(SparseArray<NamedRange> ranges) {
        namedRanges = ranges;
    }

    public void setRuleA(CsvBuilder builder) {
        firstBuilder = builder;
    }

    /**
     * Feeds tertiarySnapshots, which getItems returns. Null or empty input adds nothing.
     */
    public void addToListJ(ArrayList<SnapshotBase> list) {
        if (list != null && list.size() != 0) {
            tertiarySnapshots.addAll(list);
        }
    }

    public void setShortD(short value) {
        shortParameter04 = value;
    }

    public void setOption02(boolean option02) {
        this.option02 = option02;
    }

    public void copyDataArray(int[] newValues) {
        // Copies exactly valueCount entries, padding a shorter input with zeros and cutting a
        // longer one. For example, valueCount 4 and input {1, 2} store {1, 2, 0, 0}. A negative
        // valueCount makes Arrays.copyOf throw.
        values = Arrays.copyOf(newValues, valueCount);
    }

    /**
     * The four qualifier checks test columns 15 to 18 and count a column as set whenever it is
     * non-zero.
     */
    public boolean hasQualifierD() {
        return enabledValue4 != 0;
    }

    public int getScaleY() {
        return parameter07;
    }

    public void setFeature78(boolean value) {
        function16 = value;
    }

    public void setFeature89(boolean status06) {
        this.status06 = status06;
    }

    public boolean isFeature53() {
        return support14;
    }

    public boolean isFeature21() {
        return feature21;
    }

    /**
     * Reports legacyNewCode: true only for a legacy revision combined with a code above 200000000.
     */
    public boolean isInYList() {
        return legacyNewCode;
    }

    public void setKindE(byte byteParameter05) {
        this.byteParameter05 = byteParameter05;
    }

    public void setExtraCounter(int value) {
        parameter01 = value;
    }

    public void setRuleB(CsvBuilder builder) {
        secondBuilder = builder;
    }

    /**
     * Feeds primarySnapshots, which getListH returns. Null or empty input adds nothing.
     */
    public void addToListH(ArrayList<SnapshotBase> list) {
        if (list != null && list.size() != 0) {
            primarySnapshots.addAll(list);
        }
    }

    public void setShortE(short value) {
        shortParameter05 = value;
    }

    public void setOption06(boolean option06) {
        this.option06 = option06;
    }

    public boolean hasQualifierA() {
        return enabledValue1 != 0;
    }

    public int getScaleA() {
        return parameter08;
    }

    public void setFeature79(boolean function17) {
        this.function17 = function17;
    }

    public void setFeature111(boolean value) {
        extension01 = value;
    }

    public boolean isFeature54() {
        return support15;
    }

    public boolean isFeature22() {
        return feature22;
    }

    /**
     * Reports modernUnit as loadFromCursor last derived it.
     */
    public boolean isSupportedCode() {
        return modernUnit;
    }

    @Override
    public UnitInfo clone() {
        // The copy shares the arrays, lists, maps and builders this class holds, because nothing
        // here duplicates them. Changing a table or list in the clone changes it in the original
        // too.
        try {
            return (UnitInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void setKindB(byte byteParameter02) {
        this.byteParameter02 = byteParameter02;
    }

    // The value is not stored.
    public void reserveCount(int value) {}

    public void setRuleC(CsvBuilder builder) {
        thirdBuilder = builder;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setShortG(short shortParameter02) {
        this.shortParameter02 = shortParameter02;
    }

    public void setOption04(boolean option04) {
        this.option04 = option04;
    }

    public boolean hasQualifierB() {
        return enabledValue2 != 0;
    }

    public short getShortC() {
        return shortParameter03;
    }

    public void setFeature80(boolean function18) {
        this.function18 = function18;
    }

    // The value is not stored.
    public void ignoreToggle(boolean value) {}

    public boolean isFeature55() {
        return support16;
    }

    public boolean isFeature23() {
        return feature23;
    }

    public boolean isFeature124() {
        return extension14;
    }

    public void setKindD(byte byteParameter04) {
        this.byteParameter04 = byteParameter04;
    }

    public void setCodeF(int value) {
        parameter16 = value;
    }

    public void setShortA(short shortParameter01) {
        this.shortParameter01 = shortParameter01;
    }

    public void setOption13(boolean option13) {
        this.option13 = option13;
    }

    public boolean hasQualifierC() {
        return enabledValue3 != 0;
    }

    public short getShortD() {
        return shortParameter04;
    }

    public void setFeature81(boolean function19) {
        this.function19 = function19;
    }

    // The value is not stored.
    public void ignoreToggle2(boolean value) {}

    public boolean isFeature56() {
        return support17;
    }

    public boolean isFeature24() {
        return feature24;
    }

    public boolean isFeature125() {
        return extension15;
    }

    public void deactivate() {
        active = false;
    }

    public void setKindA(byte byteParameter01) {
        this.byteParameter01 = byteParameter01;
    }

    /**
     * The only place that sets hasPrefixCode. Once true, it stays true for this instance.
     */
    public void setExtraCode(int prefixCode) {
        hasPrefixCode = true;
        this.prefixCode = prefixCode;
    }

    public void setShortF(short value) {
        shortParameter07 = value;
    }

    public void setOption11(boolean option11) {
        this.option11 = option11;
    }

    public short getShortE() {
        return shortParameter05;
    }

    public void setFeature82(boolean function20) {
        this.function20 = function20;
    }

    public void setFeature88(boolean status05) {
        this.status05 = status05;
    }

    public boolean isFeature57() {
        return support18;
    }

    public boolean isFeature12() {
        return feature12;
    }

    public boolean isFeature129() {
        return extension19;
    }

    public String getDisplayName() {
        // The dotted form needs level three and a sub number other than -1. The sub number is
        // right-aligned in two places with a space (5 becomes " 5"), and the unit number is
        // zero-padded to four digits (12 becomes "0012"). Both go to Toaster.join with the prefix
        // and a dot separator.
        if (level3Supported) {
            int subNumber = this.subNumber;
            if (subNumber != -1) {
                return Toaster.join(".",
                        new String[]{prefix, String.format(Locale.US, "%2d", Integer.valueOf(subNumber)),
                        String.format(Locale.US, "%04d", Integer.valueOf(unitNumber))});
            }
        }
        // Fallback form: the unit number alone, with no padding, so 12 stays "12".
        return String.format(Locale.US, "%d", Integer.valueOf(unitNumber));
    }

    public void setByteA(byte byteParameter07) {
        this.byteParameter07 = byteParameter07;
    }

    public void setCountJ(int value) {
        parameter17 = value;
    }

    public void setShortH(short value) {
        shortParameter06 = value;
    }

    public void setOption09(boolean option09) {
        this.option09 = option09;
    }

    public short getShortG() {
        return shortParameter02;
    }

    public void setFeature83(boolean function21) {
        this.function21 = function21;
    }

    public void setFeature84(boolean status01) {
        this.status01 = status01;
    }

    public boolean isFeature58() {
        return support19;
    }

    public boolean isFeature11() {
        return feature11;
    }

    public boolean isFeature128() {
        return extension18;
    }

    public void activate() {
        active = true;
    }

    public void setKindF(byte byteParameter06) {
        this.byteParameter06 = byteParameter06;
    }

    public void setPartCount(int value) {
        parameter02 = value;
    }

    public void setOption07(boolean option07) {
        this.option07 = option07;
    }

    public byte getByteA() {
        return byteParameter07;
    }

    public void setBFlag(boolean value) {
        feature10 = value;
    }

    public void setFeature87(boolean status04) {
        this.status04 = status04;
    }

    public boolean isFeature59() {
        return support20;
    }

    public boolean isFeature13() {
        return feature13;
    }

    public boolean isFeature120() {
        return extension10;
    }

    public ArrayList<SnapshotBase> getListI() {
        return secondarySnapshots;
    }

    /**
     * Setting -1 brings back the plain form in getDisplayName.
     */
    public void setVersionIndex(int subNumber) {
        this.subNumber = subNumber;
    }

    public void setFeature43(boolean support04) {
        this.support04 = support04;
    }

    public short getShortA() {
        return shortParameter01;
    }

    public void setFeature14(boolean value) {
        feature14 = value;
    }

    public void setFeature86(boolean status03) {
        this.status03 = status03;
    }

    public boolean isFeature45() {
        return support06;
    }

    public boolean isFeature16() {
        return feature16;
    }

    public boolean isFeature121() {
        return extension11;
    }

    public CsvBuilder getRuleD() {
        return fourthBuilder;
    }

    /**
     * Changes only the code. The class flags derived in loadFromCursor keep their old values.
     */
    public void setCode(int value) {
        code = value;
    }

    public void setFeature47(boolean support08) {
        this.support08 = support08;
    }

    public short getShortF() {
        return shortParameter07;
    }

    public void setFeature17(boolean value) {
        feature17 = value;
    }

    public void setFeature85(boolean status02) {
        this.status02 = status02;
    }

    public boolean isFeature44() {
        return support05;
    }

    public boolean isFeature09() {
        return feature09;
    }

    public boolean isFeature126() {
        return extension16;
    }

    public void setSectionB(int value) {
        parameter03 = value;
    }

    public void setFeature50(boolean support11) {
        this.support11 = support11;
    }

    public int[][] getTableB() {
        return defaultTable;
    }

    /**
     * Reads shortParameter06, the field that setShortH writes.
     */
    public short getShortB() {
        return shortParameter06;
    }

    public void setFeature18(boolean value) {
        feature18 = value;
    }

    public void setFeature116(boolean extension06) {
        this.extension06 = extension06;
    }

    public boolean isFeature46() {
        return support07;
    }

    public boolean isFeature15() {
        return feature15;
    }

    public boolean isFeature127() {
        return extension17;
    }

    public int getExtraIndexA() {
        return parameter13;
    }

    public void setMinorNo(int serialMark) {
        this.serialMark = serialMark;
    }

    public void setFeature51(boolean support12) {
        this.support12 = support12;
    }

    public byte getKindF() {
        return byteParameter06;
    }

    public void setFeature19(boolean value) {
        feature19 = value;
    }

    public void setFeature117(boolean extension07) {
        this.extension07 = extension07;
    }

    public boolean isFeature49() {
        return support10;
    }

    public boolean isFeature62() {
        return option19;
    }

    public boolean isFeature122() {
        return extension12;
    }

    public int getParameter11() {
        return parameter11;
    }

    public void setCodeE(int value) {
        parameter15 = value;
    }

    public void setFeature52(boolean support13) {
        this.support13 = support13;
    }

    /**
     * Returns auxCode, which only setIndex writes.
     */
    public int getIndex() {
        return auxCode;
    }

    public void setFeature20(boolean value) {
        feature20 = value;
    }

    public void setFeature124(boolean extension14) {
        this.extension14 = extension14;
    }

    public boolean isFeature40() {
        return support01;
    }

    public boolean isOption16() {
        return option16;
    }

    public boolean isFeature123() {
        return extension13;
    }

    /**
     * Returns tertiarySnapshots, the list that addToListJ fills.
     */
    public ArrayList<SnapshotBase> getItems() {
        return tertiarySnapshots;
    }

    // The value is not stored.
    public void setReservedParameter3(int value) {}

    public void setFeature53(boolean support14) {
        this.support14 = support14;
    }

    public CsvBuilder getRuleB() {
        return secondBuilder;
    }

    public void setFeature21(boolean value) {
        feature21 = value;
    }

    public void setFeature125(boolean extension15) {
        this.extension15 = extension15;
    }

    public boolean isFeature42() {
        return support03;
    }

    /**
     * Reports hasOptions, which is true when column 10 was positive.
     */
    public boolean isInSpecialList() {
        return hasOptions;
    }

    public boolean isFeature112() {
        return extension02;
    }

    public CsvBuilder getRuleA() {
        return firstBuilder;
    }

    public void setLengthD(int value) {
        parameter14 = value;
    }

    public void setFeature54(boolean support15) {
        this.support15 = support15;
    }

    public String getDisplayCode() {
        // Minimum widths 2, 2, 6 and 3 with zero padding. Head 3, mark 7, number 1234 and suffix 5
        // give "0307001234005". Larger values simply widen their field.
        return String.format(Locale.US, "%1$02d%2$02d%3$06d%4$03d", Integer.valueOf(serialHead),
                Integer.valueOf(serialMark), Integer.valueOf(serialNumber), Integer.valueOf(serialSuffix));
    }

    public void setFeature22(boolean value) {
        feature22 = value;
    }

    public void setFeature129(boolean extension19) {
        this.extension19 = extension19;
    }

    public boolean isFeature48() {
        return support09;
    }

    /**
     * Reports hasExtraValues, which is based on the sum of the four extra values.
     */
    public boolean isInExtraSet() {
        return hasExtraValues;
    }

    public boolean isFeature113() {
        return extension03;
    }

    public int getExtraCounter() {
        return parameter01;
    }

    public void addHistory(int value) {
        history.add(Integer.valueOf(value));
    }

    public void setFeature55(boolean support16) {
        this.support16 = support16;
    }

    public String formatShortCode() {
        String prefix = this.prefix;
        // The head is formatExtraCode() when level two is supported, otherwise the prefix,
        // followed by serialHead padded to two digits. For example, prefix "AB" and head 3 give
        // "AB03".
        String head = (isHasLevelTwo() ? formatExtraCode() : prefix)
                + String.format(Locale.US, "%1$02d", Integer.valueOf(serialHead));
        String withMark = head + Toaster.monthText(serialMark);
        // Then comes the Toaster month text for the mark, an underscore, the serial number padded
        // to four digits (42 becomes "0042") and the Toaster code text for the suffix.
        return withMark + "_" + String.format(Locale.US, "%1$04d", Integer.valueOf(serialNumber))
                + Toaster.codeText(serialSuffix);
    }

    public void setFeature23(boolean value) {
        feature23 = value;
    }

    public void setFeature128(boolean extension18) {
        this.extension18 = extension18;
    }

    public boolean isFeature41() {
        return support02;
    }

    /**
     * Reports legacyRevision: true for revisions 120000 through 129999.
     */
    public boolean isCurrentFlag() {
        return legacyRevision;
    }

    public boolean isFeature118() {
        return extension08;
    }

    public int getDataLength() {
        return valueCount;
    }

    public void setCounterO(int parameter26) {
        this.parameter26 = parameter26;
    }

    public void setFeature56(boolean support17) {
        this.support17 = support17;
    }

    public int getCategory() {
        return category;
    }

    public void setFeature24(boolean feature24) {
        this.feature24 = feature24;
    }

    public void setFeature120(boolean extension10) {
        this.extension10 = extension10;
    }

    public boolean isOption14() {
        return option14;
    }

    public boolean isOption15() {
        return option15;
    }

    public boolean isFeature119() {
        return extension09;
    }

    public void setCounterN(int parameter25) {
        this.parameter25 = parameter25;
    }

    public void setFeature57(boolean support18) {
        this.support18 = support18;
    }

    // Packs the serial into four bytes: head, mark and suffix nibbles, then the number low and high byte.
    public int[] getPackedBytes() {
        // Trace: head 3, mark 7, suffix 5 and number 4660 give {3, 117, 52, 18}, since 0x75 is 117
        // and 4660 is 0x1234.
        int[] bytes = new int[4];
        bytes[0] = serialHead;
        // Only the low four bits of mark and suffix survive: a mark of 18 contributes 0x20, as 18
        // << 4 is 0x120 and the mask keeps 0x20.
        bytes[1] = serialMark << 4 & 0xf0 | serialSuffix & 0xf;
        int serialNumber = this.serialNumber;
        bytes[2] = serialNumber & 0xff;
        // Only the low 16 bits of the number are kept. The head is stored without a mask, so
        // values above 255 pass through whole.
        bytes[3] = serialNumber >> 8 & 0xff;
        return bytes;
    }

    public int getParameter12() {
        return parameter12;
    }

    public void setCFlag(boolean value) {
        feature12 = value;
    }

    public void setFeature121(boolean extension11) {
        this.extension11 = extension11;
    }

    public boolean isExtended() {
        return extendedType;
    }

    public boolean isOption01() {
        return option01;
    }

    public boolean isFeature114() {
        return extension04;
    }

    /**
     * Returns codeClass, which is 2 before loadFromCursor runs.
     */
    public int getKind() {
        return codeClass;
    }

    public void setStepG(int parameter24) {
        this.parameter24 = parameter24;
    }

    // The value is not stored.
    public void ignoreFlagS(boolean value) {}

    public void setFlagF(boolean value) {
        feature11 = value;
    }

    public int[][] getTableA() {
        return valueTable;
    }

    public void setFeature126(boolean extension16) {
        this.extension16 = extension16;
    }

    public boolean isFeature07() {
        return feature07;
    }

    public boolean isOption05() {
        return option05;
    }

    public boolean isFeature115() {
        return extension05;
    }

    /**
     * Reads byteParameter03, the field that setKindC writes.
     */
    public byte getDoorAction() {
        return byteParameter03;
    }

    public void setScaleZ(int parameter09) {
        this.parameter09 = parameter09;
    }

    public void setFeature58(boolean support19) {
        this.support19 = support19;
    }

    public int getSectionA() {
        return parameter10;
    }

    public void setFlagE(boolean value) {
        feature13 = value;
    }

    public void setFeature127(boolean extension17) {
        this.extension17 = extension17;
    }

    public boolean isFeature06() {
        return feature06;
    }

    public boolean isOption03() {
        return option03;
    }

    public boolean isSpecial() {
        return specialGroup;
    }

    public byte getKindE() {
        return byteParameter05;
    }

    public void setSumX(int value) {
        parameter04 = value;
    }

    public void setFeature59(boolean support20) {
        this.support20 = support20;
    }

    public String buildFullCode() {
        // The short code followed by the display code in square brackets.
        return formatShortCode() + "[" + getDisplayCode() + "]";
    }

    public void setFeature16(boolean value) {
        feature16 = value;
    }

    public void setFeature122(boolean extension12) {
        this.extension12 = extension12;
    }

    public boolean isFeature05() {
        return feature05;
    }

    public boolean isOption12() {
        return option12;
    }

    public boolean isLongTest() {
        // A linear scan of FLAGGED_CODES using the current code field, so it follows setCode at
        // once.
        boolean found = false;
        for (int entry : FLAGGED_CODES) {
            if (code == entry) {
                found = true;
                break;
            }
        }
        return found;
    }

    public byte getKindB() {
        return byteParameter02;
    }

    public void setMaxUnit(int value) {
        parameter05 = value;
    }

    public void setFeature45(boolean support06) {
        this.support06 = support06;
    }

    public void setFlagG(boolean value) {
        feature09 = value;
    }

    public int[] getDataCopy() {
        // Returns a new array on each call, with the same padding and cutting rules as
        // copyDataArray. Before loadFromCursor it is empty.
        return Arrays.copyOf(values, valueCount);
    }

    public void setFeature123(boolean extension13) {
        this.extension13 = extension13;
    }

    public boolean isFeature02() {
        return feature02;
    }

    public boolean isOption10() {
        return option10;
    }

    public boolean hasLevelOne() {
        return level1Supported;
    }

    public byte getKindD() {
        return byteParameter04;
    }

    public void setMinUnit(int value) {
        parameter06 = value;
    }

    public void setFeature44(boolean support05) {
        this.support05 = support05;
    }

    public ArrayList<SnapshotBase> getListH() {
        return primarySnapshots;
    }

    public void setFeature15(boolean value) {
        feature15 = value;
    }

    public void setFeature112(boolean extension02) {
        this.extension02 = extension02;
    }

    public boolean isFeature01() {
        return feature01;
    }

    public boolean isOption08() {
        return option08;
    }

    public boolean isFeature61() {
        return option18;
    }

    public byte getKindA() {
        return byteParameter01;
    }

    public void setScaleY(int value) {
        parameter07 = value;
    }

    public void setFeature46(boolean support07) {
        this.support07 = support07;
    }

    public CsvBuilder getRuleC() {
        return thirdBuilder;
    }

    public void setFeature62(boolean value) {
        option19 = value;
    }

    public void setFeature113(boolean extension03) {
        this.extension03 = extension03;
    }

    public boolean isFeature04() {
        return feature04;
    }

    public boolean isFeature98() {
        return property09;
    }

    public boolean isFeature60() {
        return option17;
    }

    public int getCodeF() {
        return parameter16;
    }

    public void setScaleA(int value) {
        parameter08 = value;
    }

    public void setFeature49(boolean support10) {
        this.support10 = support10;
    }

    public int getSeqNo() {
        return unitNumber;
    }

    public void setOption16(boolean value) {
        option16 = value;
    }

    public void setFeature118(boolean extension08) {
        this.extension08 = extension08;
    }

    public boolean isFeature08() {
        return feature08;
    }

    public boolean isFeature90() {
        return property01;
    }

    public boolean isTypeSpecial() {
        // Tests the category from column 8. Only 22 and 70 give true.
        return getCategory() == 22 || getCategory() == 70;
    }

    public String formatExtraCode() {
        // Formats prefixCode through Toaster.codeText. Check hasPrefixCode first, because
        // prefixCode stays 0 until setExtraCode runs.
        return Toaster.codeText(prefixCode);
    }

    public void setIndex(int auxCode) {
        this.auxCode = auxCode;
    }

    public void setFeature42(boolean support03) {
        this.support03 = support03;
    }

    public int getStepA() {
        return parameter18;
    }

    public void setOption15(boolean value) {
        option15 = value;
    }

    public void setFeature119(boolean extension09) {
        this.extension09 = extension09;
    }

    public boolean isFeature03() {
        return feature03;
    }

    public boolean isFeature91() {
        return property02;
    }

    /**
     * Reports level3Supported, which also enables the dotted form of getDisplayName.
     */
    public boolean isUseDotted() {
        return level3Supported;
    }

    public boolean isFeature25() {
        return feature25;
    }

    public void setFeature25(boolean value) {
        feature25 = value;
    }

    public boolean isFeature26() {
        return feature26;
    }

    public void setFeature26(boolean value) {
        feature26 = value;
    }

    public boolean isFeature27() {
        return feature27;
    }

    public void setFeature27(boolean value) {
        feature27 = value;
    }

    public boolean isFeature28() {
        return feature28;
    }

    public void setFeature28(boolean value) {
        feature28 = value;
    }

    public boolean isFeature29() {
        return feature29;
    }

    public void setFeature29(boolean value) {
        feature29 = value;
    }

    public boolean isFeature30() {
        return feature30;
    }

    public void setFeature30(boolean value) {
        feature30 = value;
    }

    public boolean isFeature31() {
        return feature31;
    }

    public void setFeature31(boolean value) {
        feature31 = value;
    }

    public boolean isFeature32() {
        return feature32;
    }

    public void setFeature32(boolean value) {
        feature32 = value;
    }

    public boolean isFeature33() {
        return feature33;
    }

    public void setFeature33(boolean value) {
        feature33 = value;
    }

    public boolean isFeature34() {
        return feature34;
    }

    public void setFeature34(boolean value) {
        feature34 = value;
    }

    public boolean isFeature35() {
        return feature35;
    }

    public void setFeature35(boolean value) {
        feature35 = value;
    }

    public boolean isFeature36() {
        return feature36;
    }

    public void setFeature36(boolean value) {
        feature36 = value;
    }

    public boolean isFeature37() {
        return feature37;
    }

    public void setFeature37(boolean value) {
        feature37 = value;
    }

    public boolean isFeature38() {
        return feature38;
    }

    public void setFeature38(boolean value) {
        feature38 = value;
    }

    public boolean isFeature39() {
        return feature39;
    }

    public void setFeature39(boolean value) {
        feature39 = value;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int value) {
        typeCode = value;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }

    // The change count is what countChangedItems stores as the level.
    public int getChangeCount() {
        return level;
    }

    public boolean isMarkedFlag() {
        return markedFlag;
    }

    public void setMarkedFlag(boolean value) {
        markedFlag = value;
    }

    // Placeholder for a registered part that has no unit; shown as a registered-MAC error.
    public boolean isCheckedFlag() {
        // Reads skippedFlag, the field that setSkippedFlag writes.
        return skippedFlag;
    }

    public void setSkippedFlag(boolean value) {
        skippedFlag = value;
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public void setEnabledFlag(boolean value) {
        enabledFlag = value;
    }

    public boolean isNoStateData() {
        return noStateData;
    }

    /**
     * The results of resolveInitState. NO_NEED is also the default whenever the check does not
     * apply.
     */
    public enum InitState {
        NO_NEED,
        NEED_INIT_EOS,
        NEED_INIT_PCE,
        INITIALIZED
    }
}
