/*
 * Throwable carrying two public integers: an error code and a sub-code.
 */
package com.britevio.nabco.netsystem.handyterminal.display;

public class CommException extends Throwable {
    public int errorCode;
    public int subCode;
}
