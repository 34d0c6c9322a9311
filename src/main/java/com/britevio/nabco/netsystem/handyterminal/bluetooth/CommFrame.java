package com.britevio.nabco.netsystem.handyterminal.bluetooth;

/**
 * One decoded link frame: PacketProtocol fills it from the wire and writes it to the wire,
 * CommandSession builds and reads it.
 */
public class CommFrame {
    // 0: normal frame, 1: extended frame (key frame or notice)
    public int kind;
    // extended frames: 1 = key frame, 0 = notice
    public int reply;
    // command 0-31
    public int command;
    public int length;
    // XOR key row 0-7
    public int nonce;
    // source unit (the handheld sends 31)
    public int smac;
    // destination unit
    public int targetSmac;
    // door group 0-3
    public int dac;
    // 0: all groups, 2: one group, 3: one unit
    public int bus;
    public int unsolicited;
    public int[] payload;
    // key frames: register index and value
    public int index;
    public int value;
    // notices: flag bits and the key byte of their body
    public int statusA;
    public int statusB;
    public int extKeyByte;

    public CommFrame() {
    }
}
