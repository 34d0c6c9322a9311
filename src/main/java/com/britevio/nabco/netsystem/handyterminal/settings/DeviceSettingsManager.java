/*
 * Reads, edits, maps and stores the per-unit setting words of a device. The mode sits in bits 4
 * and up of word 18, bit 0 of that same word is a flag, and a two-bit level sits in bits 2–3 of
 * word 73. The private getters and setters work on those fields in place, and toggleFlag and
 * updateMode build on them. applyDeviceSetting turns a setting type and the unit's code into a
 * preset name and passes the preset words to AppState. The pairing-file methods write, read and
 * delete one fixed file in the app cache directory through FileStore and SerialFrame.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

public class DeviceSettingsManager {
	public static DeviceSettingsManager getInstance() {
		return obj;
	}
	//-------------------------
	// Property
	//-------------------------
	/**
	 * setMode:
	 * @param modeData
	 * @param mode
	 */
	private void setMode(int[] modeData, int mode) {
		// Bits 0–3 are kept and the mode replaces everything above them. Example: word 0x25 with
		// mode 8 gives 0x05 | 0x80 = 0x85, which getMode reads back as 8. A null or too-short
		// array is left unchanged.
		if(modeData != null && idxMode < modeData.length) {
			int clamped = ~modeMask & (mode << modeShift);
			int existing = modeMask & modeData[idxMode];
			modeData[idxMode] = existing | clamped;
		}
	}
	/**
	 * setLevel:
	 */
	private void setLevel(int[] modeData, int level) {
		if(modeData != null && idxLevel < modeData.length) {
			// Only bits 2–3 change, and a level above 3 is cut to its low two bits. Example: word
			// 0x71 with level 3 keeps 0x71 (those bits were clear) and ORs in 0x0c, giving 0x7d.
			int clamped = (levelMask << levelShift) & (level << levelShift);
			int existing = ~(levelMask << levelShift) & modeData[idxLevel];
			modeData[idxLevel] = existing | clamped;
		}
	}
	/**
	 * toggleFlag:
	 */
	private int[] toggleFlag(int[] modeData) {
		int level = getLevel(modeData);
		// Level 1 flips bit 0 of the mode word, and level 3 flips it and drops the level to 1.
		// Level 2 or any other value leaves the data as it is. The same array is changed in place
		// and also returned.
		switch(level) {
		case 1:
			// toggle bit:
			modeData[idxMode] ^= flagMask;
			break;
		case 2:
			break;
		case 3:
			// toggle bit
			modeData[idxMode] ^= flagMask;
			setLevel(modeData, 1);
			break;
		}
		return modeData;
	}
	private int getMode(int[] modeData) {
		if(modeData != null && idxMode < modeData.length) {
			// A result of -1 marks a null or too-short array, so callers can tell it apart from a
			// real mode of 0.
			int switch_ = (modeData[idxMode] >> modeShift) & modeMask;
			return switch_;
		}else {
			return -1;
		}
	}
	/**
	 * getLevel:
	 */
	private int getLevel(int[] modeData) {
		if(modeData != null && idxLevel < modeData.length) {
			int switch_ = (modeData[idxLevel] >> levelShift) & levelMask;
			return switch_;
		}else {
			return -1;
		}
	}
	/**
	 * applyDeviceSetting()
	 */
	public void applyDeviceSetting(UnitInfo deviceInfo, long deviceSettingType) {
		boolean limited;
		String deviceType;
		int[] modeData;
		int[] mask;

		// get model info:
		limited = isBelowLimit(deviceInfo.getCode());

		// Types 0 and 8 choose between the same two presets but in opposite directions of limited.
		// Types 5, 12 and 13 have a preset only when the unit is not limited. In every other case
		// an empty name is passed.
		switch((int)deviceSettingType) {
		case 0:
			if( !limited ) {
				deviceType = "GT3_4_500";
			}else {
				deviceType = "GT1175_Retrofit";
			}
			break;
		case 4:
			deviceType = "GT710";
			break;
		case 5:
			if( !limited ) {
				deviceType = "Nabco_Swing";
			}else {
				deviceType = "";
			}
			break;
		case 8:
			if( limited ) {
				deviceType = "GT3_4_500";
			}else {
				deviceType = "GT1175_Retrofit";
			}
			break;
		case 12:
			if( !limited ) {
				deviceType = "GT1175";
			}else {
				deviceType = "";
			}
			break;
		case 13:
			if( !limited ) {
				deviceType = "2400";
			}else {
				deviceType = "";
			}
			break;
		default:
			deviceType = "";
			break;
		}
		// create flags and apply them:
		modeData = AppState.getInstance().loadPresetFlags(deviceType);
		mask = new int[modeData.length];
		for(int i = 0; i < modeData.length; i++) {
			// For a limited unit, the mode word is masked to its low four bits, which leaves its
			// mode bits out. Every other word uses a full 0xff mask.
			if(limited) {
				if(i == idxMode) {
					mask[i] = 0x0f;
				}else {
					mask[i] = 0xff;
				}
			}else {
				mask[i] = 0xff;
			}
		}
		AppState.getInstance().applyCotaBits(deviceInfo,
				modeData,
				mask /*masks*/,
				(byte) 4, 
				true
				);
	}
	public boolean isBelowLimit(int deviceCode) {
		return (deviceCode < 200000000);
	}
	/**
	 * hasLevel()
	 */
	public boolean hasLevel(int[] modeData) {
		return getLevel(modeData) > 0 ? true : false;
	}
	/**
	 * modeChanged()
	 * @param modeData
	 */
	public boolean modeChanged(int[] modeData, int[] currentModeData) {
		int mode_og = getMode(modeData);
		int mode = getMode(currentModeData);
		return (mode_og != mode);
	}

	/**
	 * updateMode()
	 */
	public int[] updateMode(int levelOriginal, int[] modeDataOriginal, boolean flagOriginal,
			int levelCurrent, int[] modeDataCurrent, boolean flagCurrent) {

		int mode;
		// When the current level is 1, the original level was 3 and the level arguments differ,
		// level 3 is restored in the current data. This undoes the drop to level 1 that toggleFlag
		// makes.
		if( getLevel(modeDataCurrent) == 1 
				&& levelOriginal != levelCurrent
				&& getLevel(modeDataOriginal) == 3 ){
			setLevel(modeDataCurrent, 3);
		}
		// When the flag has changed, the mode is moved. Mode 0 becomes 8 and mode 8 becomes 0
		// whatever the original flag was. Mode 5 becomes 4, and modes 12 and 13 become 0, only if
		// the original flag was set.
		if(flagOriginal != flagCurrent) {
			mode = getMode(modeDataCurrent);
			switch(mode) {
			case 0:
				setMode(modeDataCurrent, 8);
				break;
			case 5:
				if( flagOriginal ) {
					setMode(modeDataCurrent, 4);
				}
				break;
			case 12:
			case 13:
				if(flagOriginal)setMode(modeDataCurrent, 0);
				break;
			case 8:
				setMode(modeDataCurrent, 0);
				break;
			default:
				break;
			}
		}
		return modeDataCurrent;
	}
	/**
	 * savePairingFile()
	 */
	public boolean savePairingFile(Context context, UnitInfo deviceInfo) {
		boolean retval = false;
		if(deviceInfo != null) {
			if( deviceInfo.isSupportedCode() )
				try {
					String dp = context.getCacheDir().getPath();
					int selIdx = AppState.getInstance().getMode();
					int modeData[] = deviceInfo.getDataCopy();
					// The flag is toggled on the array from getDataCopy before it is framed, so
					// the saved file carries the toggled flag.
					toggleFlag(modeData);
					String deviceNo = String.valueOf( deviceInfo.getExtraCounter());
					SerialFrame serialData = new SerialFrame(
							deviceInfo.getCode(),
							(String) deviceInfo.getNameTable().get(selIdx),
							modeData,
							deviceNo
							);
					// A null or unsupported unit yields false, and so does any exception while
					// building or writing the frame.
					retval = FileStore.getInstance().writeBytes(dp, 
							pairFileName, serialData.getFrame());
				}catch(Exception e) {
					retval = false;
				}
		}
		return retval;
	}
	/**
	 * loadPairingFile()
	 */
	public SerialFrame loadPairingFile(Context context) {
		SerialFrame retval = null;
		try {
			FileStore fs = FileStore.getInstance();
			String dp = context.getCacheDir().getPath();
			// Any exception while reading or building the frame leaves the result null.
			byte[] binData = fs.readBytes(dp, pairFileName, false, context);
			retval = new SerialFrame(binData, pairFileName, dp);
		}catch(Exception e) {
			;
		}

		return retval;
	}
	/**
	 * clearPairingFile()
	 */
	public boolean clearPairingFile(Context context){
		boolean retval = true;
		// check if file exists or not.
		FileStore fs = FileStore.getInstance();
		String pairFilePath = Toaster.joinPath(new String[]{context.getCacheDir().getPath(),
				pairFileName});
		// A missing file counts as already cleared, so true is returned without a delete.
		if( fs.exists2( pairFilePath ) ) {
			retval = fs.deleteFile(context.getCacheDir().getPath(), pairFileName);
		}
		return retval;
	}

	//-----------------
	// Singleton
	//-----------------
	private static final DeviceSettingsManager obj = new DeviceSettingsManager();
	//-----------------
	// Other
	//-----------------
	private static final String pairFileName = "opus_sim_pair_setting_file_for_slave.nab";
	private static final int modeMask = 0x0f;
	private static final int modeShift = 4;
	private static final int flagMask = 0x01;
	private static final int levelMask = 0x03;
	private static final int levelShift = 2;
	private static final int idxMode = 18;
	private static final int idxLevel = 73;
}
