package com.drasaren.core.cleanup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drasaren.core.i18n.Translator;

/**
 * A source file that is not simply safe to move: kept (its contacts are in the library, but it
 * holds more than contacts) or staying (unreadable, skipped, not reached, no contacts). A reason
 * key starting with "free.kept." marks a kept file; every other key a staying one.
 */
public final class PartialFile {

    private static final String keptPrefix = "free.kept.";

    private final Path path;
    private final String reasonKey;
    private final long size;

    public PartialFile(Path path, String reasonKey) {
        this.path = path;
        this.reasonKey = reasonKey;
        this.size = sizeOf(path);
    }

    public Path path() {
        return path;
    }

    /** The reason, translated. */
    public String reason() {
        return Translator.translate(reasonKey);
    }

    /** The file's size when this entry was made, negative when unknown. */
    public long size() {
        return size;
    }

    public boolean isKept() {
        return reasonKey.startsWith(keptPrefix);
    }

    public SafeFile asSafeFile() {
        return new SafeFile(path, size);
    }

    /**
     * One entry per file, its path absolute and normalized, in first-seen order. A staying entry
     * wins over a kept one, because a file that stays for any reason must not be offered.
     */
    public static List<PartialFile> normalize(List<PartialFile> files) {
        Map<Path, PartialFile> byPath = new LinkedHashMap<>();
        for (PartialFile file : files) {
            Path key = file.path.toAbsolutePath().normalize();
            PartialFile earlier = byPath.get(key);
            if (earlier == null || (earlier.isKept() && !file.isKept())) {
                byPath.put(key, new PartialFile(key, file.reasonKey, file.size));
            }
        }
        return new ArrayList<>(byPath.values());
    }

    private PartialFile(Path path, String reasonKey, long size) {
        this.path = path;
        this.reasonKey = reasonKey;
        this.size = size;
    }

    private static long sizeOf(Path path) {
        try {
            return Files.size(path);
        } catch (IOException | SecurityException unknown) {
            return -1;
        }
    }
}
