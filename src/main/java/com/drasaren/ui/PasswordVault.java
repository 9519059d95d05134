package com.drasaren.ui;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The answers given to the archive password dialog during one build: one per archive, and one
 * that applies to all the following archives. A password that proved wrong is not reused.
 */
final class PasswordVault {

    /** A remembered answer; password is null for a remembered skip. */
    static final class Entry {
        final char[] password;

        Entry(char[] password) {
            this.password = password;
        }
    }

    private final Map<Path, Entry> byArchive = new HashMap<>();
    private Entry forAll;

    synchronized void clear() {
        byArchive.clear();
        forAll = null;
    }

    /** The answer to reuse for this archive, or null to ask. */
    synchronized Entry lookup(Path archive, boolean wrongBefore) {
        Entry saved = byArchive.getOrDefault(key(archive), forAll);
        // A password that proved wrong is asked again; a skip stays a skip.
        return saved != null && wrongBefore && saved.password != null ? null : saved;
    }

    synchronized void remember(Path archive, char[] password, boolean forAllArchives) {
        Entry entry = new Entry(password);
        byArchive.put(key(archive), entry);
        if (forAllArchives) {
            forAll = entry;
        }
    }

    private static Path key(Path archive) {
        return archive.toAbsolutePath().normalize();
    }
}
