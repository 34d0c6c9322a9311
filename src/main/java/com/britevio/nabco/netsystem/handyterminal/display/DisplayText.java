/*
 * Turns numeric status codes, flag arrays and raw readings into display strings and colors, mostly
 * by looking up Android string resources through the given Context. Most code-to-text methods fall
 * back to the monblock_err string when a code is not listed. For a 72-cell grid, rowGroup and
 * indexInRow split a flat index into row and position, cellCode turns them into a label, and
 * activeCellCodes joins the labels of set flags. formatIdCode and parseIdBytes convert between a
 * 6-element ID array and its text form, packing two 4-bit fields into element 1. All methods are
 * static, and the only shared state is the constant cellNameIds table read by buttonNames.
 */
package com.britevio.nabco.netsystem.handyterminal.display;

import android.content.Context;
import android.graphics.Color;

import com.britevio.nabco.netsystem.handyterminal.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 表示向けのヘルパークラス。表示用文字列の操作などを行います。
 *
 */
public class DisplayText {
	// 引数の値状態は"0"～
	public static String doorStateText(Context context, int door) {
		// Codes 0 to 6 each have their own string. Any other value, negative ones included, gets
		// the error string.
		String text;
		switch (door) {
		case 0x00:
			text = context.getString(R.string.monblock_DoorState0);
			break;
		case 0x01:
			text = context.getString(R.string.monblock_DoorState1);
			break;
		case 0x02:
			text = context.getString(R.string.monblock_DoorState2);
			break;
		case 0x03:
			text = context.getString(R.string.monblock_DoorState3);
			break;
		case 0x04:
			text = context.getString(R.string.monblock_DoorState4);
			break;
		case 0x05:
			text = context.getString(R.string.monblock_DoorState5);
			break;
		case 0x06:
			text = context.getString(R.string.monblock_DoorState6);
			break;
		default:
			text = context.getString(R.string.monblock_err);
			break;
		}
		return text;
	}

	/**
	 * Codes 0 to 3 each map to their own action string, and anything else maps to the error
	 * string.
	 */
	public static String doorActionText(Context context, int act) {
		String text;
		switch (act) {
		case 0x00:
			text = context.getString(R.string.monblock_DoorAct0);
			break;
		case 0x01:
			text = context.getString(R.string.monblock_DoorAct1);
			break;
		case 0x02:
			text = context.getString(R.string.monblock_DoorAct2);
			break;
		case 0x03:
			text = context.getString(R.string.monblock_DoorAct3);
			break;
		default:
			text = context.getString(R.string.monblock_err);
			break;
		}
		return text;
	}

	/**
	 * isHalf picks which of two parallel string sets is used. In both sets, codes above 0x0A or
	 * below 0 give the error string.
	 */
	public static String doorModeText(Context context, boolean isHalf, int doorMode) {
		String text;
		if (!isHalf) {
			switch (doorMode) {
			case 0x00:
				text = context.getString(R.string.monblock_DoorMode0);
				break;
			case 0x01:
				text = context.getString(R.string.monblock_DoorMode1);
				break;
			case 0x02:
				text = context.getString(R.string.monblock_DoorMode2);
				break;
			// 3と4は文字列IDの番号が入れ替わっている
			case 0x03:
				text = context.getString(R.string.monblock_DoorMode4);
				break;
			case 0x04:
				text = context.getString(R.string.monblock_DoorMode3);
				break;
			case 0x05:
				text = context.getString(R.string.monblock_DoorMode5);
				break;
			case 0x06:
				text = context.getString(R.string.monblock_DoorMode6);
				break;
			case 0x07:
				text = context.getString(R.string.monblock_DoorMode7);
				break;
			case 0x08:
				text = context.getString(R.string.monblock_DoorMode8);
				break;
			case 0x09:
				text = context.getString(R.string.monblock_DoorMode9);
				break;
			case 0x0A:
				text = context.getString(R.string.monblock_DoorModeA);
				break;
			default:
				text = context.getString(R.string.monblock_err);
				break;
			}
		} else {
			switch (doorMode) {
			case 0x00:
				text = context.getString(R.string.monblock_DoorModeHalf0);
				break;
			case 0x01:
				text = context.getString(R.string.monblock_DoorModeHalf1);
				break;
			case 0x02:
				text = context.getString(R.string.monblock_DoorModeHalf2);
				break;
			// 3と4は文字列IDの番号が入れ替わっている
			case 0x03:
				text = context.getString(R.string.monblock_DoorModeHalf4);
				break;
			case 0x04:
				text = context.getString(R.string.monblock_DoorModeHalf3);
				break;
			case 0x05:
				text = context.getString(R.string.monblock_DoorModeHalf5);
				break;
			case 0x06:
				text = context.getString(R.string.monblock_DoorModeHalf6);
				break;
			case 0x07:
				text = context.getString(R.string.monblock_DoorModeHalf7);
				break;
			case 0x08:
				text = context.getString(R.string.monblock_DoorModeHalf8);
				break;
			case 0x09:
				text = context.getString(R.string.monblock_DoorModeHalf9);
				break;
			case 0x0A:
				text = context.getString(R.string.monblock_DoorModeHalfA);
				break;
			default:
				text = context.getString(R.string.monblock_err);
				break;
			}
		}
		return text;
	}

	/**
	 * The level is only read when mode is 1, 2 or 3; any other mode gives the error text whatever
	 * the level. Levels fall into three bands: 0–1 give ok, 2–4 give warn and 5–7 give ng, so
	 * level 3 with mode 2 yields the warn string.
	 */
	public static String stateLevelText(Context context, int mode, int level) {
		String text;
		int stringId;
		if (mode == 1 || mode == 2 || mode == 3) {
			switch (level) {
			case 0x00:
			case 0x01:
				stringId = R.string.model_State_ok;
				break;
			case 0x02:
			case 0x03:
			case 0x04:
				stringId = R.string.model_State_warn;
				break;
			case 0x05:
			case 0x06:
			case 0x07:
				stringId = R.string.model_State_ng;
				break;
			default:
				stringId = R.string.monblock_err;
				break;
			}
			text = context.getString(stringId);
		} else {
			text = context.getString(R.string.monblock_err);
		}
		return text;
	}

	/**
	 * Each resource suffix is the case value written in decimal, so 0x10 maps to ElockType16.
	 * Values with no case, such as 0x0C–0x0F and 0x13–0x17, get the error string.
	 */
	public static String elockTypeText(Context context, int type) {
		String text;
		switch (type) {
		case 0x00:
			text = context.getString(R.string.monblock_ElockType00);
			break;
		case 0x01:
			text = context.getString(R.string.monblock_ElockType01);
			break;
		case 0x02:
			text = context.getString(R.string.monblock_ElockType02);
			break;
		case 0x03:
			text = context.getString(R.string.monblock_ElockType03);
			break;
		case 0x04:
			text = context.getString(R.string.monblock_ElockType04);
			break;
		case 0x05:
			text = context.getString(R.string.monblock_ElockType05);
			break;
		case 0x06:
			text = context.getString(R.string.monblock_ElockType06);
			break;
		case 0x07:
			text = context.getString(R.string.monblock_ElockType07);
			break;
		case 0x08:
			text = context.getString(R.string.monblock_ElockType08);
			break;
		case 0x09:
			text = context.getString(R.string.monblock_ElockType09);
			break;
		case 0x0A:
			text = context.getString(R.string.monblock_ElockType0A);
			break;
		case 0x0B:
			text = context.getString(R.string.monblock_ElockType0B);
			break;
		case 0x10:
			text = context.getString(R.string.monblock_ElockType16);
			break;
		case 0x11:
			text = context.getString(R.string.monblock_ElockType17);
			break;
		case 0x12:
			text = context.getString(R.string.monblock_ElockType18);
			break;
		case 0x18:
			text = context.getString(R.string.monblock_ElockType24);
			break;
		case 0x19:
			text = context.getString(R.string.monblock_ElockType25);
			break;
		case 0x1A:
			text = context.getString(R.string.monblock_ElockType26);
			break;
		case 0x1B:
			text = context.getString(R.string.monblock_ElockType27);
			break;
		case 0x1C:
			text = context.getString(R.string.monblock_ElockType28);
			break;
		case 0x1D:
			text = context.getString(R.string.monblock_ElockType29);
			break;
		default:
			text = context.getString(R.string.monblock_err);
			break;
		}
		return text;
	}

	/**
	 * HDSA情報
	 */
	public static String hdsa5StateName(Context context, int state) {
		// A state at or past the end of the resource array returns the last entry. With 5 entries,
		// state 7 returns names[4].
		String[] names = context.getResources().getStringArray(R.array.hdsa5_StateArray);
		if (state < names.length) {
			return names[state];
		} else {
			return names[names.length - 1];
		}
	}

	/**
	 * Uses the same clamp-to-last-entry lookup as hdsa5StateName, applied to the hdc10 array.
	 */
	public static String hdc10StateName(Context context, int state) {
		String[] names = context.getResources().getStringArray(R.array.hdc10_StateArray);
		if (state < names.length) {
			return names[state];
		} else {
			return names[names.length - 1];
		}
	}

	/**
	 * ボタン名の文字列ID
	 */
	private static final int[] cellNameIds = new int[] {
			R.string.monitor_cmn_btnFixed0,
			R.string.monitor_cmn_btnFixed1,
			R.string.monitor_cmn_btnFixed2,
			R.string.monitor_cmn_btnFixed3,
			R.string.monitor_cmn_btnFixed4,
			R.string.monitor_cmn_btnFixed5,
			R.string.monitor_cmn_btnFixed6,
			R.string.monitor_cmn_btnFixed7,
			R.string.monitor_cmn_btnA,
			R.string.monitor_cmn_btnB,
			R.string.monitor_cmn_btnC,
			R.string.monitor_cmn_btnD,
			R.string.monitor_cmn_btnE,
			R.string.monitor_cmn_btnF,
			R.string.monitor_cmn_btnG,
			R.string.monitor_cmn_btnZ,
			R.string.monitor_cmn_safe0,
			R.string.monitor_cmn_safe0b,
			R.string.monitor_cmn_safe1,
			R.string.monitor_cmn_safe1b,
			R.string.monitor_cmn_safe2,
			R.string.monitor_cmn_safe2b,
			R.string.monitor_cmn_safe3,
			R.string.monitor_cmn_safe3b,
			R.string.monitor_cmn_safe4,
			R.string.monitor_cmn_safe5,
	};

	// 72個のセルを1行12個として、インデックスから行番号を求める（末尾のインデックスが0行目）
	public static int rowGroup(int i) {
		// Counting runs from the end of the array, so i=71 gives row 0, i=60 gives row 0 and i=0
		// gives row 5 (71/12 with integer division).
		return (71 - i) / 0x0C;
	}

	// 行内の位置（0..11）
	public static int indexInRow(int i) {
		return i % 0x0C;
	}

	// 項目はすべて白になるが、無効のときは色をグレーにする
	public static int statusColor(boolean x, boolean isInvalid) {
		// The invalid flag wins over x, so a disabled item stays gray even when x is set.
		if (isInvalid) {
			return Color.GRAY;
		}
		if (x) {
			return Color.RED;
		}
		return Color.WHITE;
	}

	public static int alarmColor(boolean isObservation, boolean isAlarmOn) {
		// An active alarm takes priority over observation. Green is returned only when neither
		// flag is set.
		if (isAlarmOn) {
			return Color.RED;
		} else if (isObservation) {
			return Color.YELLOW;
		}
		return Color.GREEN;
	}

	/**
	 * Positions 0–5 count outward from the middle, so 0 gives column 6 and 5 gives column 1.
	 * Positions 6–11 count up, so 6 gives column 1 and 11 gives column 6. Out-of-range positions
	 * leave the column at 0. For example, i=71 gives row 0 and position 11, so with is2SL the
	 * result is "R16". For i=0 (row 5, position 0) the result is "L66".
	 */
	public static String cellCode(int rowGroup, int indexInRow, boolean is2SL) {
		// 行内インデックス0..5は左側、6..11は右側
		String hand = "";
		int icol = 0;
		if (0 <= indexInRow && indexInRow < 6) {
			if (is2SL) {
				hand = "L";
			}
			icol = 6 - indexInRow;
		} else if (6 <= indexInRow && indexInRow < 12) {
			if (is2SL) {
				hand = "R";
			}
			icol = indexInRow + 1 - 6;
		}
		// 行番号は1から
		return String.format(Locale.US, "%s%d%d", hand, rowGroup + 1, icol);
	}

	/**
	 * 有効なセルのコード（L16, R23など）を区切り文字でつないだ文字列を作る<br>
	 * 表示は先頭2件までで、それ以上ある場合は"..."を付ける
	 * @param context
	 * @param flags セルごとの有効フラグ（72個）
	 * @return セルコードの文字列。該当なしの場合は空文字
	 */
	public static String activeCellCodes(Context context, boolean[] flags) {
		// Only the first two set cells are written, but countOfShow keeps counting every set cell
		// so that the "..." suffix can be decided afterwards.
		StringBuilder sb = new StringBuilder();
		int countOfShow = 0;
		// Any array whose length is not exactly 72 is ignored and produces the empty string.
		if (72==flags.length) {
			for (int i=0; i< flags.length; i++) {
				if (flags[i]) {
					if (countOfShow < 2) {
						// The separator goes only between entries, never before the first one.
						if (sb.length() != 0)
							sb.append(context.getString(R.string.snapshot_common_sepChar));
						sb.append(cellCode(rowGroup(i), indexInRow(i), true));
					}
					countOfShow++;
				}
			}
		}
		if (sb.length() == 0)
			return ""; // 表示なし
		if (2 < countOfShow)
			sb.append("...");
		return sb.toString();
	}

	/**
	 * ボタン状態を文字列にします
	 */
	public static String buttonNames(Context context, boolean[] flags) {
		// The loop stops at the shorter of the flag array and the 26-entry name table, so extra
		// flags are ignored and a short array just covers fewer names.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<cellNameIds.length && flags.length > i; i++) {
			if (flags[i]) {
				if (sb.length() != 0)
					sb.append(context.getString(R.string.snapshot_common_sepChar));
				sb.append(context.getString(cellNameIds[i]));
			}
		}
		// An empty selection is shown as "-", whereas activeCellCodes returns an empty string in
		// that case.
		if (sb.length() == 0) {
			return "-";
		}
		return sb.toString();
	}



	public static String attendText(Context context, int state) {
		String text;
		int stringId;
		// Every listed state gives the same HDCAttend0 string, and all other states give the error
		// string.
		switch (state) {
		case 0x0E:
		case 0x0F:
		case 0x17:
		case 0x22:
			stringId = R.string.monblock_HDCAttend0;
			break;
		case 0x1C:
		case 0x1D:
		case 0x1E:
		case 0x1F:
			stringId = R.string.monblock_HDCAttend0;
			break;
		default:
			stringId = R.string.monblock_err;
			break;
		}
		text = context.getString(stringId);
		return text;
	}

	public static String restText(Context context, int state) {
		String text;
		int stringId;
		// States 0 to 3 each have their own string, and other values give the error string.
		switch (state) {
		case 0x00:
			stringId = R.string.monblock_HDCRest0;
			break;
		case 0x01:
			stringId = R.string.monblock_HDCRest1;
			break;
		case 0x02:
			stringId = R.string.monblock_HDCRest2;
			break;
		case 0x03:
			stringId = R.string.monblock_HDCRest3;
			break;
		default:
			stringId = R.string.monblock_err;
			break;
		}
		text = context.getString(stringId);
		return text;
	}

	public static String longtimeText(Context context, int state) {
		String text;
		int stringId;
		// Only these six states produce the long-time text, and every other state gives the error
		// string.
		switch (state) {
		case 0x03:
		case 0x0D:
		case 0x19:
		case 0x1B:
		case 0x1D:
		case 0x1F:
			stringId = R.string.monblock_HDCLongtime0;
			break;
		default:
			stringId = R.string.monblock_err;
			break;
		}
		text = context.getString(stringId);
		return text;
	}

	public static String hdcStateText(Context context, int state) {
		String text;
		int stringId;
		// Many raw states collapse into eight display categories, for example 0x00, 0x09 and 0x15
		// all show HDCState0. Unlisted values, including anything above 0x28, give the error
		// string.
		switch (state) {
		case 0x00:
		case 0x09:
		case 0x15:
			stringId = R.string.monblock_HDCState0;
			break;
		case 0x01:
		case 0x0a:
		case 0x16:
		case 0x17:
			stringId = R.string.monblock_HDCState1;
			break;
		case 0x02:
		case 0x03:
		case 0x0b:
		case 0x0c:
		case 0x0d:
		case 0x0e:
		case 0x0f:
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x1b:
		case 0x1c:
		case 0x1d:
		case 0x1e:
		case 0x1f:
			stringId = R.string.monblock_HDCState2;
			break;
		case 0x04:
		case 0x10:
		case 0x20:
		case 0x21:
		case 0x22:
			stringId = R.string.monblock_HDCState3;
			break;
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x11:
		case 0x12:
		case 0x13:
		case 0x23:
		case 0x24:
		case 0x25:
			stringId = R.string.monblock_HDCState4;
			break;
		case 0x08:
		case 0x14:
		case 0x26:
			stringId = R.string.monblock_HDCState5;
			break;
		case 0x27:
			stringId = R.string.monblock_HDCState6;
			break;
		case 0x28:
			stringId = R.string.monblock_HDCState7;
			break;
		default:
			stringId = R.string.monblock_err;
			break;
		}
		text = context.getString(stringId);
		return text;
	}

	public static String idList(Context context, boolean[] listIds) {
		StringBuilder sb = new StringBuilder();
		// Only a 32-element array is read; any other length produces "-". The first set index is
		// prefixed with the id label and later ones with the separator. Each index is written as
		// two digits, so flags 3 and 10 give id + "03" + sep + "10".
		if (32==listIds.length) {
			for (int i=0; i< listIds.length; i++) {
				if (listIds[i]) {
					sb.append(context.getString(
							(sb.length()==0)
									? R.string.snapshot_common_id
									: R.string.snapshot_common_sepChar
					));
					sb.append(String.format(Locale.US, "%02d", i));
				}
			}
		}
		if (sb.length()==0) {
			return "-";
		}
		return sb.toString();
	}

	public static String safeModeText(Context context, int state) {
		String text;
		int stringId;
		switch (state) {
		// Codes 1 to 3 map to open, close and open/close. 0 and all other values get the error
		// string.
		case 1:
			stringId =  R.string.model_SafeMode_op;
			break;
		case 2:
			stringId = R.string.model_SafeMode_cl;
			break;
		case 3:
			stringId = R.string.model_SafeMode_opcl;
			break;
		default:
			stringId = R.string.monblock_err;
			break;
		}
		text = context.getString(stringId);
		return text;
	}

	/**
	 * IDコードをフォーマットする。nnXn-nnnnnnnnの形
	 *
	 * @param bytes
	 *            IDコードの配列（6要素）
	 * @param hasSeparator
	 * 			  区切り文字の有り無し
	 * @return 人の目でわかる形式のIDコード文字列
	 */
	public static String formatIdCode(int[] bytes, boolean hasSeparator) {
		// The array is checked before its length, so an array that isEmptyRow rejects returns null
		// whatever its size.
		if (Toaster.isEmptyRow(bytes)) {
			return null;
		}
		if (bytes.length != 6) {
			return null;
		}
		int type = bytes[0];
		// Element 1 holds two 4-bit fields: the high nibble selects the month-style character and
		// the low nibble is appended at the end as a decimal number.
		int macid = bytes[1] >> 4 & 0xF; // 4bit取り出す
		int router = bytes[1] & 0xF; // 4bit取り出す
		long idbody = Toaster.toLong(true, bytes[2], bytes[3], bytes[4], bytes[5]);
		// The body number is zero-padded to 8 digits and then split 1+4+3. For example, 345678
		// becomes "00345678", so with the separator the output is type, month char, "0", "-",
		// "0345", "678", router.
		String numPart = String.format(Locale.US, "%1$08d", idbody);
		StringBuilder sb = new StringBuilder();
		if (hasSeparator) {
			sb.append(String.format(Locale.US, "%1$02d", type));
			sb.append(Toaster.monthText(macid));
			sb.append(numPart.substring(0,1));
			sb.append("-");
			sb.append(numPart.substring(1, 5));
		} else {
			sb.append(String.format(Locale.US, "%1$02d", type));
			sb.append(Toaster.monthText(macid));
			sb.append(numPart.substring(0,1));
			sb.append(numPart.substring(1, 5));
		}
		sb.append(numPart.substring(5, 8));
		sb.append(router);
		return sb.toString();
	}

	/** IDコード文字列(-つきも含める)の状態を正規表現で評価して、バイト値に割り当てる。
	 * 不正な場合は0で埋めた配列を返す
	 * @param idStr -つきも自動的に排除
	 * @return IDコードバイト値の配列
	 */
	public static int[] parseIdBytes(String idStr) {
		int[] bytes = new int[6];
		if (idStr == null) {
			return bytes;
		}
		if (idStr.equals("")) {
			return bytes;
		}
		// Hyphens are stripped first, so "12X3-45678901" and "12X3456789012"-style inputs are
		// matched the same way.
		String removedHyphenStr = idStr.replace("-", "");
		// 正規表現で切り出し
		String sType = Toaster.extractGroup(removedHyphenStr, "^([0-9]{2})([1-9xyzXYZ]{1})([0-9]{8})([0-9]{1})", 1);
		String sMacid = Toaster.extractGroup(removedHyphenStr, "^([0-9]{2})([1-9xyzXYZ]{1})([0-9]{8})([0-9]{1})", 2);
		String sIdBody = Toaster.extractGroup(removedHyphenStr, "^([0-9]{2})([1-9xyzXYZ]{1})([0-9]{8})([0-9]{1})", 3);
		String sRouter = Toaster.extractGroup(removedHyphenStr, "^([0-9]{2})([1-9xyzXYZ]{1})([0-9]{8})([0-9]{1})", 4);
		if (sType == null ||sType.equals("") ||sMacid == null ||sMacid.equals("")
				|| sIdBody == null ||sIdBody.equals("") ||sRouter == null
				|| sRouter.equals("")) {
			return bytes;
		}
		try {
			int type = Integer.parseInt(sType);
			int macid = Toaster.textToMacId(sMacid);
			int[] idbody = Toaster.toIntArray(true, Long.parseLong(sIdBody));
			// Only the low 4 bits of the single router digit are kept, so it fits the low nibble
			// of element 1.
			int router = 0x0000000F & Integer.parseInt(sRouter);
			bytes[0] = type;
			// This packs the MAC id into the high nibble and the router into the low nibble, the
			// reverse of the split in formatIdCode.
			bytes[1] = 0xF0 & (macid << 4) | router;
			System.arraycopy(idbody, 0, bytes, 2, idbody.length);
		} catch (NumberFormatException e) {
			return bytes;
		}
		return bytes;
	}
	
	/**
	 * ビットが立っているインデックス（offsetを加えた値）をdestに追加します。
	 */
	private static void addBitIndices(ArrayList<Integer> dest, int value, int offset) {
		// Only bits 0–7 are tested, so anything above the low byte of value is ignored. For
		// example, value 0x05 with offset 8 adds 8 and 10.
		for (int i = 0; i < 8; i++) {
			int val = 1 << i;
			if ((value &  val ) == val) {
				dest.add(i + offset);
			}
		}
	}

	public static ArrayList<Integer> bitIndices(int value) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		addBitIndices(list, value, 0);
		return list;
	}

	public static ArrayList<Integer> setBitIndices(int[] values) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < values.length; i++) {
			// Each array element covers 8 consecutive indices, so {0x01, 0x80} yields [0, 15].
			int valueStart = i * 8;
			addBitIndices(list, values[i], valueStart);
		}
		return list;
	}
	
	public static String secondsText(Context context, int value) {
		String unit = context.getString(R.string.snapshot_unit_second);
		return value + unit;
	}

	public static String tenthSecondsText(Context context, int value) {
		String unit = context.getString(R.string.snapshot_unit_second);
		// The raw value is in tenths, so 25 is formatted as "2.5" followed by the seconds unit.
		return String.format(Locale.US,"%.1f", (double) value / ((double) 10.0)) + unit;
	}

	public static String countText(Context context, int value) {
		String unit = context.getString(R.string.snapshot_detectInfo_unit_count);
		return value + unit;
	}

	public static String millimeterText(Context context, int value) {
		String unit = context.getString(R.string.snapshot_unit_mm);
		return value + unit;
	}

	public static String speedText(Context context, int value) {
		String unit = context.getString(R.string.snapshot_unit_mmspeed);
		// The raw value is multiplied by 10 before display, so 12 is shown as "120" with the speed
		// unit.
		return value * 10 + unit;
	}

	/**
	 * メーター値を0に設定したときの値（定数）<br>
	 */
	private static final int ZeroMeterPosition = 100;

	/**
	 * 中央（ZeroMeterPosition）からの偏差valueを、0..ZeroMeterPosition*2の範囲の値にして返します。
	 */
	public static int clampOffset(int value) {
		// The offset is shifted by 100 and then limited to 0..200. For example, -30 becomes 70,
		// 150 becomes 200 and -150 becomes 0.
		int r = value + ZeroMeterPosition;
		if (r > ZeroMeterPosition/1*2) {
			r = ZeroMeterPosition/1*2;
		} else if (r < 0) {
			r = 0;
		}
		return r;
	}

	/**
	 * 0は0%、1は5%、2は15%、3は25%、...、10は95%、11以上は100%
	 * @param batteryRate
	 * @return パーセント値
	 */
	public static int toPercent(int batteryRate) {
		// For rates 1 to 10 the formula is 5 + (rate-1)*10, so 3 gives 25. Anything above 10
		// returns 100.
		if (batteryRate == 0) {
			return 0;
		} else if (batteryRate <= 10) {
			return 5 + (batteryRate - 1) * 10;
		}
		return 100;
	}


	public static String lockStateText(Context context, int state) {
		String text;
		// States 0 to 3 each have their own lock text, and other values give the error string.
		switch (state) {
		case 0x00:
			text = context.getString(R.string.monblock_LockState0);
			break;
		case 0x01:
			text = context.getString(R.string.monblock_LockState1);
			break;
		case 0x02:
			text = context.getString(R.string.monblock_LockState2);
			break;
		case 0x03:
			text = context.getString(R.string.monblock_LockState3);
			break;
		default:
			text = context.getString(R.string.monblock_err);
			break;
		}
		return text;
	}


}
