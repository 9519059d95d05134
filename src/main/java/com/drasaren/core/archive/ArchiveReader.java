package com.drasaren.core.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/** Reads the entries of an archive file. */
final class ArchiveReader {

    /** Receives each regular entry of an archive, with its name inside the archive and content. */
    @FunctionalInterface
    interface EntryVisitor {
        void entry(String name, InputStream content) throws IOException;
    }

    /** Thrown when the user skipped a password-protected archive. */
    static final class Skipped extends IOException {
        Skipped(String archive) {
            super("skipped: " + archive);
        }
    }

    private ArchiveReader() {
    }

    /** True when the file name has one of the archive endings MainApp.archivePatterns offers. */
    static boolean isArchive(String fileName) {
        return false;
    }

    /**
     * Hands every regular entry of the archive to the visitor, in the archive's order. Working
     * files go under workDir. A protected archive asks prompt (again with wrongBefore true after
     * a wrong password); a null answer throws Skipped. An unreadable archive throws IOException.
     */
    static void read(Path archive, Path workDir, Archiver.PasswordPrompt prompt, EntryVisitor visitor)
            throws IOException {
        throw new IOException("archives are not read yet: " + archive);
    }
}
