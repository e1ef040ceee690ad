package com.solrafen.snappii.utils;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a compressed backend answer (useCompression=true): the decrypted bytes are GZIP data of
 * the UTF-8 body.
 */
public class Decompressor {

    public static String decompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return new String(ByteStreams.toByteArray(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
