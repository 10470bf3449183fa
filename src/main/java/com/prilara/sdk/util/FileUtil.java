/*
 * File helpers that write text as UTF-8 (appending or replacing), read a file or a stream fully as
 * UTF-8, test whether a file exists and delete a file; HttpProvider also reads response bodies
 * through readFromStream.
 */
package com.prilara.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public static void writeFile(String content, String fileName, boolean append) throws IOException {
        // With append false, an existing file is truncated; the stream is closed even when the
        // write throws.
        FileOutputStream out = new FileOutputStream(fileName, append);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static String readFromFile(String fileName) throws IOException {
        // readFromStream closes the file stream.
        return readFromStream(new FileInputStream(fileName));
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readFromStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte character intact when it straddles two
            // 4096-byte reads.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static boolean deleteFile(File file) {
        // Returns false instead of throwing when the file is missing or cannot be removed; a
        // non-empty folder is not removed.
        return file.delete();
    }
}
