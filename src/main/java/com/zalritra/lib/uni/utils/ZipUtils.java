/*
 * Builds a zip archive by walking the source recursively. ZipFolder opens the output and roots
 * every entry name at the source's own name. zip writes an entry ending in "/" for each folder
 * before its children, or copies a file's bytes in 4096-byte chunks.
 */
package com.zalritra.lib.uni.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips a file or a whole folder tree (entries relative to the source's parent) into zipFilePath.
     */
    public static void ZipFolder(String srcFilePath, String zipFilePath) throws IOException {
        File src = new File(srcFilePath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            // For /data/logs holding a.txt, the entries are logs/ and logs/a.txt.
            zip(src, src.getName(), out);
        }
    }

    private static void zip(File file, String name, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles gives null when the folder can't be listed; only the folder's empty entry
            // is kept then.
            if (children == null) return;
            for (File child : children) {
                zip(child, name + "/" + child.getName(), out);
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        out.closeEntry();
    }
}
