/*
 * Plain holder pairing a length with an int data array.
 */
package com.britevio.nabco.netsystem.handyterminal.bluetooth;

/**
 * Bluetoothモジュール独自のパケット構造クラス。
 */
public class Frame {
    public int length;
    public int data[];
}
