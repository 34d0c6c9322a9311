package com.britevio.nabco.netsystem.handyterminal.bluetooth;

import java.util.ArrayList;

/**
 * The result CommandSession hands to MessageDispatcher's handler as Message.obj.
 */
public class MessagePayload {
    // dac, smac and bus of the answering unit
    public int slot;
    public int code;
    public int extra;
    // forwarded report payloads by command: 6, 8, 16, 17, 15, 19, notices
    public int[] optionData;
    public int[] extraData;
    public int[] extendedData;
    public int[] unitData;
    public int[] frameData;
    public int[] keyData;
    public int[] writeData;
    public boolean[] allSlots;
    public ArrayList<int[]> frames;
    public int[] statusData;
    public int[] timeData;
    public int value;
    // command 15 fields 17 and 16
    public int[] maxValues;
    public int[] minValues;
    public boolean connected;
    public int connectArg;
}
