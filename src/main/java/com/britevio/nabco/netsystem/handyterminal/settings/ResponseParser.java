/*
 * Turns raw device data into model objects and back. parseDeviceBytes reads a CRC-checked frame of
 * time values and per-unit records into UnitInfo objects, each with two snapshot lists, and
 * serializeDevices writes the same layout back with a new CRC. The page and item methods turn
 * lists of int packets into PacketFrame objects and then into snapshot items or CSV pages. The
 * three time fields, set by setTimes or by parsing, are shared by every remaining-time calculation
 * and by serialization. Each packet method resets errorCount first, so hasErrors reports only the
 * latest such call.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import android.nfc.FormatException;

import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.core.model.CounterSnapshot;
import com.britevio.nabco.netsystem.handyterminal.core.model.CsvBuilder;
import com.britevio.nabco.netsystem.handyterminal.core.model.CursorRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.DataItem;
import com.britevio.nabco.netsystem.handyterminal.core.model.GoastSnapshotError;
import com.britevio.nabco.netsystem.handyterminal.core.model.PacketFields;
import com.britevio.nabco.netsystem.handyterminal.core.model.PacketFrame;
import com.britevio.nabco.netsystem.handyterminal.core.model.ReverseSnapshotError;
import com.britevio.nabco.netsystem.handyterminal.core.model.SafetySnapshotError;
import com.britevio.nabco.netsystem.handyterminal.core.model.SafetyTestResult;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.Spot24Snapshot;
import com.britevio.nabco.netsystem.handyterminal.core.model.StatePacket;
import com.britevio.nabco.netsystem.handyterminal.core.model.SummaryRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

public class ResponseParser {
	//-----------------
	// Constructor:
	//-----------------
	public ResponseParser() {
		
	}
	//----------------------
	// Properties:
	//----------------------
	/**
	 * setTimes()
	 */
	public void setTimes(long access, long ofs, long thrash) {
		// The parameters map by position, not by name: access goes to timeOffset, ofs to timeScale
		// and thrash to timeRef, the same order in which parseDevices reads them.
		timeOffset = access;
		timeScale = ofs;
		timeRef = thrash;
	}
	public boolean hasErrors() {
		// Counts packets rejected or dropped since the last reset done by one of the page or item
		// methods.
		return (errorCount != 0) ? true: false;
	}
	public byte[] serializeDevices(ArrayList<UnitInfo> deviceInfoFull) {
		return serializeDevices2(deviceInfoFull);
	}
	//-----------------------
	// Methods
	//-----------------------
	// EXTRA ITEMS:
	/**
	 * getZeroItems()
	 * @param packetList
	 */
	public ArrayList<SnapshotBase> getZeroItems(ArrayList<int[]> packetList) {
		errorCount = 0;
		ArrayList<SnapshotBase> retval = createZeroItems( toRecords(packetList) );
		return retval;
	}
	/**
	 * getAltItems()
	 * @param packetList
	 * @param idMode
	 * @return
	 */
	public ArrayList<SnapshotBase> getAltItems(ArrayList<int[]> packetList, int idMode) {
		errorCount = 0;
		ArrayList<SnapshotBase> retval = createAltItems(
				toRecords(packetList)
				);
		return retval;
	}
	// TABLE ITEMS:
	public CsvBuilder getSpecialPage(ArrayList<int[]> packetList) {
		errorCount = 0;
		ArrayList<DataItem> bcList = MasterDatabase.getInstance().
				loadDefaultACustomContents();
		// The last argument is the packet type that is kept: 4 here, 1 for the indexed page, 2 for
		// the summary page and 0 for queryPage.
		CsvBuilder retval = buildResponse(
				toRecords(packetList),
				bcList,
				4
				);
		return retval;
	}
	public CsvBuilder getIndexedPage(ArrayList<int[]> packetList, int idMode) {
		errorCount = 0;
		ArrayList<DataItem> symList = MasterDatabase.getInstance().
				loadPresetContents(idMode);
		CsvBuilder retval = buildResponse(
				toRecords(packetList),
				symList,
				1
				);
		return retval;
	}
	public CsvBuilder getSummaryPage(ArrayList<int[]> packetList) {
		errorCount = 0;
		ArrayList<DataItem> csItems = MasterDatabase.getInstance().
				loadDefaultSContents();
		CsvBuilder retval = buildResponse(
				toRecords(packetList),
				csItems,
				2
				);
		return retval;
	}
	public CsvBuilder queryPage(ArrayList<int[]> packetList, int idMode) {
		errorCount = 0;
		ArrayList<DataItem> userItems = MasterDatabase.getInstance().
				loadCustomContents(idMode);
		CsvBuilder retval = buildResponse(
				toRecords(packetList),
				userItems,
				0
				);
		return retval;
	}
	//----------------
	// Var:
	//----------------
	private int errorCount;
	private long timeOffset;
	private long timeRef;
	private long timeScale;
	/**
	 * getItemsFor()
	 */
	public ArrayList<SnapshotBase> getItemsFor(ArrayList<int[]> packetList, int idMode) {
		errorCount = 0;
		ArrayList<SnapshotBase> retval = createItems(
				toRecords(packetList),
				idMode
				);
		return retval;
	}
	/**
	 * parseDeviceBytes()
	 */
	public ArrayList<UnitInfo> parseDeviceBytes(byte[] bSrc) {
		return parseDevices(bSrc);
	}
	/**
	 * Reads one record list starting at p and returns the position just past it, so the caller can
	 * read the next field. The layout is a count, then for each record a type, four id values, a
	 * subtype, four duration values, a size and that many data values.
	 */
	private int readItems(int rawData[], int p, boolean subA, ArrayList<SnapshotBase> dstRecs, int idMode) {
		int nrRecods;
		int recSize;
		// write to destination:
		requireAvailable(rawData, p, 1);
		nrRecods = rawData[ p++ ];
		for(int ix = 0; ix < nrRecods; ix++) {
			SnapshotBase subFm = null;
			int recType;
			int recSubType;
			long snapShotId;
			long ssDuration;
			// read data fields:
			requireAvailable(rawData, p, 11);
			recType = rawData[ p++ ];
			snapShotId = Toaster.toLong(true,
					rawData[ p++ ],
					rawData[ p++ ],
					rawData[ p++ ],
					rawData[ p++ ]					
					);
			recSubType = rawData[ p++ ];
			ssDuration= Toaster.toLong(true,
					rawData[ p++ ],
					rawData[ p++ ],
					rawData[ p++ ],
					rawData[ p++ ]);
			recSize = rawData[ p++ ];
			requireAvailable(rawData, p, recSize);
			int[] data = new int[ recSize ];
			System.arraycopy(rawData, p, data, 0, recSize);
			p += recSize;
			// create fields if for LIST:
			if(subA)
			{
				if(recType == 0)
				{
					subFm = new PacketFields(recType, snapShotId, recSubType, ssDuration, data);
				}
			}else {
				switch(recType) {
				case 1:
					ArrayList<CursorRecord> screenContent =
							MasterDatabase.getInstance().loadScreenContents(idMode);
					subFm = new SummaryRecord(recType, snapShotId, recSubType, ssDuration, data,
							screenContent
							);
					break;
				case 2:
					subFm = new SafetySnapshotError(recType, snapShotId, recSubType, ssDuration, data);
					break;
				case 3:
					subFm = new SafetyTestResult(recType, snapShotId, recSubType, ssDuration, data);
					break;
				case 4:
					subFm = new StatePacket(recType, snapShotId, recSubType, ssDuration, data);
					break;
				case 5:
					subFm = new Spot24Snapshot(recType, snapShotId, recSubType, ssDuration, data);
					break;
				case 6:
					subFm = new GoastSnapshotError(recType, snapShotId, recSubType, ssDuration, data);
					break;
				case 7:
					subFm = new ReverseSnapshotError(recType, snapShotId, recSubType, ssDuration, data);
					break;
				default:
					break;
				}
			}
			// ADD ITEM:
			if(subFm != null) {
				dstRecs.add(subFm);
			}
		} // for
		// This pass covers the whole destination list, including anything the caller had already
		// put in it.
		for( SnapshotBase n : dstRecs) {
			if( n.isTypeThree() ) {
				boolean complete = isExpiredItem(timeRef, n.getType(), n.getTimestamp());
				long remaining = remainingTime(timeOffset, timeScale, n.getTimestamp()); 
				n.setExtra(remaining, complete);
			}
		}

		return p;
	}

	// STATIC METHODS:
	private static boolean isExpiredItem(long thrash, int recType, long timeStamp) {
		// Only type 3 records can expire, and only once their timestamp has reached the threshold.
		boolean ret = false;
		if(recType == 3) {
			if(timeStamp >= thrash ) {
				ret = true;
			}
		}
		return ret;
	}
	// STATIC METHODS:
	/**
	 * 
	 * @return
	 */
	private static long remainingTime(long accessTime, long refVal, long timeStamp) {
		long ret, tmp;
		// Example: accessTime 1000, refVal 300 and timeStamp 900 give 300 - 100 = 200. A timestamp
		// of 1100, which is after accessTime, gives -1. The result goes negative once more than
		// refVal has elapsed.
		tmp = accessTime - timeStamp;
		if( tmp >= 0 ) {
			ret = refVal - tmp;
		}else {
			ret = -1;
		}
		return ret;
	}
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception such as FormatException escape from methods
		// that declare none. The RuntimeException return type only lets callers write throw, so
		// the compiler sees the path end.
		throw (T) thrown;
	}
	// ensures that count values starting at p are present in src
	private static void requireAvailable(int[] src, int p, int count) {
		// Written as p > length - count so that p + count cannot overflow. Example: length 10, p 8
		// and count 3 give 8 > 7, which throws.
		if(count < 0 || p < 0 || p > src.length - count) {
			throw sneakyThrow(new FormatException());
		}
	}
	/**
	 * buildResponse()
	 */
	private CsvBuilder buildResponse(ArrayList<PacketFrame> frames, ArrayList<DataItem> dataItems, int id) {
		// Each frame of the wanted type adds one row. A frame rejected with
		// IllegalArgumentException is counted and skipped.
		CsvBuilder retval = new CsvBuilder(dataItems, "");
		for(PacketFrame f: frames) {
			try {
				if( f.getType() == id ) {
					int[] rawData = f.getFullPayload();
					if(rawData != null)
						retval.addRow(rawData);
				}
			}catch(IllegalArgumentException e) {
				errorCount++;
			}
		}
		return retval;
	}
	/**
	 * parseDevices()
	 */
	private ArrayList<UnitInfo> parseDevices(byte[] bSrc) {
		int[] iSrc = Toaster.bytesToInts(bSrc);
		boolean serialOk = Toaster.checkCrc(iSrc, iSrc.length);
		// A failed CRC check, an empty frame or a first value other than version 1 throws
		// FormatException, even though no throws clause declares it.
		if(!serialOk || iSrc.length == 0 || iSrc[0] != 1) {
			throw sneakyThrow(new FormatException());
		}else {
			int p = 1;
			// The 13 values are the three four-value time fields plus the device count, which is
			// read below without a check of its own.
			requireAvailable(iSrc, p, 13);
			this.timeOffset = Toaster.toLong( true,
					iSrc[ p++ ],
					iSrc[ p++ ],
					iSrc[ p++ ],
					iSrc[ p++ ]);
			this.timeScale = Toaster.toLong( true,
					iSrc[ p++ ],
					iSrc[ p++ ],
					iSrc[ p++ ],
					iSrc[ p++ ]);
			this.timeRef = Toaster.toLong( true,
					iSrc[ p++ ],
					iSrc[ p++ ],
					iSrc[ p++ ],
					iSrc[ p++ ]);

			// get nrRecods:
			int nrDevices = iSrc[ p++ ];
			ArrayList<UnitInfo> dstList = new ArrayList<UnitInfo>();
			// loop :
			for(int ix = 0; ix < nrDevices; ix++) {
				int modelCode;
				requireAvailable(iSrc, p, 4);
				modelCode = (int)Toaster.toLong(true,
						iSrc[p++],
						iSrc[p++],
						iSrc[p++],
						iSrc[p++]
						);
				// A unit whose code the database does not know is still read field by field and
				// then discarded, so the next unit starts at the right position.
				UnitInfo info = MasterDatabase.getInstance().loadModelInfo(modelCode);
				if(info != null) {
					requireAvailable(iSrc, p, 3);
					info.setExtraCounter(iSrc[ p++ ] );
					info.setPartCount( iSrc[ p++ ] );
					int dataLength = iSrc[ p++ ];
					requireAvailable(iSrc, p, dataLength);
					int[] dataArray = new int[ dataLength ];
					System.arraycopy(iSrc, p, dataArray, 
							0, dataLength);
					p += dataLength;
					info.copyDataArray(dataArray);
					// create items(listH)
					ArrayList<SnapshotBase> cnt = new ArrayList<SnapshotBase>();
					// The first list read is listH, which holds records of types 1 to 7. The
					// second is listI, which holds only type 0 records. The frame stores them in
					// this order.
					p = readItems(iSrc/*RawData*/, p, false/*subA*/, cnt/**dstRecs*/, info.getCode());
					info.addToListH(cnt);
					// create items(listI)
					ArrayList<SnapshotBase> cnt2 = new ArrayList<SnapshotBase>();
					p = readItems(iSrc, p, true, cnt2, info.getCode());
					info.addToListI(cnt2);
					dstList.add(info);
				} else {
					requireAvailable(iSrc, p, 3);
					// Skips the extra counter and the part count. The 3 values checked above also
					// include the data length.
					p += 2;
					int dataLength = iSrc[ p++ ];
					requireAvailable(iSrc, p, dataLength);
					p += dataLength;
					p = readItems(iSrc, p, false, new ArrayList<SnapshotBase>(), modelCode);
					p = readItems(iSrc, p, true, new ArrayList<SnapshotBase>(), modelCode);
				}
			}
			// LOOP END.
			return dstList;
		} // checksum Ok
	}
	/**
	 * toRecords()
	 */
	private ArrayList<PacketFrame> toRecords(ArrayList<int[]> records){
		ArrayList<PacketFrame> packets = new ArrayList<PacketFrame>();
		for(int[] n : records) {
			try {
				// Arrays that the PacketFrame constructor rejects are counted and dropped.
				packets.add(new PacketFrame(n));
			} catch (IllegalArgumentException e) {
				errorCount++;
			}
		}
		// forward them.
		ArrayList<PacketFrame> destination = new ArrayList<PacketFrame>();
		for(PacketFrame n: packets) {
			if( !n.isForwarded() ) {
				// An invalid packet is offered to every other packet through forwardTo. If it is
				// still invalid afterwards, it is counted as an error and dropped. Packets already
				// marked as forwarded are left out of the result.
				if( !n.isValid() ) {
					// forward to other packet:
					for(PacketFrame compare: packets) {
						if( !n.equals(compare) ) {
							n.forwardTo(compare);
						}
					}
					if( !n.isValid() ) {
						errorCount++;
						continue;
					}
				}
				destination.add(n);
			}
		}
		return destination;
	}
	/**
	 * createItems()
	 * @param idMode
	 */
	private ArrayList<SnapshotBase> createItems(
			ArrayList<PacketFrame> records,
			int idMode)
	{
		ArrayList<SnapshotBase> itemList = new ArrayList<SnapshotBase>();
		for( PacketFrame n: records) {
			try {
				// Only type-two frames produce items, chosen by subtype 1 to 7. Other subtypes are
				// ignored without counting an error.
				if( n.isTypeTwo() ) {
					SnapshotBase snapShotFm = null;
					switch(n.getSubType()) {
					case 1:
						ArrayList<CursorRecord> screenContent =
								MasterDatabase.getInstance().loadScreenContents(idMode);
						snapShotFm = new SummaryRecord(n,
								screenContent
								);
						break;
					case 2:
						snapShotFm = new SafetySnapshotError(n);
						break;
					case 3:
						snapShotFm = new SafetyTestResult(n);
						break;
					case 4:
						snapShotFm = new StatePacket(n);
						break;
					case 5:
						snapShotFm = new Spot24Snapshot(n);
						break;
					case 6:
						snapShotFm = new GoastSnapshotError(n);
						break;
					case 7:
						snapShotFm = new ReverseSnapshotError(n);
						break;
					}
					if( snapShotFm != null )
						itemList.add(snapShotFm);
				}
			}catch(IllegalArgumentException e) {
				errorCount++;
			}
		}

		// set remaining time for all items:
		for( SnapshotBase n : itemList) {
			// The same remaining-time pass as in readItems, run over the newly built list.
			if( n.isTypeThree() ) {
				boolean complete = isExpiredItem(timeRef, n.getType(), n.getTimestamp());
				long remaining = remainingTime(timeOffset, timeScale, n.getTimestamp()); 
				n.setExtra(remaining, complete);
			}
		}
		return itemList;
	}
	private ArrayList<SnapshotBase> createZeroItems(
			ArrayList<PacketFrame> records) {
		
		ArrayList<SnapshotBase> itemList = new ArrayList<SnapshotBase>();
		for( PacketFrame n: records) {
			try {
				// Keeps only type-four frames with subtype 0, each wrapped as PacketFields.
				if( n.isTypeFour() && n.getSubType() == 0 ) {
					SnapshotBase snapShotFm = new PacketFields(n);
					itemList.add(snapShotFm);
				}
			}catch(IllegalArgumentException e) {
				errorCount++;
			}
		}
		// set remaining time for all items:
		for( SnapshotBase n : itemList) {
			if( n.isTypeThree() ) {
				boolean complete = isExpiredItem(timeRef, n.getType(), n.getTimestamp());
				long remaining = remainingTime(timeOffset, timeScale, n.getTimestamp()); 
				n.setExtra(remaining, complete);
			}
		}
		return itemList;
	}
	private ArrayList<SnapshotBase> createAltItems(ArrayList<PacketFrame> records) {
		ArrayList<SnapshotBase> itemList = new ArrayList<SnapshotBase>();
		for( PacketFrame n: records) {
			try {
				// Keeps only type-zero frames with subtype 0, each wrapped as CounterSnapshot.
				if( n.isTypeZero() && n.getSubType() == 0 ) {
					SnapshotBase snapShotFm = new CounterSnapshot(n);
					itemList.add(snapShotFm);
				}
			}catch(IllegalArgumentException e) {
				errorCount++;
			}
		}
		// set remaining time for all items:
		for( SnapshotBase n : itemList) {
			if( n.isTypeThree() ) {
				boolean complete = isExpiredItem(timeRef, n.getType(), n.getTimestamp());
				long remaining = remainingTime(timeOffset, timeScale, n.getTimestamp()); 
				n.setExtra(remaining, complete);
			}
		}
		return itemList;
	}

	/**
	 * writeItems()
	 */
	private void writeItems(ArrayList<int[]> buff, ArrayList<SnapshotBase> records) {
		// write listSize:
		buff.add(new int[]{ records.size() });
		// write items:
		for(SnapshotBase n: records) {
			// Each record is written as one value, the four-value timestamp, one type value, the
			// duration, a size and the data. These match the field positions readItems expects.
			buff.add(new int[]{ n.getSnapshotId() });
			int tmp[] = Toaster.toIntArray(true, n.getTimestamp() );
			buff.add(tmp);
			buff.add(new int[]{ n.getType() });
			tmp = Toaster.toIntArray(true, n.getDuration() );
			buff.add(tmp);
			tmp = n.getData();
			buff.add(new int[]{ tmp.length});
			buff.add(tmp);
		} // for loop:
	}
	/**
	 * serializeDevices2()
	 * @param fullInfoList
	 */
	private byte[] serializeDevices2(ArrayList<UnitInfo> fullInfoList) {
		// Values are collected as small arrays in frame order and flattened at the end. The order
		// is version 1, the three time fields, the device count masked to 0xff, then for each unit
		// its code, counters, data and two item lists. Because of the mask, more than 255 units
		// would wrap the count.
		ArrayList<int[]> buff = new ArrayList<int[]>();
		// write version
		buff.add(new int[]{ 1 });
		// write TimeOffset:
		buff.add(Toaster.toIntArray(true, timeOffset));
		// write TimeScale:
		buff.add(Toaster.toIntArray(true, timeScale));
		// write TimeThrash:
		buff.add(Toaster.toIntArray(true, timeRef));
		// write nr of devices:
		buff.add(
				new int[]{ 
					(fullInfoList.size() & 0xff ) 
					}
		        );
		// write device items:
		for(UnitInfo n : fullInfoList) {
			// write idDevice:
			buff.add(Toaster.toIntArray(true, n.getCode()));
			// write extra counter:
			buff.add(new int[]{ n.getExtraCounter() });
			// write part count:
			buff.add(new int[]{ n.getPartCount() });
			// write size of unitData:
			buff.add(new int[]{ n.getDataLength() });
			// write unitData:
			buff.add(n.getDataCopy());
			// write listH:
			this.writeItems(buff, n.getListH());
			// write listI:
			this.writeItems(buff, n.getListI());
		} // for loop:
		// Two zero placeholders end the frame so the CRC has room to be written over them.
		buff.add( new int[]{ 0, 0} );
		// CHECKSUM:
		int[] completeBuff = Toaster.flatten(buff);
		// Example: for 40 values, lastIndex is 38 and calcCrc is passed 38. The high byte of the
		// result goes to index 38 and the low byte to index 39.
		int lastIndex = completeBuff.length - 2;
		int checkSum = Toaster.calcCrc(completeBuff, lastIndex);
		completeBuff[lastIndex] = ((checkSum >> 8) & 0xff);
		++lastIndex;
		completeBuff[lastIndex] = ((checkSum)& 0xff);

		return Toaster.toBytes( completeBuff );
	}
}
