package com.britevio.nabco.netsystem.handyterminal.display;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, the link code and the data model: toasts and view states,
 * byte packing, CRC and checksums, time values, paths and sorting.
 * <p>
 * Byte order: the leading boolean of the number helpers is true for little-endian, the order the
 * link frames use (CommandSession.readWord, MessageDispatcher reading payload[1..4]): the first
 * byte is the lowest. false is big-endian (NswMessage headers). Bytes are ints 0-255.
 * <p>
 * Times are seconds since 1970-01-01 UTC, the unit of the device counters and snapshot stamps.
 */
public class Toaster {

    private static Toast toast;

    // ---- toasts and views ------------------------------------------------------------------

    /**
     * Shows text as a toast, replacing the one still shown. Calls from other threads are posted
     * to the main thread.
     */
    public static void showToast(final Context context, final String text, final boolean longDuration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, text, longDuration);
                }
            });
            return;
        }
        reset();
        toast = Toast.makeText(context.getApplicationContext(), text,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Cancels the toast still shown, so none outlives a language change or a new screen.
     */
    public static void reset() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Shows a flag on a text view: lit (enabled) when set, greyed (disabled) when clear.
     */
    public static void setText(TextView view, boolean flag) {
        if (view != null) {
            view.setEnabled(flag);
        }
    }

    public static void setIntText(TextView view, int value) {
        setText(view, String.valueOf(value));
    }

    /**
     * Text plus a state: a true state shows the text disabled (greyed).
     */
    public static void setTextState(TextView view, String text, boolean disabled) {
        if (view != null) {
            view.setText(text);
            view.setEnabled(!disabled);
        }
    }

    /**
     * White text on a red background, the highlight of the lists (ActvModelList.highlightText).
     * The highlight is part of the text, so a reused row given plain text shows none.
     */
    public static void setHighlightedText(TextView view, String text) {
        if (view != null) {
            SpannableString highlighted = new SpannableString(text);
            highlighted.setSpan(new BackgroundColorSpan(Color.RED), 0, text.length(), 0);
            highlighted.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), 0);
            view.setText(highlighted);
        }
    }

    public static void setAlertText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setTextColor(Color.RED);
        }
    }

    /**
     * Text in the theme's primary text colour, undoing setAlertText.
     */
    public static void setNormalText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            ColorStateList colors = a.getColorStateList(0);
            a.recycle();
            if (colors != null) {
                view.setTextColor(colors);
            } else {
                view.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * VISIBLE or INVISIBLE (the view keeps its space).
     */
    public static void setVisible(View view, boolean visible) {
        setVisible(view, visible, false);
    }

    /**
     * VISIBLE, or when hidden GONE if gone is true, else INVISIBLE.
     */
    public static void setVisible(View view, boolean visible, boolean gone) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : (gone ? View.GONE : View.INVISIBLE));
        }
    }

    /**
     * Shown (VISIBLE) or hidden (INVISIBLE), and enabled or not.
     */
    public static void showView(View view, boolean visible, boolean enabled) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            view.setEnabled(enabled);
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Background color when enabled, else offColor.
     */
    public static void setColor(View view, boolean enabled, int color, int offColor) {
        setBackgroundColor(view, enabled ? color : offColor);
    }

    public static void setMenuItemState(Menu menu, int itemId, boolean visible, boolean enabled) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
            item.setEnabled(enabled);
        }
    }

    /**
     * Name of a unit whose name table has no entry: the ID label and the two-digit number.
     */
    public static String getDefaultName(Context context, int number) {
        return context.getString(R.string.snapshot_common_id) + String.format(Locale.US, "%02d", number);
    }

    // ---- numbers, bytes and bits -----------------------------------------------------------

    /**
     * Four bytes to an unsigned 32-bit value.
     */
    public static long toLong(boolean littleEndian, int b0, int b1, int b2, int b3) {
        return toUnsigned(littleEndian, new int[]{b0, b1, b2, b3});
    }

    /**
     * Two bytes to an unsigned 16-bit value.
     */
    public static int toInt(boolean littleEndian, int b0, int b1) {
        return (int) toUnsigned(littleEndian, new int[]{b0, b1});
    }

    /**
     * The entries of bytes (at most 8) as one unsigned number.
     */
    public static long toUnsigned(boolean littleEndian, int[] bytes) {
        long value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[littleEndian ? bytes.length - 1 - i : i];
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * The low 32 bits of value as four bytes; the inverse of toLong.
     */
    public static int[] toIntArray(boolean littleEndian, long value) {
        int[] bytes = new int[4];
        for (int i = 0; i < 4; i++) {
            bytes[littleEndian ? i : 3 - i] = (int) (value >> (8 * i)) & 0xFF;
        }
        return bytes;
    }

    /**
     * Bit j of byte i is flag i * 8 + j, so {0x01, 0x80} sets flags 0 and 15 (the order of
     * DisplayText.setBitIndices).
     */
    public static boolean[] toBits(int... bytes) {
        boolean[] flags = new boolean[bytes.length * 8];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = ((bytes[i / 8] >> (i % 8)) & 1) == 1;
        }
        return flags;
    }

    /**
     * The low n bits set, e.g. 3 gives 0x07.
     */
    public static int lowBitsMask(int n) {
        return (1 << n) - 1;
    }

    public static boolean isEmptyRow(int[] row) {
        for (int v : row) {
            if (v != 0) {
                return false;
            }
        }
        return true;
    }

    public static int[] concat(int[]... arrays) {
        int length = 0;
        for (int[] a : arrays) {
            length += a.length;
        }
        int[] result = new int[length];
        int p = 0;
        for (int[] a : arrays) {
            System.arraycopy(a, 0, result, p, a.length);
            p += a.length;
        }
        return result;
    }

    public static int[] flatten(ArrayList<int[]> list) {
        return concat(list.toArray(new int[0][]));
    }

    public static byte[] concatBytes(ArrayList<byte[]> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : list) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    public static int[] bytesToInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }

    public static byte[] toBytes(int[] ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            bytes[i] = (byte) ints[i];
        }
        return bytes;
    }

    /**
     * A JIS number (6 entries) is valid when DisplayText formats it and parses the text back to
     * the same entries.
     */
    public static boolean isInvalidJis(int[] bytes) {
        String text = DisplayText.formatIdCode(bytes, false);
        return text == null || !Arrays.equals(DisplayText.parseIdBytes(text), bytes);
    }

    // ---- CRC and checksums -----------------------------------------------------------------

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF, not reflected, no final XOR) over
     * data[0..length). "123456789" gives 0x29B1.
     */
    public static int calcCrc(int[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * True when data[length-2] (high byte) and data[length-1] (low byte) hold the CRC of
     * data[0..length-2).
     */
    public static boolean checkCrc(int[] data, int length) {
        if (length < 2 || data.length < length) {
            return false;
        }
        int crc = calcCrc(data, length - 2);
        return data[length - 2] == (crc >> 8) && data[length - 1] == (crc & 0xFF);
    }

    /**
     * The low byte of the sum of data[from..to) equals expected. The byte order flag is taken like
     * the other helpers'; an 8-bit sum is the same in either order.
     */
    public static boolean isChecksumValid(boolean littleEndian, int from, int to, int[] data, int expected) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum = (sum + data[i]) & 0xFF;
        }
        return sum == (expected & 0xFF);
    }

    // ---- time ------------------------------------------------------------------------------

    /**
     * The current time in seconds.
     */
    public static long nowTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static Date toDate(long seconds) {
        return new Date(seconds * 1000);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The clock is wrong when it is before the app's install or update time, or outside the years
     * 2000-2099 that the devices' two-digit year holds.
     */
    public static boolean isDateInvalid(Context context) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (year < 2000 || year > 2099) {
            return true;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return System.currentTimeMillis() < info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Months 1-9 are their digit, 10-12 are X, Y and Z (the alphabet [1-9XYZ] of serial and MAC
     * ID texts); other values give "".
     */
    public static String monthText(int month) {
        if (month >= 1 && month <= 9) {
            return String.valueOf(month);
        }
        if (month >= 10 && month <= 12) {
            return String.valueOf((char) ('X' + month - 10));
        }
        return "";
    }

    /**
     * The inverse of monthText (a MAC ID text), either case; -1 for any other text.
     */
    public static int textToMacId(String text) {
        int i = "123456789XYZ".indexOf(text.toUpperCase(Locale.US));
        return text.length() == 1 && i >= 0 ? i + 1 : -1;
    }

    // ---- paths and strings -----------------------------------------------------------------

    public static String joinPath(String... parts) {
        return join(File.separator, parts);
    }

    public static String join(String separator, String[] parts) {
        return String.join(separator, parts);
    }

    /**
     * A kind or check code as letters: 0 gives "", 1-26 give A-Z, 27 gives AA and so on.
     */
    public static String codeText(int code) {
        StringBuilder sb = new StringBuilder();
        for (int n = code; n > 0; n = (n - 1) / 26) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return sb.toString();
    }

    /**
     * Group number group of the first match of regex in text, or null when nothing matches.
     */
    public static String extractGroup(String text, String regex, int group) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(group) : null;
    }

    /**
     * Cuts text before each match of regex and splits each piece at separator, dropping empty
     * fields: "_a_1_b_c" with "_[0-9]+_" and "_" gives [a], [b, c]. Null text gives an empty list.
     */
    public static ArrayList<String[]> splitParts(String text, String regex, String separator) {
        ArrayList<String[]> parts = new ArrayList<String[]>();
        if (text == null) {
            return parts;
        }
        for (String piece : text.split(regex)) {
            ArrayList<String> fields = new ArrayList<String>();
            for (String f : piece.split(Pattern.quote(separator))) {
                if (!f.isEmpty()) {
                    fields.add(f);
                }
            }
            if (!fields.isEmpty()) {
                parts.add(fields.toArray(new String[0]));
            }
        }
        return parts;
    }

    /**
     * Message codes for the log, in decimal and hex.
     */
    public static String modeName(int what) {
        return String.format(Locale.US, "%d(0x%02X)", what, what);
    }

    public static String typeName(int arg1) {
        return modeName(arg1);
    }

    public static String resultName(int arg2) {
        return modeName(arg2);
    }

    // ---- sorting (stable, ascending, in place) ---------------------------------------------

    public static void sortRecords(ArrayList<MeasurementRecord> list) {
        Collections.sort(list, new Comparator<MeasurementRecord>() {
            @Override
            public int compare(MeasurementRecord a, MeasurementRecord b) {
                return Integer.compare(a.getSequence(), b.getSequence());
            }
        });
    }

    public static void sortDetails(ArrayList<DetailRecord> list) {
        Collections.sort(list, new Comparator<DetailRecord>() {
            @Override
            public int compare(DetailRecord a, DetailRecord b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });
    }

    public static void sortTables(ArrayList<CodeTable> list) {
        Collections.sort(list, new Comparator<CodeTable>() {
            @Override
            public int compare(CodeTable a, CodeTable b) {
                return Integer.compare(a.getRank(), b.getRank());
            }
        });
    }
}
