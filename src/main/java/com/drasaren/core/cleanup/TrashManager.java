package com.drasaren.core.cleanup;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Moves files to the trash. */
public final class TrashManager {

    public record TrashLocation(Path folder) {
    }

    public record SkippedFile(Path path, String reason) {
    }

    public record FreeResult(List<Path> moved, List<SkippedFile> skipped, long bytesFreed) {
    }

    public TrashManager(TrashLocation location) {
    }

    public static TrashManager forSystem() {
        return null;
    }

    public static boolean usesRecycleBin() {
        return false;
    }

    public String skipReason(Path file) {
        return null;
    }

    public static String inUseReason(Path file) {
        return null;
    }

    public FreeResult moveToTrash(List<SafeFile> files, Path library, Consumer<String> progress,
                                  BooleanSupplier stop) {
        return new FreeResult(List.of(), List.of(), 0);
    }
}
