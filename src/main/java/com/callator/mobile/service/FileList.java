package com.callator.mobile.service;

import com.callator.mobile.soap.element.AdDeliveryElement;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The resource files of a delivery and the state of their local copies. A file is stored under its
 * hash; a file without one gets its URL as an ad-hoc id.
 */
public class FileList {

    public interface FileResolver {
        File getFileForResourceId(String resourceId);
    }

    public enum LocalFileState {
        FULL, MISSING, PARTIAL, INVALID_PARTIAL
    }

    public static class FileEntry {
        public LocalFileState state;
        public String key;
        public long localSize;
        /** Size announced by the server, 0 when unknown. */
        public long expectedSize;
        public String mimeType;
        public File file;

        @Override
        public String toString() {
            return String.format("FileEntry{key=%s, state=%s, localSize=%d, expectedSize=%d, file=%s}", key, state,
                    localSize, expectedSize, file);
        }
    }

    private final FileResolver resolver;
    private final List<? extends Map<String, String>> files;
    private final String correlationId;

    public FileList(FileResolver resolver, AdDeliveryElement delivery) {
        this.resolver = resolver;
        this.files = delivery.getFiles();
        this.correlationId = delivery.getCorrelationId();
    }

    public boolean hasFiles() {
        return !files.isEmpty();
    }

    public int getFileCount() {
        return files.size();
    }

    public String getUrl(int index) {
        return files.get(index).get("url");
    }

    public String getHash(int index) {
        return isFromRecord(index) ? getUrl(index) : files.get(index).get("hash");
    }

    /** True when the file has no hash from the server and is stored under an ad-hoc id. */
    public boolean isFromRecord(int index) {
        String hash = files.get(index).get("hash");
        return hash == null || hash.isEmpty();
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public FileEntry getEntry(int index) {
        Map<String, String> values = files.get(index);
        FileEntry entry = new FileEntry();
        entry.key = values.get("key");
        entry.mimeType = values.get("mimeType");
        String size = values.get("size");
        entry.expectedSize = size == null || size.isEmpty() ? 0 : Long.parseLong(size);
        entry.file = resolver.getFileForResourceId(getHash(index));
        entry.localSize = entry.file.exists() ? entry.file.length() : 0;
        if (entry.localSize == 0) {
            entry.state = LocalFileState.MISSING;
        } else if (entry.expectedSize <= 0 || entry.localSize == entry.expectedSize) {
            entry.state = LocalFileState.FULL;
        } else {
            entry.state = entry.localSize < entry.expectedSize ? LocalFileState.PARTIAL : LocalFileState.INVALID_PARTIAL;
        }
        return entry;
    }

    public void deleteFile(int index) {
        resolver.getFileForResourceId(getHash(index)).delete();
    }
}
