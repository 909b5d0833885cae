package com.jalberix.wialon_client.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtils {
    private static Calendar sCalendar;

    /**
     * Built on first use, so a reset before the user's locale arrives still picks it up.
     */
    public static synchronized Calendar getCalendar() {
        if (sCalendar == null) {
            sCalendar = Calendar.getInstance(userTimeZone());
        }
        return sCalendar;
    }

    public static synchronized void resetCalendar() {
        sCalendar = null;
    }

    public static String formatTime(long unixSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(getCalendar().getTimeZone());
        return format.format(new Date(unixSeconds * 1000L));
    }

    /**
     * The locale's "tz" keeps flags in its high bits and the offset in seconds as a signed
     * 16-bit value in its low bits (134228528 = 0x08001C20 is UTC+2).
     */
    private static TimeZone userTimeZone() {
        if (MemoryCache.locale == null) {
            return TimeZone.getDefault();
        }
        // through Map<?, ?> so no cast to Integer is made on the String that Gson put there
        Object tz = ((Map<?, ?>) MemoryCache.locale).get("tz");
        if (tz == null) {
            return TimeZone.getDefault();
        }
        long value = Long.parseLong(String.valueOf(tz));
        int offsetSeconds = (short) (value & 0xFFFF);
        return new SimpleTimeZone(offsetSeconds * 1000, "user");
    }
}
