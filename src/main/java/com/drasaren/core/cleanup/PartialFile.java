package com.drasaren.core.cleanup;

import java.nio.file.Path;
import java.util.List;

/** A source file that is not simply safe to move: kept (holds more than contacts) or staying. */
public final class PartialFile {

    private final Path path;
    private final String reasonKey;

    public PartialFile(Path path, String reasonKey) {
        this.path = path;
        this.reasonKey = reasonKey;
    }

    public Path path() {
        return path;
    }

    public String reason() {
        return reasonKey;
    }

    public long size() {
        return -1;
    }

    public boolean isKept() {
        return false;
    }

    public SafeFile asSafeFile() {
        return new SafeFile(path, size());
    }

    public static List<PartialFile> normalize(List<PartialFile> files) {
        return files;
    }
}
