/*
 * Maps integer status codes to named constants; fromCode scans the values in declaration order and
 * returns SYSTEMERR for any unlisted code, such as 1 or 7.
 */
package com.britevio.nabco.netsystem.handyterminal.bluetooth;

public enum StatusCode {
    ACK(0),
    SUSPEND(2),

    NACK(3),
    BEAMERR(4), STROKEERR(5),
    TIMEOUT(6),
    DATAERR(8), SYSTEMERR(9),
    CANCELED(10),

    CRC_ERR(21);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    public static StatusCode fromCode(int code) {
        for (StatusCode sc : StatusCode.values()) {
            if (sc.getCode() == code) {
                return sc;
            }
        }

        return SYSTEMERR;
    }

    public int getCode() {
        return code;
    }
}
