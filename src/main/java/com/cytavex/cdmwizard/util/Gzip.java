/*
 * Compresses strings or byte arrays into gzip format in memory and expands them back, using UTF-8
 * for the string forms. Each call opens its own streams and closes them in a finally block. Any
 * IOException is rethrown wrapped in a RuntimeException, so callers handle no checked exception.
 */
package com.cytavex.cdmwizard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Gzip {

    private Gzip() { /* no instances */ }

    public static byte[] compress(String str) {
        return compress(str.getBytes(Charset.forName("UTF-8")));
    }

    public static byte[] compress(byte[] bytes) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;

        try {
            // The buffer starts at the input size and grows if the gzip output turns out larger.
            bos = new ByteArrayOutputStream(bytes.length);
            gos = new GZIPOutputStream(bos);
            gos.write(bytes);
            // Closing before toByteArray finishes the deflater and writes the gzip trailer;
            // without it the returned bytes would be incomplete.
            gos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing again here is harmless after the close above, and still releases the stream
            // when write threw.
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException ignored) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String decompressToString(byte[] compressedBytes) {
        final byte[] bytes = decompressToBytes(compressedBytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public static byte[] decompressToBytes(byte[] compressedBytes) {
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        GZIPInputStream gis = null;

        try {
            bis = new ByteArrayInputStream(compressedBytes);
            bos = new ByteArrayOutputStream();
            gis = new GZIPInputStream(bis);

            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int bytesRead;

            // Reads in 1024-byte chunks until read returns -1 at end of stream; malformed or
            // truncated gzip input surfaces as an IOException.
            while ((bytesRead = gis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }
            if (gis != null) {
                try {
                    gis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
