package com.drasaren.core.archive;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import com.drasaren.core.cleanup.PartialFile;
import com.drasaren.core.cleanup.SafeFile;

/** Builds the library: reads the sources' contacts and merges them into contacts.vcf. */
public final class Archiver {

    /** Asks for an archive's password; null means skip the archive. */
    @FunctionalInterface
    public interface PasswordPrompt {
        char[] ask(Path archive, boolean wrongBefore);
    }

    public record ArchiveResult(int scanned, int added, int merged, boolean trialCapReached, int notProcessed) {
    }

    private volatile boolean stopped;

    public void setStateDirectory(Path directory) {
    }

    public void setProgressListener(Consumer<String> listener) {
    }

    public void setPasswordPrompt(PasswordPrompt prompt) {
    }

    public ArchiveResult run(List<Path> sources, Path library, Consumer<String> log, int limit) {
        return new ArchiveResult(0, 0, 0, false, 0);
    }

    public void stop() {
        stopped = true;
    }

    public boolean wasStopped() {
        return stopped;
    }

    public List<SafeFile> safeFiles() {
        return List.of();
    }

    public List<PartialFile> partialFiles() {
        return List.of();
    }
}
