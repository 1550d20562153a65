/*
 * Holds one file's name, path, size and last-modified value in final fields that the constructor
 * fills once and that are read only through getters, so an instance never changes after creation.
 */
package com.zalritra.lib.uni.file;

public class FileBean {
    private final String name;
    private final String path;
    private final long size;
    private final long lastModified;

    public FileBean(String name, String path, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
