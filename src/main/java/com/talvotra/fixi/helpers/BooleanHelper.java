package com.talvotra.fixi.helpers;

/**
 * Stores booleans in integer columns: true 1, false 0, through the one encoding in BooleanUtils.
 */
public class BooleanHelper {

    public static int boolToInt(boolean value) {
        return BooleanUtils.boolToInt(value);
    }

    public static boolean intToBool(int value) {
        return BooleanUtils.intToBool(value);
    }
}
