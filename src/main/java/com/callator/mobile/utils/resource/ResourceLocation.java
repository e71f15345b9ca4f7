package com.callator.mobile.utils.resource;

/**
 * Where a resource is read from: a type prefix ("classpath:" or "filesystem:") and a path.
 */
public class ResourceLocation {

    private static final String CLASSPATH = "classpath:";
    private static final String FILESYSTEM = "filesystem:";

    private final String type;
    private final String path;

    private ResourceLocation(String type, String path) {
        this.type = type;
        this.path = path;
    }

    /**
     * Parses "filesystem:&lt;path&gt;" or "classpath:&lt;path&gt;"; a path without a prefix is a
     * classpath path.
     */
    public static ResourceLocation fromPath(String path) {
        if (path.startsWith(FILESYSTEM)) {
            return new ResourceLocation(FILESYSTEM, path.substring(FILESYSTEM.length()));
        }
        if (path.startsWith(CLASSPATH)) {
            path = path.substring(CLASSPATH.length());
        }
        return new ResourceLocation(CLASSPATH, path);
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
