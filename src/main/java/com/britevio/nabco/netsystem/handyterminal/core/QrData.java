/*
 * Checks a scanned string that is either 27 digits, or 200 characters of digits and spaces whose
 * first 27 digits are kept. It then cuts the 27-digit code into fixed-width numeric fields
 * according to its first digit (type) and second digit (mode), and builds an id, a detail string
 * and a display label from them. parse always calls validateCode first, which stores the code and
 * a ParseResult; the format methods then read that stored code. Mode 0 sets dashed, and
 * setSeparator runs parse again on the stored code so the label picks up the new mark. No field is
 * reset when a later parse fails.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QRコード上の部品情報を保持するクラス。<br>
 * 様々なQRコード形式を解析して保持する。
 */
public class QrData {

    /**
     * DEFAULT holds until the first validation. validateCode sets FORMAT_ERR for a wrong length or
     * wrong characters, and BOXTYPE_ERR when the two digits after the prefix of a 200-character
     * code are neither 30 nor 80; only BOXTYPE_ERR is visible to callers, through isBoxTypeError.
     */
    private enum ParseResult {
        DEFAULT, NOTERR, FORMAT_ERR, BOXTYPE_ERR,
    }

    /**
     * The 27-digit code most recently accepted by validateCode; it stays empty until then, and
     * setSeparator parses it again.
     */
    private String code = "";
    private int type = 0;
    private int mode = 0;
    private int category = 0;
    private int serial = 0;
    private int issue = 0;
    private int kind = 0;
    private String name = "";
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int number = 0;
    private int check = 0;
    private String id = "";
    private String detail = "";
    private String label = "";

    private ParseResult parseResult = ParseResult.DEFAULT;
    /**
     * True when mode is 0; formats A and C then start the label with the separator instead of the
     * kind text.
     */
    private boolean dashed = false;
    private String separator = "-";
    /**
     * True when the accepted code came from the 200-character form; ReceiptBuilder uses it to give
     * category 0 its own rank.
     */
    private boolean extended = false;


    /**
     * 読み取ったQRコードの文字列を検査する。<br>
     *  <p>
     *  【不正とするケース】
     *  <ul><li>長さが27文字の場合、文字列が数字以外</li>
     *  <li>長さが200文字の場合、文字列が数字と空白以外を含む、又は先頭27文字が数字以外</li>
     *  <li>長さが200文字の場合、28～29文字目が30、80以外</li></ul>
     *  <br>【正とするケース】
     *  <ul><li>全て数字の27文字</li>
     *  <li>数字と空白のみの200文字で、先頭27文字が数字、28～29文字目が30又は80</li></ul>
     *  </p>
     *
     * @param qr 出荷デジタルチェック用QRコード、又はJIS規格QRコード
     * @return true:正常 / false:異常
     */
    private boolean validateCode(String qr) {
        boolean valid = false;

        // Reset first so that an error from an earlier read does not survive a valid one.
        parseResult = ParseResult.NOTERR;

        if (qr.length() == 27 && isDigits(qr)) {
            valid = true;
            code = qr;
            extended = false;
        } else if (qr.length() == 200 && isDigitsAndSpaces(qr) && isDigits(qr.substring(0, 27))) {
            try {
                // The prefix test only covers 27 characters, so these two may contain a space; for
                // example "3 " makes parseInt throw, which is reported as FORMAT_ERR.
                int extNum = Integer.parseInt(qr.substring(27, 29));
                if (extNum == 30 || extNum == 80) {  // 30,80以外は登録されない
                    valid = true;
                    // Only the first 27 characters are kept, so the format parsers see the same
                    // layout as the short form.
                    code = qr.substring(0, 27);
                    extended = true;
                } else {
                    parseResult = ParseResult.BOXTYPE_ERR;
                }
            } catch (NumberFormatException e) {
                parseResult = ParseResult.FORMAT_ERR;
            }
        } else {
            parseResult = ParseResult.FORMAT_ERR;
        }

        return valid;
    }

    /**
     * 文字列が 数字と空白のみ で構成されているかを判定する<br>
     *
     * @param target 文字列
     * @return true:空白と数字のみ / false:それ以外の文字を含む
     */
    private boolean isDigitsAndSpaces(String target) {
        // The pattern uses "*", so an empty string also matches; callers always check the length
        // as well.
        Matcher matcher = Pattern.compile("^[0-9 ]*$").matcher(target);
        return matcher.matches();
    }

    /**
     * 文字列が 数字のみ で構成されているかを判定する<br>
     *
     * @param target 文字列
     * @return true:数字のみ / false:それ以外の文字を含む
     */
    private boolean isDigits(String target) {
        Matcher matcher = Pattern.compile("^[0-9]*$").matcher(target);
        return matcher.matches();
    }

    /**
     * The label is the kind text, or the separator in dashed mode, then the year as two digits,
     * the month text, "_", the number and the check text. "%04d" pads but never truncates, so a
     * six-digit number such as 123456 prints in full.
     */
    private void parseFormatA(String qr) {
        // Type=0, Mode=0,1
        // C:Category, SSSSSSS:Serial, II:Issue, KK:Kind, YY:Year,
        // MM:Month, NNNNNN:Number, PPP:Check-Digit
        category = Integer.parseInt(qr.substring(2, 3));
        serial = Integer.parseInt(qr.substring(3, 10));
        issue = Integer.parseInt(qr.substring(10, 12));
        kind = Integer.parseInt(qr.substring(12, 14));
        name = Toaster.codeText(kind);
        year = Integer.parseInt(qr.substring(14, 16));
        month = Integer.parseInt(qr.substring(16, 18));
        number = Integer.parseInt(qr.substring(18, 24));
        check = Integer.parseInt(qr.substring(24, 27));

        // Serial and issue are zero-padded and joined; for example serial 1234 and issue 5 give
        // "000123405". All three formats use this id.
        id = String.format(Locale.US, "%1$07d%2$02d", serial, issue);
        detail =
                String.format(Locale.US, "%1$02d%2$02d%3$06d%4$03d", year, month, number, check);
        label = Toaster.codeText(kind);
        if (dashed) {
            label = separator;
            name = "-";    // -を置換で統一する
        }
        label += String.format(Locale.US, "%1$02d", year) + Toaster.monthText(month);
        label += "_" + String.format(Locale.US, "%1$04d", number) +
                Toaster.codeText(check);
    }

    /**
     * Type 9 layout. The label ignores dashed mode and the kind text: the eight-digit number is
     * split 1-4-3 and the check digit is appended. For example year 5, number 12345678 and check 9
     * give "05" + month text + "1-2345-6789".
     */
    private void parseFormatB(String qr) {
        // Type=9,Mode=0,1
        // C:Category, SSSSSSS:Serial, II:Issue, KK:Kind, YY:Year,
        // MM:Month, NNNNNNNN:Number, P:Check-Digit
        category = Integer.parseInt(qr.substring(2, 3));
        serial = Integer.parseInt(qr.substring(3, 10));
        issue = Integer.parseInt(qr.substring(10, 12));
        kind = Integer.parseInt(qr.substring(12, 14));
        name = Toaster.codeText(kind);
        year = Integer.parseInt(qr.substring(14, 16));
        month = Integer.parseInt(qr.substring(16, 18));
        number = Integer.parseInt(qr.substring(18, 26));
        check = Integer.parseInt(qr.substring(26, 27));

        id = String.format(Locale.US, "%1$07d%2$02d", serial, issue);
        detail =
                String.format(Locale.US, "%1$02d%2$02d%3$08d%4$01d", year, month, number, check);
        String numberText = String.format(Locale.US, "%1$08d", number);
        label = String.format(Locale.US, "%1$02d", year) +
                Toaster.monthText(month) +
                numberText.substring(0, 1);
        label += "-" + numberText.substring(1, 5);
        label += "-" + numberText.substring(5, 8) +
                check;
    }

    /**
     * Like format A, but with a two-digit day after the month, a four-digit number and the day
     * included in both detail and label.
     */
    private void parseFormatC(String qr) {
        // Type=1, Mode=0,1
        // C:Category, SSSSSSS:Serial, II:Issue, KK:Kind, YY:Year,
        // MM:Month, DD:Day, NNNN:Number, PPP:Check-Digit
        category = Integer.parseInt(qr.substring(2, 3));
        serial = Integer.parseInt(qr.substring(3, 10));
        issue = Integer.parseInt(qr.substring(10, 12));
        kind = Integer.parseInt(qr.substring(12, 14));
        name = Toaster.codeText(kind);
        year = Integer.parseInt(qr.substring(14, 16));
        month = Integer.parseInt(qr.substring(16, 18));
        day = Integer.parseInt(qr.substring(18, 20));
        number = Integer.parseInt(qr.substring(20, 24));
        check = Integer.parseInt(qr.substring(24, 27));

        id = String.format(Locale.US, "%1$07d%2$02d", serial, issue);
        detail = String.format(Locale.US, "%1$02d%2$02d%3$02d%4$04d%5$03d",
                year, month, day, number, check);
        label = Toaster.codeText(kind);
        if (dashed) {
            label = separator;
            name = "-";    // -を置換で統一する
        }
        label += String.format(Locale.US, "%1$02d", year) + Toaster.monthText(month) + String.format(Locale.US, "%1$02d", day);
        label += "_" + String.format(Locale.US, "%1$04d", number) +
                Toaster.codeText(check);
    }

    private boolean isStandardType() {
        return (type == 0 || type == 1);
    }

    /**
     * For types 0 and 1 the single-digit category indexes the qr_cat_list array. A category beyond
     * the array's end falls back to the unknown name, as does any type other than 0, 1 or 9.
     */
    public String getCategoryName(Context context) {
        String ctgName = context.getString(R.string.qr_cat_unknown);
        if (isStandardType()) {
            String[] array = context.getResources().getStringArray(R.array.qr_cat_list);
            if (category < array.length) {
                ctgName = array[category];
            }
        } else if (isJis()) {
            ctgName = context.getString(R.string.qr_cat_jis);
        }
        return ctgName;
    }

    /**
     * If no code has been accepted yet, the stored code is empty, so the new parse fails with
     * FORMAT_ERR and the previous fields stay as they are.
     */
    public void setSeparator(String mark) {
        separator = mark;
        // 区切り文字を反映するため再解析する
        parse(code);
    }

    public boolean isBoxTypeError() {
        return parseResult == ParseResult.BOXTYPE_ERR;
    }

    public int getCategory() {
        return category;
    }
    /**
     * 読み取ったQRコードの文字列を解析して部品情報を保持する。<br>
     *
     * @param qr 出荷デジタルチェック用QRコード、又はJIS規格QRコード
     * @return true:正常 / false:異常
     */
    public boolean parse(String qr) {
        boolean valid = validateCode(qr);
        if (!valid) {
            return false;
        }

        // The first two characters are the same for both forms, so reading them from qr instead of
        // code gives the same digits.
        type = Integer.parseInt(qr.substring(0, 1));
        mode = Integer.parseInt(qr.substring(1, 2));
        // Set before the mode check, so a mode above 1 still updates type, mode and dashed while
        // the other fields keep their earlier values.
        dashed = (mode == 0);
        if (mode > 1) {    // TODO Mode:2～は未対応
            return false;
        }
        switch (type) {
            case 0:
                parseFormatA(code);
                break;
            case 1:
                parseFormatC(code);
                break;
            case 9:        // JIS
                parseFormatB(code);
                break;
            // A code with any other type has already been stored by validateCode, so a later
            // setSeparator parses it again and fails again.
            default:
                return false;
        }

        return true;
    }

    public String getId() {
        return id;
    }

    public String getRawCode() {
        return code;
    }

    /**
     * コードと区切り文字をカンマで連結して返す。
     */
    public String getCodeWithSeparator() {
        return code + "," + separator;
    }

    public String getFullLabel() {
        return (label + "[" + detail + "]");
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean isDashed() {
        // Category 9 never counts as dashed, even in mode 0.
        return dashed && (category != 9);
    }

    public boolean isExtended() {
        return extended;
    }

    public boolean isJis() {
        return (type == 9);
    }

    public boolean isSeparatorDefault() {
        return separator.equals("-");
    }
}
