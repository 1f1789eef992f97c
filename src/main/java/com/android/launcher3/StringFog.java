package com.android.launcher3;

/**
 * This source keeps its strings hidden: every one of them stands here as an empty
 * argument, and nothing is decoded. {@link #decrypt(String)} hands its argument back unchanged.
 */
public final class StringFog {

    private StringFog() {
    }

    public static String decrypt(String data) {
        return data;
    }
}
