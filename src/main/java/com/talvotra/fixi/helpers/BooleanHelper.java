package com.talvotra.fixi.helpers;

/**
 * Stores booleans in integer columns: true 1, false 0.
 */
public class BooleanHelper {

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBool(int value) {
        return value == 1;
    }
}
