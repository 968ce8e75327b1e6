/*
 * Packs a string into a short URL-safe token by zlib-deflating its UTF-8 bytes and Base64-encoding
 * the result.
 */
package com.jaltalin.base;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

public class SCStringCrypto {

    /**
     * Deflates the UTF-8 bytes of str and returns them as URL-safe Base64, without padding or line
     * breaks, for the payment's reserved field.
     */
    public static String Compress(String str) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the try finishes the deflate data, so the bytes are
        // read only after it.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
