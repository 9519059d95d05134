package com.drasaren.core.scan;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.drasaren.core.DataFolder;

/**
 * Clears what earlier builds left in their working folders. Each build works in a "work-..."
 * folder of the state directory and removes it when it ends; a killed build leaves it behind.
 */
public final class TempSweeper {

    /** The prefix of a build's working folder inside the state directory. */
    public static final String workPrefix = "work-";

    private TempSweeper() {
    }

    /** The state directory: the attic.stateDir system property when set, else one under the data folder. */
    public static Path stateDirectory() {
        String configured = System.getProperty("attic.stateDir");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured);
        }
        return DataFolder.get().resolve("state");
    }

    /** Deletes every working folder in the state directory; what cannot be deleted is left. */
    public static void sweep() {
        Path state = stateDirectory();
        if (!Files.isDirectory(state)) {
            return;
        }
        // Listed once up front, so a build started meanwhile keeps its new folder.
        List<Path> leftovers;
        try (Stream<Path> children = Files.list(state)) {
            leftovers = children.filter(child -> child.getFileName().toString().startsWith(workPrefix))
                    .collect(Collectors.toList());
        } catch (IOException unreadable) {
            return;
        }
        leftovers.forEach(TempSweeper::deleteTree);
    }

    /** Deletes a file or folder with everything inside it, going on past what cannot be deleted. */
    public static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    deleteQuietly(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException failure) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path folder, IOException failure) {
                    deleteQuietly(folder);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // What is left is tried again at the next start.
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Left for the next sweep.
        }
    }
}
