/*
 * Closes a stream or other Closeable, ignoring null and any exception close throws.
 */
package com.jalnoren.utils;

import java.io.Closeable;

public class IoUtils {

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
