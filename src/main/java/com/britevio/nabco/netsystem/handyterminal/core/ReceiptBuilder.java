/*
 * Turns a list of units and a list of QR records into receipt text with one tab-separated line per
 * non-null entry: rank, code, name and count. All units come first, then all QR records. All the
 * work is done in the constructor, which also stores the UTF-8 bytes of the text; the getters only
 * return these results.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 印字用のデータ加工。
 * コンストラクタで印字情報を文字列に集約する。
 */
public class ReceiptBuilder {

    private String text = "";
    private byte[] bytes = null;

    /**
     * @param itemList      部品リスト
     * @param partList      QRデータリスト
     */
    public ReceiptBuilder(ArrayList<UnitInfo> itemList, ArrayList<QrData> partList) {
        StringBuilder sb = new StringBuilder();
        if (itemList != null) {
            for (UnitInfo unitInfo: itemList) {
                // Units that are not marked get applyLevelCodes before their line is built; marked
                // units are formatted as they are.
                if (unitInfo != null && !unitInfo.isMarkedFlag()) {
                    unitInfo.applyLevelCodes();
                }
                String temp = itemLine(unitInfo);
                if (!temp.equals("")) {
                    sb.append(temp);
                }
            }
        }
        if (partList != null) {
            for (QrData qrData: partList) {
                String temp = qrLine(qrData);
                if (!temp.equals("")) {
                    sb.append(temp);
                }
            }
        }
        text = sb.toString();

        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            HtLogger.logError(e.toString());
            // If the encoding is unavailable, the text is still kept and only the bytes become
            // empty.
            bytes = new byte[0];
        }
    }

    /**
     * For example rank 1003, an empty code, label "X" and count 0 give "1003\t\tX\t0\n".
     */
    private String formatLine(int rank, String code, String name, int count) {
        return String.format(Locale.US, "%d\t%s\t%s\t%d\n",
                rank, code, name, count);
    }

    /**
     * JIS records get rank 1001, category 1 gets 1003 and category 2 gets 1004. Category 0 gets
     * 1005 only when the record came from the 200-character form; every other case keeps 0. The
     * code column is left empty and the count is always 0.
     */
    private String qrLine(QrData qr) {
        if (qr != null) {
            int rank = 0;
            if (qr.isJis()) {
                rank = 1001;
            } else {
                switch (qr.getCategory()) {
                    case 0:
                        if (qr.isExtended()) {
                            rank = 1005;
                        } else {
                            rank = 0;
                        }
                        break;
                    case 1:
                        rank = 1003;
                        break;
                    case 2:
                        rank = 1004;
                        break;
                    default:
                        break;
                }
            }
            return formatLine(rank, "", qr.getLabel(), 0);
        } else {
            return "";
        }
    }

    /**
     * The rank is the unit's type code unless the part count is 12 or 13, which forces 1002. The
     * count column is 1 when either feature flag is set, otherwise 0.
     */
    private String itemLine(UnitInfo unitInfo) {
        if (unitInfo != null) {
            int rank = unitInfo.getTypeCode();
            int length = unitInfo.getPartCount();
            if (length == 12 || length == 13) {
                rank = 1002;
            }
            int count = unitInfo.isFeature01() || unitInfo.isFeature02() ?
                    1 : 0;
            return formatLine(rank, unitInfo.getShortName(), unitInfo.buildFullCode(), count);
        } else {
            return "";
        }
    }

    public String getText() {
        return text;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
