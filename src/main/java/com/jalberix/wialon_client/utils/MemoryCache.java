package com.jalberix.wialon_client.utils;

import java.util.Map;

/**
 * What the current login loaded, kept while the process lives.
 */
public class MemoryCache {
    // Filled through Gson with String values despite the declared type: read values as Object.
    public static Map<String, Integer> locale;
    // 0 metric, 1 US, 2 imperial
    public static int userMeasure;
    // unit flags: base (0x1) and last message with position (0x400)
    public static long unitsUpdateDataFlags = 0x1L | 0x400L;
    // -1 until the unit info flags are known for this login
    public static long unitInfoFlags = -1L;
    public static boolean mapRestrictIconsAlertWasShown;
}
