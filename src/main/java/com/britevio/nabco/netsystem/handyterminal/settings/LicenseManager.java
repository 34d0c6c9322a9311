/*
 * Manages a per-install license: a four-byte device ID and random numbers kept in private shared
 * preferences, an activation key built from them, and a license key entered in return.
 * generateActivationKey encrypts the device ID with a date-based pending random number, using a
 * 16-byte key read from an asset at the offsets of the selected common key index. It formats the
 * result as five groups of four digits. applyLicenseKey decrypts an entered key with a key derived
 * from that pending number; when the first four bytes equal the device ID, it stores the count
 * carried in the key and promotes the pending number to current, which isLicenseValid then uses.
 * setContext must be called before any method that reads preferences or assets.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Handles the license key, the activation key and the remaining license count.
 */
public class LicenseManager {

    /**
     * Single shared instance; its cached fields mirror preference values that most getters
     * re-read.
     */
    private static final LicenseManager instance = new LicenseManager();
    static { java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()); }

    private Context mContext = null;
    /**
     * Twenty labels, one per row of mKeyIndexArray; getKeyLabels hands out a copy.
     */
    private String[] mKeyLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10","11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
    /**
     * Each row holds two asset offsets, each read for 8 bytes to form the 16-byte activation key.
     * The row is picked by the common key index, which must stay within 0 to 19.
     */
    private int[][] mKeyIndexArray = {
                                        {4, 8}, {85, 24}, {19, 16}, {90, 2}, {64, 91},
                                        {44, 5},{9, 19},{21, 50},{33, 21},{88, 79},
                                        {70, 89},{59, 63},{17, 84},{20, 13},{23, 30},
                                        {26, 46},{31, 53},{84, 12},{55, 28},{71, 18},
                                        };
    /**
     * Cache only; getRemainCount overwrites it from preferences, where an unset count reads as 0.
     */
    private int 						mCurrLiscenseCount = 30;
    private int 						mCurrCommonKeyIndex = 0;

    private String 						mLicenseKey = "1111-2222-3333-4444-5555";
    /**
     * Replaced by generateActivationKey; until that runs, getActivationKey returns this initial
     * value.
     */
    private String 						mActivationKey = "1111-2222-3333-4444-5555";

    public static LicenseManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Stores the license key and, if it matches this device, applies its remaining count.
     * @param keyString license key
     */
    public void applyLicenseKey(String keyString){

        // The key is saved before it is checked, so a key that fails to parse or to match this
        // device still replaces the saved one.
        mLicenseKey = keyString;

        //ライセンスキーをプリファレンスに登録
        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);

        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("LicenseKey", keyString);
            editor.commit();
        }

        byte[] bytesDeviceID = getDeviceId();

        // convert license key
        String keyNumberString = keyString.replace("-", "");

        try {
            // Dashes are dropped and the digits are read as one decimal number. Anything else
            // throws NumberFormatException, which returns with only the key saved.
            BigInteger bigNum = new BigInteger(keyNumberString);

            byte[] converKey = bigNum.toByteArray();
            byte[] keybytes;
            // toByteArray is big-endian and may add a leading sign byte, so a number of 2^63 or
            // more comes out as 9 bytes and only the last 8 are kept. A shorter result is
            // right-aligned behind zeros: 258 gives 0x01 0x02, which becomes six zeros then 0x01
            // 0x02.
            if(converKey.length > 8){
                //多い時→後ろ８バイトだけ使う
                keybytes = new byte[8];
                System.arraycopy(converKey, converKey.length - 8, keybytes, 0, 8);
            }else if(converKey.length < 8){
                //少ないとき→バイト列の足りない先頭に０を追加する
                keybytes = new byte[8];
                for(int index = 0; index < 8 - converKey.length; index++){
                    keybytes[index] = 0;
                }
                System.arraycopy(converKey, 0, keybytes, 8 - converKey.length, converKey.length);
            }else{
                keybytes = converKey;
            }
            byte[] encodingByte = new byte[8];
            // Reversing to little-endian order matches the byte reversal toKeyString does when
            // formatting a key.
            for(int index = 0; index < 8; index++){
                encodingByte[index] = keybytes[8 - index - 1];
            }

            // The cipher key comes from the pending random number, the one generateActivationKey
            // used. If none is pending, getRandomNumberBytes creates and stores a new one first.
            long responseCode = decryptToLong(encodingByte, buildHeader(false));

            ByteBuffer bb = ByteBuffer.wrap(new byte[8]);
            bb.putLong(responseCode);

            byte[] recvArray = bb.array();

            // The decrypted block is read big-endian: bytes 0 to 3 must equal the device ID, and
            // bytes 4 and 5 form the unsigned count, so 0x01 and 0x2C give 300.
            if( (bytesDeviceID[0] == recvArray[0]) && (bytesDeviceID[1] == recvArray[1]) && (bytesDeviceID[2] == recvArray[2]) && (bytesDeviceID[3] == recvArray[3])){
                //機器IDは一致。この時点でライセンス開始を受け入れる。
                int licensecount = ((recvArray[4] & 0xFF) << 8) | (recvArray[5] & 0xFF);

                HtLogger.logData(String.format(Locale.US, "remain count = %d", licensecount));
                if(sharedPref != null) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(LICENSE_REMAIN_COUNT, licensecount);
                    // The pending number becomes the current one that isLicenseValid uses. Setting
                    // pending to -1 makes the next generateActivationKey create a fresh one.
                    editor.putInt(RANDOM_NUMBER, sharedPref.getInt(NEXT_RANDOM_NUMBER, -1));
                    editor.putInt(NEXT_RANDOM_NUMBER, -1);
                    editor.commit();
                }
                mCurrLiscenseCount = licensecount;

            }else{
                //機器IDの不一致。
                return;
            }

        } catch (NumberFormatException ex) {
            return;
        }
    }

    /**
     * Checks whether the stored license key matches this device.
     * @return true if the license key is valid
     */
    public boolean isLicenseValid(){

        //ライセンスキーをプリファレンスから取得
        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);

        if(sharedPref != null) {
            // An absent key reads as "0", which parses and decrypts like any other key and must
            // still match the device ID.
            mLicenseKey = sharedPref.getString("LicenseKey", "0");
        }

        if(mLicenseKey == null){
            return false;
        }

        byte[] bytesDeviceID = getDeviceId();

        // convert license key
        String keyNumberString = mLicenseKey.replace("-", "");

        try {
            BigInteger bigNum = new BigInteger(keyNumberString);

            byte[] converKey = bigNum.toByteArray();
            byte[] keybytes;
            if(converKey.length > 8){
                //多い時→後ろ８バイトだけ使う
                keybytes = new byte[8];
                System.arraycopy(converKey, converKey.length - 8, keybytes, 0, 8);
            }else if(converKey.length < 8){
                //少ないとき→バイト列の足りない先頭に０を追加する
                keybytes = new byte[8];
                for(int index = 0; index < 8 - converKey.length; index++){
                    keybytes[index] = 0;
                }
                System.arraycopy(converKey, 0, keybytes, 8 - converKey.length, converKey.length);
            }else{
                keybytes = converKey;
            }
            byte[] encodingByte = new byte[8];
            for(int index = 0; index < 8; index++){
                encodingByte[index] = keybytes[8 - index - 1];
            }

            // Unlike applyLicenseKey, this uses the current random number. If none is stored,
            // getRandomNumberBytes returns fresh bytes without saving them.
            long responseCode = decryptToLong(encodingByte, buildHeader(true));

            ByteBuffer bb = ByteBuffer.wrap(new byte[8]);
            bb.putLong(responseCode);

            byte[] recvArray = bb.array();

            // Only the device ID bytes are compared; the count bytes are ignored here.
            if( (bytesDeviceID[0] == recvArray[0]) && (bytesDeviceID[1] == recvArray[1]) && (bytesDeviceID[2] == recvArray[2]) && (bytesDeviceID[3] == recvArray[3])){
                //機器IDは一致。この時点でライセンス開始を受け入れる。
                return true;
            }else{
                //機器IDの不一致。
                return false;
            }

        } catch (NumberFormatException ex) {
            return false;
        }

    }

    public String getActivationKey(){
        HtLogger.logData("getActivationKey mActivationKey " + mActivationKey);
        return mActivationKey;
    }

    public String[] getKeyLabels(){
        return Arrays.copyOf(mKeyLabels, mKeyLabels.length);
    }

    /**
     * Re-reads the index from preferences on each call, returning 0 when it was never set. The log
     * line shows the cached value from before that read.
     */
    public int getCommonKeyIndex()
    {
        HtLogger.logData("getCommonKeyIndex mCurrenCommonKeyIndex " + mCurrCommonKeyIndex);

        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);
        mCurrCommonKeyIndex = sharedPref.getInt(LICENSE_COMMON_KEY_INDEX, 0);

        return mCurrCommonKeyIndex;
    }

    /**
     * Saves the index without a range check; generateActivationKey later uses it to pick a row of
     * mKeyIndexArray.
     */
    public void setCommonKeyIndex(int index)
    {
        HtLogger.logData("setCommonKeyIndex index " + index);

        mCurrCommonKeyIndex = index;

        SharedPreferences prefsPrivate = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsPrivate.edit();
        editor.putInt(LICENSE_COMMON_KEY_INDEX, mCurrCommonKeyIndex);
        editor.commit();
    }

    public int getRemainCount(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);

        // Returns 0 when no count has been stored.
        if(sharedPref != null)
            mCurrLiscenseCount = sharedPref.getInt(LICENSE_REMAIN_COUNT, 0);
        else
            mCurrLiscenseCount = 0;

        HtLogger.logData("LiscenseCount " + mCurrLiscenseCount);
        return mCurrLiscenseCount;
    }

    /**
     * Builds the activation key from the device ID and the next random number.
     */
    public void generateActivationKey(){

        // Uses the pending random number, creating and storing it if absent. Repeated calls
        // therefore give the same key while that number and the common key index stay unchanged.
        byte[] encodeDataArray = getRandomNumberBytes(false);

        short upper = (short)encodeDataArray[2];
        upper <<= 8;
        short lower = (short)(encodeDataArray[3] & 0xFF);
        short serTime = (short)(upper | lower);
        // Bytes 2 and 3 hold the day count. Shifting left by 3 drops its top 3 bits and frees room
        // for the low 3 bits of random byte 0, so day count 0x1234 with byte 0 ending in 5 gives
        // 0x91A5.
        serTime = (short)(serTime << 3);
        short serviceMode = (short)(encodeDataArray[0] & 0x7);
        short dumy = (short)(serTime | serviceMode);

        // The 7-byte plaintext is the device ID, that 16-bit value and random byte 1. With PKCS5
        // padding it fills exactly one 8-byte cipher block.
        ByteBuffer byteBufArcade = ByteBuffer.wrap(new byte[7]);
        byte[] dvId = getDeviceId();
        byteBufArcade.put(dvId);
        byteBufArcade.putShort(dumy);
        byteBufArcade.put(encodeDataArray[1]);

        int currentCommonKeyIndex = getCommonKeyIndex();

        ByteBuffer keyBuff = ByteBuffer.wrap(new byte[16]);
        // The two 8-byte halves of the cipher key are read from the asset at the two offsets in
        // the selected row.
        keyBuff.put(readAssetBytes(mKeyIndexArray[currentCommonKeyIndex][0], 8));
        keyBuff.put(readAssetBytes(mKeyIndexArray[currentCommonKeyIndex][1], 8));

        long responseCode = encryptToLong(byteBufArcade.array(), keyBuff.array());
        mActivationKey = toKeyString(responseCode);
    }

    /**
     * Decrements the remaining license count.
     */
    public void useLicenseCount(){

        // Starts from the stored count rather than the cache, and a count of 0 stays 0.
        mCurrLiscenseCount = getRemainCount();

        if(mCurrLiscenseCount != 0){
            mCurrLiscenseCount--;
        }

        //残数をプリファレンスに保存する
        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);

        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(LICENSE_REMAIN_COUNT, mCurrLiscenseCount);
            editor.commit();
        }

        HtLogger.logData("useLiscenseCount mCurrLiscenseCount " + mCurrLiscenseCount);

    }

    /**
     * Sets a non-zero remaining license count to 1.
     */
    public void clearLicenseCount(){

        // Any non-zero stored count becomes 1, 0 stays 0, and the result is saved as in
        // useLicenseCount.
        mCurrLiscenseCount = getRemainCount();

        if(mCurrLiscenseCount != 0){
            mCurrLiscenseCount = 1;
        }

        //残数をプリファレンスに保存する
        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);

        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(LICENSE_REMAIN_COUNT, mCurrLiscenseCount);
            editor.commit();
        }

        HtLogger.logData("useLiscenseCountClr mCurrLiscenseCount " + mCurrLiscenseCount);

    }

    /**
     * Days between two dates.
     * @param end Date
     * @param start Date
     * @return Days
     */
    public static int daysBetween(Date end, Date start) {
        // Integer division truncates toward zero, so a span shorter than 86,400,000 milliseconds
        // counts as 0 days, and a negative span gives a negative count.
        return (int) ((end.getTime() - start.getTime()) / (1000L * 3600 * 24));
    }

    /**
     * Two random bytes followed by the days since 2007/01/01.
     */
    private byte[] generateRandomBytes(){

        SecureRandom rand = new SecureRandom();
        ByteBuffer buffer =  ByteBuffer.wrap(new byte[4]);
        // Bytes 0 and 1 get a random value from 0 to 65534, since nextInt excludes its bound;
        // bytes 2 and 3 get the day count. Both are big-endian.
        buffer.putShort((short)rand.nextInt(Short.MAX_VALUE * 2 + 1));

        //current
        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        int month = rightNow.get(Calendar.MONTH);
        int dayOfMonth = rightNow.get(Calendar.DAY_OF_MONTH);
        // Clearing and re-setting the date drops the time of day, so the count is whole days from
        // the fixed reference day in the default time zone.
        rightNow.clear();
        rightNow.set(year, month, dayOfMonth);

        Calendar cl2008 = Calendar.getInstance();
        cl2008.clear();
        cl2008.set(2007, 0, 1);

        // The cast keeps only the low 16 bits of the day count.
        buffer.putShort((short)daysBetween(rightNow.getTime(), cl2008.getTime()));

        return buffer.array();
    }

    /**
     * @param isFirst true: current random number, false: next random number
     * @return byte array
     */
    private byte[] getRandomNumberBytes(boolean isFirst){

        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);
        int random;

        if(sharedPref != null) {
            if(isFirst) {
                random = sharedPref.getInt(RANDOM_NUMBER, -1);
            } else {
                random = sharedPref.getInt(NEXT_RANDOM_NUMBER, -1);
            }
        }else{
            random = -1;
        }

        byte[] result;
        // -1 marks that no number is stored. A generated number can never be -1, because its high
        // 16 bits are the random value, which is at most 0xFFFE.
        if(random != -1){
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[4]);
            byteBuffer.putInt(random);
            result = byteBuffer.array();
        }else{
            //generate random byte.
            result = generateRandomBytes();

            // Only a pending number is saved here. A missing current number is regenerated on each
            // call and never stored, since only applyLicenseKey writes it.
            if(!(isFirst)){
                try{
                    //save random number.
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result));

                    // readInt reassembles the bytes big-endian, the same order used to rebuild a
                    // stored number above.
                    int rand = dis.readInt();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(NEXT_RANDOM_NUMBER, rand);
                    editor.commit();

                    dis.close();

                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * @return  byte array
     */
    private byte[] getDeviceId() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(LICENSE_PREF, Context.MODE_PRIVATE);

        //すでに機器IDを保持しているかチェックする
        long uuid;

        if(sharedPref != null) {
            uuid = sharedPref.getLong(DEVICE_ID, -1);
        }else{
            uuid = -1;
        }

        // The ID is created once, as the CRC32 of a random UUID's 16 bytes, and saved as a long.
        // CRC32 values lie between 0 and 2^32 - 1, so the -1 default never matches a saved ID.
        if(-1 == uuid){
            UUID deviceUuid = UUID.randomUUID();

            ByteBuffer byteBuf = ByteBuffer.wrap(new byte[16]);
            byteBuf.putLong(deviceUuid.getMostSignificantBits());
            byteBuf.putLong(deviceUuid.getLeastSignificantBits());

            CRC32 rfc = new CRC32();
            rfc.update(byteBuf.array());
            uuid  = rfc.getValue();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(DEVICE_ID , uuid);
            editor.commit();

        }

        ByteBuffer bytesLong = ByteBuffer.wrap(new byte[8]);
        ByteBuffer bytesInt = ByteBuffer.wrap(new byte[4]);

        bytesLong.putLong(uuid);
        // Bytes 4 to 7 of the big-endian long hold the whole 32-bit CRC, most significant byte
        // first.
        bytesInt.put(bytesLong.array(), 4, 4);

        // The common key index is read here only for the log line.
        int commonKeyIndex = getCommonKeyIndex();

        //デバッグ用のログ出力
        HtLogger.logData("getDeviceID : " + Arrays.toString(bytesInt.array()) + ", common : " + commonKeyIndex);

        return bytesInt.array();
    }

    /**
     * Builds the 16-byte key from the stored random number.
     * @param type true: current random number, false: next random number
     * @return key bytes
     */
    private byte[] buildHeader(boolean type){
        // Of the 16 key bytes, only bytes 0, 1, 8 and 9 come from the random number; the rest stay
        // zero.
        ByteBuffer responseHead = ByteBuffer.wrap(new byte[16]);

        byte[] randArray = getRandomNumberBytes(type);

        short upper = (short)randArray[2];
        upper <<= 8;
        short lower = (short)(randArray[3] & 0xFF);
        short serTime = (short)(upper | lower);
        serTime = (short)(serTime << 3);
        short serviceMode = (short)(randArray[0] & 0x7);
        // dumy is built as in generateActivationKey: the day count shifted left by 3, with the low
        // 3 bits of random byte 0 below it.
        short dumy = (short)(serTime | serviceMode);

        // Byte 0 carries those 3 low bits on its own, and byte 9 masks them out with 0xF8, so
        // bytes 8 and 9 hold only the shifted day count.
        responseHead.put((byte)(randArray[0] & 0x7));
        responseHead.put((byte)randArray[1]);
        responseHead.putShort((short)0);
        responseHead.putInt(0);
        responseHead.put((byte)((dumy >> 8) & 0xFF));
        responseHead.put((byte)((byte)dumy & 0xF8));
        responseHead.putShort((short)0);
        responseHead.putInt(0);

        return responseHead.array();
    }

    /**
     * Formats the value as a "0000-0000-0000-0000-0000" key string.
     * @param value key value
     * @return String
     */
    private String toKeyString(long value) {
        String stringKey = "";
        String digits = "";

        ByteBuffer bb = ByteBuffer.wrap(new byte[8]);
        bb.putLong(value);

        byte[] tmpArray = bb.array();
        byte[] encodingByte = new byte[8];
        // The bytes of value are reversed before conversion, which is the inverse of the reversal
        // applyLicenseKey does after parsing.
        for(int index = 0; index < 8; index++){
            encodingByte[index] = tmpArray[8 - index - 1];
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(encodingByte));

            long uVal = dis.readLong();
            dis.close();

            //unsigned long solution.
            BigInteger bigNum = BigInteger.valueOf(uVal);
            // A negative long is read as unsigned by adding 2^64, so the largest value gives
            // 18446744073709551615, exactly 20 digits.
            if (bigNum.signum() < 0) {
                BigInteger shift = BigInteger.ONE;
                bigNum = bigNum.add(shift.shiftLeft(64));
            }

            digits = bigNum.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //pad to 20 digits
        while(20 > digits.length()){
            // Leading zeros bring the digits up to 20, so 1234 becomes 0000-0000-0000-0000-1234.
            // If reading failed, the digits stay empty and pad to all zeros.
            digits = String.format("0%s", digits);
        }

        // Cuts the 20 digits into five groups of four joined by dashes.
        for(int index = 0; index < 20; index = index + 4){
            if(index == 0){
                stringKey = String.format("%s", digits.substring(index, 4));
            }else{
                stringKey = String.format("%s-%s", stringKey, digits.substring(index, index + 4));
            }
        }

        return stringKey;
    }

    /**
     * @param value Bytes to encrypt
     * @param keybytes Encode key
     * @return Long value
     */
    private long encryptToLong(byte[] value, byte[] keybytes){

        // The IV is the constant's bytes in the platform default charset. String.format returns it
        // unchanged because it has no format specifiers.
        byte[] iv = String.format(ENCRYPT_IV).getBytes();

        long result = 0;

        try{

            byte[] encData = null;
            // "BC" is the provider registered in the static initializer; the 16-byte key is used
            // as a DESede key.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/CBC/PKCS5Padding", "BC");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(keybytes, "DESede"), new javax.crypto.spec.IvParameterSpec(iv));

            encData = cipher.doFinal(value);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(encData));
            // Only the first 8 ciphertext bytes are read. Any exception is printed and leaves the
            // result at 0.
            result = dis.readLong();
            dis.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * @param value Bytes to decrypt
     * @param keybytes Decode key
     * @return Long value
     */
    private long decryptToLong(byte[] value, byte[] keybytes){

        byte[] iv = String.format(ENCRYPT_IV).getBytes();

        long result = 0;

        try {

            byte [] decData = null;
            // NoPadding needs whole 8-byte blocks, which the 8-byte inputs from applyLicenseKey
            // and isLicenseValid satisfy.
            javax.crypto.Cipher decipher = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding", "BC");
            decipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(keybytes, "DESede"), new javax.crypto.spec.IvParameterSpec(iv));

            decData = decipher.doFinal(value);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decData));
            // A failed decryption returns 0, which is then compared against the device ID like any
            // other result.
            result = dis.readLong();
            dis.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads bytes from the key asset file.
     * @param index position to start reading at
     * @param offset number of bytes to read
     * @return read bytes
     */
    private byte[] readAssetBytes(int index, int offset){

        // index is the number of bytes skipped and offset the number read. Bytes that are not
        // filled stay zero, and the whole array stays zero if the asset can't be opened.
        byte [] inboundBytes = new byte[offset];

        AssetManager mng = mContext.getResources().getAssets();
        DataInputStream dis;
        try {

            // The asset is reopened on every call, so generateActivationKey opens it twice.
            dis = new DataInputStream(new BufferedInputStream(mng.open(IDAUT_KEY_NAME)));
            dis.skip(index);
            dis.read(inboundBytes, 0, offset);
            dis.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return inboundBytes;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Constant values.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String IDAUT_KEY_NAME = "IDAUT.DAT";
    /**
     * Every preference in this class is kept in this one private preferences file.
     */
    private static final String LICENSE_PREF = "LICENSE_COMMON_PREF";
    private static final String LICENSE_COMMON_KEY_INDEX = "LICENSE_COMMON_ID";
    private static final String RANDOM_NUMBER = "RandomNumber";
    private static final String NEXT_RANDOM_NUMBER = "NextRandomNumber";
    /**
     * generateActivationKey and both license key checks use this same IV.
     */
    private static final String ENCRYPT_IV = "ACMECORP";
    private static final String DEVICE_ID = "LicenseDeviceID";
    private static final String LICENSE_REMAIN_COUNT = "LicenseRemainCount";
}
