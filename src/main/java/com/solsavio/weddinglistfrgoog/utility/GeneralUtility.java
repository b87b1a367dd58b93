package com.solsavio.weddinglistfrgoog.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GeneralUtility {

    // The schema default of I_QTY and I_MSR_A, stored when an item has no quantity or amount.
    public static final float NO_VALUE = -1999999.0f;

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValid(float value) {
        return value != NO_VALUE;
    }

    // The number in the text, or the no-value marker for null, blank or unparseable text.
    public static float getFloatValue(String value) {
        if (!isValid(value)) {
            return NO_VALUE;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return NO_VALUE;
        }
    }

    // Lower-case hex MD5 of the UTF-8 bytes; the app stores this as the personal password.
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
