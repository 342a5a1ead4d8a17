/*
 * readBytes drains an InputStream into memory and closes it in every case through closeQuietly,
 * which swallows close errors so cleanup cannot replace the read's result.
 */
package com.miui.zeus.mimo.sdk.utils.io;

import com.miui.zeus.mimo.sdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;

public class IoUtils {

    /**
     * Reads to the end and closes the stream; null when reading fails.
     */
    public static byte[] readBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies up to 8192 bytes per read until read returns -1; a 20000-byte stream might
            // arrive as 8192, 8192 and 3616.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger.error("IoUtils", "readBytes", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
