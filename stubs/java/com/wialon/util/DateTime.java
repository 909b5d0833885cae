// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.util;

import java.util.TimeZone;

public class DateTime {
    /** The device zone's offset from UTC now, in seconds. */
    public static int getTimezoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
