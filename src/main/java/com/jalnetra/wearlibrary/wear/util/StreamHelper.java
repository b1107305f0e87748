/*
 * Copies or compares byte streams in 8192-byte chunks. Each public method closes both of its
 * streams in a finally block, even when reading throws.
 */
package com.jalnetra.wearlibrary.wear.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy and compare helpers. Both close the streams they were given.
 */
public class StreamHelper {

    public static void transfer(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    public static boolean equals(InputStream a, InputStream b) throws IOException {
        try {
            byte[] bufferA = new byte[8192];
            byte[] bufferB = new byte[8192];
            while (true) {
                // readFully fills each buffer unless its stream ends, so the chunks line up even
                // when the two streams return reads of different sizes.
                int readA = readFully(a, bufferA);
                int readB = readFully(b, bufferB);
                if (readA != readB) {
                    return false;
                }
                for (int i = 0; i < readA; i++) {
                    if (bufferA[i] != bufferB[i]) {
                        return false;
                    }
                }
                // A chunk shorter than the buffer means both streams ended. Two equal 10000-byte
                // streams give 8192, then 1808 < 8192, so the method returns true. Two empty
                // streams give 0 and true.
                if (readA < bufferA.length) {
                    return true;
                }
            }
        } finally {
            a.close();
            b.close();
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int read;
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) != -1) {
            total += read;
        }
        return total;
    }
}
