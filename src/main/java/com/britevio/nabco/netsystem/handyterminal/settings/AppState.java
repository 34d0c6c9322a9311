/*
 * Holds app-wide state in one shared instance: the selected unit, screen history, preset tables
 * loaded from the master database, UI and launch flags, and values kept in two SharedPreferences
 * files. The main data path maps a unit's raw byte frame to its items. bindUnit loads a unit's
 * menus and items, applyCotaBits pulls each item's bit field out of a frame into its start, end or
 * duration value, and applyCotaData writes end values back into the frame. The apply helpers build
 * a sparse frame and a byte mask so that only chosen items change, then pass them through
 * applyCotaBits with the end flag. Checks such as countChangedItems, isDateChanged and
 * checkSpecialMenu read the unit stored by selectUnit, so a unit must be bound and selected first.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.ScannedDevice;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.FlagRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.NamedRange;
import com.britevio.nabco.netsystem.handyterminal.core.model.OptionSetRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.SoundPreset;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class AppState {
	// Singleton instance.
	private static final AppState INSTANCE = new AppState();

	/**
	 * Current and previous screens; setCurrentScreen moves the current one into previousScreen
	 * before storing the new one.
	 */
	private ActivityId currentScreen = ActivityId.ACTV_SPLASH;
	private ActivityId previousScreen = ActivityId.ACTV_SPLASH;

	/**
	 * Every preference load or save reassigns this to the file it opened; loadSettings reads from
	 * it after loadCheckDiff has pointed it at the app file.
	 */
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	private boolean isTablet = false;
	private boolean flagF = false;
	private boolean flagG = false;
	private boolean flagH = false;
	private String versionText = "";
	private String swUpdatePath = "";
	private String deviceName = "";
	private String bluetoothAddress = "";
	/**
	 * Default model name, restored by setModelFromCode whenever the code is not in list D.
	 */
	private String modelName = "LA-N10";
	private String folderName = "";

	private DataStore userInfo = new DataStore();

	private SparseArray<FlagRecord> menuDataA = new SparseArray<FlagRecord>();
	private SparseArray<FlagRecord> menuDataB = new SparseArray<FlagRecord>();
	private SparseArray<OptionSetRecord> portDataMap = new SparseArray<OptionSetRecord>();

	/**
	 * Sound presets keyed first by preset id, the two ids appended in loadModelData, and then by
	 * the selected value; applyCodeTable reads them.
	 */
	private SparseArray<SparseArray<SoundPreset>> cotaDataMap = new SparseArray<SparseArray<SoundPreset>>();

	/**
	 * Message texts keyed by count, each holding entries under keys 0 to 2 that setUnitFlags
	 * copies as alternate names.
	 */
	private SparseArray<SparseArray<String>> textMap = new SparseArray<SparseArray<String>>();

    private UnitInfo currentMenu = null;
    private int screenIndex = 0;
	/**
	 * Index into per-language label tables; loadSettings sets it to 0, 1 or 2 from the device
	 * language, and checkSpecialMenu and setDisplayModel read it.
	 */
	private int mode = 1;
	private int selectedPort = 0;
	private int selectedValue = 0;
	private int textSizeIndex = 0;
	private String lastMessage = "";
	private SnapshotBase primaryCallback = null;
	private SnapshotBase secondaryCallback = null;
	private int count = 1;
	private int lastError = 0;
	private boolean isDefaultModel = true;
	private byte statusByte = 0;
	private boolean isFlagF = false;
	private boolean isFlagG = false;
    private int lastIndex = 0;
	// アクティビティ保持
	private Activity activity = null;

	private boolean isCheckedK = false;

	private boolean isFlagL = false;
	public void setFlagL(boolean flag) {
		isFlagL = flag;
	}
	public boolean isFlagL() {
		return isFlagL;
	}
	public boolean isFlagK() {
		return isCheckedK;
	}
	public void setFlagK(boolean flag) {
		isCheckedK = flag;
	}

	private boolean isFlagM = false;
	public boolean isFlagM() {
		return isFlagM;
	}
	public void setFlagM(boolean flag) {
		this.isFlagM = flag;
	}


	private int menuCode = 0;

	private boolean checkDiff = false;

	private boolean isFlagP = false;
	public boolean isFlagP() {
		return isFlagP;
	}
	public void setFlagP(boolean flag) {
		this.isFlagP = flag;
	}

	public boolean isFlagH() {
		return flagH;
	}

	private boolean isFlagQ = false;
	public boolean isFlagQ() {
		return isFlagQ;
	}

	//resumeのカウント。
	private int resumeCount = 0;
	//カウントが2以上の場合にtrueになる。
	public boolean hasResumed() {
		// resumeCount is raised by incrementResume and cleared by resetResume, so this turns true
		// from the second increment on.
		boolean isResume = false;
		if(resumeCount > 1) {
			isResume = true;
		}
		return isResume;
	}

	/*
	 * ロック解除フラグS
	 */
	private boolean isPendingS = false;
	public boolean consumePending() {
		boolean isS = false;
		// One-shot: setPassword raises the pending flag, the first call here reports it and clears
		// it, and later calls return false until another code is accepted.
		if(isPendingS) {
			isPendingS = false;
			isS = true;
		}
		return isS;
	}

	/**
	 * Port labels in three language variants mapped to port texts; setDisplayModel fills it
	 * through putPortText and getTextMap hands it out.
	 */
	private HashMap<String, String> portTextMap = new HashMap<String, String>();

	private boolean isFlagU = false;

	private boolean isFlagV = false;
	public void setFlagV(boolean flag) {
		this.isFlagV = flag;
	}

	public boolean getFlagV() {
		return isFlagV;
	}

	public static AppState getInstance() {
		return INSTANCE;
	}

    public boolean isF() {
        return flagF;
    }

    public String getModelName() {
        return modelName;
    }

    public Boolean getFlagU() {
        return isFlagU;
    }

	public void setFlagU(Boolean flag) {
		this.isFlagU = flag;
	}

	public void setSelectedSnapShot(SnapshotBase callback) {
		secondaryCallback = callback;
	}

	/**
	 * Loads a unit's menus and their items from the master database, attaches detail tables to
	 * each item by rank, and stores the menus as the unit's first slot map.
	 */
	public void bindUnit(UnitInfo tmp) {
        HtLogger.logMethod();

        MasterDatabase.getInstance().openDatabase();
        SparseArray<CodeTable> tmpMenuDatas;
		int updateCount = 0;

        // Deactivating means the next applyCotaBits call with the start flag records start values
        // for every item.
        tmp.deactivate();

        // Menus come from the unit's revision; each menu's items come from the unit code plus that
        // menu's value.
        tmpMenuDatas = MasterDatabase.getInstance().loadMenus(tmp.getRevision());

		for (int i = 0; i < tmpMenuDatas.size(); i++) {
			CodeTable tmpMenuData;
			tmpMenuData = tmpMenuDatas.get(tmpMenuDatas.keyAt(i));
            HtLogger.logData("contents menuCode "
					+ tmpMenuData.getValue());
			SparseArray<MeasurementRecord> contentDatas;
			contentDatas = MasterDatabase.getInstance().loadContents(tmp.getCode(),
					tmpMenuData.getValue());
            HtLogger.logData("contents data size " + contentDatas.size());
			for (int j = 0; j < contentDatas.size(); j++) {
				MeasurementRecord contentData;
				contentData = contentDatas.get(contentDatas.keyAt(j));
                // TmpMenuDataのdetailsをセットしている
				contentData.setDetails(AppState.getInstance()
						.getPortData(contentData.getRank()));
			}

			int flags = tmpMenuData.getCode();
			// Only a menu with code 70 feeds the section value: if several exist the last one
			// wins, and if none exists it stays 0.
			if (flags == 70) {
				updateCount = tmpMenuData.getSumX();
			}
			tmpMenuData.setChildren(contentDatas);
		}
		MasterDatabase.getInstance().closeDatabase();
		tmp.setSlotMapA(tmpMenuDatas);
		tmp.setSectionB(updateCount);
		HtLogger.logData("TmpMenuDatas size "
				+ tmp.getSlotMapA().size());
	}

	/**
	 * 全バイトを対象とするマスクでapplyCotaBitsを呼ぶ
	 */
	public void sendUnitFrame(UnitInfo tmp, int[] mask,
			byte whichTime) {
		// The parameter named mask is passed on as the value frame; this new all-0xFF array is the
		// byte mask, so each item reads its whole field.
		int[] newmask = new int[tmp.getDataLength()];
		for (int i = 0; i < newmask.length; i++) {
			newmask[i] = newmask[i] | 0x000000FF;
		}
		applyCotaBits(tmp, mask, newmask, whichTime, false);

	}

	/**
	 * マスク対象の各項目に値を設定する 引数byteは 0x01:開始 0x04:終了 0x08:期間
	 */
	public void applyCotaBits(UnitInfo tmp, int[] newcota,
			int[] makemask, byte whichTime, boolean isPeriod) {
		long changeData;
		int Start;
		int len;
		long mask;
		SparseArray<CodeTable> TmpMenuDatas;
		int dataLength = tmp.getDataLength();
		TmpMenuDatas = tmp.getSlotMapA();
		for (int i = 0; i < TmpMenuDatas.size(); i++) {
			CodeTable curMenu;
			int TmpStart;
			int TmpItem;
			curMenu = TmpMenuDatas.get(TmpMenuDatas.keyAt(i));
			TmpStart = curMenu.getSumX();
			TmpItem = curMenu.getCode();

			// In period mode, menus with codes 90 to 99 are skipped entirely and keep their
			// values.
			if(isPeriod){
				// 0x5A-0x63
				if (TmpItem >= 90 && TmpItem <= 99) {
					continue;
				}
			}

			SparseArray<MeasurementRecord> TmpMenuContents;
			TmpMenuContents = curMenu.getChildren();
			for (int j = 0; j < TmpMenuContents.size(); j++) {
				MeasurementRecord TmpContent;
				TmpContent = TmpMenuContents.get(TmpMenuContents
						.keyAt(j));
				// Items address bytes relative to their menu: byte position is menu sumX plus
				// grade code, field width in bits is extra grade, and right shift is sub grade.
				Start = TmpStart + TmpContent.getGradeCode();
				len = TmpContent.getExtraGrade();
				int rshift = TmpContent.getSubGrade();

				mask = 0x00000000;
				// Bytes are combined low byte first, one for each 8 bits of width; width 12 reads
				// two bytes, so 0x34 then 0x12 gives 0x1234.
				for (int k = 0; 8 * k < len; k++) {
					if (Start + k > dataLength) {
						break;
					}
					mask = mask | ((long) makemask[Start + k] << (8 * k));
				}
				// Shift, then trim to width: with shift 4 and width 8, 0x1234 becomes 0x123 and
				// then 0x23.
				mask = mask >> rshift;

				mask = mask & bitMask(len);

				// An item whose masked bits are all zero keeps its values; callers rely on this to
				// limit a change to chosen bytes.
				if (mask == 0) {
					continue;
				}

				changeData = 0x00000000;
				for (int k = 0; 8 * k < len; k++) {
					if (Start + k > dataLength) {
						break;
					}
					changeData = changeData
							| ((long) newcota[Start + k] << (8 * k));
				}
				changeData = changeData >> rshift;
				// Bits outside the mask read as zero in the new value.
				changeData = changeData & mask;

				// Start values are only taken while the unit is inactive, so once the first start
				// pass has activated it, later frames do not overwrite them.
				if ((whichTime & 0x01) == 0x01) {
					if (!tmp.isActive()) {
						TmpContent.setStartTime(changeData);
					}
				}
				if ((whichTime & 0x04) == 0x04) {
					TmpContent.setEndTime(changeData);
				}
				if ((whichTime & 0x08) == 0x08) {
					TmpContent.setDuration(changeData);
				}

			}
			// 計算項目
			computeMenuLinks(TmpMenuContents);
		}

		// After a start pass the unit is activated and keeps a copy of the frame as its data
		// array.
		if ((whichTime & 0x01) == 0x01) {
			tmp.activate();
			tmp.copyDataArray(newcota);
		}
		// Writing end values back keeps the unit's data array in step with the items just changed.
		if ((whichTime & 0x04) == 0x04) {
			applyCotaData(tmp);
		}
		HtLogger.logData("makeCota:" + Arrays.toString(newcota));
	}

	public void setDeviceMode(byte statusByte) {
		this.statusByte = statusByte;
	}

	public byte getStatusByte() {
		return statusByte;
	}

	public boolean isFlagG() {
		return isFlagG;
	}

	public void setFlagG(boolean flag) {
		this.isFlagG = flag;
	}

	public void setFlagGb(boolean flagGb) {
		this.flagG = flagGb;
	}

	public void applyCurrentBits(int[] currents, byte flag,
			boolean period) {
		UnitInfo curMenu;
		// Applies a whole frame to the selected unit with every byte masked, using the given flag
		// and period setting.
		curMenu = AppState.getInstance().getMenuState();
		int[] myMask = new int[curMenu.getDataLength()];
		for (int i = 0; i < myMask.length; i++) {
			myMask[i] = 0xFF;
		}
		applyCotaBits(curMenu, currents, myMask, flag, period);
	}

	/**
	 * Writes one byte: the value goes at the item's byte position in an otherwise empty frame,
	 * only that byte is masked, and the result is applied as end values.
	 */
	public void applyValueAt(long value, int cotaIndex, int valIndex) {
		UnitInfo curMenu;
		curMenu = AppState.getInstance().getMenuState();
		int[] nValue = new int[curMenu.getDataLength()];
		SparseArray<CodeTable> curMenus;
		CodeTable myMenu;
		curMenus = curMenu.getSlotMapA();
		myMenu = curMenus.get(cotaIndex);

		SparseArray<MeasurementRecord> myContents;
		MeasurementRecord contentValue;
		myContents = myMenu.getChildren();
		contentValue = myContents.get(valIndex);
		// cotaIndex and valIndex are SparseArray keys, not list positions.
		int myPosition = myMenu.getSumX() + contentValue.getGradeCode();
		nValue[myPosition] = (int) value;
		int[] mask = new int[curMenu.getDataLength()];
		for (int i = 0; i < mask.length; i++) {
			if (i == myPosition) {
				mask[i] = 0xFF;
			}
		}
		applyCotaBits(curMenu, nValue, mask, (byte) 0x04, false);
	}

	public void applyPortFlag(long value, int cotaIndex) {
		int[] nValue;
		int[] mask;
		UnitInfo curMenu;
		curMenu = AppState.getInstance().getMenuState();
		nValue = new int[curMenu.getDataLength()];
		CodeTable tmp;
		SparseArray<CodeTable> tmps;
		tmps = curMenu.getSlotMapA();
		tmp = tmps.get(cotaIndex);
		SparseArray<MeasurementRecord> contents;
		contents = tmp.getChildren();
		MeasurementRecord contentsValue;
		int u = 0;
		// Items keyed 2 and 21 give the two byte positions; a matching record's site code goes at
		// the first and its level at the second.
		contentsValue = contents.get(2);
		int p = tmp.getSumX() + contentsValue.getGradeCode();
		contentsValue = contents.get(21);
		int t = tmp.getSumX() + contentsValue.getGradeCode();
		FlagRecord d = null;
		// The flag table depends on whether the selected unit supports the code; containsPortValue
		// makes the same choice.
		if (curMenu.isSupportedCode()) {
			d = menuDataB.get((int) value);
		} else {
			d = menuDataA.get((int) value);
		}
		if (d != null) {
			u = 255;
			nValue[p] = d.getSiteCode();
			nValue[t] = d.getLevel();
		}

		mask = new int[curMenu.getDataLength()];
		// Without a matching record the mask stays all zero, so applyCotaBits changes no item but
		// still rewrites the data array from the current end values.
		if (u != 0) {
			mask[p] = 255;
			mask[t] = 255;
		}
		applyCotaBits(curMenu, nValue, mask, (byte) 0x04, false);
	}

	/**
	 * Unlike the other apply methods, this sets the end value of the item keyed 11 directly and
	 * does not rewrite the data array; an unknown value does nothing.
	 */
	public void applyPortNumber(long value, int cotaIndex) {
		OptionSetRecord d = null;
		d = portDataMap.get((int) value);
		if (d != null) {
			SparseArray<CodeTable> curMenus;
			CodeTable menu;
			UnitInfo curMenu = AppState.getInstance().getMenuState();
            curMenus = curMenu.getSlotMapA();
			menu = curMenus.get(cotaIndex);

			SparseArray<MeasurementRecord> contents;
			MeasurementRecord cotaContent;
			contents = menu.getChildren();
			cotaContent = contents.get(11);
			cotaContent.setEndTime((long) d.getSiteCode());
		}
	}

	public void applyCodeTable(long value, int cotaIndex, boolean isN) {
		int[] nValue;
		int[] mask;

		UnitInfo curMenu = AppState.getInstance().getMenuState();
		nValue = new int[curMenu.getDataLength()];
		SparseArray<CodeTable> TmpMenuDatas;
		CodeTable tmpMenu;
		TmpMenuDatas = curMenu.getSlotMapA();
		tmpMenu = TmpMenuDatas.get(cotaIndex);
		int x = tmpMenu.getSumX();
		SoundPreset m = null;
		// isN chooses between the two preset tables appended in loadModelData.
		int id = 120801010;
		if (isN) {
			id = 121090010;
		}

		SparseArray<SoundPreset> map = cotaDataMap.get(id);
		int t = 0;
		if (map != null) {
			m = map.get((int) value);
			// The selected value itself is byte 0 of the ten-byte block that starts at the menu's
			// sumX; bytes 1 to 9 come from the preset.
			nValue[x] = (int) value;
			if (m != null) {
				nValue[x + 1] = m.getByte1();
				nValue[x + 2] = m.getByte2();
				nValue[x + 3] = m.getByte3();
				nValue[x + 4] = m.getByte4();
			}
			if (m != null) {
				t = 255;
				nValue[x + 5] = m.getByte5();
				nValue[x + 6] = m.getByte6();
				nValue[x + 7] = m.getByte7();
				nValue[x + 8] = m.getByte8();
				nValue[x + 9] = m.getByte9();
			}
		}

		mask = new int[curMenu.getDataLength()];
		// Byte 0 is always masked, and bytes 1 to 9 only when a preset was found; if no table
		// exists for the id, byte 0 is still masked and receives 0.
		for (int i = 0; i < 10; i++) {
			if (i == 0) {
				mask[x + i] = 255;
			} else {
				mask[x + i] = t;
			}
		}
		applyCotaBits(curMenu, nValue, mask, (byte) 0x04, false);
	}

	public void setUnitFlags(UnitInfo tmp) {
		// groupIdから項目名テーブルを持ってくる
		HtLogger.logMethod();
		SparseArray<NamedRange> portGroup;
		// Each named range in the unit's message group gets the three texts stored under its
		// count, or three empty strings when none exist, before the group becomes the unit's
		// second slot map.
		portGroup = MasterDatabase.getInstance().loadMessageGroup(
				tmp.getMessageGroupId());
		for (int i = 0; i < portGroup.size(); i++) {
			NamedRange item = portGroup.get(portGroup.keyAt(i));
			int t = item.getCount();
			SparseArray<String> textValue = textMap.get(t);
			if (textValue != null) {
				item.setAltNames(textValue.get(0), textValue.get(1),
						textValue.get(2));
			} else {
				item.setAltNames("", "", "");
			}
		}
		tmp.setSlotMapB(portGroup);
	}

	public void setLastUnit(UnitInfo tmp) {
		// Kinds 1 and 3 take their limits from packed code bits and kind 2 from mode-menu item
		// values; kind 4 and any other kind leave them unchanged.
		switch (tmp.getKind()) {
			case 1:
			case 3:
				applyBitFields(tmp);
				break;
			case 2:
				applyFlagMenus(tmp);
				break;
			case 4:
			default:
				break;
		}
	}

	/**
	 * Only menus accepted by isModeMenu are read; each item passing isInModeCodes copies its end
	 * value into the limit named by its type code: 0 sumX, 10 max unit, 20 min unit, 30 scale Y,
	 * 130 scale A, 140 scale Z. isUnitExcluded later checks these limits.
	 */
	private void applyFlagMenus(UnitInfo tmp) {
		SparseArray<CodeTable> TmpMenuDatas;
		SparseArray<CodeTable> SlotMapA;
		TmpMenuDatas = tmp.getSlotMapA();
		SlotMapA = TmpMenuDatas;
		for (int i = 0; i < SlotMapA.size(); i++) {
			CodeTable curMenu;
			curMenu = SlotMapA.get(SlotMapA.keyAt(i));
			int menuId = curMenu.getValue();
			if (CodeTable.isModeMenu(menuId)) {
				SparseArray<MeasurementRecord> TmpMenuContents;
				TmpMenuContents = curMenu.getChildren();
				for (int j = 0; j < TmpMenuContents.size(); j++) {
					int val;
					MeasurementRecord TmpContent = TmpMenuContents.get(TmpMenuContents
							.keyAt(j));
					int modeForValue = TmpContent.getTypeCode();
					if (MeasurementRecord.isInModeCodes(modeForValue)) {
						val = (int) TmpContent.getEndTime();
						switch (modeForValue) {
							case 0:
								tmp.setSumX(val);
								break;
							case 130:
								tmp.setScaleA(val);
								break;
							case 10:
								tmp.setMaxUnit(val);
								break;
							case 30:
								tmp.setScaleY(val);
								break;
							case 20:
								tmp.setMinUnit(val);
								break;
							case 140:
								tmp.setScaleZ(val);
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	private void applyBitFields(UnitInfo tmp) {
		int val = tmp.getCode();
		// When the code equals 0x01000000, the unit index is decoded in its place.
		if (val == 0x01000000) {
			val = tmp.getIndex();
		}
		int[] flagSpecial = { val };
		// Fields come from the low 16 bits: bits 0-3 max unit, 4-7 sumX, 8-9 scale Z, 10-11 scale
		// A, 12-15 min unit; 0x2A31 gives 1, 3, 2, 2 and 2.
		flagSpecial[0] = flagSpecial[0] & 0x0100FFFF;
		tmp.setMaxUnit(flagSpecial[0] & 0x0000000F);
		tmp.setSumX((flagSpecial[0] >> 4) & 0x0000000F);
		tmp.setScaleZ((flagSpecial[0] >> 8) & 0x00000003);
		tmp.setScaleA((flagSpecial[0] >> 10) & 0x00000003);
		tmp.setMinUnit((flagSpecial[0] >> 12) & 0x0000000F);
		// Scale Y has no bits in this layout and is cleared.
		tmp.setScaleY(0);
	}

	/*
	 * 引数のlenから下位lenビットのマスクを作る
	 */
	private long bitMask(int len) {
		// Sets bits 0 to len-1, so len 12 gives 0xFFF and len 0 or less gives 0.
		long mask;
		mask = 0x0000000000000000;
		for (int i = 0; i < len; i++) {
			mask = mask | (1L << i);
		}
		return mask;
	}

	/*
	 * 参照先の項目がすべてある場合、その値を計算項目に渡す
	 */
	private void computeMenuLinks(SparseArray<MeasurementRecord> contents) {
		// Only complete items are filled; each gets the end values of the items named by its
		// linked keys, in key order, and stays unchanged if any linked item is absent from this
		// menu.
		for (int i = 0; i < contents.size(); i++) {
			MeasurementRecord content = contents.get(contents.keyAt(i));
			if (content.isComplete()) {
				int[] keys = content.getLinkedKeys();
				long[] values = new long[keys.length];
				boolean found = true;
				for (int j = 0; j < keys.length; j++) {
					MeasurementRecord linked = contents.get(keys[j]);
					if (linked == null) {
						found = false;
						break;
					}
					values[j] = linked.getEndTime();
				}
				if (found) {
					content.setLinkedValues(values);
				}
			}
		}
	}

	/**
	 * 表示設定を保存する
	 */
	public void saveTextSizeIndex(Context context, int index) {
		// The in-memory index changes at once; apply writes the preference asynchronously.
		textSizeIndex = index;

		// All display settings share the app preference file, and prefs is left pointing at it.
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putInt("text_size_index", index);
		prefsEditor.apply();
	}

	/**
	 * バージョン情報を保存
	 */
	public void saveAppVersion(Context context, String version) {

		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("app_version", version);
		prefsEditor.apply();
	}
	/**
	 * 保存前の数値との差分表示の設定を保存
	 */
	public void saveCheckDiff(Context context, boolean isCheck){
		checkDiff = isCheck;

		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("check_diff", isCheck);
		prefsEditor.apply();
	}

	public void setSwUpdatePath(Context context, String path){
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("swupdate_file_path", path);
		prefsEditor.apply();
	}

	/**
	 * xcgateモードを保存
	 */
	public void saveXcgateMode(Context context, boolean isCheck){

		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("xcgate_mode", isCheck);
		prefsEditor.apply();
	}

	public boolean loadXcgateMode(Context context) {
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		return prefs.getBoolean("xcgate_mode", false);
	}


	public String getVersion(Context context) {
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		return prefs.getString("app_version", "");
	}

	public String getSwUpdatePath(Context context) {
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		return prefs.getString("swupdate_file_path", "");
	}

	public void addConnectedHistory(Context context, String deviceName, String deviceAddress) {
		ScannedDevice data = new ScannedDevice(deviceName, deviceAddress, null, -32768, null);

		// An entry without an address is not recorded at all.
		if (data.hasAddress()) {
			ArrayList<ScannedDevice> datas = loadConnectedHistory(context);

			// 先頭に新しいデータを追加する
			datas.add(0, data);

			// Connection history lives in its own preference file, apart from the app settings.
			prefs = context.getSharedPreferences("connected_history_key", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();

			// 過去履歴を保存するのは最大Nまで
			for (int i = 0; i < TableConstants.agoNameKeys.length; i++) {
				// The new entry takes slot 0 and older ones shift down one slot; anything that
				// falls past the last key is no longer written.
				if (i < datas.size()) {
					ScannedDevice info = datas.get(i);
					prefsEditor.putString(TableConstants.agoNameKeys[i], info.getName());
					prefsEditor.putString(TableConstants.agoMacKeys[i], info.getAddress());
					continue;
				}
				break;
			}
			prefsEditor.apply();
		}
	}

	public ArrayList<ScannedDevice> loadConnectedHistory(Context context) {
		// Reads one entry per history key, labelled from the connected_history_word array at the
		// same index, so that array needs at least as many entries as there are keys; slots
		// without an address are skipped, so the list can be shorter.
		ArrayList<ScannedDevice> datas = new ArrayList<ScannedDevice>();

		prefs = context.getSharedPreferences("connected_history_key", Context.MODE_PRIVATE);
		String[] connectedHistoryUnit = context.getResources().getStringArray(R.array.connected_history_word);

		for (int i = 0; i < TableConstants.agoNameKeys.length; i++) {
			String name = prefs.getString(TableConstants.agoNameKeys[i], "");
			String address = prefs.getString(TableConstants.agoMacKeys[i], "");
			ScannedDevice data = new ScannedDevice(name, address, connectedHistoryUnit[i],
					-32768, null);

            if (data.hasAddress()) {
                datas.add(data);
            }
        }
        return datas;
    }

    /**
     * Bluetoothデバイスフィルタの設定を保存
     */
    public void saveBluetoothFilter(Context context, boolean isCheck) {
		prefs = context.getSharedPreferences("connected_history_key", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("bluetooth_device_filter", isCheck);
		prefsEditor.apply();
	}

	public boolean loadBluetoothFilter(Context context){
		prefs = context.getSharedPreferences("connected_history_key", Context.MODE_PRIVATE);
		return prefs.getBoolean("bluetooth_device_filter", false);
	}

	public void loadCheckDiff(Context context){
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		checkDiff = prefs.getBoolean("check_diff",false);

	}

	public boolean isCheckDiff() {
		return checkDiff;
	}

	/**
	 * 表示設定を読み込む
	 */
	public void loadTextSizeIndex(Context context) {
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		// Index 1 is used when nothing has been saved.
		textSizeIndex = prefs.getInt("text_size_index", 1);
	}


	public void resetUserInfo() {
		userInfo = null;
		userInfo = new DataStore();
	}

	public synchronized void setCurrentScreen(ActivityId currentScreen) {
		// A null screen is ignored and leaves both fields as they were.
		if (currentScreen == null)
			return;
		this.previousScreen = this.currentScreen;
		this.currentScreen = currentScreen;
	}


	public void selectUnit(UnitInfo currentMenu) {
		// Selecting a unit, or null, also clears flag U.
		this.currentMenu = currentMenu;
		this.setFlagU(false);
	}

	public void setSelectedIndex(int num) {
		this.lastError = num;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setLocationCode(String versionText) {
		this.versionText = versionText;
	}

	public void setCsvFileName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setPathName(String path) {
		this.swUpdatePath = path;
	}

	public void setNabFileName(String address) {
		this.bluetoothAddress = address;
	}

	public void setSelectedItem(SnapshotBase owner) {
		this.primaryCallback = owner;
	}

	public synchronized ActivityId getCurrentScreen() {
		// Returns previousScreen, the screen that was current before the latest setCurrentScreen
		// call.
		return previousScreen;
	}

	public int getLastError() {
		return lastError;
	}

	public int getCount() {
		return count;
	}

	public DataStore getUserInfo() {
		return userInfo;
	}

    public int getScreenIndex() {
        return screenIndex;
    }

	public int getMode() {
		return mode;
	}

	public int getMenuCode() {
		return menuCode;
	}

	public void setMenuCode(int code) {
		menuCode = code;
	}

	public UnitInfo getMenuState() {
		return currentMenu;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getVersionText() {
		return versionText;
	}

	public String getSwUpdatePath (){
		return swUpdatePath;
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public HashMap<String, String> getTextMap() {
		return portTextMap;
	}

	// 商品型式取得
	public void setModelFromCode(int code) {
        boolean flag = true;
        // Codes in list D take their product name and clear the default flag; any other code
        // restores the default name and sets the flag.
        if (UnitInfo.isInListD(code)) {
            this.modelName = UnitInfo.productName(code);
			flag = false;
        } else {
            this.modelName = "LA-N10";
        }
        isDefaultModel = flag;
    }

	public boolean isDefaultFlag() {
		return isDefaultModel;
	}

	public boolean isDefaultModel() {
		return isDefaultModel;
	}

	public boolean getFlagG() {
		return flagG;
	}


	public void setFlagH(boolean flag) {
    	this.flagH = flag;
	}

	public void setFlagF(boolean flag) {
		this.isFlagF = flag;
	}

	public boolean isFlagF() {
		return isFlagF;
	}

	public boolean isSpecialCode(int code) {
		boolean flag = false;
		for (int i = 0; i < CodeTable.TYPE_CODES_C.length; i++) {
			if (CodeTable.TYPE_CODES_C[i] == code) {
				return true;
			}
		}
		return flag;
	}

    public void clearPortText() {
		portTextMap.clear();
	}

	private void putPortText(int level, String text) {
		// Empty text stores nothing, so a label removed by clearPortText stays absent; levels 11
		// to 18 each write the same text under three language variants of one port label, and
		// other levels are ignored.
		if (!text.equals("")) {
			switch (level) {
			case 11:
				portTextMap.put("検出A", text);
				portTextMap.put("Port A", text);
				portTextMap.put("检出A", text);
				break;
			case 12:
				portTextMap.put("検出B", text);
				portTextMap.put("Port B", text);
				portTextMap.put("检出B", text);
				break;
			case 13:
				portTextMap.put("検出C", text);
				portTextMap.put("Port C", text);
				portTextMap.put("检出C", text);
				break;
			case 14:
				portTextMap.put("検出D", text);
				portTextMap.put("Port D", text);
				portTextMap.put("检出D", text);
				break;
			case 15:
				portTextMap.put("検出E", text);
				portTextMap.put("Port E", text);
				portTextMap.put("检出E", text);
				break;
			case 16:
				portTextMap.put("検出F", text);
				portTextMap.put("Port F", text);
				portTextMap.put("检出F", text);
				break;
			case 17:
				portTextMap.put("検出G", text);
				portTextMap.put("Port G", text);
				portTextMap.put("检出G", text);
				break;
			case 18:
				portTextMap.put("検出Z", text);
				portTextMap.put("Port Z", text);
				portTextMap.put("检出Z", text);
				break;
			}
		}
	}

	public boolean containsPortCode(int port, int code) {
		boolean b = false;
		// False when the port has no record or the record lacks the code.
		OptionSetRecord record = portDataMap.get(port);
		if (record != null) {
			int[] codes = record.getOptionIds();
			for (int c : codes) {
				if (c == code) {
					b = true;
					break;
				}
			}
		}
		return b;
	}

	public boolean containsPortValue(int port, int code) {
		SparseArray<FlagRecord> fd;
		// Uses the same table choice as applyPortFlag, so a unit must be selected.
		UnitInfo tmp = AppState.getInstance().getMenuState();

		if (tmp.isSupportedCode()) {
			fd = menuDataB;
		} else {
			fd = menuDataA;
		}
		boolean b = false;
		FlagRecord record = fd.get(port);
		if (record != null) {
			int[] codes = record.getFlagIndexes();
			for (int c : codes) {
				if (c == code) {
					b = true;
					break;
				}
			}
		}
		return b;
	}

	// コードの下1桁がユニットの上限を超えているか判定する 範囲外のコードはtrue
	public boolean isUnitExcluded(UnitInfo tmp, int code) {
		// Each block of nine codes compares its last digit with one limit set by setLastUnit: code
		// 23 with min unit 2 gives 3 > 2, so it is excluded; codes 1 to 9 compare directly with
		// sumX, and codes ending in 0 fall through to true.
		if (code >= 1 && code <= 9) {
			return code > tmp.getSumX();
		}
		if (code >= 11 && code <= 19) {
			return code % 10 > tmp.getMaxUnit();
		}
		if (code >= 21 && code <= 29) {
			return code % 20 > tmp.getMinUnit();
		}
		if (code >= 31 && code <= 39) {
			return code % 30 > tmp.getScaleY();
		}
		if (code >= 141 && code <= 149) {
			return code % 140 > tmp.getScaleZ();
		}
		if (code >= 131 && code <= 139) {
			return code % 130 > tmp.getScaleA();
		}
		return true;
	}

    // 2つのコードの組み合わせが対象に含まれるか判定する
	public boolean containsTypeCode(int sensor, int unit) {
		// True only when sensor is in unitCodes and unit is in sensorCodes; the break leaves only
		// the inner loop.
		boolean isDisable = false;
		for (int s : MeasurementRecord.unitCodes) {
			if (s == sensor) {
				for (int u : MeasurementRecord.sensorCodes) {
					if (u == unit) {
						isDisable = true;
						break;
					}
				}
			}
		}
		return isDisable;
	}

	public SparseArray<DetailRecord> getPortData(int groupId) {
		// Queries the database on every call; bindUnit calls it once per item.
		SparseArray<DetailRecord> mTmpMenuContentsDetails = MasterDatabase.getInstance().loadValues(groupId);
		return mTmpMenuContentsDetails;
	}

	public int[] loadPresetFlags(String key) {
		int[] data = MasterDatabase.getInstance().loadDataArray(key);
		UnitInfo tmp = AppState.getInstance().getMenuState();
		// When key is the selected unit's short name, the array is cut or zero-padded to the
		// unit's data length; otherwise it keeps its stored length.
		return Arrays.copyOf(data, Objects.equals(tmp.getShortName(), key) ? tmp.getDataLength() : data.length);
	}

	public void setSelectedPort(int selectedPort) {
		this.selectedPort = selectedPort;
	}

	public int getSelectedPort() {
		return selectedPort;
	}

	public void setSelectedValue(int selectedValue) {
		this.selectedValue = selectedValue;
	}

	public int getSelectedValue() {
		return selectedValue;
	}

	/**
	 * 変更された項目数を数える
	 */

	public int countChangedItems() {
		// Counts items whose end value differs from their start value, skipping menus coded 80 to
		// 99, stores the count as the unit's level and returns whatever getChangeCount reports
		// after that.
		int count = 0;
		UnitInfo current = AppState.getInstance().getMenuState();
		current.setLevel(0);
		SparseArray<CodeTable> TmpMenuDatas = current.getSlotMapA();
		for (int i = 0; i < TmpMenuDatas.size(); i++) {
			CodeTable menu = TmpMenuDatas.get(TmpMenuDatas.keyAt(i));
			int menuFlag = menu.getCode();
			// 0x50から0x59の範囲は除外
			if (menuFlag >= 80 && menuFlag <= 89) {
				continue;
			}
			// 0x5Aから0x63の範囲は除外
			if (menuFlag >= 90 && menuFlag <= 99) {
				continue;
			}

			SparseArray<MeasurementRecord> TmpMenuContents = menu.getChildren();
			for (int j = 0; j < TmpMenuContents.size(); j++) {
				MeasurementRecord content = TmpMenuContents.get(TmpMenuContents
						.keyAt(j));
				if (content.getEndTime() != content.getStartTime()) {
					count++;
				}
			}
		}
		current.setLevel(count);
		int result = current.getChangeCount();
		return result;
	}

	public int getTextSize() {
		int result;
		// isTablet is only set by loadModelData, so before that the phone tables are used;
		// textSizeIndex must fall within the table bounds.
		if (isTablet) {
			result = TableConstants.rowOffsetsB[textSizeIndex];
		} else {
			result = TableConstants.rowOffsetsA[textSizeIndex];
		}
		return result;
	}

	public int getTextSizeIndex() {
		return textSizeIndex;
	}

	public int getTextSizeScaled() {
		int result;
		if (isTablet) {
			result = TableConstants.rowOffsetsD[textSizeIndex];
		} else {
			result = TableConstants.rowOffsetsC[textSizeIndex];
		}
		return result;
	}

	public void loadModelData(Context context) {
		// Replaces the preset and message tables; applyPortFlag, applyPortNumber, applyCodeTable,
		// setUnitFlags and the contains checks read them, so this must run before those.
		portDataMap = MasterDatabase.getInstance().loadElockPresets();
		menuDataA = MasterDatabase.getInstance().loadSensePresets();
		menuDataB =  MasterDatabase.getInstance().loadSensePresetsOpus();
		textMap = MasterDatabase.getInstance().loadMessages();
		cotaDataMap.append(120801010,  MasterDatabase.getInstance().loadSoundPresets(120801010));
		cotaDataMap.append(121090010,  MasterDatabase.getInstance().loadSoundPresets(121090010));
		MasterDatabase.getInstance().loadValues(0);
		isTablet = context.getResources().getBoolean(R.bool.isTablet);
	}

	public void setActiveMenu(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setUnitLabel(String message) {
		lastMessage = message;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public SnapshotBase getSecondaryCallback() {
		return secondaryCallback;
	}

	public SnapshotBase getCallback() {
		return primaryCallback;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * 解除コードを判定してフラグQを切り替える
	 */
	public void setPassword(String pw) {
		// Two fixed codes are recognised: the first sets flag Q and selects port and value 2, and
		// the second, the same code with a trailing letter, clears flag Q and selects 0. Either
		// raises the pending flag that consumePending reports once; any other string changes
		// nothing.
		if (pw.equals("0725270")) {
			this.isFlagQ = true;
			this.isPendingS = true;
			this.selectedPort = 2;
			this.selectedValue = 2;
		}
		if (pw.equals("0725270k")) {
			this.isFlagQ = false;
			this.isPendingS = true;
			this.selectedPort = 0;
			this.selectedValue = 0;
		}

	}

	/**
	 * 各項目の値をデータ配列に書き戻す
	 */
	public void applyCotaData(UnitInfo tmp) {
		// Starts from a copy of the current data, so bytes outside item fields keep their values.
		int[] newdata = tmp.getDataCopy();
		int dataLength = tmp.getDataLength();

		SparseArray<CodeTable> TmpMenuDatas;
		TmpMenuDatas = tmp.getSlotMapA();
		for (int i = 0; i < TmpMenuDatas.size(); i++) {
			CodeTable curMenu;
			int TmpStart;
			curMenu = TmpMenuDatas.get(TmpMenuDatas.keyAt(i));
			TmpStart = curMenu.getSumX();
			SparseArray<MeasurementRecord> TmpMenuContents;
			TmpMenuContents = curMenu.getChildren();
			for (int j = 0; j < TmpMenuContents.size(); j++) {
				MeasurementRecord TmpContent;

				TmpContent = TmpMenuContents.get(TmpMenuContents.keyAt(j));

				// Items with type code 1000 or above, and computed items, are never written back.
				if (TmpContent.getTypeCode() >= 1000) {
					continue;
				}
				if (TmpContent.isComplete()) {
					continue;
				}

				// 桁位置
				int Start = TmpStart + TmpContent.getGradeCode();
				// ビット数
				int len = TmpContent.getExtraGrade();
				// シフト数
				int rshift = TmpContent.getSubGrade();

				// Example: width 4 and shift 4 give mask 0xF0; a byte 0xAB with end value 5 is
				// cleared to 0x0B and becomes 0x5B.
				long mask = (bitMask(len)) << rshift;
				long myTime = TmpContent.getEndTime();
				long data = myTime << rshift;
				// Fields wider than a byte are written low byte first, matching how applyCotaBits
				// reads them.
				for (int k = 0; 8 * k < len; k++) {
					if (Start + k > dataLength) {
						break;
					}
					newdata[Start + k] = newdata[Start + k]
							& (int) (((mask >> (8 * k)) & 0x000000FF) ^ 0x000000FF);
					newdata[Start + k] = newdata[Start + k]
							| (int) ((data >> (8 * k)) & 0x000000FF);
				}

			}
		}
		tmp.copyDataArray(newdata);
	}

	public boolean needsConstructionInfo() {
		// Looks at menus keyed 80 to 88 and returns true when the first typeCodesA item of any of
		// them has end value 0; missing menus and items are skipped.
		UnitInfo tmp = AppState.getInstance().getMenuState();
		SparseArray<CodeTable> TmpMenuDatas;
		// The assembled number is only logged: the first value is unpadded and the next three are
		// two-digit, so 5, 3, 7, 9 gives 205030709.
		String number = "20";
		boolean isNeed = false;
		TmpMenuDatas = tmp.getSlotMapA();
		for (int i = 80; i < 89; i++) {
			CodeTable curMenu;
			curMenu = TmpMenuDatas.get(i);
			if (curMenu == null)
				continue;
			SparseArray<MeasurementRecord> c = curMenu.getChildren();
			long mask;
			for (int m = 0; m < MeasurementRecord.typeCodesA.length; m++) {
				MeasurementRecord content = c
						.get(MeasurementRecord.typeCodesA[m]);
				if (content == null)
					continue;
				mask = content.getEndTime();
				if (m == 0) {
					number += mask;
					if (mask == 0) {
						isNeed = true;
					}
				}
				if (m == 1) {
					number += String.format(Locale.US, "%02d", mask);
				}
				if (m == 2) {
					number += String.format(Locale.US, "%02d", mask);
				}
				if (m == 3) {
					number += String.format(Locale.US, "%02d", mask);
				}
			}
		}
		HtLogger.logData("isNeedConstructionInfo isNeed " + isNeed + "val "
				+ number);
		return isNeed;
	}

	/**
	 * 設定されているユーザー情報の日時が現在と異なるかチェックする
	 */
	public boolean isDateChanged() {

		Time current = new Time();
		current.setToNow();
		UnitInfo tmp = AppState.getInstance().getMenuState();
		SparseArray<CodeTable> TmpMenuDatas;
		TmpMenuDatas = tmp.getSlotMapA();
		for (int i = 80; i < 89; i++) {
			CodeTable curMenu;
			curMenu = TmpMenuDatas.get(i);
			if (curMenu == null)
				continue;
			SparseArray<MeasurementRecord> c = curMenu.getChildren();

			MeasurementRecord content;
			content = c.get(MeasurementRecord.typeCodesB[0]);
			if (content != null) {
				// Time.year minus 2000 gives the two-digit year, and Time.month is zero-based,
				// hence the +1; any differing year, month, day or hour makes the result true, and
				// missing items are not compared.
				if (content.getEndTime() != (current.year - 1900 - 100)) {
					return true;
				}
			}
			content = c.get(MeasurementRecord.typeCodesB[1]);
			if (content != null) {
				if (content.getEndTime() != (current.month + 1)) {
					return true;
				}
			}
			content = c.get(MeasurementRecord.typeCodesB[2]);
			if (content != null) {
				if (content.getEndTime() != (current.monthDay)) {
					return true;
				}
			}
			content = c.get(MeasurementRecord.typeCodesB[3]);
			if (content != null) {
				if (content.getEndTime() != (current.hour)) {
					return true;
				}
			}
		}
		return false;
	}

	public void checkSpecialMenu() {
		UnitInfo tmp = AppState.getInstance().getMenuState();
		SparseArray<CodeTable> TmpMenuDatas;
		TmpMenuDatas = tmp.getSlotMapA();
		// Flag M is cleared first, then set again only if a match is found below.
		setFlagM(false);
		// Scans menus keyed 90 to 98; the first item whose count for the current language mode is
		// not 2 and whose end value is nonzero records that menu key as menuCode and sets flag M.
		for (int i = 90; i < 99; i++) {
			CodeTable curMenu;
			curMenu = TmpMenuDatas.get(i);
			if (curMenu == null)
				continue;
			SparseArray<MeasurementRecord> c = curMenu.getChildren();
			long mask = 0;
			for (int j = 0; j < c.size(); j++) {
				MeasurementRecord content = c.get(c.keyAt(j));
				mask = content.getEndTime();
				if (!(content.getCounts().get(AppState.getInstance().getMode()) == 2)) {
					if (!(mask == 0)) {
						menuCode = i;
						setFlagM(true);
						return;
					}
				}
			}
		}
	}

	public void setDisplayModel(UnitInfo currentUnit) {
		String text;
		int mode = AppState.getInstance().getMode();
		// Only units with part count 12 rebuild the port text map; for each menu in group D, the
		// end value of item key 1 selects a detail whose label for the current mode becomes that
		// port's text, keyed by the menu code.
		if (currentUnit.getPartCount() == 12) {
			clearPortText();
			SparseArray<CodeTable> TmpMenuDatas;
			TmpMenuDatas = currentUnit.getSlotMapA();
			for (int i = 0; i < TmpMenuDatas.size(); i++) {
				CodeTable curMenu;
				curMenu = TmpMenuDatas.get(TmpMenuDatas.keyAt(i));
				int level = curMenu.getValue();
				if (!CodeTable.isCodeGroupD(level)) {
					continue;
				}
				text = "";
				SparseArray<MeasurementRecord> c = curMenu.getChildren();
				MeasurementRecord Data = c.get(1);
				if (Data != null) {
					long c_index = Data.getEndTime();
					DetailRecord iData = Data.getDetails().get((int) c_index);
					if (iData != null) {
						text = iData.getLabels().get(mode);
					}
				}
				putPortText(curMenu.getCode(), text);
			}
		}
	}

	public boolean applySavedData(String key) {
		// Applies the stored frame as duration values across the selected unit, cut or zero-padded
		// to its data length, but only when the key is non-empty and the unit has a short name;
		// otherwise it returns false.
		if (key.equals("")) {
			return false;
		}
		int[] data = MasterDatabase.getInstance().loadDataArray(key);
		UnitInfo tmp = AppState.getInstance().getMenuState();
		String name = tmp.getShortName();
		int dataLength = tmp.getDataLength();
		if (!name.equals("")) {
			applyCurrentBits(Arrays.copyOf(data, dataLength), (byte) 0x08, false);
			return true;
		}
		return false;
	}

	public boolean applyTotals(UnitInfo current) {
        HtLogger.logMethod();
        int[] values = current.getExtraValues();
		int count = 0;

		// The values are summed only to test for zero; a zero total returns false and leaves the
		// tags untouched.
		for (int i : values) {
			count += i;
		}

		if (count == 0) {
			return false;
		}
        current.setTags(MasterDatabase.getInstance().loadMigrationDestinations(values));
        return true;
    }

	public void incrementResume() {
		resumeCount++;
	}

	public void resetResume() {
		resumeCount = 0;
	}

	// 起動・画面状態
	private boolean urlLaunch = false;
	private boolean locationFlag = false;
	private boolean gateMode = false;
	private int operationType = 0;
	private boolean connected = false;
	private int editorMode = 0;
	private boolean errorFlag = false;
	private boolean saved = false;
	private int userValue = 0;
	private boolean flagBit4 = false;
	private boolean flagBit5 = false;
	// 設定 (loadSettingsで読み込む)
	private boolean keepScreenOn = false;
	private boolean debugMode = false;
	private boolean maintenanceMode = false;
	private boolean clipboardMode = false;
	private boolean crcAlertEnabled = false;
	private boolean launchAppEnabled = false;
	private boolean skipZeroDuration = false;
	private int handyModel = 0;

	/**
	 * 保存された設定を読み込む。言語インデックス(0:日本語 1:英語 2:中国語)は端末の言語から決める
	 */
	public void loadSettings(Context context) {
		// loadCheckDiff leaves prefs on the app file, and the reads below rely on that; reordering
		// these calls changes which file is read.
		loadTextSizeIndex(context);
		loadCheckDiff(context);
		String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
		// A ja locale gives 0, zh gives 2, and any other language gives 1.
		setMode(lang.equals("ja") ? 0 : lang.equals("zh") ? 2 : 1);
		keepScreenOn = prefs.getBoolean("keep_screen_on", false);
		debugMode = prefs.getBoolean("debug_mode", false);
		maintenanceMode = prefs.getBoolean("maintenance_mode", false);
		clipboardMode = prefs.getBoolean("clipboard_mode", false);
		crcAlertEnabled = prefs.getBoolean("crc_alert", false);
		launchAppEnabled = prefs.getBoolean("launch_app", false);
		skipZeroDuration = prefs.getBoolean("skip_zero_duration", false);
		handyModel = prefs.getInt("handy_model", 0);
	}

	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public boolean isMaintenanceMode() {
		return maintenanceMode;
	}

	public boolean isClipboardMode() {
		return clipboardMode;
	}

	public boolean isCrcAlertEnabled() {
		return crcAlertEnabled;
	}

	public boolean isLaunchAppEnabled() {
		return launchAppEnabled;
	}

	public boolean isSkipZeroDuration() {
		return skipZeroDuration;
	}

	public int getHandyModel() {
		return handyModel;
	}

	public void setUrlLaunch(boolean flag) {
		urlLaunch = flag;
	}

	public boolean isExternalLaunch() {
		return urlLaunch;
	}

	public void setLocationFlag(boolean flag) {
		locationFlag = flag;
	}

	public boolean isLocationCodeMode() {
		return locationFlag;
	}

	public String getFolderName() {
		return folderName;
	}

	/**
	 * 呼び出し元アプリがファイル名を渡していなければ、ファイル名を入力できる
	 */
	public boolean canInputFileName(Context context) {
		// Input is blocked only for a URL launch that already supplied a device name or an
		// address.
		return !(urlLaunch && (deviceName.length() > 0 || bluetoothAddress.length() > 0));
	}

	public void setGateMode(boolean flag) {
		gateMode = flag;
	}

	public boolean isExtended() {
		return gateMode;
	}

	public void setSortEnabled(boolean flag) {
		// Shares the field behind isFlagK and setFlagK.
		isCheckedK = flag;
	}

	public boolean isSortEnabled() {
		return isCheckedK;
	}

	public void setOperationType(int type) {
		operationType = type;
	}

	public int getOperationMode() {
		return operationType;
	}

	public void setConnected(boolean flag) {
		connected = flag;
	}

	public int getConnectState() {
		// 0 is the connected state: the unit list that reads it opens only over a live link.
		return connected ? 0 : 1;
	}

	public void setEditorMode(int mode) {
		editorMode = mode;
	}

	public void setErrorFlag(boolean flag) {
		errorFlag = flag;
	}

	public void setSaved(boolean flag) {
		saved = flag;
	}

	public void setUserValue(int value) {
		userValue = value;
	}

	public void setFlagBit4(boolean flag) {
		flagBit4 = flag;
	}

	public boolean isNtrsEnabled() {
		return flagBit4;
	}

	public void setFlagBit5(boolean flag) {
		flagBit5 = flag;
	}

	public boolean isPairEnabled() {
		return flagBit5;
	}

	// The settings folder chosen for offline editing; the connected module's name stays in modelName.
	public void setModelName(String name) {
		folderName = name;
	}

	public void resetSelection() {
		// Clears the selected unit and flag U; methods that read getMenuState need a new
		// selectUnit call first.
		selectUnit(null);
	}

}
